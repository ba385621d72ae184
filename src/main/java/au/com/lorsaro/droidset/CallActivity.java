/*
 * Lets the user edit the auto answer and auto reject call settings through six spinners. onCreate
 * fills each spinner and loads the stored selections from AutoAnswer, clamping them to their
 * ranges. It records them in static AppState fields as both the original and the current values.
 * One shared listener updates the current values, links the answer and reject choices, and calls
 * updateViewStates, which enables OK only when hasChanges finds a difference and AppState.isRooted
 * holds. OK secures permissions if needed before saveAndExit stores everything and resets the
 * statics to -1, while Cancel and Back go through confirmDiscard.
 */
package au.com.lorsaro.droidset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.lorsaro.droidset.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tree.ActivityReloader;
import tree.ActivityRefreshTask;
import tree.ActivityTracker;
import tree.AppState;
import tree.AutoAnswer;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.PermissionHelper;
import tree.SdkVersion;
import tree.ServiceLauncher;
import tree.SettingsLauncher;
import tree.SpinnerAdapter;
import tree.StringChecks;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;

/**
 * Implements Updatable, whose update method reapplies the root-dependent enabled states and the OK
 * state.
 */
public class CallActivity extends LocaleActivity implements Updatable {

    // States
    private final ActivityTracker stateManager = ActivityTracker.getInstance();
    /**
     * Reloads the activity for theme changes; used by onConfigurationChanged and by onResume when
     * AppState.themeChanged is set.
     */
    private final ActivityReloader themeManager = new ActivityReloader();

    // Constants
    private final PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * Single-permission arrays passed to permissionHelper.checkPermissions; the request that
     * onClick actually makes always asks for contacts and phone state together.
     */
    private final String[] contactsPermission = new String[]{Manifest.permission.READ_CONTACTS};
    private final String[] phonePermission = new String[]{Manifest.permission.READ_PHONE_STATE};
    /**
     * Bundle keys for the six spinner positions; onSaveInstanceState writes and
     * onRestoreInstanceState reads them, so each key must stay paired with the same spinner in
     * both methods.
     */
    private final String autoAnswerStateKey = "field1";
    private final String autoAnswerTimerStateKey = "field2";
    private final String autoSpeakerStateKey = "field3";
    private final String autoRejectStateKey = "field5";
    private final String autoRejectTimerStateKey = "field6";
    private final String autoCallTypeStateKey = "field4";

    // Fields
    private AlertDialog dialog;
    /**
     * Labels are tinted by updateViewStates and enabled together with their spinners by the
     * setAuto...Enabled helpers.
     */
    private TextView autoAnswerLabel;
    private CustomSpinner autoAnswerSpinner;
    private TextView autoAnswerTimerLabel;
    private CustomSpinner autoAnswerTimerSpinner;
    private TextView autoSpeakerLabel;
    private CustomSpinner autoSpeakerSpinner;
    private CustomSpinner autoAnswerCallTypeSpinner;
    private TextView autoRejectLabel;
    private CustomSpinner autoRejectSpinner;
    private TextView autoRejectTimerLabel;
    private CustomSpinner autoRejectTimerSpinner;
    private ImageView logoView;
    private Button cancelButton;
    private Button helpButton;
    private Button okButton;
    /**
     * Set to this in onCreate and used by the listeners for strings, the help prompt, sound
     * settings and dialogs.
     */
    private Context context;
    /**
     * One listener serves all six spinners and tells them apart by identity; each branch stores
     * the new position in the matching AppState current field before updateViewStates recomputes
     * enabled states and the OK button.
     */
    private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Position 0 disables the timer, speaker and call type options, and any higher mode
            // enables them.
            if (parent == autoAnswerSpinner) {
                AppState.currentAutoAnswer = pos;
                setAutoAnswerEnabled(pos > 0);
                if (pos > 0) {
                    // Mode 1 switches auto reject on and mode 2 switches it off, and the reject
                    // value is then recorded to match.
                    applyAutoRejectDefault(pos);
                    AppState.currentAutoReject = (pos == 1) ? 1 : 0;
                }
            } else if (parent == autoAnswerTimerSpinner) {
                AppState.currentAutoAnswerTimer = pos;
            } else if (parent == autoSpeakerSpinner) {
                AppState.currentAutoSpeaker = pos;
                updateCallTypeEnabled();
            } else if (parent == autoAnswerCallTypeSpinner) {
                AppState.currentAutoAnswerCallType = pos;
            } else if (parent == autoRejectSpinner) {
                AppState.currentAutoReject = pos;
                // The reject timer is usable only while reject is above 0.
                setAutoRejectTimerEnabled(pos > 0);
                // Turning reject on while auto answer is already on pulls auto answer to mode 1
                // when reject is 1, and the current answer value is set to the reject position.
                // Example: answer at 2, reject chosen as 1, so the answer spinner moves to 1 and
                // currentAutoAnswer becomes 1.
                if (pos > 0 && autoAnswerSpinner.getSelectedItemPosition() > 0) {
                    selectAutoAnswerIfOn(pos);
                    AppState.currentAutoAnswer = pos;
                }
            } else if (parent == autoRejectTimerSpinner) {
                AppState.currentAutoRejectTimer = pos;
            }
            // Runs after every branch so the enabled states and the OK button reflect the new
            // current values.
            updateViewStates();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Cancel asks before discarding, Help opens the auto answer help page, and OK saves, first
     * securing permissions when any current value is non-zero.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            if (v == cancelButton) {
                confirmDiscard();
            } else if (v == helpButton) {
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_auto_answer));
            } else if (v == okButton) {
                // Check for at least one auto answer option turned on
                if (SdkVersion.isSdkAbove22()
                        && (AppState.currentAutoAnswer != 0
                        || AppState.currentAutoAnswerTimer != 0
                        || AppState.currentAutoSpeaker != 0
                        || AppState.currentAutoAnswerCallType != 0
                        || AppState.currentAutoReject != 0
                        || AppState.currentAutoRejectTimer != 0)) {
                    // Check for contacts permission
                    if (!permissionHelper.checkPermissions(CallActivity.this, context, 253, contactsPermission)) {
                        // Either missing permission leads to one request for both contacts and
                        // phone state under code 508, which onRequestPermissionsResult checks
                        // before saving.
                        String[] newPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
                        ActivityCompat.requestPermissions(CallActivity.this, newPermissions, 508);
                    }
                    // Check for phone permission
                    else if (!permissionHelper.checkPermissions(CallActivity.this, context, 255, phonePermission)) {
                        String[] newPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
                        ActivityCompat.requestPermissions(CallActivity.this, newPermissions, 508);
                    }
                    // Permissions OK so save changes and exit
                    else {
                        // Reached only when both permission checks pass, so saving happens without
                        // a prompt.
                        saveAndExit();
                    }
                } else { // No permissions needed so save changes and exit
                    // When isSdkAbove22 is false, or every current value is 0, saving happens
                    // without any permission check.
                    saveAndExit();
                }
            }
        }
    };
    /**
     * Long-pressing the logo opens the system sound settings; returning true consumes the long
     * press.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        // Open system sound settings
        @Override
        public boolean onLongClick(View v) {
            if (v == logoView) {
                SettingsLauncher.openSoundSettings(context);
            }
            return true;
        }
    };

    // Handler for general screen configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tracker is pointed at this instance again before the theme reload.
        stateManager.activity = this;
        refreshTheme();
    }

    // Setup activity layout
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before setContentView.
        ThemeHelper.applyTheme(this, 1);
        super.onCreate(savedInstanceState);

        IntegrityChecker.scheduleIntegrityCheck(this);

        // The simple class name is recorded here and cleared again by clearState.
        AppState.currentActivityName = getClass().getSimpleName();

        context = this;
        stateManager.activity = this;
        AppState.hasWindowFocus = true;
        setContentView(R.layout.activity_call);

        // setFinishOnTouchOutside runs only when isSdkAbove10 is true, keeping this screen open
        // when the user taps outside it.
        if (SdkVersion.isSdkAbove10()) {
            // Disable outside touch
            setFinishOnTouchOutside(false);
        }

        this.logoView = (ImageView) findViewById(R.id.ivLogo);

        // The answer icon is tinted blue before being set on the logo view.
        Drawable logoImage = DrawableUtils.getDrawable2(this, R.drawable.ic_answer);
        DrawableUtils.tintBlue(logoImage);

        this.logoView.setImageDrawable(logoImage);

        this.autoAnswerLabel = (TextView) findViewById(R.id.tvAutoAnswer);
        this.autoAnswerSpinner = (CustomSpinner) findViewById(R.id.spAutoAnswer);
        this.autoAnswerTimerLabel = (TextView) findViewById(R.id.tvAutoAnswerTimer);
        this.autoAnswerTimerSpinner = (CustomSpinner) findViewById(R.id.spAutoAnswerTimer);
        this.autoSpeakerLabel = (TextView) findViewById(R.id.tvAutoSpeaker);
        this.autoSpeakerSpinner = (CustomSpinner) findViewById(R.id.spAutoSpeaker);
        this.autoAnswerCallTypeSpinner = (CustomSpinner) findViewById(R.id.spAutoAnswerCallType);
        this.autoRejectLabel = (TextView) findViewById(R.id.tvAutoReject);
        this.autoRejectSpinner = (CustomSpinner) findViewById(R.id.spAutoReject);
        this.autoRejectTimerLabel = (TextView) findViewById(R.id.tvAutoRejectTimer);
        this.autoRejectTimerSpinner = (CustomSpinner) findViewById(R.id.spAutoRejectTimer);
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        this.helpButton = (Button) findViewById(R.id.btnHelp);
        this.okButton = (Button) findViewById(R.id.btnOK);

        this.cancelButton.setOnClickListener(this.clickListener);
        this.helpButton.setOnClickListener(this.clickListener);
        this.okButton.setOnClickListener(this.clickListener);
        this.logoView.setOnLongClickListener(this.longClickListener);
        this.autoAnswerSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.autoAnswerTimerSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.autoSpeakerSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.autoAnswerCallTypeSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.autoRejectSpinner.setOnItemSelectedListener(this.itemSelectedListener);
        this.autoRejectTimerSpinner.setOnItemSelectedListener(this.itemSelectedListener);

        // Setup auto answer spinner
        ArrayList<CharSequence> items = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.auto_answer)));
        // Every spinner uses SpinnerAdapter with the custom dropdown row and starts at its
        // AppState current value; the stored settings loaded further down replace these
        // selections.
        ArrayAdapter<CharSequence> adapter = new SpinnerAdapter(this, items);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoAnswerSpinner.setAdapter(adapter);
        this.autoAnswerSpinner.setSelection(AppState.currentAutoAnswer);

        // Setup auto answer timer spinner
        List<CharSequence> items2 = new ArrayList<CharSequence>();
        // Timer positions map to delays: 0 is 2 seconds, 1 is 5 and 2 is 10, matching the 0 to 2
        // range enforced when the stored value is loaded.
        items2.add(getString(R.string.after) + " 2 " + getString(R.string.time_seconds));
        items2.add(getString(R.string.after) + " 5 " + getString(R.string.time_seconds));
        items2.add(getString(R.string.after) + " 10 " + getString(R.string.time_seconds));
        ArrayAdapter<CharSequence> adapter2 = new SpinnerAdapter(this, items2);
        adapter2.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoAnswerTimerSpinner.setAdapter(adapter2);
        this.autoAnswerTimerSpinner.setSelection(AppState.currentAutoAnswerTimer);

        // Setup auto answer speaker spinner
        ArrayList<CharSequence> items3 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.auto_speaker)));
        ArrayAdapter<CharSequence> adapter3 = new SpinnerAdapter(this, items3);
        adapter3.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoSpeakerSpinner.setAdapter(adapter3);
        this.autoSpeakerSpinner.setSelection(AppState.currentAutoSpeaker);

        // Setup auto answer call type spinner
        ArrayList<CharSequence> items5 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.auto_answer_call_type)));
        ArrayAdapter<CharSequence> adapter5 = new SpinnerAdapter(this, items5);
        adapter5.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoAnswerCallTypeSpinner.setAdapter(adapter5);
        this.autoAnswerCallTypeSpinner.setSelection(AppState.currentAutoAnswerCallType);

        // Setup auto reject spinner
        ArrayList<CharSequence> items4 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.auto_reject)));
        ArrayAdapter<CharSequence> adapter4 = new SpinnerAdapter(this, items4);
        adapter4.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoRejectSpinner.setAdapter(adapter4);
        this.autoRejectSpinner.setSelection(AppState.currentAutoReject);

        // Setup auto reject timer spinner
        List<CharSequence> items6 = new ArrayList<CharSequence>();
        // Reject timer positions: 0 is 5 seconds and 1 is 10, matching the 0 to 1 range enforced
        // below.
        items6.add(getString(R.string.after) + " 5 " + getString(R.string.time_seconds));
        items6.add(getString(R.string.after) + " 10 " + getString(R.string.time_seconds));
        ArrayAdapter<CharSequence> adapter6 = new SpinnerAdapter(this, items6);
        adapter6.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.autoRejectTimerSpinner.setAdapter(adapter6);
        this.autoRejectTimerSpinner.setSelection(AppState.currentAutoRejectTimer);

        // Auto reject works in auto answer mode so ensure auto answer is selected
        selectAutoAnswerIfOn(this.autoRejectSpinner.getSelectedItemPosition());

        // Set enabled state for child options
        setAutoAnswerEnabled(hasChanges());
        // Auto answer mode 1 selects reject on and mode 2 selects it off; mode 0 leaves the reject
        // spinner alone.
        applyAutoRejectDefault(this.autoAnswerSpinner.getSelectedItemPosition());
        setAutoRejectTimerEnabled(hasChanges());

        // Get saved auto answer selection
        int autoAnswerSelection = AutoAnswer.getAutoAnswerCallSetting(this);
        // A stored value outside the spinner's range falls back to position 0; for example a
        // stored auto answer of 3 or -1 selects off.
        if (autoAnswerSelection < 0 || autoAnswerSelection > 2) {
            autoAnswerSelection = 0; // Default to off
        }
        this.autoAnswerSpinner.setSelection(autoAnswerSelection);

        // Set call timer visibility for selection
        if (autoAnswerSelection > 0) {
            // This step only enables; a stored value of 0 leaves the earlier enabled state in
            // place.
            setAutoAnswerEnabled(true);
        }

        // Get saved auto answer timer selection
        int autoAnswerTimerSelection = AutoAnswer.getAutoAnswerTimerSetting(this);
        if (autoAnswerTimerSelection < 0 || autoAnswerTimerSelection > 2) {
            autoAnswerTimerSelection = 0; // Default to 2 secs
        }
        this.autoAnswerTimerSpinner.setSelection(autoAnswerTimerSelection);

        // Get saved auto answer speaker selection
        int autoSpeakerSelection = AutoAnswer.getAutoAnswerSpeakerSetting(this);
        // Speaker and reject accept only 0 or 1, since their lists have two entries.
        if (autoSpeakerSelection < 0 || autoSpeakerSelection > 1) {
            autoSpeakerSelection = 0; // Default to off
        }
        this.autoSpeakerSpinner.setSelection(autoSpeakerSelection);

        // Get saved auto answer call type selection
        int autoAnswerCallTypeSelection = AutoAnswer.getAutoAnswerCallTypeSetting(this);
        if (autoAnswerCallTypeSelection < 0 || autoAnswerCallTypeSelection > 2) {
            autoAnswerCallTypeSelection = 0; // Default to first option
        }
        this.autoAnswerCallTypeSpinner.setSelection(autoAnswerCallTypeSelection);

        // Get saved auto reject selection
        int autoRejectSelection = AutoAnswer.getAutoRejectSetting(this);
        if (autoRejectSelection < 0 || autoRejectSelection > 1) {
            autoRejectSelection = 0; // Default to off
        }
        this.autoRejectSpinner.setSelection(autoRejectSelection);

        // Get saved auto reject timer selection
        int autoRejectTimerSelection = AutoAnswer.getAutoRejectTimerSetting(this);
        if (autoRejectTimerSelection < 0 || autoRejectTimerSelection > 1) {
            autoRejectTimerSelection = 0; // Default to 5 secs
        }
        if (autoRejectTimerSelection > 0) {
            setAutoRejectTimerEnabled(true);
        }
        this.autoRejectTimerSpinner.setSelection(autoRejectTimerSelection);

        // Store original settings for checking changes
        AppState.originalAutoAnswer = this.autoAnswerSpinner.getSelectedItemPosition();
        // Originals are read from the spinner positions after the stored values are applied, so
        // they match what the screen shows at start.
        AppState.originalAutoAnswerTimer = this.autoAnswerTimerSpinner.getSelectedItemPosition();
        AppState.originalAutoSpeaker = this.autoSpeakerSpinner.getSelectedItemPosition();
        AppState.originalAutoAnswerCallType = this.autoAnswerCallTypeSpinner.getSelectedItemPosition();
        AppState.originalAutoReject = this.autoRejectSpinner.getSelectedItemPosition();
        AppState.originalAutoRejectTimer = this.autoRejectTimerSpinner.getSelectedItemPosition();

        // Store current settings for use with back button events
        AppState.currentAutoAnswer = this.autoAnswerSpinner.getSelectedItemPosition();
        // Currents start equal to the originals, so hasChanges reports nothing until a selection
        // changes; the listener and onSaveInstanceState work from these values.
        AppState.currentAutoAnswerTimer = this.autoAnswerTimerSpinner.getSelectedItemPosition();
        AppState.currentAutoSpeaker = this.autoSpeakerSpinner.getSelectedItemPosition();
        AppState.currentAutoAnswerCallType = this.autoAnswerCallTypeSpinner.getSelectedItemPosition();
        AppState.currentAutoReject = this.autoRejectSpinner.getSelectedItemPosition();
        AppState.currentAutoRejectTimer = this.autoRejectTimerSpinner.getSelectedItemPosition();

        // OK starts disabled until a selection differs from its original.
        setOkEnabled(false);

        // Fit device screen width
        DialogLayout.setDialogScreenWidth(this);
    }

    // Restore screen state
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, so an absent entry selects the first item; OK
        // is then re-evaluated because the restored positions may differ from the originals.
        if (savedInstanceState != null) {
            // Set the UI components to the saved state
            this.autoAnswerSpinner.setSelection(savedInstanceState.getInt(this.autoAnswerStateKey));
            this.autoAnswerTimerSpinner.setSelection(savedInstanceState.getInt(this.autoAnswerTimerStateKey));
            this.autoSpeakerSpinner.setSelection(savedInstanceState.getInt(this.autoSpeakerStateKey));
            this.autoAnswerCallTypeSpinner.setSelection(savedInstanceState.getInt(this.autoCallTypeStateKey));
            this.autoRejectSpinner.setSelection(savedInstanceState.getInt(this.autoRejectStateKey));
            this.autoRejectTimerSpinner.setSelection(savedInstanceState.getInt(this.autoRejectTimerStateKey));
            setOkEnabled(hasChanges());
        }
    }

    // Saves screen state data
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        savedInstanceState.putInt(this.autoAnswerStateKey, AppState.currentAutoAnswer);
        // The AppState current values are saved rather than read from the spinners; the listener
        // keeps them in step with the selections.
        savedInstanceState.putInt(this.autoAnswerTimerStateKey, AppState.currentAutoAnswerTimer);
        savedInstanceState.putInt(this.autoSpeakerStateKey, AppState.currentAutoSpeaker);
        savedInstanceState.putInt(this.autoCallTypeStateKey, AppState.currentAutoAnswerCallType);
        savedInstanceState.putInt(this.autoRejectStateKey, AppState.currentAutoReject);
        savedInstanceState.putInt(this.autoRejectTimerStateKey, AppState.currentAutoRejectTimer);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    // Clears application state data
    private void clearState() {
        // Clears the tracker and the activity name recorded in onCreate.
        this.stateManager.clear();
        AppState.currentActivityName = null;
    }

    // Handler for Back button
    @Override
    public void onBackPressed() {
        // State is cleared before confirmDiscard, so it is cleared even if the user then stays on
        // the screen by declining the prompt.
        clearState();
        confirmDiscard();
    }

    // Handler for application destroy processing
    @Override
    protected void onDestroy() {
        // Clears the tracker and activity name on every destroy, including after finish.
        super.onDestroy();
        clearState();
    }

    // Performs application cleanup on stop
    @Override
    protected void onStop() {
        super.onStop();
    }

    // Handler for loss of focus
    @Override
    public void onPause() {
        super.onPause();
        // The root answer stays until the next check runs. The dialog is dismissed and dropped so
        // no dialog window outlives a paused activity.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    // Handler for gain focus
    @Override
    public void onResume() {
        super.onResume();
        // Check for theme refresh flag
        if (AppState.themeChanged) {
            // The flag is reset first so one theme change causes one reload.
            AppState.themeChanged = false;
            // Apply color changes
            refreshTheme();
        } else {
            // Refresh UI if not ready
            if (!AppState.isRooted) {
                // The refresh task receives this activity, which as an Updatable exposes update.
                TaskRunner2.execute(new ActivityRefreshTask(this));
            }
        }
    }

    // Manages state when window focus changes
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Mirrors window focus into AppState.hasWindowFocus, which onCreate sets to true.
        AppState.hasWindowFocus = hasFocus;
    }

    /**
     * Updatable entry point; reapplies the enabled states and the OK state.
     */
    @Override
    public final void update() {
        updateViewStates();
    }

    /**
     * Every control is disabled while AppState.isRooted is false. The timer, speaker and call type
     * spinners also need auto answer above 0, and the reject timer needs reject above 0. OK is set
     * last because hasChanges reads the enabled states assigned just above.
     */
    private void updateViewStates() {
        // Update view color states
        DrawableUtils.tintText(this, this.autoAnswerLabel, AppState.isRooted);
        this.autoAnswerSpinner.setEnabled(AppState.isRooted);

        boolean isTimerEnabled = (this.autoAnswerSpinner.getSelectedItemPosition() > 0 && AppState.isRooted);
        DrawableUtils.tintText(this, this.autoAnswerTimerLabel, isTimerEnabled);
        this.autoAnswerTimerSpinner.setEnabled(isTimerEnabled);
        DrawableUtils.tintText(this, this.autoSpeakerLabel, isTimerEnabled);
        this.autoSpeakerSpinner.setEnabled(isTimerEnabled);
        this.autoAnswerCallTypeSpinner.setEnabled(isTimerEnabled);
        DrawableUtils.tintText(this, this.autoRejectLabel, AppState.isRooted);
        this.autoRejectSpinner.setEnabled(AppState.isRooted);
        DrawableUtils.tintText(this, this.autoRejectTimerLabel, AppState.isRooted);
        boolean isRejectTimerEnabled = (this.autoRejectSpinner.getSelectedItemPosition() > 0 && AppState.isRooted);
        this.autoRejectTimerSpinner.setEnabled(isRejectTimerEnabled);

        // OK is enabled only when hasChanges is true and AppState.isRooted is true; either one
        // false disables it.
        setOkEnabled(!hasChanges() || !AppState.isRooted ? false : true);
    }

    /**
     * Auto answer and reject count whenever they differ from their originals; the four child
     * values count only while their spinner is enabled. Example: original timer 0, current 2, but
     * the timer spinner is disabled because auto answer is off, so the timer adds no change.
     */
    private boolean hasChanges() {
        boolean hasChanges = (AppState.originalAutoAnswer != AppState.currentAutoAnswer
                || (AppState.originalAutoAnswerTimer != AppState.currentAutoAnswerTimer && this.autoAnswerTimerSpinner.isEnabled())
                || (AppState.originalAutoSpeaker != AppState.currentAutoSpeaker && this.autoSpeakerSpinner.isEnabled())
                || (AppState.originalAutoAnswerCallType != AppState.currentAutoAnswerCallType && this.autoAnswerCallTypeSpinner.isEnabled())
                || AppState.originalAutoReject != AppState.currentAutoReject
                || (AppState.originalAutoRejectTimer != AppState.currentAutoRejectTimer && this.autoRejectTimerSpinner.isEnabled()));
        return hasChanges;
    }

    /**
     * Ignores the call while okButton is still null.
     */
    private void setOkEnabled(boolean isEnabled) {
        if (this.okButton != null) {
            this.okButton.setEnabled(isEnabled);
        }
    }

    // Helper to enable Auto Answer mode when Auto Reject requested
    private void selectAutoAnswerIfOn(int position) {
        // Only reject position 1 forces auto answer to mode 1; any other position changes nothing.
        if (position == 1) {
            this.autoAnswerSpinner.setSelection(1);
        }
    }

    // Sets the enabled state of the child options for auto answer
    private void setAutoAnswerEnabled(boolean enabled) {
        // Each label and spinner is enabled together, then the call type follows through
        // updateCallTypeEnabled.
        TextView answerTimerLabel = (TextView) findViewById(R.id.tvAutoAnswerTimer);
        answerTimerLabel.setEnabled(enabled);
        this.autoAnswerTimerSpinner.setEnabled(enabled);
        TextView speakerLabel = (TextView) findViewById(R.id.tvAutoSpeaker);
        speakerLabel.setEnabled(enabled);
        this.autoSpeakerSpinner.setEnabled(enabled);
        updateCallTypeEnabled();
    }

    private void updateCallTypeEnabled() {
        // Call type is enabled only when the speaker spinner is enabled and set to position 1.
        this.autoAnswerCallTypeSpinner.setEnabled(this.autoSpeakerSpinner.isEnabled() && isSpeakerAnswerMode());
    }

    private boolean isSpeakerAnswerMode() {
        return this.autoSpeakerSpinner.getSelectedItemPosition() == 1;
    }

    // Applies the Auto Reject default based on the selected Auto Answer mode
    private void applyAutoRejectDefault(int position) {
        // Mode 1 forces reject to 1 and mode 2 forces it to 0; any other position, including 0,
        // leaves reject unchanged.
        if (position == 1) {
            this.autoRejectSpinner.setSelection(1);
        } else if (position == 2) {
            this.autoRejectSpinner.setSelection(0);
        }
    }

    // Sets the enabled state of the child options for auto reject
    private void setAutoRejectTimerEnabled(boolean enabled) {
        // Enables or disables the reject timer label and spinner together.
        TextView rejectTimerLabel = (TextView) findViewById(R.id.tvAutoRejectTimer);
        rejectTimerLabel.setEnabled(enabled);
        this.autoRejectTimerSpinner.setEnabled(enabled);
    }

    // System permissions result handler
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check grant result length
        if (grantResults.length > 0) {
            // Results are read in order. saveAndExit runs for request 508 only when a granted
            // result follows another granted one, as when both permissions requested from onClick
            // are granted. A denial resets the flag and shows an explanation.
            boolean allGranted = false;

            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // Check permissions completed
                    if (allGranted && requestCode == 508) {
                        saveAndExit();
                    }
                    allGranted = true;
                } else { // A permissions was not granted
                    // The denial message is built from the permissions array and shown only when
                    // it is non-empty and the template has format characters.
                    String permMsg = PermissionHelper.buildPermissionMessage(this, permissions);
                    if (permMsg.length() > 0) { // Show message
                        String template = getString(R.string.perm_msg);
                        if (StringChecks.hasFormatChars(template)) {
                            // Build final content
                            String title = getString(R.string.perm_deny);
                            String content = String.format(template, permMsg);
                            Spanned spanned = LinkOpener.parseHtml(content);
                            // Any dialog already showing is dismissed so only one is on screen;
                            // the new one is kept in dialog so onPause can dismiss it.
                            if (this.dialog != null && this.dialog.isShowing()) {
                                this.dialog.dismiss();
                            }
                            // The OK callback does nothing, so closing the dialog leaves the
                            // settings screen open.
                            this.dialog = DialogHelper.showOkDialog(this, title, spanned,
                                    () -> {
                                    }
                            );
                        }
                    }

                    allGranted = false;
                }
            }
        }
    }

    /**
     * The save comes first, so the AutoAnswer enabled checks in the next two steps run after it;
     * the static values are reset to -1 before finish.
     */
    private void saveAndExit() {
        // Save changes
        saveAutoAnswerSettings();
        finishWithNavigation();
        // Return to Main activity
        returnToMain();
        // Clear current values
        resetStaticState();
        // Finish activity
        finish();
    }

    private void finishWithNavigation() {
        // Starts the telephony service when auto answer or auto reject is enabled, and otherwise
        // sends it an action through sendTelephonyAction.
        if (AutoAnswer.isAutoAnswerCallEnabled(this)
                || AutoAnswer.isAutoRejectEnabled(this)) {
            ServiceLauncher.startTelephonyService(this);
        }
        else {
            ServiceLauncher.sendTelephonyAction(this);
        }
    }

    /**
     * Originals and currents all become -1, so a later hasChanges call compares equal values and
     * reports no change for these fields.
     */
    private static void resetStaticState() {
        AppState.originalAutoAnswer = -1;
        AppState.originalAutoAnswerTimer = -1;
        AppState.originalAutoSpeaker = -1;
        AppState.originalAutoAnswerCallType = -1;
        AppState.originalAutoReject = -1;
        AppState.originalAutoRejectTimer = -1;
        AppState.currentAutoAnswer = -1;
        AppState.currentAutoAnswerTimer = -1;
        AppState.currentAutoSpeaker = -1;
        AppState.currentAutoAnswerCallType = -1;
        AppState.currentAutoReject = -1;
        AppState.currentAutoRejectTimer = -1;
    }

    // Saves Auto Answer settings changes
    private void saveAutoAnswerSettings() {
        // Auto answer and auto reject are always stored. Each child value is stored only when the
        // mode that uses it is on, so the children of a mode that is off keep whatever was stored
        // before.
        int selection = this.autoAnswerSpinner.getSelectedItemPosition();
        AutoAnswer.setAutoAnswerCall(this, selection);

        // Check for auto answer selection
        if (selection == 1 || selection == 2) {
            // Get selected auto answer timer value
            int timerValue = this.autoAnswerTimerSpinner.getSelectedItemPosition();
            AutoAnswer.setAutoAnswerTimer(this, timerValue);

            // Get selected auto answer speaker value
            int speakerValue = this.autoSpeakerSpinner.getSelectedItemPosition();
            AutoAnswer.setAutoAnswerSpeaker(this, speakerValue);

            // Get selected auto answer call type value
            int callTypeValue = this.autoAnswerCallTypeSpinner.getSelectedItemPosition();
            AutoAnswer.setAutoAnswerCallType(this, callTypeValue);
        }

        // Get selected auto reject value
        int rejectValue = this.autoRejectSpinner.getSelectedItemPosition();
        AutoAnswer.setAutoReject(this, rejectValue);

        // Check for Auto Reject selection
        if (rejectValue == 1) {
            // Get selected auto reject timer value
            int timerValue = this.autoRejectTimerSpinner.getSelectedItemPosition();
            // The reject timer is stored only when reject is 1.
            AutoAnswer.setAutoRejectTimer(this, timerValue);
        }
    }

    // Helper to confirm user wants to discard changes
    private void confirmDiscard() {
        // With changes pending, the user must confirm before the values are reset and the activity
        // finishes; without changes it resets and finishes at once. The dialog is kept in dialog
        // so onPause can dismiss it.
        if (hasChanges()) {
            final Runnable yesCallback = new Runnable() {
                public void run() {
                    resetStaticState();
                    finish();
                }
            };
            String title = context.getString(R.string.confirmation);
            String msg = context.getString(R.string.prompt_discard);
            Spanned span = LinkOpener.parseHtml(msg);
            this.dialog = DialogHelper.showConfirmDialog(context, title, span, yesCallback);
        } else {
            resetStaticState();
            CallActivity.this.finish();
        }
    }

    // Launches Main activity using auto answer code for navigation
    private void returnToMain() {
        // Opens MainActivity with the selections as extras keyed by string resources. Timer and
        // speaker extras are added only when auto answer is enabled, and the reject timer only
        // when auto reject is enabled; call type is not passed.
        Intent intent = new Intent(CallActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(getString(R.string.code_intent_extra_auto_answer_mode), true);
        intent.putExtra(getString(R.string.code_auto_answer_selection), this.autoAnswerSpinner.getSelectedItemPosition());
        if (AutoAnswer.isAutoAnswerCallEnabled(this)) {
            intent.putExtra(getString(R.string.code_auto_answer_timer_selection), this.autoAnswerTimerSpinner.getSelectedItemPosition());
            intent.putExtra(getString(R.string.code_auto_answer_speaker_selection), this.autoSpeakerSpinner.getSelectedItemPosition());
        }
        intent.putExtra(getString(R.string.code_auto_reject_selection), this.autoRejectSpinner.getSelectedItemPosition());
        if (AutoAnswer.isAutoRejectEnabled(this)) {
            intent.putExtra(getString(R.string.code_auto_reject_timer_selection), this.autoRejectTimerSpinner.getSelectedItemPosition());
        }
        startActivity(intent);
    }

    // Refreshes the application theme
    private void refreshTheme() {
        // Shared by onConfigurationChanged and onResume.
        this.themeManager.reload(this);
    }

}
