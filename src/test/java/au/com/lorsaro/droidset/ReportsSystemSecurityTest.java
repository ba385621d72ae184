package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.lorsaro.droidset.receiver.DeviceAdministrationReceiver;
import au.com.lorsaro.droidset.service.BatteryService;
import au.com.lorsaro.droidset.service.DockService;
import au.com.lorsaro.droidset.service.GpsLocationListenerService;
import au.com.lorsaro.droidset.service.NetworkListenerService;
import au.com.lorsaro.droidset.service.PowerService;
import au.com.lorsaro.droidset.service.ProcessorService;
import au.com.lorsaro.droidset.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import tree.AppState;
import tree.BatteryInfo;
import tree.CpuInfo;
import tree.GpsUtils;
import tree.PrefAccessor;
import tree.Preferences;
import tree.RebootOptions;
import tree.TelephonyNetworkUtils;

/** Network, battery, CPU and GPS reports; system actions; the security screen and the sensor locks. */
@RunWith(RobolectricTestRunner.class)
public class ReportsSystemSecurityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> main;

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    AppState.isRooted = false;
    AppState.failedPasswordAttempts = 0;
    AppState.savedNetworkOption = AppState.currentNetworkOption = -1;
    TestSupport.clearSuRecord();
    Preferences.putBoolean2(app, app.getString(R.string.code_pref_notify_all), true);
  }

  // --- Network report ---

  @Test
  public void networkReportFromNeverToAPeriodStartsTheListenerAndReportsInTheLog() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    startMain();
    NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class).setup().get();
    network.findViewById(R.id.rb2).performClick();
    network.findViewById(R.id.btnOK).performClick();
    idle();

    assertEquals(1, PrefAccessor.getNetworkStateListener(app));
    assertEquals(NetworkListenerService.startAction, lastStartOf(NetworkListenerService.class).getAction());
    deliverToMain(network);
    assertTrue(log().contains(app.getString(R.string.network_service_start)));
    assertTrue(log().contains(TelephonyNetworkUtils.getReportIntervalText(app, 1)));

    runIntentService(NetworkListenerService.class);
    ServiceState state = new ServiceState();
    state.setState(ServiceState.STATE_IN_SERVICE);
    state.setOperatorName("Telstra", "Telstra", "50501");
    shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(state);
    idle();
    assertTrue(log().contains(TelephonyNetworkUtils.getServiceStateText(app, ServiceState.STATE_IN_SERVICE, "Telstra")));
  }

  @Test
  public void networkReportBackToNeverOnlyStopsTheListener() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    PrefAccessor.setNetworkStateListener(app, 1);
    startMain();
    shadowOf(app).clearStartedServices();
    NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class).setup().get();
    network.findViewById(R.id.rb1).performClick();
    network.findViewById(R.id.btnOK).performClick();
    idle();

    assertEquals(0, PrefAccessor.getNetworkStateListener(app));
    assertEquals(1, startsOf(NetworkListenerService.class));
    assertEquals(NetworkListenerService.stopAction, shadowOf(app).getNextStartedService().getAction());
    deliverToMain(network);
    assertTrue(log().contains(app.getString(R.string.network_service_stop)));
  }

  @Test
  public void networkReportRefusedKeepsTheStoredChoice() {
    NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class).setup().get();
    network.findViewById(R.id.rb4).performClick();
    network.findViewById(R.id.btnOK).performClick();
    network.onRequestPermissionsResult(505, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    idle();

    assertEquals(0, PrefAccessor.getNetworkStateListener(app));
    assertEquals(0, startsOf(NetworkListenerService.class));
  }

  // --- Battery and CPU reports ---

  @Test
  public void batteryReportIntervalStartsItsServiceWhosePeriodicLineReachesLogAndNotification() {
    startMain();
    BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
    battery.findViewById(R.id.rb4).performClick();
    battery.findViewById(R.id.btnOK).performClick();
    idle();

    assertEquals(3, PrefAccessor.getBattery(app));
    assertTrue(startsOf(BatteryService.class) > 0);
    assertTrue(log().contains(BatteryInfo.getServiceText(app, true)));
    assertTrue(log().contains(BatteryInfo.getReportIntervalText(app, 3)));

    runIntentService(BatteryService.class);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
    idle();
    assertTrue(notified(BatteryInfo.getLevelText(app, 42, 100)));
  }

  @Test
  public void cpuReportIntervalStartsItsServiceWhosePeriodicLineReachesTheLog() {
    startMain();
    ProcessorActivity cpu = Robolectric.buildActivity(ProcessorActivity.class).setup().get();
    cpu.findViewById(R.id.rb3).performClick();
    cpu.findViewById(R.id.btnOK).performClick();
    idle();

    assertEquals(2, PrefAccessor.getCpu(app));
    assertTrue(startsOf(ProcessorService.class) > 0);
    assertTrue(notified(CpuInfo.getCpuServiceLabel(app, true)));
    assertTrue(log().contains(CpuInfo.describeCpuReportInterval(app, 2)));

    int before = log().length();
    runIntentService(ProcessorService.class);
    assertTrue(log().substring(before).contains(CpuInfo.getCpuCountText()));
  }

  // --- GPS ---

  @Test
  public void gpsReportFrequencyIsLoggedAndItsLocationReportGivesTheAddress() {
    startMain();
    GpsActivity gps = chooseGpsReportEvery5Seconds();
    deliverToMain(gps);
    assertTrue(log().contains(app.getString(R.string.gps_service_start)));
    assertTrue(log().contains(GpsUtils.getGpsReportText(app, 1)));

    reportALocation();
    assertTrue(log().contains(app.getString(R.string.gps_address) + ": "));
  }

  @Test
  public void gpsLocationReportSaysTheProviderIsAvailable() {
    startMain();
    chooseGpsReportEvery5Seconds();

    reportALocation();
    assertTrue(log().contains(GpsUtils.getLocationStatusText(app, LocationProvider.AVAILABLE)));
  }

  @Test
  public void automaticGpsOnPowerRunsWithTheRootAnswerAndLeavingKeepsIt() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    AppState.isRooted = true; // the main screen's root check
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    ActivityController<GpsActivity> controller = Robolectric.buildActivity(GpsActivity.class).setup();
    GpsActivity gps = controller.get();
    Spinner auto = gps.findViewById(R.id.spAutoGpsList);
    assertTrue(auto.isEnabled());
    auto.setSelection(1);
    ((Spinner) gps.findViewById(R.id.spLocationMethod)).setSelection(1);
    gps.findViewById(R.id.cbCustom).performClick();
    idle();
    gps.findViewById(R.id.btnOK).performClick();
    idle();

    assertEquals(GpsUtils.buildGpsSettingsCode(app, GpsUtils.isGpsEnabled(app)) + "\n", TestSupport.suRecord());
    assertTrue(PrefAccessor.isGpsChoice(app));
    controller.pause().stop().destroy();
    assertTrue(AppState.isRooted);
  }

  @Test
  public void theGpsScreenInANewProcessShowsTheStoredSettingsWithOkOff() {
    TestSupport.newProcess();
    AppState.isRooted = true; // the main screen's root check
    Preferences.putInt2(app, app.getString(R.string.code_gps_auto_list), 3);
    Preferences.putInt2(app, app.getString(R.string.code_gps_timer), 2);
    Preferences.putInt2(app, app.getString(R.string.code_gps_method), 2);
    Preferences.putInt2(app, app.getString(R.string.code_gps), 4);
    Preferences.putBoolean2(app, app.getString(R.string.code_gps_choice), true);
    GpsActivity gps = Robolectric.buildActivity(GpsActivity.class).setup().get();
    idle();

    assertEquals(3, ((Spinner) gps.findViewById(R.id.spAutoGpsList)).getSelectedItemPosition());
    assertEquals(2, ((Spinner) gps.findViewById(R.id.spGpsTimer)).getSelectedItemPosition());
    assertEquals(2, ((Spinner) gps.findViewById(R.id.spLocationMethod)).getSelectedItemPosition());
    assertEquals(4, ((Spinner) gps.findViewById(R.id.spUpdateFrequency)).getSelectedItemPosition());
    assertTrue(((CheckBox) gps.findViewById(R.id.cbCustom)).isChecked());
    assertFalse(gps.findViewById(R.id.btnOK).isEnabled());
  }

  @Test
  public void aDiscardedTapOnRememberChoiceIsNotStored() {
    AppState.isRooted = true; // the main screen's root check
    GpsActivity gps = Robolectric.buildActivity(GpsActivity.class).setup().get();
    gps.findViewById(R.id.cbCustom).performClick();
    idle();
    gps.findViewById(R.id.btnCancel).performClick();
    confirmLatestDialog();

    assertTrue(gps.isFinishing());
    assertFalse(PrefAccessor.isGpsChoice(app));
  }

  @Test
  public void gpsPermissionGrantStartsPowerAndDockServicesLikeOk() {
    AppState.isRooted = true; // the main screen's root check
    GpsActivity gps = Robolectric.buildActivity(GpsActivity.class).setup().get();
    ((Spinner) gps.findViewById(R.id.spAutoGpsList)).setSelection(3);
    ((Spinner) gps.findViewById(R.id.spUpdateFrequency)).setSelection(1);
    idle();
    gps.findViewById(R.id.btnOK).performClick();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(gps).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    gps.onRequestPermissionsResult(251, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED});

    assertTrue(startsOf(GpsLocationListenerService.class) > 0);
    assertTrue(startsOf(PowerService.class) > 0);
    assertTrue(startsOf(DockService.class) > 0);
  }

  // --- System actions ---

  @Test
  public void systemActionsFollowTheRootAnswerAndLeavingKeepsIt() {
    ActivityController<SystemActivity> controller = Robolectric.buildActivity(SystemActivity.class).setup();
    idle();

    assertTrue(AppState.isRooted);
    assertTrue(controller.get().findViewById(R.id.btnReboot).isEnabled());
    assertTrue(controller.get().findViewById(R.id.cbCustom).isEnabled());
    controller.pause();
    assertTrue(AppState.isRooted);
  }

  @Test
  public void systemActionReachesSuWithAndWithoutConfirmation() {
    SystemActivity system = Robolectric.buildActivity(SystemActivity.class).setup().get();
    idle();
    system.findViewById(R.id.btnReboot).performClick();
    idle();
    system.findViewById(R.id.cbCustom).performClick();
    system.findViewById(R.id.btnShutdown).performClick();
    confirmLatestDialog();
    idle();

    assertEquals(suCommand(1) + suCommand(0), TestSupport.suRecord());
  }

  @Test
  public void systemActionFailureReachesTheOpenSingleTopScreen() throws Exception {
    ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, SystemActivity.class), 0);
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

    ActivityController<SystemActivity> controller = Robolectric.buildActivity(SystemActivity.class).setup();
    idle();
    controller.get().findViewById(R.id.cbCustom).performClick();
    controller.get().findViewById(R.id.btnReboot).performClick();
    confirmLatestDialog();
    idle();
    AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
    controller.newIntent(new Intent(app, SystemActivity.class).putExtra(app.getString(R.string.code_task_finish), true));
    idle();

    AlertDialog unsupported = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotEquals(progress, unsupported);
    assertEquals(app.getString(R.string.unsupport_function), ((TextView) unsupported.findViewById(android.R.id.message)).getText().toString());
  }

  // --- Security screen ---

  @Test
  public void failedUnlockControlsFollowTheRootAnswerAndTheLimitRunsTheChosenAction() {
    SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
    activateAdmin(security);
    activateAdmin(app);
    idle();
    Spinner action = security.findViewById(R.id.spUnlockAction);
    Spinner counter = security.findViewById(R.id.spUnlockCounter);
    assertTrue(action.isEnabled());
    action.setSelection(2);
    counter.setSelection(1);
    idle();

    AppState.failedPasswordAttempts = 2;
    new DeviceAdministrationReceiver().onPasswordFailed(app, new Intent(), Process.myUserHandle());
    assertEquals(RebootOptions.getRebootActionEntries(app, 1).get(1) + "\n", TestSupport.suRecord());
  }

  @Test
  public void deviceAdminIsRequestedAndRemovedFromItsBox() {
    ActivityController<SecurityActivity> controller = Robolectric.buildActivity(SecurityActivity.class).setup();
    SecurityActivity security = controller.get();
    CheckBox box = security.findViewById(R.id.cbDeviceAdmin);
    box.performClick();
    confirmLatestDialog();
    Intent request = shadowOf(security).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());

    activateAdmin(security);
    shadowOf(security).receiveResult(request, Activity.RESULT_OK, null);
    assertTrue(box.isChecked());
    box.performClick();
    confirmLatestDialog();
    assertFalse(security.getSystemService(DevicePolicyManager.class).isAdminActive(admin()));
  }

  @Test
  public void theSecurityScreenKeepsWhatItShowsAcrossACancelledAdminRequestAndAStop() {
    addAccelerometer();
    int[] choices = {R.string.code_screen_lock, R.string.code_screen_unlock, R.string.code_unlock_try, R.string.code_unlock_action};
    for (int choice : choices) {
      Preferences.putInt2(app, app.getString(choice), 1);
    }
    ActivityController<SecurityActivity> controller = Robolectric.buildActivity(SecurityActivity.class).setup();
    SecurityActivity security = controller.get();
    idle();
    security.findViewById(R.id.cbDeviceAdmin).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    for (int choice : choices) {
      assertEquals(1, Preferences.getInt2(app, app.getString(choice), 0));
    }

    SeekBar expiry = security.findViewById(R.id.sbLockShakeExpiry);
    expiry.setProgress(3700);
    assertEquals(3000, expiry.getProgress());
    assertEquals(3000, PrefAccessor.getLockShakeExpiry(app));

    controller.pause().stop().restart().start().resume();
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }

  // --- Sensor locks ---

  @Test
  public void faceDownLocksAndFaceUpWakes() {
    Sensor accelerometer = addAccelerometer();
    SensorService service = startSensorServiceFromTheSecurityScreen(1, 1);
    activateAdmin(service);
    PowerManager power = service.getSystemService(PowerManager.class);

    shadowOf(power).setIsInteractive(true);
    sensorEvent(service, accelerometer, 1f, 1f, -9.5f);
    assertTrue(service.getSystemService(KeyguardManager.class).isKeyguardLocked());
    shadowOf(power).setIsInteractive(false);
    sensorEvent(service, accelerometer, -1f, 1f, 9.5f);
    assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void shakeLockListensToTheAccelerometer() {
    Sensor accelerometer = addAccelerometer();
    SensorService service = startSensorServiceFromTheSecurityScreen(2, 0);
    SensorManager sensors = service.getSystemService(SensorManager.class);

    assertEquals(1, shadowOf(sensors).getListeners().size());
    assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), accelerometer));
  }

  @Test
  public void aSecondStartOrTheStopOfTheSensorServiceLeavesNoEarlierListener() {
    addAccelerometer();
    SensorService service = startSensorServiceFromTheSecurityScreen(1, 2);
    SensorManager sensors = service.getSystemService(SensorManager.class);
    assertEquals(2, shadowOf(sensors).getListeners().size());
    service.onStartCommand(new Intent(service, SensorService.class), 0, 2);
    assertEquals(2, shadowOf(sensors).getListeners().size());
    service.onDestroy();
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  @Test
  public void sensorServiceStartedInTheForegroundCallsStartForeground() {
    addAccelerometer();
    SensorService service = startSensorServiceFromTheSecurityScreen(1, 0);

    assertTrue(shadowOf(service).getLastForegroundNotificationId() != 0);
  }

  // --- helpers ---

  private void startMain() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
  }

  private String log() {
    return ((TextView) main.get().findViewById(R.id.tvStatus)).getText().toString();
  }

  /** Android hands a screen's MainActivity intent to the running main screen (singleTask). */
  private void deliverToMain(Activity screen) {
    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    main.newIntent(next);
    idle();
  }

  private Intent lastStartOf(Class<?> service) {
    Intent last = null;
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (started.getComponent().getClassName().equals(service.getName())) {
        last = started;
      }
    }
    return last;
  }

  private int startsOf(Class<?> service) {
    int count = 0;
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (started.getComponent() != null && started.getComponent().getClassName().equals(service.getName())) {
        count++;
      }
    }
    return count;
  }

  private boolean notified(String text) {
    for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
        return true;
      }
    }
    return false;
  }

  /** Builds the IntentService as Android does and hands it START, then its alarm's TIMER. */
  private <T extends IntentService> void runIntentService(Class<T> service) {
    ServiceController<T> controller = Robolectric.buildService(service).create();
    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    for (String action : new String[] {".action.START", ".action.TIMER"}) {
      controller.withIntent(new Intent(app, service).setAction(service.getName() + action)).startCommand(0, 1);
      shadowOf(worker).idle();
    }
    idle();
  }

  private GpsActivity chooseGpsReportEvery5Seconds() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    GpsActivity gps = Robolectric.buildActivity(GpsActivity.class).setup().get();
    ((Spinner) gps.findViewById(R.id.spUpdateFrequency)).setSelection(1);
    idle();
    gps.findViewById(R.id.btnOK).performClick();
    idle();
    assertEquals(1, PrefAccessor.getGps(app));
    return gps;
  }

  private void reportALocation() {
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    runIntentService(GpsLocationListenerService.class);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(-33.86);
    location.setLongitude(151.21);
    location.setAccuracy(5f);
    location.setTime(System.currentTimeMillis());
    shadowOf(locations).simulateLocation(location);
    idle();
  }

  private static String suCommand(int action) {
    return RebootOptions.getRebootActionEntries(RuntimeEnvironment.getApplication(), action).get(1)
        + " && exit" + AppState.exitSuffix + "\n";
  }

  private static void confirmLatestDialog() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private ComponentName admin() {
    return new ComponentName(app, DeviceAdministrationReceiver.class);
  }

  /** The user accepted the device-admin request (the shadow keeps admin state per Context). */
  private void activateAdmin(Context context) {
    DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
    shadowOf(policy).setActiveAdmin(admin());
    shadowOf(policy).grantPolicy(admin(), DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
  }

  private Sensor addAccelerometer() {
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    return accelerometer;
  }

  /** Picks the lock and unlock modes on the security screen and starts the service it asked for. */
  private SensorService startSensorServiceFromTheSecurityScreen(int lockMode, int unlockMode) {
    SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
    activateAdmin(security);
    ((Spinner) security.findViewById(R.id.spLock)).setSelection(lockMode);
    ((Spinner) security.findViewById(R.id.spUnlock)).setSelection(unlockMode);
    idle();
    assertEquals(lockMode, PrefAccessor.getScreenLock(app));
    return Robolectric.buildService(SensorService.class, lastStartOf(SensorService.class)).create().startCommand(0, 1).get();
  }

  private static void sensorEvent(Service service, Sensor sensor, float x, float y, float z) {
    shadowOf(service.getSystemService(SensorManager.class))
        .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
  }

  private static void idle() {
    TestSupport.runTasks();
  }
}
