/*
 * Shows ringer-mode choices as radio buttons and, on OK, passes the chosen one to
 * AudioHelper.setRingerMode as a value from 0 to 3. The starting choice comes from the current
 * system ringer mode, refined by the vibrate-when-ringing setting. That choice is recorded in the
 * static AppState initialSelection and currentSelection pair, and the check listener enables OK
 * only while the two differ. A broadcast receiver registered in onResume and the Updatable
 * callback update() keep the display in step with outside changes. The activity points the shared
 * ActivityTracker at itself in onCreate and on configuration changes, and clears it on back press
 * and in onDestroy.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import au.com.lorsaro.droidset.service.AudioService;

import tree.ActivityReloader;
import tree.ActivityRefreshTask;
import tree.ActivityTracker;
import tree.AppState;
import tree.AudioHelper;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.NotificationHelper;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;
import tree.VibratorCheck;

public class RingerModeActivity extends LocaleActivity implements Updatable {
    private final String stateKey = "field1";
    /**
     * Shared tracker whose activity field points at this screen while it is open.
     */
    private final ActivityTracker ringerController = ActivityTracker.getInstance();
    private final ActivityReloader updater = new ActivityReloader();

    private Context context;
    private ScrollView functionScroll;
    private RadioGroup optionGroup;
    private ImageView logoView;
    private Button cancelButton;
    private Button helpButton;
    private Button okButton;
    private AlertDialog confirmDialog;

    /**
     * View id of the last button checked while the window had focus; the OK handler maps it to a
     * ringer mode, and the starting 0 matches no button.
     */
    private int selectedId = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ringerController.activity = this;
        refreshState();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, 1);
        super.onCreate(savedInstanceState);

        IntegrityChecker.scheduleIntegrityCheck(this);

        AppState.currentActivityName = getClass().getSimpleName();

        context = this;
        ringerController.activity = this;
        AppState.windowFocused = true;

        // Only a fresh start resets selectionChanged; a recreation keeps the flag.
        if (savedInstanceState == null) {
            AppState.selectionChanged = false;
        }

        setContentView(R.layout.activity_ringer_mode);

        if (SdkVersion.isSdkAbove10()) {
            setFinishOnTouchOutside(false);
        }

        logoView = (ImageView) findViewById(R.id.ivLogo);
        Drawable logoDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_ringer_mode);
        DrawableUtils.tintBlue(logoDrawable);
        logoView.setImageDrawable(logoDrawable);

        functionScroll = (ScrollView) findViewById(R.id.svFunction);
        optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
        RadioButton vibrateButton = (RadioButton) findViewById(R.id.rb2);
        RadioButton vibrateRingButton = (RadioButton) findViewById(R.id.rb4);
        // Without a vibrator the rb2 and rb4 buttons are hidden; GONE keeps them as children, so
        // the child indices used elsewhere still run from 0 to 3.
        if (!isSupported()) {
            vibrateButton.setVisibility(View.GONE);
            vibrateRingButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);
        okButton = (Button) findViewById(R.id.btnOK);

        cancelButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        logoView.setOnLongClickListener(longClickListener);
        optionGroup.setOnCheckedChangeListener(checkListener);

        // A pending change from before recreation is checked again as is; otherwise the system
        // state is loaded, recorded as the baseline, and OK is disabled.
        if (hasChanges()) {
            selectOption(AppState.currentSelection);
        } else {
            restoreSelection();
            saveCurrentState();
            setOkEnabled(false);
        }

        scrollToChecked();

        DialogLayout.setDialogScreenWidth(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            int recallChecked = savedInstanceState.getInt(stateKey);
            selectOption(recallChecked);
            // hasChanges compares the restored currentSelection with the baseline that was kept in
            // AppState.
            setOkEnabled(hasChanges());
            scrollToChecked();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(stateKey, AppState.currentSelection);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shared by back press and onDestroy so the tracker and screen name are cleared on either
     * path.
     */
    private void cleanup() {
        ringerController.clear();
        AppState.currentActivityName = null;
    }

    @Override
    public void onBackPressed() {
        cleanup();
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanup();
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not outlive the window; a later exit builds a new
        // one.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppState.reloadRequested) {
            AppState.reloadRequested = false;
            refreshState();
        } else {
            // When no reload was requested and the device is not rooted, an ActivityRefreshTask
            // runs on each resume.
            if (!AppState.isRooted) {
                TaskRunner2.execute(new ActivityRefreshTask(this));
            }
        }
        // The receiver listens for broadcasts whose action is AudioService's class name.
        registerReceiver(audioReceiver, new IntentFilter(AudioService.class.getName()));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppState.windowFocused = hasFocus;
    }

    @Override
    public final void update() {
        // Reloads from the system only when no user change is pending, so an outside change never
        // overwrites an unsaved choice; option enabling is refreshed either way.
        if (!hasChanges()) {
            restoreSelection();
            saveCurrentState();
        }
        updateOptionStates();
    }

    private void restoreSelection() {
        // The ringer mode value is used directly as a child index, so mode 2 first checks the
        // third button before applyRingerMode may change it.
        selectOption(AudioHelper.getRingerMode2(this));
        if (isSupported() && AudioHelper.getRingerMode2(this) != 0) {
            applyRingerMode();
        }
    }

    private void setOkEnabled(boolean enabled) {
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }

    private boolean isSupported() {
        VibratorCheck vibratorCheck = new VibratorCheck(this);
        // Creates a VibratorCheck on each call; the result decides whether two options are shown
        // and whether applyRingerMode runs.
        return vibratorCheck.hasVibrator2();
    }

    private static boolean hasChanges() {
        return AppState.initialSelection != AppState.currentSelection;
    }

    private void saveCurrentState() {
        // getCheckedIndex runs twice here, and each call may also update
        // AppState.lastRingSelection.
        AppState.initialSelection = getCheckedIndex();
        AppState.currentSelection = getCheckedIndex();
    }

    private static void clearState() {
        AppState.initialSelection = -1;
        AppState.currentSelection = -1;
    }

    private void applyRingerMode() {
        // Example: mode 2 with vibrate-when-ringing 1 checks child 3, and with any other value
        // child 2; modes 0 and 1 keep the current button. OK is disabled in every case because the
        // checked button now mirrors the system.
        if (AudioHelper.getRingerMode2(this) != 0 &&
            AudioHelper.getRingerMode2(this) != 1) {
            if (AudioHelper.getVibrateWhenRinging(this) == 1) {
                selectOption(3);
            } else {
                selectOption(2);
            }
        }
        setOkEnabled(false);
    }

    private void confirmExit() {
        if (hasChanges()) {
            confirmDialog = DialogHelper.showConfirmDialog(
                    context,
                    context.getString(R.string.confirmation),
                    LinkOpener.parseHtml(context.getString(R.string.prompt_discard)),
                    new Runnable() {
                        public void run() {
                            clearState();
                            finish();
                        }
                    }
            );

        } else {
            clearState();
            finish();
        }
    }

    private void selectOption(int position) {
        if (optionGroup != null && optionGroup.getChildAt(position) != null) {
            RadioButton button = (RadioButton) optionGroup.getChildAt(position);
            button.setChecked(true);
            // Keeps the API 23 enabling in step after each programmatic check.
            updateOptionStates();
        }
    }

    private void updateOptionStates() {
        // Only on API 23 are options 2 and 3 disabled until isRooted becomes true.
        if (SdkVersion.isSdkEquals23()) {
            optionGroup.getChildAt(2).setEnabled(AppState.isRooted);
            optionGroup.getChildAt(3).setEnabled(AppState.isRooted);
        }
    }

    private int getCheckedIndex() {
        int checkedId = optionGroup.getCheckedRadioButtonId();
        View radioButton = optionGroup.findViewById(checkedId);
        int checkedIndex = optionGroup.indexOfChild(radioButton);
        // Side effect: checking child 2 or 3 records that index in AppState.lastRingSelection.
        if (checkedIndex == 2 || checkedIndex == 3) {
            AppState.lastRingSelection = checkedIndex;
        }
        return checkedIndex;
    }

    private void scrollToChecked() {
        optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
        int checkedId = optionGroup.getCheckedRadioButtonId();
        View radioButton = optionGroup.findViewById(checkedId);
        DialogLayout.scrollToChecked(functionScroll, optionGroup, radioButton);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (clickedView == cancelButton) {
                confirmExit();

            } else if (clickedView == helpButton) {
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_ringer_mode));

            } else if (clickedView == okButton) {
                // The ringer is set only below API 23 or when notification policy access is
                // granted; otherwise nothing changes, yet the state is still cleared and the
                // screen closes.
                if (!SdkVersion.isSdkAbove22() || NotificationHelper.hasNotificationPolicyAccess(context)) {
                    // Maps rb1 to rb4 onto ringer values 0 to 3; a selectedId matching none of
                    // them changes nothing.
                    if (selectedId == R.id.rb1) {
                        AudioHelper.setRingerMode(RingerModeActivity.this, 0);
                    } else if (selectedId == R.id.rb2) {
                        AudioHelper.setRingerMode(RingerModeActivity.this, 1);
                    } else if (selectedId == R.id.rb3) {
                        AudioHelper.setRingerMode(RingerModeActivity.this, 2);
                    } else if (selectedId == R.id.rb4) {
                        AudioHelper.setRingerMode(RingerModeActivity.this, 3);
                    }
                }

                clearState();
                finish();
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v == logoView) {
                SettingsLauncher.openSoundSettings(context);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };

    private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checks made while the window lacks focus are not recorded in selectedId or AppState,
            // and they leave OK disabled.
            if (AppState.windowFocused) {
                selectedId = checkedId;
                AppState.currentSelection = RingerModeActivity.this.getCheckedIndex();
                AppState.selectionChanged = RingerModeActivity.hasChanges();
                setOkEnabled(RingerModeActivity.hasChanges());
            } else {
                setOkEnabled(false);
            }
        }
    };

    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1 and the broadcast is ignored.
            int value = intent.getIntExtra(context.getString(R.string.code_intent_extra_audio_parcel_3), -1);
            if (value != -1) {
                // The received value is treated as a child index and then refined by
                // applyRingerMode, the same steps as in restoreSelection.
                selectOption(value);
                applyRingerMode();
            }
        }
    };

    private void refreshState() {
        // Used after configuration changes and when AppState.reloadRequested is set on resume.
        updater.reload(this);
    }
}
