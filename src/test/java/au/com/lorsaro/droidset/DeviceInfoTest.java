package au.com.lorsaro.droidset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import au.com.lorsaro.droidset.service.BatteryService;
import tree.AppState;
import tree.Preferences;

/** The device information screen: its eleven groups, menu, report, hint, help and live refresh. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppState.isRooted = false;
    AppState.windowFocused = false;
    AppState.resultPending = false;
    AppState.primaryPending = false;
    AppState.secondaryPending = false;
    AppState.wifiPending = false;
    AppState.currentActivityName = null;
    batteryLevel(57);
  }

  @Test
  public void groupsLoadOneAtATimeInOrderAndTheSameOnEveryOpen() throws Exception {
    save(true);
    CountDownLatch gate = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitQuietly(gate));
    ActivityController<DeviceActivity> first;
    try {
      first = Robolectric.buildActivity(DeviceActivity.class).setup();
      ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
      for (long end = System.currentTimeMillis() + 5_000; pool.getActiveCount() > 1 && System.currentTimeMillis() < end; ) {
        Thread.sleep(20);
      }
      shadowOf(Looper.getMainLooper()).idle();
      assertNull("no group loads while another task of the serial line runs", list(first).getExpandableListAdapter());
      assertFalse("nor is the report written before them", reportFile().exists());
    } finally {
      gate.countDown();
    }
    settle(first);

    List<String> titles = titles();
    List<String> shown = screen(first);
    assertEquals(titles, headers(first));
    int at = 0;
    for (String line : report().split("\n")) {
      at += at < titles.size() && line.equals(titles.get(at)) ? 1 : 0;
    }
    assertEquals("every section title in the report, in order", titles.size(), at);

    first.pause().stop().destroy();
    ActivityController<DeviceActivity> second = open();
    assertEquals(titles, headers(second));
    assertEquals(shown, screen(second));
  }

  @Test
  public void theScreenLaidOutBetweenTwoGroupTasksKeepsItsGroupsInOrder() {
    List<Runnable> tasks = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    ActivityController<DeviceActivity> screen = Robolectric.buildActivity(DeviceActivity.class).setup();
    tasks.remove(0).run();
    shadowOf(Looper.getMainLooper()).idle();
    ExpandableListView list = list(screen);
    list.forceLayout();
    list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
    // The next group's work off the main thread, its result not yet delivered, then the layout.
    tasks.remove(0).run();
    list.layout(0, 0, 480, 800);

    while (!tasks.isEmpty()) {
      tasks.remove(0).run();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(titles(), headers(screen));
  }

  @Test
  public void eachFinishedGroupComesBackToTheOpenScreenWhichIsSingleTop() throws Exception {
    ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, DeviceActivity.class), 0);
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

    Preferences.putInt2(app, app.getString(R.string.code_device_default), 3);
    ActivityController<DeviceActivity> screen = open();
    for (int group = 0; group < 11; group++) {
      assertEquals("group " + group, group == 3, list(screen).isGroupExpanded(group));
    }
  }

  @Test
  public void aBatteryChangeRefreshesTheOpenScreen() {
    ActivityController<DeviceActivity> screen = open();
    screen.get().findViewById(R.id.btnRefresh).performClick();
    screen.windowFocusChanged(true);
    startBatteryService();

    batteryLevel(62);
    settle(screen);
    assertTrue(rows(screen, 0).toString(), rows(screen, 0).contains("Level: 62% (Good)"));
  }

  @Test
  public void withRefreshOffABatteryChangeLeavesTheScreenAlone() {
    ActivityController<DeviceActivity> screen = open();
    screen.windowFocusChanged(true);
    startBatteryService();

    batteryLevel(62);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(rows(screen, 0).contains("Level: 57% (Good)"));
  }

  @Test
  public void batteryGroupShowsTheStickyBatteryState() {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
    List<String> battery = rows(open(), 0);
    assertTrue(battery.toString(), battery.contains("Level: 80% (Excellent)"));
    assertTrue(battery.toString(), battery.contains("Temperature: 31°C 88°F"));
    assertTrue(battery.toString(), battery.contains("Voltage: 4.1V"));
  }

  @Test
  public void bluetoothGroupShowsTheAdaptersName() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
    BluetoothAdapter.getDefaultAdapter().setName("Lorsaro phone");
    assertEquals("Device name: Lorsaro phone", rows(open(), 1).get(0));
  }

  @Test
  public void deviceGroupShowsTheBuild() {
    List<String> device = rows(open(), 2);
    assertEquals("Manufacturer: " + Build.MANUFACTURER, device.get(0));
    assertTrue(device.toString(), device.contains("Model: " + Build.MODEL));
  }

  @Test
  public void aRootedPhoneSaysRootedOnTheFirstOpen() {
    List<String> device = rows(open(), 2);
    assertEquals("Rooted: Yes", device.get(device.size() - 1));
  }

  @Test
  public void displayGroupShowsTheScreenAndOpenGlEsVersion() {
    ShadowSystemProperties.override("ro.opengles.version", "196610");
    List<String> display = rows(open(), 3);
    assertTrue(display.toString(), display.contains("Resolution: 470px x 320px"));
    assertTrue(display.toString(), display.contains("OpenGL ES version: 3.2"));
  }

  @Test
  public void firmwareGroupShowsTheSdkLevel() {
    assertTrue(rows(open(), 4).contains("SDK version: " + Build.VERSION.SDK_INT));
  }

  @Test
  public void infraredGroupSaysNotAvailableWithNoEmitter() {
    assertEquals(List.of(app.getString(R.string.not_available)), rows(open(), 5));
  }

  @Test
  public void mobileNetworkGroupShowsTheRadioAndTcpBuffers() {
    ShadowSystemProperties.override("net.tcp.buffersize.lte", "4096,87380,110208,4096,16384,110208");
    List<String> mobile = rows(open(), 6);
    assertEquals("Phone radio: GSM", mobile.get(0));
    int lte = mobile.indexOf("LTE");
    assertTrue(mobile.get(lte + 1), mobile.get(lte + 1).contains("Read initial: 87,380 bytes"));
  }

  @Test
  public void osGroupShowsTheCores() {
    assertTrue(rows(open(), 7).contains("Number of cores: " + Runtime.getRuntime().availableProcessors()));
  }

  @Test
  public void sensorGroupListsTheSensors() {
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensor).setName("Lorsaro accelerometer");
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
    List<String> sensors = rows(open(), 8);
    assertEquals(1, sensors.size());
    assertTrue(sensors.get(0), sensors.get(0).contains("Lorsaro accelerometer"));

    // A second sensor of the same type shows its own name.
    Sensor second = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(second).setName("Lorsaro wrist accelerometer");
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(second);
    List<String> both = rows(open(), 8);
    assertTrue(both.get(0), both.get(0).contains("Lorsaro accelerometer"));
    assertTrue(both.get(1), both.get(1).contains("Lorsaro wrist accelerometer"));
  }

  @Test
  public void storageGroupShowsEachSizeWithOneUnit() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = 1_500_000L;
    memory.availMem = 900_000L;
    shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    List<String> storage = rows(open(), 9);
    assertTrue(storage.toString(), storage.contains("Total RAM: " + Formatter.formatFileSize(app, 1_500_000L)));
    assertTrue(storage.toString(), storage.contains("Available RAM: " + Formatter.formatFileSize(app, 900_000L) + " (60%)"));
    // The swap row holds the kernel's SwapCached figure; a zero figure has no row.
    long swap = 0;
    for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
      if (line.startsWith("SwapCached:")) {
        swap = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
      }
    }
    List<String> swapRows = new ArrayList<>();
    for (String row : storage) {
      if (row.startsWith(app.getString(R.string.ram_swap) + ": ")) {
        swapRows.add(row);
      }
    }
    assertEquals(swap > 0 ? List.of(app.getString(R.string.ram_swap) + ": " + Formatter.formatFileSize(app, swap)) : List.of(), swapRows);
  }

  @Test
  public void wifiGroupShowsTheTcpBuffersOfARootedPhone() {
    ShadowSystemProperties.override("net.tcp.buffersize.wifi", "4096,87380,110208,4096,16384,110208");
    List<String> wifi = rows(open(), 10);
    assertEquals(app.getString(R.string.wifi), wifi.get(3));
    assertTrue(wifi.get(4), wifi.get(4).contains("Read initial: 87,380 bytes"));
  }

  @Test
  public void wifiGroupShowsEachAddressWithItsOwnHostAddressAndIpv4OnesWithANetmask() {
    shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    String interfaces = rows(open(), 10).get(0);
    assertEquals(interfaces.split("Inet4Address", -1).length, interfaces.split(app.getString(R.string.netmask_address) + ":", -1).length);
    // Each address shows its own host address.
    List<String> hostAddresses = new ArrayList<>();
    int addresses = 0;
    for (String line : interfaces.split("\n")) {
      if (line.startsWith(app.getString(R.string.host_ip_address) + ": ") && !hostAddresses.contains(line)) {
        hostAddresses.add(line);
      }
      addresses += line.startsWith(app.getString(R.string.byte_address) + ": ") ? 1 : 0;
    }
    assertEquals(addresses, hostAddresses.size());
  }

  @Test
  public void aGroupNeedingAPermissionAsksForItAndLoadsOnceGranted() {
    shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    ActivityController<DeviceActivity> screen = open();
    shadowOf(screen.get()).clickMenuItem(R.id.group_menu_network);
    assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
        shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
    assertEquals(255, shadowOf(screen.get()).getLastRequestedPermission().requestCode);

    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    screen.get().onRequestPermissionsResult(255, new String[] {Manifest.permission.READ_PHONE_STATE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    settle(screen);
    assertEquals("Phone radio: GSM", rows(screen, 6).get(0));
  }

  @Test
  public void aRefusedPermissionIsExplained() {
    shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    ActivityController<DeviceActivity> screen = open();
    shadowOf(screen.get()).clickMenuItem(R.id.group_menu_storage);
    assertEquals(254, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
    screen.get().onRequestPermissionsResult(254, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertTrue(message.getText().toString().startsWith(app.getString(R.string.perm_msg).split("<br>")[0]));
  }

  @Test
  public void theMenuOpensAndTicksWifiAloneThenExpandsAndCollapsesAllWithNoTick() {
    ActivityController<DeviceActivity> screen = open();
    assertEquals(List.of(), ticked(screen));
    shadowOf(screen.get()).clickMenuItem(R.id.group_menu_wifi);
    assertEquals(List.of(10), expanded(screen));
    assertEquals(List.of(11), ticked(screen));
    shadowOf(screen.get()).clickMenuItem(R.id.menu_expand_collapse);
    assertEquals(List.of(), expanded(screen));
    assertEquals(List.of(), ticked(screen));
    shadowOf(screen.get()).clickMenuItem(R.id.menu_expand_collapse);
    assertEquals(11, expanded(screen).size());
    assertEquals(List.of(), ticked(screen));
  }

  @Test
  public void saveWritesTheReportAndItsSha512() throws Exception {
    ActivityController<DeviceActivity> screen = open();
    screen.get().findViewById(R.id.btnSave).performClick();
    settle(screen);

    String report = report();
    assertTrue(report, report.contains("Level: 57% (Good)\n"));
    byte[] digest = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(reportFile().toPath()));
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      hex.append(String.format("%02X", b));
    }
    assertEquals(hex.toString(), read(new File(deviceDir(), app.getPackageName() + "_device.SHA-512")));
  }

  @Test
  public void withStorageUnmountedTheHintSaysNotAvailableAndNothingIsSaved() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    ActivityController<DeviceActivity> screen = open();
    screen.get().findViewById(R.id.btnSave).performClick();
    screen.get().findViewById(R.id.btnHint).performClick();
    settle(screen);
    assertEquals(String.format(app.getString(R.string.h_save), app.getString(R.string.not_available)),
        ((TextView) screen.get().findViewById(R.id.tvStatus)).getText().toString());
    assertFalse(reportFile().exists());
  }

  @Test
  public void theHintShowsWhereReportsGo() {
    ActivityController<DeviceActivity> screen = open();
    screen.get().findViewById(R.id.btnHint).performClick();
    TextView status = screen.get().findViewById(R.id.tvStatus);
    assertEquals(View.VISIBLE, status.getVisibility());
    assertEquals(String.format(app.getString(R.string.h_save), deviceDir()), status.getText().toString());
  }

  @Test
  public void helpAsksThenOpensTheDevicePage() {
    ActivityController<DeviceActivity> screen = open();
    screen.get().findViewById(R.id.ibHelp).performClick();
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent link = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals(app.getString(R.string.html_site_device), link.getDataString());
  }

  private void batteryLevel(int level) {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
  }

  private void save(boolean on) {
    Preferences.putBoolean2(app, app.getString(R.string.code_device_save), on);
  }

  /** Starts the battery service as the app does, then as its timer alarm does. */
  private void startBatteryService() {
    handle(new Intent(app, BatteryService.class).setAction(BatteryService.ACTION_START));
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    handle(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
  }

  private void handle(Intent intent) {
    Robolectric.buildService(BatteryService.class, intent).create().startCommand(0, 1);
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().contains("BatteryService")) {
        shadowOf(looper).idle();
      }
    }
  }

  private ActivityController<DeviceActivity> open() {
    // The screen is laid out once its group tasks are done.
    ActivityController<DeviceActivity> screen = Robolectric.buildActivity(DeviceActivity.class).create();
    TestSupport.runTasks();
    screen.start().postCreate(null).resume().visible();
    settle(screen);
    return screen;
  }

  /** Runs the tasks and hands each finish intent to the open screen, as a singleTop screen gets it. */
  private void settle(ActivityController<DeviceActivity> screen) {
    for (boolean more = true; more; ) {
      TestSupport.runTasks();
      more = false;
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
          assertEquals(new ComponentName(app, DeviceActivity.class), next.getComponent());
          screen.newIntent(next);
          more = true;
        }
      }
    }
  }

  private static ExpandableListView list(ActivityController<DeviceActivity> screen) {
    return screen.get().findViewById(R.id.elvTopic);
  }

  private static List<String> headers(ActivityController<DeviceActivity> screen) {
    ExpandableListView list = list(screen);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> headers = new ArrayList<>();
    for (int group = 0; group < adapter.getGroupCount(); group++) {
      headers.add(((TextView) adapter.getGroupView(group, false, null, list).findViewById(R.id.tvListHeader)).getText().toString());
    }
    return headers;
  }

  private static List<String> rows(ActivityController<DeviceActivity> screen, int group) {
    ExpandableListView list = list(screen);
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    List<String> rows = new ArrayList<>();
    for (int child = 0; child < adapter.getChildrenCount(group); child++) {
      rows.add(((TextView) adapter.getChildView(group, child, false, null, list).findViewById(R.id.tvListItem)).getText().toString());
    }
    return rows;
  }

  /** Every header with its rows' labels (the text before the first colon): live sizes and levels aside. */
  private static List<String> screen(ActivityController<DeviceActivity> screen) {
    List<String> shown = new ArrayList<>();
    List<String> headers = headers(screen);
    for (int group = 0; group < headers.size(); group++) {
      shown.add(headers.get(group));
      for (String row : rows(screen, group)) {
        shown.add("  " + row.split(":")[0]);
      }
    }
    return shown;
  }

  private List<String> titles() {
    List<String> titles = new ArrayList<>();
    for (int id : new int[] {R.string.battery, R.string.bluetooth, R.string.device, R.string.display, R.string.firmware,
        R.string.infrared, R.string.mobile_network, R.string.os, R.string.sensor, R.string.perm_type_storage, R.string.wifi}) {
      titles.add(app.getString(id));
    }
    return titles;
  }

  /** The menu's ticked items, once it is prepared as opening the overflow prepares it. */
  private static List<Integer> ticked(ActivityController<DeviceActivity> screen) {
    Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    screen.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    List<Integer> ticked = new ArrayList<>();
    for (int item = 0; item < menu.size(); item++) {
      if (menu.getItem(item).isChecked()) {
        ticked.add(item);
      }
    }
    return ticked;
  }

  private static List<Integer> expanded(ActivityController<DeviceActivity> screen) {
    List<Integer> groups = new ArrayList<>();
    for (int group = 0; group < 11; group++) {
      if (list(screen).isGroupExpanded(group)) {
        groups.add(group);
      }
    }
    return groups;
  }

  private File deviceDir() {
    return new File(app.getExternalFilesDirs(null)[0], "device");
  }

  private File reportFile() {
    return new File(deviceDir(), app.getPackageName() + "_device.log");
  }

  private String report() {
    return read(reportFile());
  }

  private static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  private static void awaitQuietly(CountDownLatch gate) {
    try {
      gate.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
