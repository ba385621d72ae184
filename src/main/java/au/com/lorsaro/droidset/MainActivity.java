/*
 * Runs the main dashboard screen, where toggle and image buttons show device states and start
 * changes, and a scrolling status log records timestamped messages. onCreate finds each view,
 * paints it through its update method, attaches one shared click listener and one shared
 * long-click listener, checks runtime permissions for the features that are switched on, and
 * starts the background services. Taps open another screen, hand a task to TaskRunner2, or request
 * permissions. Permission answers return through onRequestPermissionsResult and device-admin
 * screens through onActivityResult, both keyed by the request codes used when asking. Intents
 * delivered to onNewIntent carry boolean extras that pick which report to append to the log, and
 * much shared state lives in AppState static fields that this class both reads and resets.
 */
package au.com.lorsaro.droidset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.lorsaro.droidset.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

import tree.ActivityKeeper;
import tree.ActivityReloader;
import tree.ActivityRefreshTask;
import tree.AirplaneMode;
import tree.AppState;
import tree.AudioHelper;
import tree.AutoAnswer;
import tree.AutoSyncUtils;
import tree.BatteryInfo;
import tree.BatteryTask;
import tree.BluetoothUtil;
import tree.CacheTask;
import tree.ClassNames;
import tree.ClearTask;
import tree.CpuInfo;
import tree.CpuInfoTask;
import tree.DeviceInfo;
import tree.DeviceStatusTask;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DisplaySettings;
import tree.DockUtil;
import tree.DrawableUtils;
import tree.FlightModeTask;
import tree.FormatUtils;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.ListUtil;
import tree.LockScreenManager;
import tree.LogUtil;
import tree.NotificationHelper;
import tree.PermissionHelper;
import tree.PrefAccessor;
import tree.Preferences;
import tree.PrepareTask;
import tree.PreferenceMigrationTask;
import tree.ResultListener;
import tree.SdkVersion;
import tree.ServiceCheckTask;
import tree.ServiceLauncher;
import tree.SettingsLauncher;
import tree.ShellCommandTask;
import tree.StringChecks;
import tree.StringSaveTask;
import tree.SyncTask;
import tree.TaskRunner2;
import tree.TelephonyNetworkUtils;
import tree.ThemeHelper;
import tree.ToolbarActivity;
import tree.UnsupportedFunctionTask;
import tree.UsbTethering;
import tree.WifiDetails;

/**
 * Main activity of the application.
 */
public class MainActivity extends ToolbarActivity implements ResultListener
{
   private static final String TAG = ClassNames.getSimpleClassName(MainActivity.class);

   /**
    * Shared keeper instance; onCreate stores this activity in its activity field, and resetState
    * calls ActivityKeeper.reset() when the screen is torn down.
    */
   private final ActivityKeeper serviceHub        = ActivityKeeper.getInstance();
   /**
    * Used only by refreshSettings, which reloads the activity after a configuration change and
    * when returning from settings, a dialog or a permission screen.
    */
   private final ActivityReloader themeManager    = new ActivityReloader();
   /**
    * checkPermissions takes the activity, a context, a request code and a permission array; its
    * boolean result decides in each caller whether to act now or to collect the permission for a
    * request.
    */
   private final PermissionHelper permissionHelper = new PermissionHelper();

   /**
    * One-element arrays, so each can be passed to checkPermissions and also straight to
    * ActivityCompat.requestPermissions without building a new array.
    */
   private final String[] coarseLocationPermission = {Manifest.permission.ACCESS_COARSE_LOCATION};
   private final String[] fineLocationPermission   = {Manifest.permission.ACCESS_FINE_LOCATION};
   private final String[] networkStatePermission   = {Manifest.permission.ACCESS_NETWORK_STATE};
   private final String[] readContactsPermission   = {Manifest.permission.READ_CONTACTS};
   private final String[] externalStoragePermission= {Manifest.permission.READ_EXTERNAL_STORAGE};
   private final String[] phoneStatePermission     = {Manifest.permission.READ_PHONE_STATE};

   /**
    * The status log. A long press on either view opens LogActivity, and the text survives activity
    * recreation through savedStateKey.
    */
   private ScrollView statusScroll;
   private TextView   statusText;

   /**
    * A ToggleButton flips its own checked state before the click listener runs, so handlers read
    * isChecked as the state being asked for, and several set it back to the real device state
    * right away.
    */
   private ToggleButton wifiToggle;
   private ToggleButton networkToggle;
   private ToggleButton gpsToggle;
   private ToggleButton bluetoothToggle;
   private ToggleButton rotateToggle;
   private ToggleButton syncToggle;
   private ToggleButton airplaneToggle;
   private ToggleButton batteryToggle;
   private ToggleButton cpuToggle;
   private ToggleButton usbTetherToggle;

   /**
    * Image buttons hold no on/off state; taps open another screen or a confirmation dialog, and
    * some are disabled by their update method when root, a SIM or device admin is missing.
    */
   private ImageButton autoAnswerButton;
   private ImageButton screenLockButton;
   private ImageButton securityButton;
   private ImageButton ringerModeButton;
   private ImageButton volumeButton;
   private ImageButton screenBrightnessButton;
   private ImageButton screenTimeoutButton;
   private ImageButton systemButton;
   private ImageButton deviceButton;

   /**
    * Latest dialog from showDialog or the wifi prompt; each new one dismisses the previous one
    * first, so at most one of these dialogs is on screen.
    */
   private AlertDialog dialog;
   /**
    * Set to this in onCreate; the listeners and helper methods read it, so none of them may run
    * before onCreate.
    */
   private Context context;

   /**
    * Bundle key under which onSaveInstanceState stores the status log text and
    * onRestoreInstanceState reads it back.
    */
   private final String savedStateKey = "field1";

   @Override
   public final int getLayoutId()
   {
      // Tablet layout is the one whose label text views receive notes from the update methods,
      // since every label write in this class sits inside an isTablet check.
      return DeviceInfo.isTablet(this) ? R.layout.activity_main_tab : R.layout.activity_main;
   }

   // region Event handlers
   private View.OnClickListener clickListener = new View.OnClickListener()
   {
      // One listener serves every clickable view and picks a branch by comparing the clicked view
      // with the fields by identity; a view that matches no branch does nothing.
      @SuppressLint("NewApi")
      @Override
      public final void onClick(View view)
      {
         if (view == autoAnswerButton)
         {
            // On API 23 and above, the contacts and phone-state permissions matter only when auto
            // answer or auto reject is enabled; in every other case CallActivity opens at once.
            if (SdkVersion.isSdkAbove22())
            {
               if (AutoAnswer.isAutoAnswerCallEnabled(context) || AutoAnswer.isAutoRejectEnabled(context))
               {
                  // Both permissions must pass before CallActivity opens; otherwise the missing
                  // ones are requested together under code 508, and onRequestPermissionsResult
                  // opens CallActivity once every answer is a grant.
                  if (permissionHelper.checkPermissions(MainActivity.this, context, 253, readContactsPermission) &&
                      (permissionHelper.checkPermissions(MainActivity.this, context, 255, phoneStatePermission)))
                  {
                     context.startActivity(new Intent(context, CallActivity.class));
                  }
                  else
                  {
                     // Only the missing permissions go in the list. Example: contacts already
                     // granted and phone state missing gives a one-entry request with
                     // READ_PHONE_STATE.
                     List<String> requestList = new ArrayList<>();
                     if (!permissionHelper.checkPermissions(MainActivity.this, context, 253, readContactsPermission))
                     {
                        requestList.add(Manifest.permission.READ_CONTACTS);
                     }
                     if (!permissionHelper.checkPermissions(MainActivity.this, context, 255, phoneStatePermission))
                     {
                        requestList.add(Manifest.permission.READ_PHONE_STATE);
                     }
                     String[] permissions = ListUtil.toStringArray(requestList);
                     ActivityCompat.requestPermissions(MainActivity.this, permissions, 508);
                  }
               }
               else
               {
                  context.startActivity(new Intent(context, CallActivity.class));
               }
            }
            else
            {
               context.startActivity(new Intent(context, CallActivity.class));
            }
         }
         else if (view == batteryToggle)
         {
            // When reporting is enabled, the new checked state is passed to BatteryTask. Otherwise
            // the flip from the tap is undone and BatteryActivity opens so the feature can be set
            // up first.
            if (BatteryInfo.isReportingEnabled(context))
            {
               TaskRunner2.execute(new BatteryTask(MainActivity.this, batteryToggle.isChecked()));
            }
            else
            {
               batteryToggle.setChecked(false);
               context.startActivity(new Intent(context, BatteryActivity.class));
            }
         }
         else if (view == bluetoothToggle)
         {
            // The new checked state is stored as a one-shot flag; updateBluetooth reads it on its
            // next run, clears it, and derives the toggle from availability and airplane mode
            // instead of the adapter state.
            Preferences.putBoolean2(context, context.getString(R.string.code_bluetooth_previous_state), bluetoothToggle.isChecked());
            TaskRunner2.execute(new ClearTask());
         }
         else if (view == cpuToggle)
         {
            // Same pattern as the battery toggle: run CpuInfoTask with the new state when
            // reporting is enabled, else uncheck the toggle and open ProcessorActivity.
            if (CpuInfo.isCpuReportEnabled(context))
            {
               TaskRunner2.execute(new CpuInfoTask(MainActivity.this, cpuToggle.isChecked()));
            }
            else
            {
               cpuToggle.setChecked(false);
               context.startActivity(new Intent(context, ProcessorActivity.class));
            }
         }
         else if (view == deviceButton)
         {
            context.startActivity(new Intent(context, DeviceActivity.class));
         }
         else if (view == gpsToggle)
         {
            // The tap's flip is undone by setting the toggle to the real GPS state; the actual
            // change happens later through handleGps or the screen it opens.
            gpsToggle.setChecked(GpsUtils.isGpsEnabled(context));
            if (GpsUtils.isGpsServiceActive(context))
            {
               // Fine location is needed only when the GPS service is active on API 23 and above.
               // If it is missing the request uses code 251, and onRequestPermissionsResult
               // continues the GPS handling on a grant.
               if (SdkVersion.isSdkAbove22())
               {
                  if (permissionHelper.checkPermissions(MainActivity.this, context, 251, fineLocationPermission))
                  {
                     handleGps();
                  }
                  else
                  {
                     ActivityCompat.requestPermissions(MainActivity.this, fineLocationPermission, 251);
                  }
               }
               else
               {
                  handleGps();
               }
            }
            else
            {
               handleGps();
            }
         }
         else if (view == networkToggle)
         {
            // The new state is stored as the one-shot flag read by updateNetwork, then the toggle
            // is flipped back so it keeps showing the current state until a repaint.
            Preferences.putBoolean2(context, context.getString(R.string.code_network_previous_state), networkToggle.isChecked());
            networkToggle.setChecked(!networkToggle.isChecked());
            if (SdkVersion.isSdkAbove22())
            {
               // Needs phone state (checked with code 255) and coarse location (code 250). Missing
               // ones are requested together under 505, whose grant runs startNetworkWork and
               // updateNetwork.
               if (permissionHelper.checkPermissions(MainActivity.this, context, 255, phoneStatePermission) &&
                   permissionHelper.checkPermissions(MainActivity.this, context, 250, coarseLocationPermission))
               {
                  startNetworkWork();
               }
               else
               {
                  List<String> requestList = new ArrayList<>();
                  if (!permissionHelper.checkPermissions(MainActivity.this, context, 250, coarseLocationPermission))
                  {
                     requestList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                  }
                  if (!permissionHelper.checkPermissions(MainActivity.this, context, 255, phoneStatePermission))
                  {
                     requestList.add(Manifest.permission.READ_PHONE_STATE);
                  }
                  String[] permissions = ListUtil.toStringArray(requestList);
                  ActivityCompat.requestPermissions(MainActivity.this, permissions, 505);
               }
            }
            else
            {
               startNetworkWork();
            }
         }
         else if (view == airplaneToggle)
         {
            // The pending flag is raised before the task starts, and the toggle is reset to the
            // real airplane state, since FlightModeTask makes the change.
            AppState.airplaneRefreshPending = true;
            airplaneToggle.setChecked(AirplaneMode.isAirplaneModeOn(context));
            TaskRunner2.execute(new FlightModeTask(MainActivity.this));
         }
         else if (view == ringerModeButton)
         {
            context.startActivity(new Intent(context, RingerModeActivity.class));
         }
         else if (view == rotateToggle)
         {
            // Auto-rotate is not changed here; the tap only hands a CacheTask to TaskRunner2, and
            // the toggle is repainted later through refreshRotate.
            TaskRunner2.execute(new CacheTask(MainActivity.this));
         }
         else if (view == screenBrightnessButton)
         {
            context.startActivity(new Intent(context, ScreenBrightnessActivity.class));
         }
         else if (view == screenLockButton)
         {
            // Needs a context and an SDK above 7. With device admin active the user confirms and
            // the screen locks; otherwise an OK/Cancel dialog offers activation, and OK starts the
            // admin screen with code 1102, whose RESULT_OK leads onActivityResult to
            // confirmScreenLock.
            if ((context != null) && (SdkVersion.isSdkAbove7()))
            {
               try
               {
                  if (LockScreenManager.isDeviceAdminEnabled(context))
                  {
                     confirmScreenLock();
                  }
                  else
                  {
                     DialogHelper.showOkCancelDialog(MainActivity.this, getString(R.string.device_admin),
                           LinkOpener.parseHtml(getString(R.string.device_admin_activate)), () -> startActivityForCode(1102), null);
                  }
               }
               catch (Exception e)
               {
                  // Any exception from the device admin calls or dialogs turns into the
                  // unsupported-function dialog plus a log line, so the tap never crashes the
                  // screen.
                  showUnsupportedMessage();
                  LogUtil.log("Exception: " + e.fillInStackTrace());
               }
            }
         }
         else if (view == screenTimeoutButton)
         {
            context.startActivity(new Intent(context, ScreenTimeoutActivity.class));
         }
         else if (view == securityButton)
         {
            // Same flow as screen lock but with code 1407, which onActivityResult routes to
            // confirmSecurityChange; there is no try block here.
            if (SdkVersion.isSdkAbove7())
            {
               if (LockScreenManager.isDeviceAdminEnabled(context))
               {
                  confirmSecurityChange();
               }
               else
               {
                  DialogHelper.showOkCancelDialog(MainActivity.this, getString(R.string.device_admin),
                        LinkOpener.parseHtml(getString(R.string.device_admin_activate)), () -> startActivityForCode(1407), null);
               }
            }
         }
         else if (view == syncToggle)
         {
            // The flag is stored as true whatever the toggle shows. autoSyncEnabled is the opposite
            // of the current master sync state, that is, the state being asked for.
            Preferences.putBoolean2(context, context.getString(R.string.code_autosync_previous_state), true);
            AppState.autoSyncEnabled = !AutoSyncUtils.isMasterSyncEnabled();
            TaskRunner2.execute(new SyncTask(MainActivity.this));
            AppState.syncTaskCount = 0;
         }
         else if (view == systemButton)
         {
            context.startActivity(new Intent(context, SystemActivity.class));
         }
         else if (view == volumeButton)
         {
            context.startActivity(new Intent(context, VolumeActivity.class));
         }
         else if (view == usbTetherToggle)
         {
            // The toggle state is not read; every tap runs UnsupportedFunctionTask.
            TaskRunner2.execute(new UnsupportedFunctionTask(MainActivity.this));
         }
         else if (view == wifiToggle)
         {
            // The new checked state is stored as the one-shot flag read by updateWifi, and
            // PrepareTask starts before any dialog is built.
            Preferences.putBoolean2(context, context.getString(R.string.code_wifi_previous_state), wifiToggle.isChecked());
            TaskRunner2.execute(new PrepareTask(MainActivity.this));

            if (SdkVersion.isSdkAbove22())
            {
               // Starting action text is the disable wording (the auto variant when rooted); it
               // survives only on the path where coarse location is not yet granted.
               String action;
               if (AppState.isRooted)
               {
                  action = context.getString(R.string.gps_action_disable_auto);
               }
               else
               {
                  action = context.getString(R.string.gps_action_disable);
               }

               // Turning wifi on while GPS is off gives the scan-result requirement followed by
               // the formatted issue text; every other case uses the disable wording, so
               // requirement is never null.
               String requirement;
               if (wifiToggle.isChecked() && !GpsUtils.isGpsEnabled(context))
               {
                  requirement = String.format(context.getString(R.string.gps_issue), context.getText(R.string.android_issue_185370));
                  requirement = context.getString(R.string.gps_require_scan_result) + " " + requirement;
               }
               else
               {
                  requirement = context.getString(R.string.gps_action_disable);
               }

               // With coarse location granted, the action switches to the enable wording. A prompt
               // appears only when the wifi toggle and GPS state differ: wifi on with GPS off, or
               // wifi off with GPS on.
               if (permissionHelper.checkPermissions(MainActivity.this, context, 250,
                     coarseLocationPermission))
               {
                  if (AppState.isRooted)
                  {
                     action = context.getString(R.string.gps_action_enable_auto);
                  }
                  else
                  {
                     action = context.getString(R.string.gps_action_enable);
                  }

                  if ((wifiToggle.isChecked() && !GpsUtils.isGpsEnabled(context)) ||
                      (!wifiToggle.isChecked() && GpsUtils.isGpsEnabled(context)))
                  {
                     // Example: wifi turned on with GPS off gives the scan-result text, two HTML
                     // line breaks, then the enable action, parsed as HTML for the dialog body.
                     if (requirement != null)
                     {
                        requirement = requirement + "<br><br>";
                     }
                     else
                     {
                        requirement = "";
                     }

                     action = requirement + action;

                     if ((dialog != null) && (dialog.isShowing()))
                     {
                        dialog.dismiss();
                     }

                     // OK runs requestGpsPermission, which asks for coarse location under code 250
                     // when rooted, or opens the system location settings when not.
                     dialog = DialogHelper.showOkCancelDialog(MainActivity.this, context.getString(R.string.wifi),
                        LinkOpener.parseHtml(action), () -> requestGpsPermission(), null);
                  }
               }
               else
               {
                  // Without coarse location the same mismatch test applies, but the body is
                  // requirement, two breaks and the disable action chosen above.
                  if ((wifiToggle.isChecked() && !GpsUtils.isGpsEnabled(context)) ||
                      (!wifiToggle.isChecked() && GpsUtils.isGpsEnabled(context)))
                  {
                     if ((dialog != null) && (dialog.isShowing()))
                     {
                        dialog.dismiss();
                     }

                     String text = requirement + "<br><br>" + action;

                     dialog = DialogHelper.showOkCancelDialog(MainActivity.this, context.getString(R.string.wifi),
                        LinkOpener.parseHtml(text), () -> requestGpsPermission(), null);
                  }
               }
            }
         }
      }
   };

   private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
   {
      // Returns true for every view, so each long press is consumed and no click follows, even for
      // views with no branch here. Codes 1 to 4 pick a page inside SettingActivity.
      @Override
      public final boolean onLongClick(View view)
      {
         if (view == batteryToggle)
         {
            openSettingActivity(4);
         }
         else if (view == bluetoothToggle)
         {
            // The Bluetooth settings open only when a Bluetooth network is available; otherwise
            // the long press does nothing.
            if (BluetoothUtil.isBluetoothNetworkAvailable(context))
            {
               SettingsLauncher.openBluetoothSettings(context);
            }
         }
         else if (view == cpuToggle)
         {
            context.startActivity(new Intent(context, ProcessorActivity.class));
         }
         else if (view == deviceButton)
         {
            SettingsLauncher.openDeviceInfoSettings(context);
         }
         else if (view == gpsToggle)
         {
            // Rooted devices above SDK 16 get the in-app GPS page (setting code 1); others go
            // straight to the system location settings.
            if ((AppState.isRooted) && SdkVersion.isSdkAbove16())
            {
               openSettingActivity(1);
            }
            else
            {
               SettingsLauncher.openLocationSettings(context);
            }
         }
         else if (view == networkToggle)
         {
            openSettingActivity(2);
         }
         else if (view == airplaneToggle)
         {
            SettingsLauncher.openAirplaneModeSettings(context);
         }
         else if ((view == ringerModeButton) || (view == volumeButton))
         {
            SettingsLauncher.openSoundSettings(context);
         }
         else if ((view == rotateToggle) || (view == screenBrightnessButton) || (view == screenTimeoutButton))
         {
            SettingsLauncher.openDisplaySettings(context);
         }
         else if (view == screenLockButton)
         {
            // SecurityActivity opens only above SDK 7, matching the condition under which the
            // screen lock click listener is attached.
            if (SdkVersion.isSdkAbove7())
            {
               context.startActivity(new Intent(context, SecurityActivity.class));
            }
         }
         else if (view == securityButton)
         {
            SettingsLauncher.openSetPasswordScreen(context);
         }
         else if (view == syncToggle)
         {
            openSettingActivity(3);
         }
         else if (view == usbTetherToggle)
         {
            if (SdkVersion.isSdkAbove7())
            {
               SettingsLauncher.openTetherSettings(context);
            }
         }
         else if (view == wifiToggle)
         {
            // Wifi settings open only when wifi is available.
            if (WifiDetails.isWifiAvailable(context))
            {
               SettingsLauncher.openWifiSettings(context);
            }
         }
         else if ((view == statusScroll) || (view == statusText))
         {
            context.startActivity(new Intent(context, LogActivity.class));
         }

         return true;
      }
   };
   // endregion

   // region Activity lifecycle
   @Override
   public void onConfigurationChanged(Configuration config)
   {
      super.onConfigurationChanged(config);
      // The flag is raised before the reload; onRestoreInstanceState clears it once the recreated
      // activity restores its state.
      AppState.configChanging = true;
      refreshSettings();
   }

   @TargetApi(Build.VERSION_CODES.N)
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Theme is applied before super.onCreate so it is in place before the layout is set.
      ThemeHelper.applyTheme(this, 0);

      super.onCreate(savedInstanceState);

      IntegrityChecker.scheduleIntegrityCheck(this);

      // Shared fields are set before any view work, and the tutorial state is reset so
      // onWindowFocusChanged starts from step 0 on each fresh creation.
      context = this;
      AppState.mainActivityName = this.getClass().getSimpleName();
      serviceHub.activity = this;
      AppState.reloadRequested = false;
      AppState.tipShown = false;
      AppState.tipStep = 0;

      // PreferenceMigrationTask runs only when the installed package versionCode is 51 or higher.
      if (ApplicationUtil.getPackageInfo2(this).versionCode >= 51)
      {
         TaskRunner2.execute(new PreferenceMigrationTask(this));
      }

      // Stored log date format is checked once at start; appendText reads the same preference each
      // time it builds a timestamp.
      String dateFormat = PrefAccessor.getLogDate(this);
      FormatUtils.checkDateFormat(this, dateFormat);

      setToolbarTitle(getString(R.string.app_name));

      // Get all the references to button and status.
      statusScroll = (ScrollView) findViewById(R.id.svStatus);
      // Each view is found and painted by its update method at once; those methods return early
      // when their view is null, so the order here only needs each field set before its update
      // runs.
      statusText = (TextView) findViewById(R.id.tvStatus);
      wifiToggle = (ToggleButton) findViewById(R.id.btnWifi);
      updateWifi();
      networkToggle = (ToggleButton) findViewById(R.id.btnNetwork);
      updateNetwork();
      gpsToggle = (ToggleButton) findViewById(R.id.btnGps);
      updateGps();
      bluetoothToggle = (ToggleButton) findViewById(R.id.btnBluetooth);
      updateBluetooth();
      rotateToggle = (ToggleButton) findViewById(R.id.btnRotate);
      updateRotate();
      syncToggle = (ToggleButton) findViewById(R.id.btnSync);
      updateSync();
      airplaneToggle = (ToggleButton) findViewById(R.id.btnPlane);
      updateAirplane();
      batteryToggle = (ToggleButton) findViewById(R.id.btnBattery);
      updateBattery();
      cpuToggle = (ToggleButton) findViewById(R.id.btnCpu);
      updateCpu();
      usbTetherToggle = (ToggleButton) findViewById(R.id.btnUsbTether);
      updateUsbTether();
      autoAnswerButton = (ImageButton) findViewById(R.id.btnAutoAnswer);
      updateAutoAnswer();

      screenLockButton = (ImageButton) findViewById(R.id.btnScreenLock);
      if (screenLockButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_screen_lock);
         // Enabled when the SDK is not above 7 or device admin is active; setIconEnabled tints the
         // icon blue or desaturates it, and the button state matches.
         boolean enabled = (!SdkVersion.isSdkAbove7() || LockScreenManager.isDeviceAdminActive(this));
         setIconEnabled(enabled, drawable2);
         DrawableUtils.setupButton(MainActivity.this, screenLockButton, drawable2);
         screenLockButton.setEnabled(enabled);
      }

      securityButton = (ImageButton) findViewById(R.id.btnSecurity);
      if (securityButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_key);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, securityButton, drawable2);
      }

      ringerModeButton = (ImageButton) findViewById(R.id.btnRingerMode);
      if (ringerModeButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_ringer_mode);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, ringerModeButton, drawable2);
      }

      volumeButton = (ImageButton) findViewById(R.id.btnVolume);
      if (volumeButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_volume);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, volumeButton, drawable2);
      }

      screenBrightnessButton = (ImageButton) findViewById(R.id.btnScreenBrightness);
      if (screenBrightnessButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_brightness);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, screenBrightnessButton, drawable2);
      }

      screenTimeoutButton = (ImageButton) findViewById(R.id.btnScreenTimeout);
      if (screenTimeoutButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_timeout);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, screenTimeoutButton, drawable2);
      }

      systemButton = (ImageButton) findViewById(R.id.btnSystem);
      updateSystem();

      deviceButton = (ImageButton) findViewById(R.id.btnDevice);
      if (deviceButton != null)
      {
         Drawable drawable2 = DrawableUtils.getDrawable2(MainActivity.this, R.drawable.ic_device);
         DrawableUtils.tintBlue(drawable2);
         DrawableUtils.setupButton(MainActivity.this, deviceButton, drawable2);
      }

      // Sets the click listeners.
      autoAnswerButton.setOnClickListener(clickListener);
      // These calls are not null-checked, so every view listed must exist in both layouts. Screen
      // lock and USB tether get the listener only above SDK 7, matching the SDK checks inside the
      // click handler.
      batteryToggle.setOnClickListener(clickListener);
      cpuToggle.setOnClickListener(clickListener);
      bluetoothToggle.setOnClickListener(clickListener);
      gpsToggle.setOnClickListener(clickListener);
      deviceButton.setOnClickListener(clickListener);
      networkToggle.setOnClickListener(clickListener);
      airplaneToggle.setOnClickListener(clickListener);
      ringerModeButton.setOnClickListener(clickListener);
      rotateToggle.setOnClickListener(clickListener);
      screenBrightnessButton.setOnClickListener(clickListener);
      if (SdkVersion.isSdkAbove7()) screenLockButton.setOnClickListener(clickListener);
      screenTimeoutButton.setOnClickListener(clickListener);
      securityButton.setOnClickListener(clickListener);
      syncToggle.setOnClickListener(clickListener);
      systemButton.setOnClickListener(clickListener);
      volumeButton.setOnClickListener(clickListener);
      if (SdkVersion.isSdkAbove7()) usbTetherToggle.setOnClickListener(clickListener);
      wifiToggle.setOnClickListener(clickListener);

      // Sets them for long click.
      autoAnswerButton.setOnLongClickListener(longClickListener);
      // Long-click handlers also cover the status scroll view and text, which have no click
      // handler.
      batteryToggle.setOnLongClickListener(longClickListener);
      bluetoothToggle.setOnLongClickListener(longClickListener);
      cpuToggle.setOnLongClickListener(longClickListener);
      deviceButton.setOnLongClickListener(longClickListener);
      gpsToggle.setOnLongClickListener(longClickListener);
      networkToggle.setOnLongClickListener(longClickListener);
      airplaneToggle.setOnLongClickListener(longClickListener);
      ringerModeButton.setOnLongClickListener(longClickListener);
      rotateToggle.setOnLongClickListener(longClickListener);
      screenBrightnessButton.setOnLongClickListener(longClickListener);
      screenLockButton.setOnLongClickListener(longClickListener);
      screenTimeoutButton.setOnLongClickListener(longClickListener);
      securityButton.setOnLongClickListener(longClickListener);
      syncToggle.setOnLongClickListener(longClickListener);
      volumeButton.setOnLongClickListener(longClickListener);
      if (SdkVersion.isSdkAbove7()) usbTetherToggle.setOnLongClickListener(longClickListener);
      wifiToggle.setOnLongClickListener(longClickListener);
      statusScroll.setOnLongClickListener(longClickListener);
      statusText.setOnLongClickListener(longClickListener);

      // Locale service starts here and is stopped in resetState.
      ServiceLauncher.startLocaleService(this);

      // On API 23 and above, the runtime permissions needed by the enabled features are checked
      // and the missing ones are requested.
      if (SdkVersion.isSdkAbove22())
      {
         // permissionCode ends as the code of the last missing permission added. Example: GPS mode
         // active without fine location (251), then network service enabled with coarse location
         // (250) and phone state (255) both missing gives a list of three and code 255.
         int permissionCode = 0;
         List<String> requestList = new ArrayList<>();

         if ((GpsUtils.isGpsServiceActive(this)) || (GpsUtils.isGpsLogModeTwoOrThree(this)) ||
             (GpsUtils.isGpsLogModeOneOrThree(this)) || (GpsUtils.isGpsMethodSet(this)))
         {
            permissionCode = 251;

            if (!permissionHelper.checkPermissions(this, this, 251, fineLocationPermission))
            {
               requestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            else
            {
               // Fine location already granted: GPS services are updated now and the code goes
               // back to 0, since nothing is added to the list for GPS.
               GpsUtils.updateGpsServices(this);
               permissionCode = 0;
            }
         }

         if (TelephonyNetworkUtils.isNetworkServiceEnabled(this))
         {
            if ((!permissionHelper.checkPermissions(this, this, 255, phoneStatePermission)) ||
                !permissionHelper.checkPermissions(this, this, 250, coarseLocationPermission))
            {
               if (!permissionHelper.checkPermissions(this, this, 250,
                     coarseLocationPermission))
               {
                  requestList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                  permissionCode = 250;
               }

               if (!permissionHelper.checkPermissions(this, this, 255,
                     phoneStatePermission))
               {
                  requestList.add(Manifest.permission.READ_PHONE_STATE);
                  permissionCode = 255;
               }
            }
            else
            {
               // Both permissions present, so the network service is started or stopped right away
               // instead of waiting for a grant.
               TelephonyNetworkUtils.startOrStopNetworkService(this);
            }

         }

         // Auto answer follows the same pattern with contacts (253) and phone state (255); the
         // telephony service starts only when both are already granted.
         if (AutoAnswer.isAutoAnswerEnabled(this))
         {
            if ((!permissionHelper.checkPermissions(this, this, 253, readContactsPermission)) ||
                !permissionHelper.checkPermissions(this, this, 255, phoneStatePermission))
            {
               if (!permissionHelper.checkPermissions(this, this, 253,
                     readContactsPermission))
               {
                  requestList.add(Manifest.permission.READ_CONTACTS);
                  permissionCode = 253;
               }

               if (!permissionHelper.checkPermissions(this, this, 255,
                     phoneStatePermission))
               {
                  requestList.add(Manifest.permission.READ_PHONE_STATE);
                  permissionCode = 255;
               }
            }
            else
            {
               ServiceLauncher.startTelephonyService(this);
            }
         }

         // Every missing permission from the three checks goes out in one delayed request using
         // the last code set.
         permissionHelper.requestPermissionsDelayed(this, requestList, permissionCode);
      }
      else
      {
         // Below API 23 permissions are granted at install, so each enabled feature starts
         // directly with no checks.
         if (GpsUtils.isGpsServiceActive(this))
         {
            GpsUtils.updateGpsServices(this);
         }

         if (TelephonyNetworkUtils.isNetworkServiceEnabled(this))
         {
            TelephonyNetworkUtils.startOrStopNetworkService(this);
         }

         if (AutoAnswer.isAutoAnswerEnabled(this))
         {
            ServiceLauncher.startTelephonyService(this);
         }
      }

      // Feature services start here whether or not their features are on; disableFeatures stops
      // the same set when the screen is torn down.
      ServiceLauncher.startBatteryService(this);
      ServiceLauncher.startLogAutoDeleteService(this);
      ServiceLauncher.startProcessorService(this);
      startService(ServiceLauncher.audioIntent(this));
      startService(ServiceLauncher.bluetoothIntent(this));
      ServiceLauncher.startDockService(this);
      startService(ServiceLauncher.gpsIntent(this));
      startService(ServiceLauncher.flightIntent(this));
      ServiceLauncher.startNetworkService(this);
      ServiceLauncher.startNetworkListenerService(this);
      ServiceLauncher.startPowerService(this);
      startService(ServiceLauncher.screenIntent(this));
      startService(ServiceLauncher.screenBrightnessIntent(this));
      ServiceLauncher.startScreenTimeoutService(this);
      ServiceLauncher.startSyncService(this);
      startService(ServiceLauncher.tetheringIntent(this));
      ServiceLauncher.startWifiService(this);

      // Persistent remote service starts only when at least one service is enabled.
      if (ServiceLauncher.hasAnyEnabledService(this))
      {
         ServiceLauncher.startPersistentRemoteService(this);
      }

      NotificationHelper.cancelNormalNotification(this);

      refreshTiles();
      // DeviceStatusTask runs only on a fresh start; after a recreation the saved log text is
      // restored instead.
      if (savedInstanceState == null) TaskRunner2.execute(new DeviceStatusTask(this));
   }
   // endregion

   // region Logging
   @Override
   public final void appendObject(Object value)
   {
      // Null is ignored; any other object is logged through its toString.
      if (value != null)
      {
         appendText(value.toString());
      }
   }

   @Override
   public final void appendText(String text)
   {
      // Null or empty text is dropped. The prefix comes from the log date preference, and nothing
      // is appended when it is null. Example: "  Wifi on " with a non-null prefix becomes prefix +
      // "Wifi on".
      if ((text != null) && (text.length() > 0))
      {
         String dateFormat = PrefAccessor.getLogDate(this);
         String prefix = FormatUtils.timestampPrefix(dateFormat);
         if (prefix != null)
         {
            appendStatus(prefix + text.trim());
         }
      }
   }

   /**
    * Appends text to the status TextView, saves it in the background and scrolls the status to the end.
    */
   private void appendStatus(String text)
   {
      try
      {
         // The view append is guarded on its own, so a failure only logs, and saving plus
         // scrolling still happen. Each entry ends with AppState.lineSeparator.
         if (statusText != null)
         {
            statusText.append(text);
            statusText.append(AppState.lineSeparator);
         }
      }
      catch (Exception e)
      {
         LogUtil.log("Exception: " + e.fillInStackTrace());
      }

      // Each entry is also handed to StringSaveTask, so the log is kept outside the view as well.
      TaskRunner2.execute(new StringSaveTask(this, text));

      scrollStatusToEnd();
   }

   /**
    * Scrolls the status view to the end. Scrolling is only done if the status ScrollView exists.
    */
   private void scrollStatusToEnd()
   {
      // Skipped when the layout has no status scroll view.
      if (statusScroll != null)
      {
         DialogLayout.scrollToEnd(this, statusScroll);
      }
   }
   // endregion

   // region Refresh
   @Override
   public final void refreshAutoAnswer()
   {
      // ResultListener callbacks let other code repaint a single tile; each delegates to its
      // update method and so gets the same null check on its view.
      updateAutoAnswer();
   }

   @Override
   public final void refreshSystem()
   {
      updateSystem();
   }

   @Override
   public final void refreshSync()
   {
      updateSync();
   }

   @Override
   public final void refreshBluetooth()
   {
      updateBluetooth();
   }

   @Override
   public final void refreshAirplane()
   {
      updateAirplane();
   }

   @Override
   public final void refreshGps()
   {
      updateGps();
   }

   @Override
   public final void refreshNetwork()
   {
      updateNetwork();
   }

   @Override
   public final void refreshRotate()
   {
      updateRotate();
   }

   @Override
   public final void refreshUsbTether()
   {
      updateUsbTether();
   }

   @Override
   public final void refreshWifi()
   {
      updateWifi();
   }
   // endregion

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // Android calls this after onStart, so the configuration-change flag is cleared here and the
      // restored text replaces whatever the status view held.
      AppState.configChanging = false;

      if (savedInstanceState != null)
      {
         if (statusText != null)
         {
            statusText.setText(savedInstanceState.getString(savedStateKey));
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      if (statusText.getText() != null)
      {
         // Text is stored as a plain String; any spans in the view are not kept.
         savedInstanceState.putString(savedStateKey, String.valueOf(statusText.getText()));
      }

      super.onSaveInstanceState(savedInstanceState);
   }

   private void refreshSettings()
   {
      // Reloads the activity through ActivityReloader, so themes and settings changed elsewhere
      // take effect.
      themeManager.reload(this);
   }

   // region Menu handling
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      super.onPrepareOptionsMenu(menu);

      // Icons are fetched on every prepare and tinted from the current theme setting, so a theme
      // change shows the next time the menu is prepared.
      Drawable profileIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_profile);
      Drawable settingIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_setting);
      Drawable loggingIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_logging);
      Drawable helpIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_help);

      // The menu icons are tinted according to the theme setting.
      int themeCode = PrefAccessor.getTheme(this);
      // Theme codes 0 and 2 tint white; code 1 passes zeros to applyColorMatrix; any other code
      // leaves the icons as loaded.
      if (themeCode == 0 || themeCode == 2)
      {
         DrawableUtils.tintWhite(profileIcon);
         DrawableUtils.tintWhite(settingIcon);
         DrawableUtils.tintWhite(loggingIcon);
         DrawableUtils.tintWhite(helpIcon);
      }
      else if (themeCode == 1)
      {
         DrawableUtils.applyColorMatrix(profileIcon,0f, 0f, 0f);
         DrawableUtils.applyColorMatrix(settingIcon,0f, 0f, 0f);
         DrawableUtils.applyColorMatrix(loggingIcon,0f, 0f, 0f);
         DrawableUtils.applyColorMatrix(helpIcon,0f, 0f, 0f);
      }

      // Icons are placed by position, so the first four items in menu_main must be profile,
      // settings, logging and help in that order.
      menu.getItem(0).setIcon(profileIcon);
      menu.getItem(1).setIcon(settingIcon);
      menu.getItem(2).setIcon(loggingIcon);
      menu.getItem(3).setIcon(helpIcon);
      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);

      getMenuInflater().inflate(R.menu.menu_main, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.menu_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
         case R.id.menu_help:
            startActivity(new Intent(this, HelpActivity.class));
            break;
         case R.id.menu_log:
            startActivity(new Intent(this, LogActivity.class));
            break;
         case R.id.menu_preferences:
            // Flag tells onResume to reload the activity on return, so changed preferences take
            // effect.
            AppState.resumeFromSettings = true;
            startActivity(new Intent(this, PreferencesActivity.class));
            break;
         case R.id.menu_profile:
            startActivity(new Intent(this, ProfileActivity.class));
            break;
         case R.id.menu_whatsnew:
            startActivity(new Intent(this, WhatsNewActivity.class));
            break;
         default:
            // Do nothing.
            break;
      }

      // The selection is always passed on to the superclass, even for items handled above.
      return super.onOptionsItemSelected(item);
   }
   // endregion

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Only RESULT_OK counts: code 1102 continues to the screen lock prompt and 1407 to the
      // security prompt; a cancelled admin screen does nothing.
      if (resultCode == RESULT_OK)
      {
         if (requestCode == 1102)
         {
            confirmScreenLock();
         }
         else if (requestCode == 1407)
         {
            confirmSecurityChange();
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      // Back press also tears down shared state and stops the feature services through resetState,
      // as onDestroy does.
      resetState();
   }

   @Override
   public void onDestroy()
   {
      // resetState runs before super.onDestroy, while the activity can still be used as a context
      // for the service calls.
      resetState();
      super.onDestroy();
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   @Override
   public void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);

      // Each boolean extra picks one report, and the blocks are independent, so one intent can
      // trigger several of them in order.
      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_auto_sync_activity), false))
      {
         String message;
         int parcelCode = intent.getIntExtra(getString(R.string.code_intent_extra_auto_sync_parcel_1), 0);
         // The parcel code defaults to 0 when absent. The label is shown as a notification only
         // when notify-all or notify-autosync is on, and is always appended to the log.
         message = AutoSyncUtils.getAutoSyncOptionLabel(this, parcelCode);

         if (message != null)
         {
            if ((message != null) &&
                ((PrefAccessor.isNotifyAll(this)) || PrefAccessor.isNotifyAutosync(this)))
            {
               NotificationHelper.showNormalNotification(this, message);
            }
            appendText(message);
         }

         // After an auto-sync change the service for the current auto-sync mode is restarted: wifi
         // mode first, else network mode.
         if (AutoSyncUtils.isAutoSyncWifiMode(this))
         {
            ServiceLauncher.startWifiService(this);
         }
         else if (AutoSyncUtils.isAutoSyncNetworkMode(this))
         {
            ServiceLauncher.startNetworkService(this);
         }

         refreshTiles();
      }

      if (intent.getBooleanExtra(getString(R.string.code_show_gps_screen), false))
      {
         startActivity(new Intent(this, GpsActivity.class));
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_battery_activity), false))
      {
         // Battery tile is repainted from its stored preference and the persistent notification is
         // updated.
         updateBattery();
         NotificationHelper.updatePersistentNotification(this);
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_auto_answer_mode), false))
      {
         // Each auto answer or reject selection defaults to -1 when absent, and only present ones
         // produce a log line. Example: only the timer selection present gives exactly one
         // appended line.
         int code = intent.getIntExtra(getString(R.string.code_auto_answer_selection), -1);
         String message;
         if (code != -1)
         {
            message = AutoAnswer.describeAutoAnswerCall(this, code);
            appendText(message);
         }

         code = intent.getIntExtra(getString(R.string.code_auto_answer_timer_selection), -1);
         if (code != -1)
         {
            message = AutoAnswer.describeAutoAnswerTimer(this, code);
            appendText(message);
         }

         code = intent.getIntExtra(getString(R.string.code_auto_answer_speaker_selection), -1);
         if (code != -1)
         {
            message = AutoAnswer.describeAutoAnswerSpeaker(this, code);
            appendText(message);
         }

         code = intent.getIntExtra(getString(R.string.code_auto_reject_selection), -1);
         if (code != -1)
         {
            message = AutoAnswer.describeAutoRejectCall(this, code);
            appendText(message);
         }

         code = intent.getIntExtra(getString(R.string.code_auto_reject_timer_selection), -1);
         if (code != -1)
         {
            message = AutoAnswer.describeAutoRejectTimer(this, code);
            appendText(message);
         }

         NotificationHelper.updatePersistentNotification(this);
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_gps_activity), false))
      {
         int parcelCode = intent.getIntExtra(getString(R.string.code_intent_extra_gps_parcel_1), 0);

         // GPS service status is appended first, then the report for the parcel code, which is
         // also shown as a notification when notify-all or notify-GPS is on.
         String message = GpsUtils.getGpsServiceStatusText(this);
         if (message != null)
         {
            appendText(message);
         }

         message = GpsUtils.getGpsReportText(this, parcelCode);
         if (message != null)
         {
            if ((message != null) &&
                ((PrefAccessor.isNotifyAll(this)) || PrefAccessor.isNotifyGps(this)))
            {
               NotificationHelper.showNormalNotification(this, message);
            }
            appendText(message);
         }
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_network_activity), false))
      {
         int parcelCode = intent.getIntExtra(getString(R.string.code_intent_extra_network_desc), 0);

         // No null check is needed here because appendText drops null or empty text.
         String message = TelephonyNetworkUtils.getNetworkServiceText(this);
         appendText(message);

         message = TelephonyNetworkUtils.getReportIntervalText(this, parcelCode);
         if (message != null)
         {
            if ((message != null) &&
                ((PrefAccessor.isNotifyAll(this)) || PrefAccessor.isNotifyMobileNetwork(this)))
            {
               NotificationHelper.showNormalNotification(this, message);
            }
            appendText(message);
         }

         // Network tile is repainted only when the intent asks for it.
         boolean update = intent.getBooleanExtra(getString(R.string.code_intent_extra_network_parcel_1), false);
         if (update)
         {
            updateNetwork();
         }
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_processor_activity), false))
      {
         updateCpu();
         NotificationHelper.updatePersistentNotification(this);
      }

      if (intent.getBooleanExtra(getString(R.string.code_intent_extra_audio_volume_activity), false))
      {
         String message = intent.getStringExtra(getString(R.string.code_intent_extra_audio_parcel_1));
         if (message != null)
         {
            // Audio messages go straight to appendStatus, so they are logged without a timestamp
            // prefix.
            appendStatus(message);
         }
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // keyPressed is cleared first; then, unless ignorePause is set, the six stream volumes are
      // copied into AppState.
      AppState.keyPressed = false;

      if ((!AppState.ignorePause) && (!AppState.keyPressed))
      {
         AppState.savedAlarmVolume = AudioHelper.getAlarmVolume(this);
         AppState.savedMusicVolume = AudioHelper.getMusicVolume(this);
         AppState.savedNotificationVolume = AudioHelper.getNotificationVolume(this);
         AppState.savedRingVolume = AudioHelper.getRingVolume(this);
         AppState.savedSystemVolume = AudioHelper.getSystemVolume(this);
         AppState.savedVoiceVolume = AudioHelper.getVoiceVolume(this);
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // Returning from settings, a dialog or a permission screen clears all three flags, shows a
      // pending language message once, and reloads the activity. Otherwise, only on non-rooted
      // devices, ActivityRefreshTask runs.
      if (AppState.resumeFromSettings || AppState.resumeFromDialog || AppState.resumeFromPermission)
      {
         AppState.resumeFromSettings = false;
         AppState.resumeFromDialog = false;
         AppState.resumeFromPermission = false;

         if (AppState.languageMessage != null)
         {
            appendText(AppState.languageMessage);
            AppState.languageMessage = null;
         }

         refreshSettings();
      }
      else if (!AppState.isRooted)
      {
         TaskRunner2.execute(new ActivityRefreshTask(this));
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      // An empty grantResults array, as when a request is cancelled, skips both the granted
      // actions and the denial dialog.
      if (grantResults.length > 0)
      {
         // The granted action runs once, and only if every entry in grantResults is a grant.
         // Otherwise the denial dialog is shown once.
         int grantCode = PackageManager.PERMISSION_GRANTED;
         // grantCode ends as the last non-granted result. Example: [GRANTED, DENIED] leaves
         // DENIED, so the denial dialog shows instead of the granted action.
         for (int result : grantResults)
         {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
               grantCode = result;
            }
         }
         {
            if (grantCode == PackageManager.PERMISSION_GRANTED)
            {
               // Code 505 comes from the network toggle, 508 from auto answer, 250 from
               // requestGpsPermission, 251 from the GPS toggle and onCreate, and 252 from
               // updateWifi.
               if (requestCode == 505)
               {
                  startNetworkWork();
                  updateNetwork();
               }
               else if (requestCode == 508)
               {
                  startActivity(new Intent(this, CallActivity.class));
               }
               else if (requestCode == 250)
               {
                  // Coarse location grant continues to handleGps only if wifi is still checked and
                  // GPS is still off on API 23 and above.
                  if ((SdkVersion.isSdkAbove22()) && (wifiToggle.isChecked()) && !GpsUtils.isGpsEnabled(context))
                  {
                     handleGps();
                  }
               }
               else if (requestCode == 251)
               {
                  if ((AppState.isRooted) && (SdkVersion.isSdkAbove16()))
                  {
                     // With a remembered GPS choice and method set, GPS is turned on only if it is
                     // off and a log mode matches: mode one or three while on AC power, or mode
                     // two or three while in a car dock. Without them setting page 1 opens.
                     if ((PrefAccessor.isGpsChoice(this)) && GpsUtils.isGpsMethodSet(this))
                     {
                        if ((GpsUtils.isGpsLogModeOneOrThree(this)) &&
                            (BatteryInfo.isAcPlugged(BatteryInfo.getPluggedState(this))))
                        {
                           if (!GpsUtils.isGpsEnabled(this))
                           {
                              handleGps();
                           }
                        }

                        if (GpsUtils.isGpsLogModeTwoOrThree(this) &&
                            (DockUtil.isCarDock(DockUtil.getDockState(this))))
                        {
                           if (!GpsUtils.isGpsEnabled(this))
                           {
                              handleGps();
                           }
                        }
                     }
                     else
                     {
                        openSettingActivity(1);
                     }
                  }
                  else
                  {
                     SettingsLauncher.openLocationSettings(this);
                  }
               }
               else if (requestCode == 252)
               {
                  updateWifi();
               }
            }
            else
            {
               // Denial message is built from the requested permissions; the dialog appears only
               // when that text is non-empty and perm_msg has format characters for String.format.
               String message = PermissionHelper.buildPermissionMessage(this, permissions);

               if (message.length() > 0)
               {
                  String permissionMsg = getString(R.string.perm_msg);
                  if (StringChecks.hasFormatChars(permissionMsg))
                  {
                     showDialog(getString(R.string.perm_deny), LinkOpener.parseHtml(String.format(permissionMsg, message)));
                  }
               }
            }
         }
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);

      // Focus is recorded in AppState on every change. The tutorial runs only on a focus gain
      // while the tip preference is on and tipShown is false.
      AppState.hasWindowFocus = hasFocus;

      if ((hasFocus) && (Preferences.getBoolean2(this, getString(R.string.code_pref_tip_main))) && (!AppState.tipShown))
      {
         // Step 0 places the toolbar tip near the wifi toggle: right edge plus 10 on tablets, half
         // its left edge plus 50 on phones, both at its bottom.
         if (AppState.tipStep == 0)
         {
            String message = getString(R.string.tip_toolbar);

            if (DeviceInfo.isTablet(this))
            {
               ScrollView scrollView = (ScrollView) findViewById(R.id.svFunction);
               if (scrollView != null)
               {
                  String dir2 = getString(R.string.tip_toolbar_dir_2);
                  String br = getString(R.string.html_br_tag);
                  showPopupOnView(scrollView, wifiToggle.getRight() + 10, wifiToggle.getBottom(), LinkOpener.formatHtml(message, dir2, br, br));
               }
            }
            else
            {
               HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hsvFunction);
               if (scrollView != null)
               {
                  String dir1 = getString(R.string.tip_toolbar_dir_1);
                  String br = getString(R.string.html_br_tag);
                  showPopupOnView(scrollView, (wifiToggle.getLeft() / 2) + 50, wifiToggle.getBottom(), LinkOpener.formatHtml(message, dir1, br, br));
               }
            }
         }
         else if (AppState.tipStep == 1)
         {
            if (statusScroll != null)
            {
               // Step 1 places the logging tip a quarter across and halfway down the status area.
               showPopupOnView(statusScroll, statusScroll.getWidth() / 4, statusScroll.getHeight() / 2, LinkOpener.parseHtml(getString(R.string.tip_logging)));
            }
         }

         if (AppState.tipStep == 2)
         {
            // Step 2 asks whether to continue; confirming resets tipStep to 0 so the tips start
            // again.
            DialogHelper.showConfirmDialog(this, getString(R.string.confirmation),
                  LinkOpener.parseHtml(getString(R.string.tip_ask_1)), () -> resetTipIndex());
         }

         if (AppState.tipStep == 3)
         {
            // Step 3 ends the tutorial: tipShown is set and the preference is cleared, while
            // confirming the final dialog turns the preference back on for the next onCreate.
            AppState.tipShown = true;
            DialogHelper.showConfirmDialog(this, getString(R.string.confirmation),
                  LinkOpener.parseHtml(getString(R.string.tip_ask_2)), () -> showTip());
            Preferences.putBoolean2(this, getString(R.string.code_pref_tip_main), false);
         }
         else
         {
            // Every qualifying focus gain below step 3 advances one step, so the next tip shows on
            // the next focus gain.
            AppState.tipStep++;
         }
      }

      // Status is scrolled to the end on every focus change, tutorial or not.
      scrollStatusToEnd();
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event)
   {
      if (event != null)
      {
         if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
         {
            // Volume keys mark keyPressed; on key down the ring volume is read into
            // AppState.savedNotificationVolume. The event always goes on to super, so the volume
            // change itself still happens.
            AppState.keyPressed = true;

            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
               AppState.savedNotificationVolume = AudioHelper.getRingVolume(this);
            }
         }
      }

      return super.dispatchKeyEvent(event);
   }

   // region Tip
   private static void resetTipIndex()
   {
      // Confirm callback of the step 2 dialog; the next focus gain restarts the tips from step 0.
      AppState.tipStep = 0;
   }

   private void showTip()
   {
      // Confirm callback of the final tutorial dialog; it turns the tip preference back on.
      Preferences.putBoolean2(context, context.getString(R.string.code_pref_tip_main), true);
   }

   /**
    * Gets the location of a view on screen.
    */
   private static Point locationOnScreen(View view)
   {
      int[] location = new int[2];
      // getLocationOnScreen fills the array with absolute x then y of the view's top-left corner.
      view.getLocationOnScreen(location);

      Point point = new Point();
      point.x = location[0];
      point.y = location[1];

      return point;
   }

   /**
    * This method is to show a popup message which is part of built-in tutorial.
    * @param view View to be used for location
    * @param offsetX The x offset from the view.
    * @param offsetY The y offset from the view.
    * @param messageText Text to be displayed as a Spanned
    */
   private void showPopupOnView(View view, int offsetX, int offsetY, Spanned messageText)
   {
      // Popup lands at the view's screen position plus the offsets. Example: view at (0, 300) with
      // offsets (60, 40) gives (60, 340).
      showPopupAt(locationOnScreen(view), offsetX, offsetY, messageText);
   }

   /**
    * This method is to show a popup message which is part of built-in tutorial.
    * @param point The point where the popup will be placed, relative to the top-left corner of screen.
    * @param offsetX The x offset from the point.
    * @param offsetY The y offset from the point.
    * @param messageText Text to be displayed as a Spanned
    */
   private void showPopupAt(Point point, int offsetX, int offsetY, Spanned messageText)
   {
      View popupView = getLayoutInflater().inflate(R.layout.activity_popup,
            (ViewGroup) findViewById(R.id.popup));

      final TextView textView = (TextView) popupView.findViewById(R.id.tvPopup);
      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setText(messageText);

      final PopupWindow popup = new PopupWindow(this);

      popup.setContentView(popupView);
      popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      // Focusable so the popup takes input and can be dismissed by touches and the back key.
      popup.setFocusable(true);

      // This is the background to display the popup properly.
      popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // NO_GRAVITY makes x and y absolute from the screen's top-left corner, matching
      // locationOnScreen.
      popup.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x + offsetX, point.y + offsetY);

      // Tapping the message text closes the popup.
      textView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public final void onClick(View v)
         {
            popup.dismiss();
         }
      });
   }
   // endregion

   private void disableFeatures()
   {
      // All stops share one try block, so an IllegalArgumentException from any call skips the ones
      // after it and is only logged. The network listener is sent an action instead of being
      // stopped.
      try
      {
         ServiceLauncher.stopAudioService(this);
         ServiceLauncher.stopBluetoothService(this);
         ServiceLauncher.stopDockService(this);
         ServiceLauncher.stopFlightService(this);
         ServiceLauncher.stopGpsService(this);
         ServiceLauncher.stopNetworkService(this);
         ServiceLauncher.sendNetworkListenerAction(this);
         ServiceLauncher.stopPowerService(this);
         ServiceLauncher.stopScreenService(this);
         ServiceLauncher.stopScreenBrightnessService(this);
         ServiceLauncher.stopScreenTimeoutService(this);
         ServiceLauncher.stopSyncService(this);
         ServiceLauncher.stopTetheringService(this);
         ServiceLauncher.stopWifiService(this);

         // Persistent remote service is stopped only when no feature service is still enabled.
         if (!ServiceLauncher.hasAnyEnabledService(this))
         {
            ServiceLauncher.stopPersistentRemoteService(this);
         }
      }
      catch (IllegalArgumentException e)
      {
         LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
      }
   }

   private void resetState()
   {
      // Shared keeper and AppState fields are cleared first, then the locale and feature services
      // stop and the notifications are refreshed.
      ActivityKeeper.reset();
      AppState.mainActivityName = null;
      AppState.isRooted = false;

      ServiceLauncher.stopLocaleService(this);

      disableFeatures();

      NotificationHelper.cancelNormalNotification(this);
      refreshTiles();
   }

   private static void setIconEnabled(boolean enable, Drawable icon)
   {
      // Enabled icons are tinted blue and disabled ones are desaturated, so a tile's look matches
      // whether its control is usable.
      if (enable)
      {
         DrawableUtils.tintBlue(icon);
      }
      else
      {
         DrawableUtils.desaturate(icon);
      }
   }

   private void updateAutoAnswer()
   {
      if (autoAnswerButton == null) return;

      // Enabled only on a rooted device with a ready SIM; on tablets a disabled tile gets an
      // italic note.
      boolean enabled = AppState.isRooted && (TelephonyNetworkUtils.getSimState2(this) == TelephonyManager.SIM_STATE_READY);
      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_answer);
      setIconEnabled(enabled, icon);
      DrawableUtils.setupButton(this, autoAnswerButton, icon);

      if (!enabled && (DeviceInfo.isTablet(this)))
      {
         String label = getString(R.string.h_auto_answer) + " " + LinkOpener.getItalicStartTag(this) +
               getString(R.string.note) + ": " + getString(R.string.h_root_sim_require) +
               LinkOpener.getItalicEndTag(this);

         TextView textView = (TextView) findViewById(R.id.tvAutoAnswer);
         if (textView != null)
         {
            textView.setText(LinkOpener.parseHtml(label));
         }
      }

      autoAnswerButton.setEnabled(enabled);
   }

   private void updateSync()
   {
      if (syncToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_sync);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(syncToggle, icon);
      // Checked state mirrors the system master sync setting.
      syncToggle.setChecked(AutoSyncUtils.isMasterSyncEnabled());
   }

   private void updateBattery()
   {
      if (batteryToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_battery);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(batteryToggle, icon);
      boolean batteryActive = Preferences.getBoolean2(this, getString(R.string.code_battery_service));
      // Checked state comes from the stored battery service preference, not from any device
      // reading.
      batteryToggle.setChecked(batteryActive);
   }

   private void updateBluetooth()
   {
      if (bluetoothToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_bluetooth);
      DrawableUtils.setToggleIcon(bluetoothToggle, icon);
      // The icon is attached before tinting; availability decides tint, the tablet note and
      // whether the toggle can be pressed.
      boolean enabled = BluetoothUtil.isBluetoothNetworkAvailable(this);
      setIconEnabled(enabled, icon);

      // Bluetooth is not available.
      if (!enabled && (DeviceInfo.isTablet(this)))
      {
         TextView textView = (TextView) findViewById(R.id.tvBluetooth);
         String label = getString(R.string.h_bluetooth) + " " + LinkOpener.getItalicStartTag(this) +
               getString(R.string.note) + ": " + getString(R.string.bluetooth_network_not_available) +
               "." + LinkOpener.getItalicEndTag(this);

         if (textView != null)
         {
            textView.setText(LinkOpener.parseHtml(label));
         }
      }

      bluetoothToggle.setEnabled(enabled);

      // One-shot flag set by a tap: when set it is cleared and the toggle shows available and not
      // in airplane mode. Example: flag set, available, airplane off gives checked; without the
      // flag the adapter state is shown.
      if (Preferences.getBoolean2(this, getString(R.string.code_bluetooth_previous_state)))
      {
         Preferences.putBoolean2(this, getString(R.string.code_bluetooth_previous_state), false);
         bluetoothToggle.setChecked(enabled && !AirplaneMode.isAirplaneModeOn(this));
      }
      else
      {
         bluetoothToggle.setChecked(BluetoothUtil.isBluetoothEnabled());
      }
   }

   private void updateAirplane()
   {
      if (airplaneToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_flight_mode);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(airplaneToggle, icon);

      // Tablet label appears only above SDK 16; non-rooted devices get a note with the admin
      // permission text and AppState.minAirplaneSdk formatted to one decimal.
      if ((SdkVersion.isSdkAbove16()) && (DeviceInfo.isTablet(this)))
      {
         TextView textView = (TextView) findViewById(R.id.tvPlane);
         String label = getString(R.string.h_plane);
         if (!AppState.isRooted)
         {
            String minSdk = FormatUtils.formatOneDecimal(AppState.minAirplaneSdk);
            label = label + " " + LinkOpener.getItalicStartTag(this) + getString(R.string.note) +
                  ": " + String.format(getString(R.string.h_admin_perm), minSdk) +
                  LinkOpener.getItalicEndTag(this);
         }

         if (textView != null)
         {
            textView.setText(LinkOpener.parseHtml(label));
         }
      }

      airplaneToggle.setChecked(AirplaneMode.isAirplaneModeOn(this));
   }

   private void updateGps()
   {
      if (gpsToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_gps);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(gpsToggle, icon);
      gpsToggle.setChecked(GpsUtils.isGpsEnabled(this));
   }

   private void updateNetwork()
   {
      if (networkToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_network);
      DrawableUtils.setToggleIcon(networkToggle, icon);
      // Tile is usable only with a connected mobile network and a SIM present; data enabled is
      // read separately for the checked state.
      boolean hasMobileNetwork = TelephonyNetworkUtils.isMobileNetworkConnected(this) && !TelephonyNetworkUtils.isSimAbsent(this);
      boolean dataConnected = TelephonyNetworkUtils.isMobileDataEnabled(this);

      setIconEnabled(hasMobileNetwork, icon);
      networkToggle.setEnabled(hasMobileNetwork);
      if (networkToggle.isEnabled())
      {
         // Same one-shot flag as Bluetooth: when set it is cleared and data enabled counts only
         // outside airplane mode. A disabled toggle is always unchecked, since hasMobileNetwork is
         // false there.
         if (Preferences.getBoolean2(this, getString(R.string.code_network_previous_state)))
         {
            Preferences.putBoolean2(this, getString(R.string.code_network_previous_state), false);
            networkToggle.setChecked(dataConnected && !AirplaneMode.isAirplaneModeOn(this));
         }
         else
         {
            networkToggle.setChecked(dataConnected);
         }
      }
      else
      {
         networkToggle.setChecked(hasMobileNetwork);
      }

      if (DeviceInfo.isTablet(this))
      {
         String label = getString(R.string.h_network);
         String italicStart = LinkOpener.getItalicStartTag(this) + " " + getString(R.string.note);

         if (!hasMobileNetwork)
         {
            label = label + italicStart + ": " + getString(R.string.mobile_network_not_available) +
                  ". " + getString(R.string.sim_state_absent) + ".";
         }
         else
         {
            label = label + italicStart;
         }

         // Above SDK 20 the label also gets the admin permission text with AppState.minNetworkSdk
         // formatted to one decimal.
         if (SdkVersion.isSdkAbove20())
         {
            String minSdk = FormatUtils.formatOneDecimal(AppState.minNetworkSdk);
            label = label + ": " + String.format(getString(R.string.h_admin_perm), minSdk) + LinkOpener.getItalicEndTag(this);
         }

         TextView textView = (TextView) findViewById(R.id.tvNetwork);
         if (textView != null)
         {
            textView.setText(LinkOpener.parseHtml(label));
         }
      }
   }

   private void updateRotate()
   {
      if (rotateToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_screen_rotate);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(rotateToggle, icon);
      rotateToggle.setChecked(DisplaySettings.isAutoRotateEnabled(this));
   }

   private void updateCpu()
   {
      if (cpuToggle == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_cpu);
      DrawableUtils.tintBlue(icon);
      DrawableUtils.setToggleIcon(cpuToggle, icon);
      boolean cpuActive = Preferences.getBoolean2(this, getString(R.string.code_cpu_service));
      cpuToggle.setChecked(cpuActive);
   }

   private void updateSystem()
   {
      if (systemButton == null) return;

      Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_power);
      setIconEnabled(AppState.isRooted, icon);
      DrawableUtils.setupButton(MainActivity.this, systemButton, icon);

      if (DeviceInfo.isTablet(this))
      {
         String label = getString(R.string.h_system);
         if (!AppState.isRooted)
         {
            label = label + " " + LinkOpener.getItalicStartTag(this) + getString(R.string.note) +
                  ": " + getString(R.string.system_not_available) + LinkOpener.getItalicEndTag(this);
         }

         TextView textView = (TextView) findViewById(R.id.tvSystem);
         if (textView != null)
         {
            textView.setText(LinkOpener.parseHtml(label));
         }
      }

      systemButton.setEnabled(AppState.isRooted);
   }

   private void updateUsbTether()
   {
      if (usbTetherToggle == null) return;

      // Nothing is painted at SDK 7 or below. Enabled needs root and USB connected, and the tether
      // state is read only when the toggle is enabled.
      if (SdkVersion.isSdkAbove7())
      {
         Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_usb);
         boolean enabled = (AppState.isRooted && AppState.usbConnected);
         setIconEnabled(enabled, icon);
         DrawableUtils.setToggleIcon(usbTetherToggle, icon);

         if (DeviceInfo.isTablet(this))
         {
            String label = getString(R.string.h_usb_tether);
            if (!AppState.isRooted)
            {
               label = label + " " + LinkOpener.getItalicStartTag(this)
                     + getString(R.string.note) + ": " + getString(R.string.h_root_require)
                     + LinkOpener.getItalicEndTag(this);
            }

            TextView textView = (TextView) findViewById(R.id.tvUsbTether);
            if (textView != null)
            {
               textView.setText(LinkOpener.parseHtml(label));
            }
         }

         usbTetherToggle.setEnabled(enabled);
         if (usbTetherToggle.isEnabled())
         {
            usbTetherToggle.setChecked(UsbTethering.isUsbTetherEnabled());
         }
      }
   }

   private void updateWifi()
   {
      if (wifiToggle == null) return;

      // Needs network state permission under code 252; without it the permission is requested
      // instead, and the grant in onRequestPermissionsResult calls updateWifi again.
      if (permissionHelper.checkPermissions(this, context, 252, networkStatePermission))
      {
         Drawable icon = DrawableUtils.getDrawable2(this, R.drawable.ic_wifi);
         // Wifi counts as available when network info for it is non-null.
         boolean enabled = (WifiDetails.getWifiNetworkInfo(this) != null);

         setIconEnabled(enabled, icon);
         DrawableUtils.setToggleIcon(wifiToggle, icon);

         if (DeviceInfo.isTablet(this))
         {
            String label = getString(R.string.h_wifi);
            if (!enabled)
            {
               label = label + " " + LinkOpener.getItalicStartTag(this) +
                     getString(R.string.note) + ": " + getString(R.string.wifi_network_not_available) +
                     LinkOpener.getItalicEndTag(this);
            }

            TextView textView = (TextView) findViewById(R.id.tvWifi);
            if (textView != null)
            {
               textView.setText(LinkOpener.parseHtml(label));
            }
         }

         wifiToggle.setEnabled(enabled);
         // One-shot flag set by a tap: when set it is cleared and the toggle shows on unless
         // airplane mode is on; otherwise the real wifi state is shown.
         if (Preferences.getBoolean2(this, getString(R.string.code_wifi_previous_state)))
         {
            Preferences.putBoolean2(this, getString(R.string.code_wifi_previous_state), false);
            wifiToggle.setChecked(!AirplaneMode.isAirplaneModeOn(this));
         }
         else
         {
            wifiToggle.setChecked(WifiDetails.isWifiEnabled2(this));
         }
      }
      else
      {
         List<String> requestList = new ArrayList<>();
         if (!permissionHelper.checkPermissions(this, context, 252, networkStatePermission))
         {
            requestList.add(Manifest.permission.ACCESS_NETWORK_STATE);
         }
         String[] permissions = ListUtil.toStringArray(requestList);
         ActivityCompat.requestPermissions(this, permissions, 252);
      }
   }

   /**
    * Launches a setting activity.
    * @param settingCode An int that identifies the setting page to be launched (ie: battery).
    */
   private void openSettingActivity(int settingCode)
   {
      Intent intent = new Intent(this, SettingActivity.class);
      // SINGLE_TOP reuses an existing SettingActivity at the top of the stack, which then receives
      // the new intent instead of a second instance opening.
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra(getString(R.string.code_intent_extra_setting), settingCode);
      startActivity(intent);
   }

   private void startActivityForCode(int code)
   {
      // Opens the add-device-admin screen for a result; 1102 and 1407 tell onActivityResult which
      // confirmation to show on success.
      startActivityForResult(LockScreenManager.getAddDeviceAdminIntent(context), code);
   }

   private void confirmScreenLock()
   {
      // Screen locks only after the user confirms; Cancel does nothing.
      DialogHelper.showOkCancelDialog(this, getString(R.string.screen_lock),
            LinkOpener.parseHtml(getString(R.string.screen_lock_prompt)), () -> lockScreen(), null);
   }

   private void lockScreen()
   {
      LockScreenManager.lockScreen(context);
   }

   private void confirmSecurityChange()
   {
      DialogHelper.showOkCancelDialog(this, getString(R.string.screen_lock_security),
            LinkOpener.parseHtml(getString(R.string.screen_lock_security_change)),
            () -> openSecuritySettings(), null);
   }

   private void openSecuritySettings()
   {
      try
      {
         // Above SDK 23 a command opens the lock settings; otherwise the lock settings intent is
         // started, and a null intent is thrown so it falls into the same catch and shows the
         // unsupported dialog.
         if (SdkVersion.isSdkAbove23())
         {
            LockScreenManager.openLockSettingsCommand(context);
         }
         else
         {
            Intent lockIntent = LockScreenManager.getLockSettingsIntent(context);
            if (lockIntent != null)
            {
               context.startActivity(lockIntent);
            }
            else
            {
               throw new Exception();
            }
         }
      }
      catch (Exception e)
      {
         showUnsupportedMessage();
         LogUtil.log("Exception: " + e.fillInStackTrace());
      }
   }

   private void showUnsupportedMessage()
   {
      // Shown with no title through showDialog, which replaces any dialog already showing.
      showDialog(null, LinkOpener.parseHtml(getString(R.string.unsupport_function)));
   }

   private void showDialog(String title, Spanned message)
   {
      if ((dialog != null) && (dialog.isShowing()))
      {
         dialog.dismiss();
      }

      // OK does nothing beyond closing; the dialog is kept so the next showDialog or wifi prompt
      // can dismiss it.
      dialog = DialogHelper.showOkDialog(this, title, message, () -> noOp());
   }

   private static void noOp()
   {

   }

   /**
    * Prompts user for grant coarse location permission for Marshmallow.
    */
   private void requestGpsPermission()
   {
      // Does nothing below API 23. Rooted devices ask for coarse location under 250, or go to
      // handleGps when it is already granted; others open location settings.
      if (SdkVersion.isSdkAbove22())
      {
         if (AppState.isRooted)
         {
            if (!permissionHelper.checkPermissions(this, context, 250, coarseLocationPermission))
            {
               ActivityCompat.requestPermissions(this, coarseLocationPermission, 250);
            }
            else
            {
               handleGps();
            }
         }
         else
         {
            SettingsLauncher.openLocationSettings(context);
         }
      }
   }

   private void handleGps()
   {
      // Only rooted devices above SDK 16 can switch GPS here; all others open GpsActivity. The
      // dialog text depends on whether GPS is on now.
      if (AppState.isRooted && (SdkVersion.isSdkAbove16()))
      {
         String action;
         if (GpsUtils.isGpsEnabled(this))
         {
            action = getString(R.string.gps_action_disable_auto);
         }
         else
         {
            action = getString(R.string.gps_action_enable_auto);
         }

         // With a remembered choice, auto mode 1 opens GpsActivity for method 0 or runs the shell
         // task for any other method; any other auto mode opens location settings.
         if ((PrefAccessor.isGpsChoice(this)))
         {
            if (PrefAccessor.getGpsAuto(this) == 1)
            {
               if (PrefAccessor.getGpsMethod(this) == 0)
               {
                  startActivity(new Intent(this, GpsActivity.class));
               }
               else
               {
                  startGpsWork();
               }
            }
            else
            {
               SettingsLauncher.openLocationSettings(this);
            }
         }
         else
         {
            // No remembered choice yet: confirming the checkbox dialog runs enableGpsAlways, and
            // cancelling stores auto mode 0 and opens location settings.
            DialogHelper.showCheckboxDialog(this, action,
                  getString(R.string.remember_choice), "gps", () -> enableGpsAlways())
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  PrefAccessor.setGpsAuto(context, 0);
                  SettingsLauncher.openLocationSettings(context);
               }
            });
         }
      }
      else
      {
         startActivity(new Intent(this, GpsActivity.class));
      }
   }

   private void enableGpsAlways()
   {
      // Auto mode 1 is stored first, so later taps take the remembered-choice path in handleGps.
      PrefAccessor.setGpsAuto(context, 1);
      if (PrefAccessor.getGpsMethod(context) == 0)
      {
         context.startActivity(new Intent(context, GpsActivity.class));
      }
      else
      {
         startGpsWork();
      }
   }

   private void startGpsWork()
   {
      // The current GPS state is passed to ShellCommandTask when it is created.
      TaskRunner2.execute(new ShellCommandTask(this, GpsUtils.isGpsEnabled(this)));
   }

   private void startNetworkWork()
   {
      // Used both after a network toggle tap with permissions present and after a 505 grant.
      TaskRunner2.execute(new ServiceCheckTask(this));
   }

   private void refreshTiles()
   {
      // Updates both the icon notification and the persistent notification after feature states
      // change.
      NotificationHelper.updateIconNotification(this);
      NotificationHelper.updatePersistentNotification(this);
   }
}
