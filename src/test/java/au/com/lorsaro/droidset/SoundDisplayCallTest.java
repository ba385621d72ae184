package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.lorsaro.droidset.service.AudioService;
import au.com.lorsaro.droidset.service.ScreenBrightnessService;
import au.com.lorsaro.droidset.service.TelephonyService;

import java.time.Duration;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tree.ActivityKeeper;
import tree.ActivityTracker;
import tree.AppState;
import tree.AudioHelper;
import tree.AutoAnswer;
import tree.AutoSyncUtils;
import tree.DisplaySettings;
import tree.Preferences;

/**
 * The volume, ringer mode, brightness, screen timeout, auto-sync and call screens, each started
 * directly (behind the licence check) over the main screen, with root answered by stubs/su.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundDisplayCallTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> main;

  @Before
  public void setUp() {
    // The screens of an earlier test are not destroyed: nothing tracks them any more.
    ActivityTracker.getInstance().clear();
    ActivityKeeper.reset();
    AppState.currentActivityName = null;
    AppState.isRooted = false;
    AppState.lastMessage = null;
    AppState.windowFocused = false;
    AppState.callState = 0;
    AppState.screenBrightnessChanged = false;
    AppState.screenBrightnessModeChanged = false;
    AppState.savedAlarmVolume = AppState.savedMusicVolume = AppState.savedNotificationVolume = -1;
    AppState.savedRingVolume = AppState.savedSystemVolume = AppState.savedVoiceVolume = -1;
    AppState.committedValue = AppState.pendingValue = -1;
    AppState.selectedOption = AppState.savedOption = -1;
    AppState.initialSelection = AppState.currentSelection = -1;
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
  }

  /** The main screen, whose log the screens report to; it checks root as it resumes. */
  private void openMain() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    TestSupport.runTasks();
  }

  // ---- Volume ----

  @Test
  public void volumeOkSetsTheLevelAndTheMainLogReportsItWithThePreviousLevel() {
    openMain();
    Robolectric.buildService(AudioService.class, new Intent(app, AudioService.class)).create().startCommand(0, 1);
    VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class).setup().get();
    AudioManager audio = volume.getSystemService(AudioManager.class);
    int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);

    drag((SeekBar) volume.findViewById(R.id.sbAlarm), 5);
    volume.findViewById(R.id.btnOK).performClick();
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    // Android reports the level set as a volume change.
    app.sendBroadcast(new Intent(AudioManager.VOLUME_CHANGED_ACTION)
        .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_ALARM)
        .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5)
        .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", before));
    TestSupport.runTasks();

    assertTrue(volume.isFinishing());
    assertTrue(mainLog().contains(AudioHelper.getVolumeStateLabel(app, AudioManager.STREAM_ALARM, 5, AppState.showDetails)
        + ". " + AudioHelper.formatPreviousVolume(app, before)));
  }

  @Test
  public void volumeCancelAsksAndYesRestoresTheLevelBeforeThePreview() {
    VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class).setup().get();
    AudioManager audio = volume.getSystemService(AudioManager.class);
    int before = audio.getStreamVolume(AudioManager.STREAM_ALARM);

    drag((SeekBar) volume.findViewById(R.id.sbAlarm), 5);
    // The release previews one step on the device (the host's adjustStreamVolume does not move it).
    audio.setStreamVolume(AudioManager.STREAM_ALARM, before + 1, 0);
    volume.findViewById(R.id.btnCancel).performClick();
    assertFalse(volume.isFinishing());
    confirm();

    assertTrue(volume.isFinishing());
    assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test
  public void aLevelBroadcastToTheVolumeScreenMovesTheBarAndItsLabel() {
    VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class).setup().get();
    SeekBar bar = volume.findViewById(R.id.sbNotification);
    int level = bar.getProgress() == 3 ? 2 : 3;
    app.sendBroadcast(new Intent(AudioService.class.getName())
        .putExtra(app.getString(R.string.code_intent_extra_audio_parcel_1), AudioManager.STREAM_NOTIFICATION)
        .putExtra(app.getString(R.string.code_intent_extra_audio_parcel_2), level));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(level, bar.getProgress());
    assertEquals(level + "/" + bar.getMax(), ((TextView) volume.findViewById(R.id.tvNotification)).getText().toString());
  }

  @Test
  public void aPickedAlarmSoundBecomesTheDefault() {
    VolumeActivity volume = Robolectric.buildActivity(VolumeActivity.class).setup().get();
    volume.findViewById(R.id.ibPickAlarm).performClick();
    Intent picker = shadowOf(volume).getNextStartedActivity();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

    Uri picked = Uri.parse("content://media/internal/audio/media/7");
    shadowOf(volume).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

    assertEquals(picked, RingtoneManager.getActualDefaultRingtoneUri(volume, RingtoneManager.TYPE_ALARM));
  }

  // ---- Ringer mode ----

  @Test
  public void ringerModeNormalWithVibrateIsSetAndReachesTheMainLog() {
    openMain();
    Robolectric.buildService(AudioService.class, new Intent(app, AudioService.class)).create().startCommand(0, 1);
    RingerModeActivity ringer = Robolectric.buildActivity(RingerModeActivity.class).setup().get();

    ringer.findViewById(R.id.rb4).performClick();
    assertTrue(ringer.findViewById(R.id.btnOK).isEnabled());
    ringer.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer.getSystemService(AudioManager.class).getRingerMode());
    assertEquals(1, AudioHelper.getVibrateWhenRinging(app));
    assertTrue(mainLog().contains(AudioHelper.getRingerModeLabel(app, 3)));
  }

  @Test
  public void theRingerModeScreensCancelAsksBeforeDiscarding() {
    RingerModeActivity ringer = Robolectric.buildActivity(RingerModeActivity.class).setup().get();
    ringer.findViewById(R.id.rb1).performClick();
    ringer.findViewById(R.id.btnCancel).performClick();
    assertFalse(ringer.isFinishing());
    confirm();

    assertTrue(ringer.isFinishing());
    assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer.getSystemService(AudioManager.class).getRingerMode());
  }

  // ---- Brightness ----

  @Test
  public void brightnessLevelIsWrittenAndReachesTheMainLog() {
    openMain();
    startBrightnessService();
    ScreenBrightnessActivity screen = Robolectric.buildActivity(ScreenBrightnessActivity.class).setup().get();

    drag((SeekBar) screen.findViewById(R.id.sbBrightness), 40);
    // The window previews the slider's percent as 0 to 1.
    assertEquals(0.4F, screen.getWindow().getAttributes().screenBrightness, 0.01F);
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertEquals(40, DisplaySettings.getBrightnessPercent(app));
    assertTrue(mainLog().contains(DisplaySettings.getBrightnessText(app, 40, AppState.forceRefresh)));
  }

  @Test
  public void aDragWithAutoOnSetsManualModeAtTheDraggedLevel() {
    openMain();
    startBrightnessService();
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    TestSupport.runTasks();
    ScreenBrightnessActivity screen = Robolectric.buildActivity(ScreenBrightnessActivity.class).setup().get();

    drag((SeekBar) screen.findViewById(R.id.sbBrightness), 30);
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertFalse(DisplaySettings.isAutoBrightness(app));
    assertEquals(30, DisplaySettings.getBrightnessPercent(app));
    assertTrue(mainLog().contains(DisplaySettings.getBrightnessText(app, 30, AppState.forceRefresh)));
  }

  @Test
  public void aDragThenAutoTickedAgainLeavesAutoOnAndTheLevelAsItWas() {
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    ScreenBrightnessActivity screen = Robolectric.buildActivity(ScreenBrightnessActivity.class).setup().get();

    drag((SeekBar) screen.findViewById(R.id.sbBrightness), 50);
    screen.findViewById(R.id.cbCustom).performClick();
    screen.findViewById(R.id.btnOK).performClick();

    assertTrue(DisplaySettings.isAutoBrightness(app));
    assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
  }

  @Test
  public void autoBrightnessSwitchedOnIsWrittenAndTheMainLogSaysSo() {
    openMain();
    startBrightnessService();
    ScreenBrightnessActivity screen = Robolectric.buildActivity(ScreenBrightnessActivity.class).setup().get();

    screen.findViewById(R.id.cbCustom).performClick();
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertTrue(DisplaySettings.isAutoBrightness(app));
    assertTrue(mainLog().contains(DisplaySettings.getAutoBrightnessText(app, AppState.forceRefresh)));
  }

  @Test
  public void theBrightnessScreenOpensAtTheStoredLevelAndCancelAsksBeforeDiscarding() {
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
    ScreenBrightnessActivity screen = Robolectric.buildActivity(ScreenBrightnessActivity.class).setup().get();
    // The window takes 0 to 1: 51 of 255 is 20 %.
    assertEquals(0.2F, screen.getWindow().getAttributes().screenBrightness, 0.01F);

    screen.findViewById(R.id.cbCustom).performClick();
    screen.findViewById(R.id.btnCancel).performClick();
    assertFalse(screen.isFinishing());
    confirm();

    assertTrue(screen.isFinishing());
    assertFalse(DisplaySettings.isAutoBrightness(app));
  }

  // ---- Screen timeout ----

  @Test
  public void aStandardTimeoutAndNeverAreWrittenAndReachTheMainLog() {
    openMain();
    ScreenTimeoutActivity screen = Robolectric.buildActivity(ScreenTimeoutActivity.class).setup().get();
    screen.findViewById(R.id.rb4).performClick();
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();
    assertEquals(60000, DisplaySettings.getScreenTimeout(app));
    assertTrue(mainLog().contains(DisplaySettings.getScreenTimeoutText(app, true)));

    screen = Robolectric.buildActivity(ScreenTimeoutActivity.class).setup().get();
    screen.findViewById(R.id.rb1).performClick();
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();
    assertEquals(86400000, DisplaySettings.getScreenTimeout(app));
    assertTrue(mainLog().contains(app.getString(R.string.screen_timeout_never_expire)));
  }

  @Test
  public void aCustomTimeoutCanBeChangedToAStandardOne() {
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 45000);
    ScreenTimeoutActivity screen = Robolectric.buildActivity(ScreenTimeoutActivity.class).setup().get();
    assertTrue(((RadioButton) screen.findViewById(R.id.rb0)).isChecked());

    screen.findViewById(R.id.rb4).performClick();
    assertTrue(screen.findViewById(R.id.btnOK).isEnabled());
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertEquals(60000, DisplaySettings.getScreenTimeout(app));
  }

  @Test
  public void theTimeoutScreensCancelAsksBeforeDiscarding() {
    ScreenTimeoutActivity screen = Robolectric.buildActivity(ScreenTimeoutActivity.class).setup().get();
    screen.findViewById(R.id.rb9).performClick();
    screen.findViewById(R.id.btnCancel).performClick();
    assertFalse(screen.isFinishing());
    confirm();

    assertTrue(screen.isFinishing());
    assertEquals(15000, DisplaySettings.getScreenTimeout(app));
  }

  // ---- Auto-sync ----

  @Test
  public void theAutoSyncChoiceIsStoredAndReportedInTheMainLog() {
    openMain();
    AutoSyncActivity screen = Robolectric.buildActivity(AutoSyncActivity.class).setup().get();
    screen.findViewById(R.id.rb2).performClick();
    screen.findViewById(R.id.btnOK).performClick();
    TestSupport.runTasks();

    assertEquals(1, Preferences.getInt2(app, app.getString(R.string.code_autosync), -1));
    main.newIntent(shadowOf(screen).getNextStartedActivity());
    TestSupport.runTasks();
    assertTrue(mainLog().contains(AutoSyncUtils.getAutoSyncOptionLabel(app, 1)));
  }

  @Test
  public void theAutoSyncScreensCancelAsksBeforeDiscarding() {
    AutoSyncActivity screen = Robolectric.buildActivity(AutoSyncActivity.class).setup().get();
    screen.findViewById(R.id.rb3).performClick();
    screen.findViewById(R.id.btnCancel).performClick();
    assertFalse(screen.isFinishing());
    confirm();

    assertTrue(screen.isFinishing());
    assertEquals(-1, Preferences.getInt2(app, app.getString(R.string.code_autosync), -1));
  }

  // ---- Call screen: auto answer and reject ----

  @Test
  public void withRootTheCallScreenSavesTheChoicesStartsTelephonyServiceAndReportsThem() {
    openMain();
    CallActivity call = saveCallChoices(1, 1, 1);

    assertEquals(1, AutoAnswer.getAutoAnswerCallSetting(app));
    assertEquals(1, AutoAnswer.getAutoAnswerSpeakerSetting(app));
    assertEquals(1, AutoAnswer.getAutoAnswerCallTypeSetting(app));
    assertEquals(1, AutoAnswer.getAutoRejectSetting(app));
    // (The host records the one Intent object the app reuses for STOP and START, so only the last action shows.)
    List<Intent> telephony = telephonyIntents();
    assertEquals(TelephonyService.ACTION_START, telephony.get(telephony.size() - 1).getAction());

    main.newIntent(shadowOf(call).getNextStartedActivity());
    TestSupport.runTasks();
    assertTrue(mainLog().contains(AutoAnswer.describeAutoAnswerCall(app, 1)));
  }

  @Test
  public void theCallScreensCancelAsksBeforeDiscarding() {
    AppState.isRooted = true;
    CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
    TestSupport.runTasks();
    select(call, R.id.spAutoReject, 1);
    call.findViewById(R.id.btnCancel).performClick();
    assertFalse(call.isFinishing());
    confirm();

    assertTrue(call.isFinishing());
    assertEquals(0, AutoAnswer.getAutoRejectSetting(app));
  }

  @Test
  public void answerMode2AndBackToOffLeavesNothingToSave() {
    AppState.isRooted = true;
    CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
    TestSupport.runTasks();
    select(call, R.id.spAutoAnswer, 2);
    select(call, R.id.spAutoAnswer, 0);
    assertFalse(call.findViewById(R.id.btnOK).isEnabled());
  }

  @Test
  public void speakerOnAnswerOfAnIncomingCallWhenTheChosenTypeIsIncoming() {
    saveCallChoices(1, 1, 1);
    startTelephonyServiceTimer();

    ringThenAnswer();

    assertEquals(AudioManager.MODE_IN_CALL, app.getSystemService(AudioManager.class).getMode());
  }

  @Test
  public void speakerOnAnswerWhenTheChosenTypeIsOutgoingIsForOutgoingCallsOnly() {
    saveCallChoices(1, 1, 2);
    startTelephonyServiceTimer();

    ringThenAnswer();
    assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    hangUp();
    dialOut();
    assertEquals(AudioManager.MODE_IN_CALL, app.getSystemService(AudioManager.class).getMode());
  }

  @Test
  public void speakerOnAnswerWhenTheChosenTypeIsBoth() {
    saveCallChoices(1, 1, 0);
    startTelephonyServiceTimer();

    dialOut();

    assertEquals(AudioManager.MODE_IN_CALL, app.getSystemService(AudioManager.class).getMode());
  }

  @Test
  public void aRingingCallFromAnUnknownNumberReachesTheRootCheckAfterTheRejectTimer() {
    // No screen is open here, so the looper's clock may pass the reject timer (5 s).
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    tree.RootChecker.isDeviceRooted(app);
    AutoAnswer.setAutoReject(app, 1);
    AutoAnswer.setAutoRejectTimer(app, 0);
    TestSupport.clearSuRecord();

    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0400000000");
    TestSupport.runTasks();
    assertEquals("", TestSupport.suRecord());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

    String record = TestSupport.suRecord();
    assertFalse(record.isEmpty());
    assertEquals(1, record.split("\n").length);
  }

  // ---- helpers ----

  private String mainLog() {
    return ((TextView) main.get().findViewById(R.id.tvStatus)).getText().toString();
  }

  private void confirm() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A user's drag: progress from the user between a touch and its release. */
  private static void drag(SeekBar bar, int progress) {
    ReflectionHelpers.callInstanceMethod(android.widget.AbsSeekBar.class, bar, "onStartTrackingTouch");
    ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
        ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    ReflectionHelpers.callInstanceMethod(android.widget.AbsSeekBar.class, bar, "onStopTrackingTouch");
  }

  private static void select(Activity screen, int spinnerId, int position) {
    Spinner spinner = screen.findViewById(spinnerId);
    assertTrue(spinner.isEnabled());
    spinner.setSelection(position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the call screen (its root check answered by su), picks the choices and taps OK. */
  private CallActivity saveCallChoices(int answer, int speaker, int callType) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
    TestSupport.runTasks();
    select(call, R.id.spAutoAnswer, answer);
    select(call, R.id.spAutoSpeaker, speaker);
    select(call, R.id.spAutoAnswerCallType, callType);
    assertTrue(call.findViewById(R.id.btnOK).isEnabled());
    call.findViewById(R.id.btnOK).performClick();
    assertTrue(call.isFinishing());
    return call;
  }

  /** The intents sent to TelephonyService, in order. */
  private List<Intent> telephonyIntents() {
    List<Intent> sent = new ArrayList<>();
    for (Intent next : shadowOf(app).getAllStartedServices()) {
      if (TelephonyService.class.getName().equals(next.getComponent().getClassName())) {
        sent.add(next);
      }
    }
    return sent;
  }

  /** Starts TelephonyService with the intent the call screen sent, then runs its alarm's first tick. */
  private void startTelephonyServiceTimer() {
    List<Intent> sent = telephonyIntents();
    handleInTelephonyService(sent.get(sent.size() - 1));
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    handleInTelephonyService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
  }

  /** An IntentService handles its intent on its own worker thread: wait until that is idle. */
  private static void handleInTelephonyService(Intent intent) {
    TelephonyService service = Robolectric.buildService(TelephonyService.class, intent).create().startCommand(0, 1).get();
    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    TestSupport.runTasks();
  }

  /** The phone rings, then the call is answered, each state as Android reports it. */
  private void ringThenAnswer() {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0400000000");
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0400000000");
    TestSupport.runTasks();
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0400000000");
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "0400000000");
    TestSupport.runTasks();
  }

  private void hangUp() {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    TestSupport.runTasks();
  }

  /** The user calls out: the phone goes off hook from idle. */
  private void dialOut() {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    TestSupport.runTasks();
  }

  private void phoneState(String state, String number) {
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, state)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A device's brightness settings (a real one always holds both), then the service main starts. */
  private void startBrightnessService() {
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    Robolectric.buildService(ScreenBrightnessService.class, new Intent(app, ScreenBrightnessService.class)).create().startCommand(0, 1);
  }
}
