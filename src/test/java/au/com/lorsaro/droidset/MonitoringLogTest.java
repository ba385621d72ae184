package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import au.com.lorsaro.droidset.service.AudioService;
import au.com.lorsaro.droidset.service.BatteryService;
import au.com.lorsaro.droidset.service.BluetoothService;
import au.com.lorsaro.droidset.service.DockService;
import au.com.lorsaro.droidset.service.FlightService;
import au.com.lorsaro.droidset.service.GpsService;
import au.com.lorsaro.droidset.service.LocaleService;
import au.com.lorsaro.droidset.service.LogAutoDeleteService;
import au.com.lorsaro.droidset.service.NetworkListenerService;
import au.com.lorsaro.droidset.service.NetworkService;
import au.com.lorsaro.droidset.service.NotificationService;
import au.com.lorsaro.droidset.service.PersistentRemoteService;
import au.com.lorsaro.droidset.service.PersistentService;
import au.com.lorsaro.droidset.service.PowerService;
import au.com.lorsaro.droidset.service.ProcessorService;
import au.com.lorsaro.droidset.service.ScreenBrightnessService;
import au.com.lorsaro.droidset.service.ScreenService;
import au.com.lorsaro.droidset.service.ScreenTimeoutService;
import au.com.lorsaro.droidset.service.SyncService;
import au.com.lorsaro.droidset.service.TetheringService;
import au.com.lorsaro.droidset.service.WifiService;
import tree.AirplaneMode;
import tree.AppState;
import tree.AudioHelper;
import tree.AutoSyncUtils;
import tree.BatteryInfo;
import tree.BluetoothUtil;
import tree.CpuInfo;
import tree.DisplaySettings;
import tree.DockUtil;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.LocaleHelper;
import tree.LogFileManager;
import tree.PowerState;
import tree.PrefAccessor;
import tree.Preferences;
import tree.SyncStatusObserver2;
import tree.TelephonyNetworkUtils;
import tree.UsbTethering;
import tree.WifiDetails;

/**
 * Monitoring: the services the main screen starts turn device events into lines of its status
 * log and notification 2412; the log screen saves and deletes the log files.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringLogTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> main;
  private int startLines;

  @Before
  public void resetState() {
    AppState.lastMessage = null;
    AppState.lastResult = null;
    AppState.syncTaskCount = 0;
    AppState.deleteMode = 0;
    AppState.archiveChecked = false;
    AppState.tetherChanged = false;
    AppState.callActive = false;
    AppState.usbConnected = false;
    AppState.tetherActive = 0;
    AppState.lastTetherActive = 0;
    AppState.activeTethers = null;
    AppState.stateFlag = false;
    Preferences.putBoolean2(app, app.getString(R.string.code_pref_notify_all), true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  // ---- Each watched event gives its line (and notification 2412) ----

  @Test
  public void ringerModeChange() {
    startMain();
    run(AudioService.class, sent(AudioService.class));
    app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
        .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
    assertLoggedAndNotified(() -> AudioHelper.getRingerModeLabel(app, AudioManager.RINGER_MODE_SILENT));
  }

  @Test
  public void batteryLevelOnTheBatteryTimer() {
    Preferences.putInt2(app, app.getString(R.string.code_battery), 1);
    startMain();
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    run(BatteryService.class, sent(BatteryService.class));
    run(BatteryService.class, alarm(BatteryService.class));
    TestSupport.runTasks();
    assertTrue(log().contains(BatteryInfo.buildSummary(app, true, -1, -1, -1, 42, 100, null, -1, -1)));
    assertEquals(BatteryInfo.getLevelText(app, 42, 100), notification2412());
  }

  @Test
  public void batteryLowAndOkayAreLoggedTheRightWayRound() {
    Preferences.putInt2(app, app.getString(R.string.code_battery), 1);
    startMain();
    run(BatteryService.class, alarm(BatteryService.class, sent(BatteryService.class)));
    app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
    TestSupport.runTasks();
    assertTrue(log().endsWith(BatteryInfo.getLowStateText(app, 1) + "\n"));
    app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
    TestSupport.runTasks();
    assertTrue(log().endsWith(BatteryInfo.getLowStateText(app, 0) + "\n"));
  }

  @Test
  public void powerConnected() {
    Preferences.putInt2(app, app.getString(R.string.code_gps_auto_list), 1);
    startMain();
    run(PowerService.class, sent(PowerService.class));
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertLoggedAndNotified(() -> PowerState.getPowerConnectionText(app, true));
  }

  @Test
  public void dockEvent() {
    Preferences.putInt2(app, app.getString(R.string.code_gps_auto_list), 2);
    startMain();
    run(DockService.class, sent(DockService.class));
    app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
    assertLoggedAndNotified(() -> DockUtil.getDockStateText(app, Intent.EXTRA_DOCK_STATE_CAR));
  }

  @Test
  public void airplaneMode() {
    startMain();
    run(FlightService.class, sent(FlightService.class));
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
    assertLoggedAndNotified(() -> AirplaneMode.getAirplaneModeLabel(app, false));
  }

  @Test
  public void locationMode() {
    startMain();
    run(GpsService.class, sent(GpsService.class));
    app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
    assertLoggedAndNotified(() -> GpsUtils.getGpsEnableText(app));
  }

  @Test
  public void connectivity() {
    startMain();
    run(NetworkService.class, sent(NetworkService.class));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    TestSupport.runTasks();
    assertTrue(log(), log().contains(TelephonyNetworkUtils.getConnectivityText(app, true)));
    assertEquals(TelephonyNetworkUtils.getMobileNetworkStateText(app), notification2412());
  }

  @Test
  public void bluetoothStateAclDiscoveryAndScanMode() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    startMain();
    run(BluetoothService.class, sent(BluetoothService.class));
    BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    shadowOf(headset).setName("Headset");

    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    TestSupport.runTasks();
    assertTrue(log().contains(BluetoothUtil.getAdapterStateText(app, BluetoothAdapter.STATE_ON)));
    assertEquals(BluetoothUtil.getBluetoothStateText(app), notification2412());
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
    assertLoggedAndNotified(() -> BluetoothUtil.getAclConnectText(app, "Headset"));
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    assertLoggedAndNotified(() -> BluetoothUtil.getDiscoveryStartText(app, true));
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
    assertLoggedAndNotified(() -> app.getString(R.string.scan_mode_connectable));
  }

  @Test
  public void screenOffAndRotation() {
    startMain();
    run(ScreenService.class, sent(ScreenService.class));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertLoggedAndNotified(() -> DisplaySettings.getScreenStateText(app, false));
    Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    assertLoggedAndNotified(() -> DisplaySettings.getAutoRotateText(app, AppState.forceRefresh));
  }

  @Test
  public void brightnessLevel() {
    startMain();
    run(ScreenBrightnessService.class, sent(ScreenBrightnessService.class));
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    assertLoggedAndNotified(() -> DisplaySettings.getBrightnessText(app, 50, false));
  }

  @Test
  public void screenTimeout() {
    startMain();
    run(ScreenTimeoutService.class, sent(ScreenTimeoutService.class));
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
    assertLoggedAndNotified(() -> DisplaySettings.getScreenTimeoutText(app, false));
  }

  @Test
  public void tetheringChange() {
    startMain();
    run(TetheringService.class, sent(TetheringService.class));
    ArrayList<String> active = new ArrayList<>();
    active.add("rndis0");
    app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED").putStringArrayListExtra("activeArray", active));
    assertLoggedAndNotified(() -> UsbTethering.getUsbTetherLabel(app, false));
  }

  @Test
  public void cellServiceStateOnTheListenerTimer() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    Preferences.putInt2(app, app.getString(R.string.code_network_state_listener), 1);
    startMain();
    run(NetworkListenerService.class, alarm(NetworkListenerService.class, sent(NetworkListenerService.class)));
    ServiceState state = new ServiceState();
    state.setState(ServiceState.STATE_IN_SERVICE);
    state.setOperatorName("Carrier", "Car", "50501");
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
    TestSupport.runTasks();
    assertTrue(log(), log().contains(TelephonyNetworkUtils.getServiceStateText(app, ServiceState.STATE_IN_SERVICE, "Carrier")));
  }

  @Test
  public void cpuReportOnTheProcessorTimer() {
    Preferences.putInt2(app, app.getString(R.string.code_cpu), 1);
    startMain();
    run(ProcessorService.class, alarm(ProcessorService.class, sent(ProcessorService.class)));
    TestSupport.runTasks();
    assertTrue(log(), log().contains(CpuInfo.getCpuCountText()));
  }

  // ---- Locale, USB, sync, Wi-Fi and the persistent services ----

  @Test
  public void localeChangeIsLoggedWhenTheMainScreenReturns() {
    Preferences.putBoolean2(app, app.getString(R.string.code_pref_lang_auto_change), true);
    startMain();
    run(LocaleService.class, sent(LocaleService.class));
    app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    String message = String.format(app.getString(R.string.pref_lang_change),
        LocaleHelper.getLocaleDisplayName(app, LocaleHelper.getSystemLocale()));
    assertEquals(message, notification2412());
    main.pause().resume();
    TestSupport.runTasks();
    assertTrue(LogFileManager.readLog(app).contains(message));
  }

  @Test
  public void usbPlugAndUnplugAreLogged() {
    startMain();
    run(TetheringService.class, sent(TetheringService.class));
    app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
    assertLoggedAndNotified(() -> UsbTethering.getUsbAvailabilityLabel(app));
    app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
    assertLoggedAndNotified(() -> UsbTethering.getUsbAvailabilityLabel(app));
  }

  @Test
  public void everySyncSettingsChangeIsLogged() {
    startMain();
    SyncService sync = Robolectric.buildService(SyncService.class, sent(SyncService.class)).create().get();
    SyncStatusObserver2 observer = ReflectionHelpers.getField(sync, "syncObserver");
    ContentResolver.setMasterSyncAutomatically(false);
    observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    assertLoggedAndNotified(() -> AutoSyncUtils.getAutoSyncStateLabel(app, AppState.syncSettings));
    observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    TestSupport.runTasks();
    String line = AutoSyncUtils.getAutoSyncStateLabel(app, AppState.syncSettings);
    assertEquals(3, log().split(java.util.regex.Pattern.quote(line), -1).length);
  }

  @Test
  public void wifiLinesCarryTheSupplicantLineOnlyForTheSupplicantAction() {
    startMain();
    run(WifiService.class, sent(WifiService.class));
    String lost = WifiDetails.describeSupplicantConnection(app, false);
    app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
    TestSupport.runTasks();
    assertTrue(log().contains(WifiDetails.describeRssiChange(app, -60)));
    assertFalse(log().contains(lost));
    app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
    TestSupport.runTasks();
    assertTrue(log().contains(lost));
  }

  @Test
  public void persistentChainStartsTheServicesAndItsStopsReachThem() {
    startMain();
    ServiceController<PersistentRemoteService> remote =
        Robolectric.buildService(PersistentRemoteService.class, sent(PersistentRemoteService.class)).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    Intent persistentIntent = sent(PersistentService.class);
    shadowOf(app).clearStartedServices();
    ServiceController<PersistentService> persistent =
        Robolectric.buildService(PersistentService.class, persistentIntent).create().startCommand(0, 1);
    assertNotNull(sent(NetworkService.class));
    assertNotNull(sent(WifiService.class));

    persistent.destroy();
    assertTrue(stoppedServices().contains(NetworkService.class.getName()));
    remote.destroy();
    assertTrue(stoppedServices().contains(PersistentService.class.getName()));
  }

  @Test
  public void notificationServiceRunsInForegroundAndCancelsTheNormalNotification() {
    Preferences.putInt2(app, app.getString(R.string.code_pref_notify_normal_auto_cancel), 1);
    startMain();
    Robolectric.buildService(PersistentService.class).create().startCommand(0, 1);
    NotificationService notifier = run(NotificationService.class, sent(NotificationService.class));
    assertEquals(1971, shadowOf(notifier).getLastForegroundNotificationId());

    run(AudioService.class, sent(AudioService.class));
    app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
    TestSupport.runTasks();
    assertNotNull(notification2412());
    run(NotificationService.class, alarm(NotificationService.class));
    assertNull(notification2412());
  }

  @Test
  public void aBroadcastToAManifestReceiverReachesIt() {
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AppState.callActive);
  }

  // ---- The log screen ----

  @Test
  public void saveCopiesTheLogToTodaysFileWithItsSha512() {
    LogFileManager.writeInternalLog(app, "[now] a line" + AppState.lineSeparator, true);
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    shadowOf(screen).clickMenuItem(R.id.menu_save_log);
    TestSupport.runTasks();
    File log = externalFile(LogFileManager.getLogFileName(app));
    assertTrue(log.length() > 0);
    assertEquals(IntegrityChecker.hashFile(log, "SHA-512"), read(externalFile(LogFileManager.getHashFileName(app))).trim());
  }

  @Test
  public void deleteRemovesTodaysFileAfterAnAutoDeleteRun() throws Exception {
    Preferences.putInt2(app, app.getString(R.string.code_log_auto_delete), 1);
    File today = writeExternal(LogFileManager.getLogFileName(app));
    run(LogAutoDeleteService.class, alarm(LogAutoDeleteService.class, new Intent(app, LogAutoDeleteService.class).setAction(LogAutoDeleteService.startAction)));
    assertTrue(today.exists());

    Preferences.putInt2(app, app.getString(R.string.code_log_auto_delete), 0);
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    shadowOf(screen).clickMenuItem(R.id.menu_delete_log);
    TestSupport.runTasks();
    assertFalse(today.exists());
  }

  @Test
  public void deleteAllRemovesEveryLogFile() throws Exception {
    File today = writeExternal(LogFileManager.getLogFileName(app));
    File older = writeExternal(app.getPackageName() + "_20200101.log");
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    shadowOf(screen).clickMenuItem(R.id.menu_delete_all_log);
    TestSupport.runTasks();
    assertFalse(today.exists());
    assertFalse(older.exists());
  }

  @Test
  public void dateFormatWithNoDayOrOnlyATimeIsSavedAsChosen() {
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    select(screen, R.id.spDateOrder, 1);
    select(screen, R.id.spDay, 0);
    select(screen, R.id.spMonth, 1);
    select(screen, R.id.spYear, 2);
    assertEquals("MM/yyyy ", PrefAccessor.getLogDate(app));
    select(screen, R.id.spMonth, 0);
    select(screen, R.id.spYear, 0);
    select(screen, R.id.spHour, 2);
    select(screen, R.id.spMinute, 2);
    assertEquals("hh:mm ", PrefAccessor.getLogDate(app));
  }

  @Test
  public void autoSaveSavesAtOnceAndLaterLinesGoToTodaysFile() {
    LogFileManager.writeInternalLog(app, "[now] before" + AppState.lineSeparator, true);
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    ((CheckBox) screen.findViewById(R.id.cbLogAutoSave)).performClick();
    TestSupport.runTasks();
    assertTrue(PrefAccessor.isLogAutoSave(app));
    assertTrue(read(externalFile(LogFileManager.getLogFileName(app))).contains("before"));
    LogFileManager.writeLogWithHash(app, "after");
    assertTrue(read(externalFile(LogFileManager.getLogFileName(app))).contains("after"));
  }

  @Test
  public void autoDeleteStartsItsServiceAndLocksManualDelete() {
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    select(screen, R.id.spLogAutoDelete, 4);
    assertEquals(4, PrefAccessor.getLogAutoDelete(app));
    assertEquals(LogAutoDeleteService.startAction, sent(LogAutoDeleteService.class).getAction());
    assertFalse(screen.findViewById(R.id.cbLogManualDelete).isEnabled());
    select(screen, R.id.spLogAutoDelete, 0);
    assertEquals(LogAutoDeleteService.stopAction, sent(LogAutoDeleteService.class).getAction());
    assertTrue(screen.findViewById(R.id.cbLogManualDelete).isEnabled());
  }

  @Test
  public void confirmDeleteAsksFirst() throws Exception {
    File today = writeExternal(LogFileManager.getLogFileName(app));
    LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
    ((CheckBox) screen.findViewById(R.id.cbLogManualDelete)).performClick();
    shadowOf(screen).clickMenuItem(R.id.menu_delete_log);
    TestSupport.runTasks();
    assertTrue(today.exists());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.runTasks();
    assertFalse(today.exists());
  }

  @Test
  public void logMenuWorksWhenStarted() throws Exception {
    File today = writeExternal(LogFileManager.getLogFileName(app));
    LogMenuActivity menu = Robolectric.buildActivity(LogMenuActivity.class).setup().get();
    ListView functions = menu.findViewById(R.id.lvFunctions);
    assertEquals(3, functions.getAdapter().getCount());
    shadowOf(functions).performItemClick(1);
    TestSupport.runTasks();
    assertFalse(today.exists());
  }

  // ---- Helpers ----

  private void startMain() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    TestSupport.runTasks();
    startLines = status().length();
  }

  private String status() {
    return ((TextView) main.get().findViewById(R.id.tvStatus)).getText().toString();
  }

  /** The status log's lines since the main screen's own start-up report. */
  private String log() {
    return status().substring(startLines);
  }

  private String notification2412() {
    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2412);
    return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /** The event's line, as the app's own code words it once the event has run, is logged and notified. */
  private void assertLoggedAndNotified(java.util.function.Supplier<String> line) {
    TestSupport.runTasks();
    assertTrue(log(), log().contains(line.get()));
    assertEquals(line.get(), notification2412());
  }

  /** The last intent the app started the service with. */
  private Intent sent(Class<? extends Service> cls) {
    Intent sent = null;
    for (Intent intent : shadowOf(app).getAllStartedServices()) {
      if (cls.getName().equals(intent.getComponent().getClassName())) {
        sent = intent;
      }
    }
    assertNotNull(cls + " was not started", sent);
    return sent;
  }

  private List<String> stoppedServices() {
    List<String> stopped = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
      stopped.add(intent.getComponent().getClassName());
    }
    return stopped;
  }

  /** Starts the IntentService with start, then returns the intent its alarm fires. */
  private Intent alarm(Class<? extends IntentService> cls, Intent start) {
    run(cls, start);
    return alarm(cls);
  }

  private Intent alarm(Class<? extends Service> cls) {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      Intent fired = shadowOf(alarm.operation).getSavedIntent();
      if (cls.getName().equals(fired.getComponent().getClassName())) {
        return fired;
      }
    }
    throw new AssertionError("no alarm for " + cls);
  }

  /** Builds and starts the service as Android does; an IntentService's worker then handles it. */
  private <T extends Service> T run(Class<T> cls, Intent intent) {
    T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    if (service instanceof IntentService) {
      Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
      shadowOf(worker).idle();
    }
    TestSupport.runTasks();
    return service;
  }

  private void select(LogActivity screen, int spinner, int position) {
    ((Spinner) screen.findViewById(spinner)).setSelection(position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private File externalFile(String name) {
    return new File(LogFileManager.getExternalLogDirs(app)[0], name);
  }

  private File writeExternal(String name) throws Exception {
    File file = externalFile(name);
    java.nio.file.Files.write(file.toPath(), "[now] a line\n".getBytes("UTF-8"));
    return file;
  }

  private static String read(File file) {
    try {
      return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }
}
