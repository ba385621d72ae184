package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import au.com.lorsaro.droidset.receiver.ProfileReceiver;
import au.com.lorsaro.droidset.service.AudioService;
import au.com.lorsaro.droidset.service.DockService;
import au.com.lorsaro.droidset.service.ProfileService;
import tree.AppState;
import tree.DisplaySettings;
import tree.FormatUtils;
import tree.LogFileManager;
import tree.PrefAccessor;
import tree.Preferences;
import tree.ProfileDatabase;
import tree.ToastHolder;

/** The profile screen (new, edit, save, rename, delete, cancel), its alarms, and the GPS timer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<ProfileActivity> controller;

  @Before
  public void setUp() {
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    AppState.creatingProfile = false;
    AppState.pendingProfileName = null;
    AppState.profilePosition = -1;
    AppState.isRooted = false;
    AppState.timerStarted = false;
    AppState.currentActivityName = null;
    ToastHolder.toast = null;
  }

  // --- saving, renaming, deleting, scheduling and the timer -------------------------------------

  @Test
  public void newProfilesAreSavedUnderTheTypedNames() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    create(screen, "Home", 19, 0);
    save(screen);

    assertEquals(Arrays.asList("Work", "Home"), names());
    assertEquals("Home", selected(screen));
  }

  @Test
  public void renameWritesTheNewNameToTheRow() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);

    shadowOf(screen).clickMenuItem(R.id.menu_rename);
    assertEquals("Work", input().getText().toString());
    assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    type("Office");

    assertEquals(Arrays.asList("Office"), names());
    assertEquals(app.getString(R.string.prof_rename_success, "Work", "Office"), message());
  }

  @Test
  public void deletingTheFirstProfileSelectsTheNextWithItsOwnValues() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    tap(screen, R.id.cbBluetooth);
    save(screen);
    create(screen, "Home", 19, 0);
    save(screen);
    ((Spinner) screen.findViewById(R.id.spProfile)).setSelection(0);
    idle();

    shadowOf(screen).clickMenuItem(R.id.menu_delete);
    confirm();

    assertEquals(Arrays.asList("Home"), names());
    assertEquals("Home", selected(screen));
    assertFalse(((CheckBox) screen.findViewById(R.id.cbBluetooth)).isChecked());
    assertEquals("new rename delete cancel", enabledItems(screen));
    assertTrue(screen.findViewById(R.id.spProfile).isEnabled());
  }

  @Test
  public void saveUpdatesTheSelectedRowAfterACancelledNewOrADelete() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    create(screen, "Home", 19, 0);
    save(screen);
    shadowOf(screen).clickMenuItem(R.id.menu_new);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    tap(screen, R.id.cbOrientation);
    save(screen);
    assertEquals(Arrays.asList("Work", "Home"), names());

    shadowOf(screen).clickMenuItem(R.id.menu_delete);
    confirm();
    tap(screen, R.id.cbBluetooth);
    save(screen);
    assertEquals(Arrays.asList("Work"), names());
  }

  @Test
  public void aClashAfterTheScreenWasStoppedIsStillReported() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    create(screen, "Home", 19, 0);
    save(screen);
    controller.pause().stop().restart().start().resume();

    at(screen, 7, 0);
    save(screen);

    assertEquals(app.getString(R.string.prof_schedule_error_desc, sevenOClock(), "Work"),
        ShadowToast.getTextOfLatestToast().toString());
  }

  @Test
  public void savingAOneOffProfileAgainSchedulesTheNewSettings() {
    ProfileActivity screen = open();
    createNow(screen, "Work");
    save(screen);
    tap(screen, R.id.cbBluetooth);
    save(screen);

    assertEquals(1, alarms(screen).getScheduledAlarms().size());
    fire(screen);
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void aDailyProfileIsAppliedOnTheSecondDay() {
    ProfileActivity screen = open();
    createNow(screen, "Work");
    tap(screen, R.id.cbRepeat);
    tap(screen, R.id.cbBluetooth);
    save(screen);

    ScheduledAlarm alarm = alarms(screen).getScheduledAlarms().get(0);
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    // Android sends the same intent every day; on the second day its time is a day old.
    Intent daily = new Intent(shadowOf(alarm.operation).getSavedIntent());
    app.sendBroadcast(daily.putExtra("time", daily.getLongExtra("time", 0) - AlarmManager.INTERVAL_DAY));
    TestSupport.runTasks();

    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void theProfileThemeIsStoredAsThePreferencesThemeValue() {
    ProfileActivity screen = open();
    createNow(screen, "Work");
    // Position 1 is the first theme, Dark; the Preferences theme group stores it as 0.
    ((Spinner) screen.findViewById(R.id.spTheme)).setSelection(1);
    // Light (1) stands before the apply, so a profile that stores nothing does not pass.
    Preferences.putInt2(app, app.getString(R.string.code_pref_theme), 1);
    save(screen);

    fire(screen);
    assertEquals(0, PrefAccessor.getTheme(app));
  }

  @Test
  public void theTimerCountsDownOnARootedDeviceInACarDock() {
    TimerActivity timer = dockInCar();

    // Whole seconds left, truncated: 5, or 4 once the looper's clock has moved a little.
    String shown = ((TextView) timer.findViewById(R.id.tvMessage)).getText().toString();
    assertTrue(shown, shown.equals(String.format(app.getString(R.string.gps_action_enable_timer), "5"))
        || shown.equals(String.format(app.getString(R.string.gps_action_enable_timer), "4")));
  }

  @Test
  public void theTimerOpensAgainAfterItsCountdownEnded() {
    // The host never passes a second on the clock, so the stored entry above 4 (4 ms) is used.
    Preferences.putInt2(app, app.getString(R.string.code_gps_timer), 5);
    TimerActivity timer = dockInCar();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    TestSupport.runTasks();
    assertTrue(timer.isFinishing());

    sendDockEvent();
    assertNotNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void theTimerOpensAgainAfterItWasCancelled() {
    TimerActivity timer = dockInCar();
    timer.findViewById(R.id.btnCancel).performClick();

    sendDockEvent();
    assertNotNull(shadowOf(app).getNextStartedActivity());
  }

  // --- opening, editing, scheduling and applying ------------------------------------------------

  @Test
  public void openingTheScreenReloadsTheSavedProfile() {
    ProfileActivity first = open();
    create(first, "Work", 7, 30);
    tap(first, R.id.cbBluetooth);
    save(first);
    controller.pause().stop().destroy();
    AppState.profilePosition = -1;

    ProfileActivity screen = open();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.tlMain).getVisibility());
    assertEquals("Work", selected(screen));
    assertTrue(((CheckBox) screen.findViewById(R.id.cbBluetooth)).isChecked());
    TimePicker picker = screen.findViewById(R.id.tpSchedule);
    assertEquals(7, picker.getHour());
    assertEquals(30, picker.getMinute());
  }

  @Test
  public void anEditEnablesOnlySaveAndLocksTheProfileList() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    assertEquals("new rename delete cancel", enabledItems(screen));

    tap(screen, R.id.cbWifi);
    assertEquals("save", enabledItems(screen));
    assertFalse(screen.findViewById(R.id.spProfile).isEnabled());

    tap(screen, R.id.cbWifi);
    assertEquals("new rename delete cancel", enabledItems(screen));
  }

  @Test
  public void savingSchedulesAOneOffAlarmAtThePickedTime() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 30);
    save(screen);

    assertEquals(app.getString(R.string.prof_save_success, "Work"), message());
    ScheduledAlarm alarm = alarms(screen).getScheduledAlarms().get(0);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(0, alarm.getIntervalMs());
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.getTriggerAtMs());
    assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, at.get(Calendar.MINUTE));
  }

  @Test
  public void aClashingTimeIsRefusedWithTheOtherProfilesName() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    create(screen, "Home", 19, 0);
    save(screen);

    at(screen, 7, 0);
    save(screen);

    assertEquals(app.getString(R.string.prof_schedule_error_desc, sevenOClock(), "Work"),
        ShadowToast.getTextOfLatestToast().toString());
    assertEquals(Arrays.asList("1900"), new ProfileDatabase(app).queryColumnValues(
        "SELECT Compare_Schedule FROM Profiles WHERE Profile = ?;", "Home"));
  }

  @Test
  public void cancelScheduleRemovesTheAlarmAndKeepsTheProfile() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);

    shadowOf(screen).clickMenuItem(R.id.menu_cancel);
    confirm();

    assertEquals(app.getString(R.string.prof_cancel_success, "Work"), message());
    assertTrue(alarms(screen).getScheduledAlarms().isEmpty());
    assertEquals(Arrays.asList("Work"), names());
  }

  @Test
  public void theFirstScheduledApplyChangesTheDeviceLogsAndNotifies() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Preferences.putBoolean2(app, app.getString(R.string.code_pref_notify_profile), true);
    ProfileActivity screen = open();
    createNow(screen, "Work");
    tap(screen, R.id.cbBluetooth);
    tap(screen, R.id.cbOrientation);
    tap(screen, R.id.cbAutoSync);
    tap(screen, R.id.cbWifi);
    ((Spinner) screen.findViewById(R.id.spScreenTimeout)).setSelection(3);
    ((Spinner) screen.findViewById(R.id.spRingmode)).setSelection(2);
    idle();
    ((SeekBar) screen.findViewById(R.id.sbAlarm)).setProgress(2);
    ((SeekBar) screen.findViewById(R.id.sbMedia)).setProgress(9);
    ((SeekBar) screen.findViewById(R.id.sbBrightness)).setProgress(40);
    save(screen);

    fire(screen);

    assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    assertTrue(DisplaySettings.isAutoRotateEnabled(app));
    assertEquals(40, DisplaySettings.getBrightnessPercent(app));
    assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    // The receiver's context set the volumes; the AudioManager shadow keeps them per context.
    // The fired alarm's intent reaches the receiver with the screen's context, which set the volumes.
    AudioManager audio = screen.getSystemService(AudioManager.class);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    String applied = app.getString(R.string.prof_active, "Work", "");
    String head = applied.substring(0, applied.indexOf("Work") + 4);
    assertTrue(LogFileManager.readLog(app).contains(head));
    Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(head));
  }

  @Test
  public void theProfileServiceStartedOnLeavingKeepsAProfileReceiver() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);
    controller.pause().stop();

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(ProfileService.class.getName(), started.getComponent().getClassName());
    Robolectric.buildService(ProfileService.class, started).create().startCommand(0, 1);
    boolean registered = false;
    for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
      registered |= wrapper.broadcastReceiver instanceof ProfileReceiver
          && wrapper.intentFilter.hasAction("au.com.lorsaro.droidset.action.PROFILE_RECEIVER");
    }
    assertTrue(registered);
  }

  @Test
  public void afterTheScreenWasStoppedItStillListensToTheVolumeService() {
    open();
    controller.pause().stop().restart().start().resume();
    assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(AudioService.class.getName())).size());
  }

  // --- rules those jobs rest on ----------------------------------------------------------------

  @Test
  public void aNameAlreadyTakenIsRefusedAndNothingIsAdded() {
    ProfileActivity screen = open();
    create(screen, "Work", 7, 0);
    save(screen);

    shadowOf(screen).clickMenuItem(R.id.menu_new);
    type("Work");

    assertEquals(app.getString(R.string.prof_error_desc, "Work"), message());
    assertEquals(Arrays.asList("Work"), names());
    assertEquals(1, ((Spinner) screen.findViewById(R.id.spProfile)).getCount());
  }

  @Test
  public void aOneOffAlarmDeliveredMoreThanAMinuteLateIsSkipped() {
    ProfileActivity screen = open();
    createNow(screen, "Work");
    tap(screen, R.id.cbBluetooth);
    save(screen);

    Intent late = new Intent(shadowOf(alarms(screen).getScheduledAlarms().get(0).operation).getSavedIntent());
    app.sendBroadcast(late.putExtra("time", late.getLongExtra("time", 0) - 120_000));
    TestSupport.runTasks();

    assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void anAlarmWithASystemActionKeepsItsBroadcastOpenUntilTheActionHasRun() {
    // No screen or service is open here, so the looper's clock may pass the action's 10 s delay;
    // the receiver is registered as ProfileService registers it, for a handle on its broadcast.
    TestSupport.clearSuRecord();
    ProfileReceiver receiver = new ProfileReceiver();
    app.registerReceiver(receiver, new IntentFilter("au.com.lorsaro.droidset.action.PROFILE_RECEIVER"));
    app.sendBroadcast(new Intent("au.com.lorsaro.droidset.action.PROFILE_RECEIVER")
        .putExtra("activate", true).putExtra("system", 2).putExtra("time", System.currentTimeMillis()));
    TestSupport.runTasks();
    assertTrue(shadowOf(receiver).wentAsync());
    ListenableFuture<?> broadcast = ((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(receiver).getOriginalPendingResult())).getFuture();
    assertFalse(broadcast.isDone());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    TestSupport.runTasks();
    assertFalse(TestSupport.suRecord().isEmpty());
    assertTrue(broadcast.isDone());
  }

  // --- helpers ----------------------------------------------------------------------------------

  private ProfileActivity open() {
    controller = Robolectric.buildActivity(ProfileActivity.class).setup();
    idle();
    return controller.get();
  }

  private void create(ProfileActivity screen, String name, int hour, int minute) {
    shadowOf(screen).clickMenuItem(R.id.menu_new);
    type(name);
    at(screen, hour, minute);
  }

  /** A new profile at the current minute, so its alarm is fresh when a test fires it. */
  private void createNow(ProfileActivity screen, String name) {
    while (Calendar.getInstance().get(Calendar.SECOND) >= 50) {
      sleep();
    }
    shadowOf(screen).clickMenuItem(R.id.menu_new);
    type(name);
  }

  private static void at(ProfileActivity screen, int hour, int minute) {
    TimePicker picker = screen.findViewById(R.id.tpSchedule);
    picker.setHour(hour);
    picker.setMinute(minute);
  }

  private static void tap(ProfileActivity screen, int box) {
    screen.findViewById(box).performClick();
    idle();
  }

  private static void save(ProfileActivity screen) {
    shadowOf(screen).clickMenuItem(R.id.menu_save);
    TestSupport.runTasks();
  }

  private void fire(ProfileActivity screen) {
    alarms(screen).fireAlarm(alarms(screen).getScheduledAlarms().get(0));
    TestSupport.runTasks();
  }

  private static org.robolectric.shadows.ShadowAlarmManager alarms(ProfileActivity screen) {
    return shadowOf(screen.getSystemService(AlarmManager.class));
  }

  private static String sevenOClock() {
    Calendar seven = Calendar.getInstance();
    seven.set(Calendar.HOUR_OF_DAY, 7);
    seven.set(Calendar.MINUTE, 0);
    return FormatUtils.formatDate(seven.getTime(), "h:mm a");
  }

  private static String selected(ProfileActivity screen) {
    return String.valueOf(((Spinner) screen.findViewById(R.id.spProfile)).getSelectedItem());
  }

  private static String enabledItems(ProfileActivity screen) {
    idle();
    Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    StringBuilder enabled = new StringBuilder();
    String[] labels = {"new", "save", "rename", "delete", "cancel"};
    int[] ids = {R.id.menu_new, R.id.menu_save, R.id.menu_rename, R.id.menu_delete, R.id.menu_cancel};
    for (int i = 0; i < ids.length; i++) {
      if (menu.findItem(ids[i]).isEnabled()) {
        enabled.append(enabled.length() > 0 ? " " : "").append(labels[i]);
      }
    }
    return enabled.toString();
  }

  private void sendDockEvent() {
    app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
        .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
    TestSupport.runTasks();
  }

  /** GPS off, the car dock chosen for GPS; the dock service hears the car dock and opens the timer. */
  private TimerActivity dockInCar() {
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    Preferences.putInt2(app, app.getString(R.string.code_gps_auto_list), 2);
    Preferences.putBoolean2(app, app.getString(R.string.code_gps_choice), true);
    Robolectric.buildService(DockService.class).create().startCommand(0, 1);
    sendDockEvent();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
    TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, started).setup().get();
    TestSupport.runTasks();
    return timer;
  }

  private static EditText input() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    return find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class);
  }

  private static void type(String name) {
    input().setText(name);
    confirm();
  }

  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static String message() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static <T extends View> T find(ViewGroup group, Class<T> type) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      T found = type.isInstance(child) ? type.cast(child)
          : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private List<String> names() {
    return new ProfileDatabase(app).queryColumnValues("SELECT Profile FROM Profiles ORDER BY ID;", null);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void sleep() {
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
