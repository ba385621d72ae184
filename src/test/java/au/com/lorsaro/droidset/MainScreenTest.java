package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import au.com.lorsaro.droidset.receiver.DeviceAdministrationReceiver;

import tree.AppState;
import tree.LockScreenManager;
import tree.LogFileManager;
import tree.Preferences;
import tree.TelephonyNetworkUtils;

/** The main screen: its tiles, button tiles, status log, menu and the results it receives. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private MainActivity main;

  @Before
  public void setUp() {
    AppState.isRooted = false;
    AppState.mobileDataControlEnabled = false;
    AppState.usbConnected = false;
    AppState.resumeFromSettings = false;
    AppState.languageMessage = null;
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION);
    TestSupport.clearSuRecord();
  }

  // ---- the data and airplane tiles

  @Test
  public void theDataTileOpensTheDataSettingsWhenItCannotSwitchData() {
    start();
    tap(R.id.btnNetwork);

    assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void withTheDataFlagSetTheDataTileSwitchesDataThroughSu() throws Exception {
    mobileNetwork();
    AppState.mobileDataControlEnabled = true;
    start();
    tap(R.id.btnNetwork);
    String tile = TestSupport.suRecord();

    assertNull(shadowOf(app).getNextStartedActivity());
    TestSupport.clearSuRecord();
    TelephonyNetworkUtils.toggleMobileData(main);
    assertFalse(tile.isEmpty());
    assertEquals(TestSupport.suRecord(), tile);

    // With data off there is no mobile connection; the tile still switches data (on).
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    TestSupport.clearSuRecord();
    tap(R.id.btnNetwork);
    assertFalse(TestSupport.suRecord().isEmpty());
  }

  @Test
  public void withRootTheAirplaneTileSwitchesThroughSuAndIsRedrawnOnTheBroadcast() {
    start();
    startService("FlightService");
    tap(R.id.btnPlane);

    assertEquals("settings put global airplane_mode_on 1\n"
        + "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state 1\n", TestSupport.suRecord());
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
    TestSupport.runTasks();
    assertTrue(toggle(R.id.btnPlane).isChecked());
    assertTrue(log().contains(app.getString(R.string.flight_mode_on)));
  }

  // ---- the status log, the menu, the services, results, reload and tips

  @Test
  public void theStatusLogShowsTimestampedLinesKeepsThemAcrossRecreationAndWritesThemToTheLogFile() {
    start();
    String shown = log();

    assertTrue(shown.contains("] " + app.getString(R.string.flight_mode_off) + "\n"));
    for (String line : shown.split("\n")) {
      assertTrue(line, line.matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d [ap]m UTC\\] .+"));
      assertTrue(line, LogFileManager.readLog(app).contains(line));
    }
    controller.recreate();
    main = controller.get();
    assertEquals(shown, log());
  }

  @Test
  public void theMenuOpensItsScreens() {
    start();
    int[] items = {R.id.menu_profile, R.id.menu_preferences, R.id.menu_log, R.id.menu_help,
        R.id.menu_whatsnew, R.id.menu_about};
    Class<?>[] screens = {ProfileActivity.class, PreferencesActivity.class, LogActivity.class,
        HelpActivity.class, WhatsNewActivity.class, AboutActivity.class};
    for (int i = 0; i < items.length; i++) {
      shadowOf(main).clickMenuItem(items[i]);
      assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void theScreenStartsTheMonitoringServicesAndTheyRun() {
    start();
    List<Intent> sent = new ArrayList<>();
    for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
      sent.add(next);
    }
    List<String> started = new ArrayList<>();
    for (Intent intent : sent) {
      String name = intent.getComponent().getShortClassName().replace(".service.", "");
      if (!started.contains(name)) {
        started.add(name);
      }
      try {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = Robolectric.buildService(
            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create();
        if (!name.equals("SyncService")) {
          service.startCommand(0, 1);
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    TestSupport.runTasks();
    assertEquals("[AudioService, BluetoothService, GpsService, FlightService, NetworkService, ScreenService, "
        + "ScreenBrightnessService, ScreenTimeoutService, SyncService, TetheringService, WifiService, "
        + "PersistentRemoteService]", started.toString());
  }

  @Test
  public void aNetworkChangeWithoutThePhonePermissionRestartsTheScreenWhichLogsTheNetworkService() {
    start();
    startService("WifiService");
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestSupport.runTasks();
    Intent restart = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    controller.newIntent(restart);
    assertTrue(log().contains("] " + TelephonyNetworkUtils.getNetworkServiceText(main) + "\n"));
  }

  @Test
  public void afterAChangeInThePreferencesTheScreenReloadsAndLogsTheLanguageMessage() {
    start();
    shadowOf(main).clickMenuItem(R.id.menu_preferences);
    controller.pause().stop();
    AppState.languageMessage = "language";
    controller.restart().resume();
    TestSupport.runTasks();

    assertNotSame(main, controller.get());
    main = controller.get();
    assertTrue(log().endsWith("] language\n"));
  }

  @Test
  public void theTipsShowOneStepPerFocusGainThenAskToKeepThem() {
    Preferences.putBoolean2(app, app.getString(R.string.code_pref_tip_main), true);
    start();
    controller.windowFocusChanged(true);
    android.widget.PopupWindow toolbarTip = shadowOf(app).getLatestPopupWindow();
    assertTrue(toolbarTip.isShowing());
    toolbarTip.dismiss();
    controller.windowFocusChanged(true);
    assertNotSame(toolbarTip, shadowOf(app).getLatestPopupWindow());
    controller.windowFocusChanged(true);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    controller.windowFocusChanged(true);

    assertFalse(Preferences.getBoolean2(app, app.getString(R.string.code_pref_tip_main)));
    ok();
    assertTrue(Preferences.getBoolean2(app, app.getString(R.string.code_pref_tip_main)));
  }

  // ---- the rules and branches those jobs rest on

  @Test
  public void withoutThePhoneAndLocationPermissionsTheDataTileAsksForThemAndAGrantRunsTheDataToggle() {
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    start();
    tap(R.id.btnNetwork);

    assertEquals(505, shadowOf(main).getLastRequestedPermission().requestCode);
    main.onRequestPermissionsResult(505, new String[] {Manifest.permission.READ_PHONE_STATE},
        new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    TestSupport.runTasks();
    assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void withoutRootTheAirplaneTileOpensTheAirplaneSettingsAndAsksNothingOfSu() {
    start();
    AppState.isRooted = false;
    tap(R.id.btnPlane);

    assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    assertEquals("", TestSupport.suRecord());
  }

  @Test
  public void withAutoAnswerOnTheCallTileAsksForContactsAndADenialIsExplained() {
    Preferences.putInt2(app, app.getString(R.string.code_auto_answer_call), 1);
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    start();
    tap(R.id.btnAutoAnswer);

    assertEquals(508, shadowOf(main).getLastRequestedPermission().requestCode);
    assertEquals("[" + Manifest.permission.READ_CONTACTS + "]",
        java.util.Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    main.onRequestPermissionsResult(508, new String[] {Manifest.permission.READ_CONTACTS},
        new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
    String denied = tree.LinkOpener.parseHtml(String.format(app.getString(R.string.perm_msg),
        tree.PermissionHelper.buildPermissionMessage(main, new String[] {Manifest.permission.READ_CONTACTS}))).toString();
    assertEquals(denied, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    main.onRequestPermissionsResult(508, new String[] {Manifest.permission.READ_CONTACTS},
        new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // A combined request opens the call screen once, and only when every permission is granted.
    shadowOf(app).clearNextStartedActivities();
    String[] both = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
    main.onRequestPermissionsResult(508, both, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED,
        android.content.pm.PackageManager.PERMISSION_GRANTED});
    assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedActivity());
    main.onRequestPermissionsResult(508, both, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED,
        android.content.pm.PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  // ---- tiles

  @Test
  public void theWifiTileSwitchesWifiAndIsRedrawnOnTheBroadcast() {
    WifiManager wifi = app.getSystemService(WifiManager.class);
    shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    wifi.setWifiEnabled(false);
    start();
    startService("WifiService");
    tap(R.id.btnWifi);

    assertTrue(wifi.isWifiEnabled());
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    TestSupport.runTasks();
    assertTrue(toggle(R.id.btnWifi).isChecked());
    // Switched off elsewhere: the next broadcast redraws the tile from the device.
    wifi.setWifiEnabled(false);
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
    TestSupport.runTasks();
    assertFalse(toggle(R.id.btnWifi).isChecked());
  }

  @Test
  public void theBluetoothTileSwitchesBluetoothAndIsRedrawnOnTheBroadcast() {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.DISCONNECTED));
    start();
    startService("BluetoothService");
    assertTrue(toggle(R.id.btnBluetooth).isEnabled());
    tap(R.id.btnBluetooth);

    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    TestSupport.runTasks();
    assertTrue(toggle(R.id.btnBluetooth).isChecked());
    // Switched off elsewhere: the next broadcast redraws the tile from the adapter.
    BluetoothAdapter.getDefaultAdapter().disable();
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    TestSupport.runTasks();
    assertFalse(toggle(R.id.btnBluetooth).isChecked());
  }

  @Test
  public void withRootTheGpsTileAsksOnceThenOpensTheGpsScreen() {
    start();
    shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    tap(R.id.btnGps);

    assertFalse(toggle(R.id.btnGps).isChecked());
    ok();
    assertEquals(GpsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theRotationTileSwitchesAutoRotation() {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    start();
    tap(R.id.btnRotate);

    assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
  }

  @Test
  public void theSyncTileSwitchesSyncAndIsRedrawnByTheSyncObserver() throws Exception {
    ContentResolver.setMasterSyncAutomatically(false);
    start();
    tap(R.id.btnSync);

    assertTrue(ContentResolver.getMasterSyncAutomatically());
    // Switched off elsewhere: the sync observer redraws the tile.
    ContentResolver.setMasterSyncAutomatically(false);
    startSyncObserver();
    assertFalse(toggle(R.id.btnSync).isChecked());
  }

  @Test
  public void theBatteryAndCpuTilesOpenTheirSetupWhileReportingIsOff() {
    start();
    tap(R.id.btnBattery);
    assertFalse(toggle(R.id.btnBattery).isChecked());
    assertEquals(BatteryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    tap(R.id.btnCpu);
    assertFalse(toggle(R.id.btnCpu).isChecked());
    assertEquals(ProcessorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withReportingOnTheBatteryAndCpuTilesStartTheirServicesAndTheScreenIsRedrawn() {
    Preferences.putInt2(app, app.getString(R.string.code_battery), 1);
    Preferences.putInt2(app, app.getString(R.string.code_cpu), 1);
    start();
    while (shadowOf(app).getNextStartedService() != null) {
      // Only what the taps start counts.
    }
    tap(R.id.btnBattery);
    tap(R.id.btnCpu);

    assertEquals("BatteryService", shadowOf(app).getNextStartedService().getComponent().getShortClassName().replaceAll(".*\\.", ""));
    assertTrue(Preferences.getBoolean2(app, app.getString(R.string.code_battery_service)));
    assertTrue(Preferences.getBoolean2(app, app.getString(R.string.code_cpu_service)));
    // The tiles as they were before the taps; the restart intents redraw them.
    toggle(R.id.btnBattery).setChecked(false);
    toggle(R.id.btnCpu).setChecked(false);
    for (Intent restart = shadowOf(app).getNextStartedActivity(); restart != null; restart = shadowOf(app).getNextStartedActivity()) {
      controller.newIntent(restart);
    }
    assertTrue(toggle(R.id.btnBattery).isChecked());
    assertTrue(toggle(R.id.btnCpu).isChecked());
  }

  @Test
  public void withUsbConnectedAndRootTheUsbTileSaysTheHostCannotTether() {
    start();
    startService("TetheringService");
    app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
    TestSupport.runTasks();
    assertTrue(toggle(R.id.btnUsbTether).isEnabled());
    tap(R.id.btnUsbTether);

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.unsupport_function),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
  }

  // ---- button tiles

  @Test
  public void theButtonTilesOpenTheirScreens() {
    start();
    int[] buttons = {R.id.btnAutoAnswer, R.id.btnRingerMode, R.id.btnVolume, R.id.btnScreenBrightness,
        R.id.btnScreenTimeout, R.id.btnSystem, R.id.btnDevice};
    Class<?>[] screens = {CallActivity.class, RingerModeActivity.class, VolumeActivity.class,
        ScreenBrightnessActivity.class, ScreenTimeoutActivity.class, SystemActivity.class, DeviceActivity.class};
    for (int i = 0; i < buttons.length; i++) {
      tap(buttons[i]);
      assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void theScreenLockTileActivatesDeviceAdminThenLocksTheScreen() {
    start();
    tap(R.id.btnScreenLock);
    ok();
    Intent admin = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());

    ComponentName receiver = new ComponentName(main, DeviceAdministrationReceiver.class);
    shadowOf(main.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
    shadowOf(main.getSystemService(DevicePolicyManager.class)).grantPolicy(receiver, DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
    shadowOf(main).receiveResult(admin, Activity.RESULT_OK, null);
    ok();
    assertTrue(main.getSystemService(KeyguardManager.class).isKeyguardLocked());
  }

  @Test
  public void withDeviceAdminTheSecurityTileOpensTheLockSettingsThroughSu() throws Exception {
    start();
    shadowOf(main.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(main, DeviceAdministrationReceiver.class));
    tap(R.id.btnSecurity);
    ok();
    String tile = TestSupport.suRecord();

    TestSupport.clearSuRecord();
    LockScreenManager.openLockSettingsCommand(main);
    assertFalse(tile.isEmpty());
    assertEquals(TestSupport.suRecord(), tile);
  }

  @Test
  public void longTapsOpenTheSettingsPagesAndTheLogScreen() {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.DISCONNECTED));
    start();
    int[] views = {R.id.btnBattery, R.id.btnBluetooth, R.id.btnCpu, R.id.btnDevice, R.id.btnGps,
        R.id.btnNetwork, R.id.btnPlane, R.id.btnRingerMode, R.id.btnVolume, R.id.btnRotate,
        R.id.btnScreenBrightness, R.id.btnScreenTimeout, R.id.btnScreenLock, R.id.btnSecurity,
        R.id.btnSync, R.id.btnUsbTether, R.id.btnWifi, R.id.tvStatus, R.id.svStatus};
    String[] pages = {"SettingActivity 4", Settings.ACTION_BLUETOOTH_SETTINGS, "ProcessorActivity",
        Settings.ACTION_DEVICE_INFO_SETTINGS, "SettingActivity 1", "SettingActivity 2",
        Settings.ACTION_AIRPLANE_MODE_SETTINGS, Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_SOUND_SETTINGS,
        Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS,
        "SecurityActivity", DevicePolicyManager.ACTION_SET_NEW_PASSWORD, "SettingActivity 3",
        "TetherSettings", Settings.ACTION_WIFI_SETTINGS, "LogActivity", "LogActivity"};
    for (int i = 0; i < views.length; i++) {
      assertTrue(main.findViewById(views[i]).performLongClick());
      Intent page = shadowOf(app).getNextStartedActivity();
      String opened = page.getComponent() == null ? page.getAction()
          : page.getComponent().getClassName().replaceAll(".*\\.", "");
      if (page.hasExtra(app.getString(R.string.code_intent_extra_setting))) {
        opened += " " + page.getIntExtra(app.getString(R.string.code_intent_extra_setting), 0);
      }
      assertEquals(pages[i], opened);
    }
  }

  private void startSyncObserver() throws Exception {
    android.app.Service sync = Robolectric.buildService(au.com.lorsaro.droidset.service.SyncService.class).create().get();
    java.lang.reflect.Field observer = sync.getClass().getDeclaredField("syncObserver");
    observer.setAccessible(true);
    AppState.syncTaskCount = 0;
    ((android.content.SyncStatusObserver) observer.get(sync)).onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    TestSupport.runTasks();
  }


  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    TestSupport.runTasks();
  }

  private void tap(int id) {
    main.findViewById(id).performClick();
    TestSupport.runTasks();
  }

  /** Taps the positive button of the dialog on top. */
  private void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.runTasks();
  }

  private ToggleButton toggle(int id) {
    return (ToggleButton) main.findViewById(id);
  }

  private String log() {
    return ((TextView) main.findViewById(R.id.tvStatus)).getText().toString();
  }

  private void mobileNetwork() {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Starts the service the screen asked for, with the intent it sent. */
  private void startService(String name) {
    for (Intent sent = shadowOf(app).getNextStartedService(); sent != null; sent = shadowOf(app).getNextStartedService()) {
      if (sent.getComponent() != null && sent.getComponent().getClassName().endsWith("." + name)) {
        try {
          Class<? extends android.app.Service> service =
              Class.forName(sent.getComponent().getClassName()).asSubclass(android.app.Service.class);
          Robolectric.buildService(service, sent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        return;
      }
    }
    throw new AssertionError(name + " was not started");
  }
}
