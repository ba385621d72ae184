/*
 * Presents a settings screen for automatic GPS behaviour with four spinners (auto mode, timer,
 * location method, update frequency) and a remember-choice checkbox. Edits go into the static
 * pending fields on AppState, and the matching saved fields hold the baseline captured when the
 * screen opened; hasUnsavedChanges compares the two to drive the OK button and the discard prompt.
 * OK writes the spinner positions and checkbox to preferences, may need a runtime location
 * permission first, then starts services, applies GPS settings and may open MainActivity. Every
 * exit path then calls resetSettings before finish, so the next launch starts from stored
 * preferences.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.lorsaro.droidset.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.List;

import tree.ActivityReloader;
import tree.ActivityRefreshTask;
import tree.ActivityTracker;
import tree.AppState;
import tree.DialogHelper;
import tree.DockUtil;
import tree.DrawableUtils;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.NotificationHelper;
import tree.PermissionHelper;
import tree.Preferences;
import tree.PowerState;
import tree.PrefAccessor;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.ServiceLauncher;
import tree.ShellCommandTask;
import tree.SpinnerAdapter;
import tree.StringChecks;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.DialogLayout;
import tree.Updatable;

public class GpsActivity extends LocaleActivity implements Updatable {

    /**
     * Shared tracker that records which activity is current; it is reassigned on create and on
     * configuration change, and cleared on back and on destroy.
     */
    private final ActivityTracker activityTracker = ActivityTracker.getInstance();
    private final ActivityReloader configManager = new ActivityReloader();
    private final PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * The only permission asked for at runtime, always with request code 251, which
     * onRequestPermissionsResult matches.
     */
    private final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same key for each value.
     */
    private final String checkboxStateKey = "field1";
    private final String autoGpsStateKey = "field2";
    private final String timerStateKey = "field3";
    private final String locationMethodStateKey = "field4";
    private final String frequencyStateKey = "field5";

    private Context context;
    private AlertDialog dialog;
    private ImageView logoView;
    private TextView gpsActivationText, gpsModeText;
    private CheckBox rememberCheckBox;
    private CustomSpinner autoGpsSpinner, gpsTimerSpinner, locationMethodSpinner, updateFrequencySpinner;
    private Button cancelButton, helpButton, okButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityTracker.activity = this;
        reloadConfiguration();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the window is built with it.
        ThemeHelper.applyTheme(this, 1);
        super.onCreate(savedInstanceState);
        IntegrityChecker.scheduleIntegrityCheck(this);
        AppState.currentActivityName = GpsActivity.this.getClass().getSimpleName();
        context = this;
        activityTracker.activity = this;
        setContentView(R.layout.activity_gps);

        // When SdkVersion reports above 10, a touch outside the window does not close it. That
        // leaves Cancel, back or OK, so unsaved edits always pass through confirmDiscard.
        if (SdkVersion.isSdkAbove10()) {
            setFinishOnTouchOutside(false);
        }

        // Setup views
        logoView = findViewById(R.id.ivLogo);
        Drawable drawable = DrawableUtils.getDrawable2(this, R.drawable.ic_gps);
        DrawableUtils.tintBlue(drawable);
        logoView.setImageDrawable(drawable);
        gpsActivationText = findViewById(R.id.tvGpsActivation);
        // Unlike the private isGpsEnabled below, this asks GpsUtils about the device's current GPS
        // state and picks the disable or enable wording.
        String gpsText = GpsUtils.isGpsEnabled(this) ? getString(R.string.gps_action_disable_auto) : getString(R.string.gps_action_enable_auto);
        gpsActivationText.setText(gpsText);
        rememberCheckBox = findViewById(R.id.cbCustom);
        rememberCheckBox.setText(getString(R.string.remember_choice));
        gpsModeText = findViewById(R.id.tvGpsMode);

        // Load spinner lists
        autoGpsSpinner = findViewById(R.id.spAutoGpsList);
        // Each populate method also selects the current pending index, so adapters must exist
        // before refreshViews and the listeners below run.
        populateAutoGpsList();
        gpsTimerSpinner = findViewById(R.id.spGpsTimer);
        populateTimerList();
        locationMethodSpinner = findViewById(R.id.spLocationMethod);
        populateLocationMethodList();
        updateFrequencySpinner = findViewById(R.id.spUpdateFrequency);
        populateFrequencyList();

        // Setup buttons
        cancelButton = findViewById(R.id.btnCancel);
        helpButton = findViewById(R.id.btnHelp);
        okButton = findViewById(R.id.btnOK);
        cancelButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        // Register click listeners
        if (isGpsEnabled()) {
            rememberCheckBox.setOnClickListener(clickListener);
        }
        logoView.setOnLongClickListener(longClickListener);
        autoGpsSpinner.setOnItemSelectedListener(itemSelectedListener);
        gpsTimerSpinner.setOnItemSelectedListener(itemSelectedListener);
        locationMethodSpinner.setOnItemSelectedListener(itemSelectedListener);
        updateFrequencySpinner.setOnItemSelectedListener(itemSelectedListener);
        autoGpsSpinner.setSpinnerEventsListener(spinnerListener);
        gpsTimerSpinner.setSpinnerEventsListener(spinnerListener);
        locationMethodSpinner.setSpinnerEventsListener(spinnerListener);
        updateFrequencySpinner.setSpinnerEventsListener(spinnerListener);

        refreshViews();

        // With no pending edits, the positions just loaded from preferences become both the
        // pending value and the baseline, so nothing counts as changed and OK starts disabled. If
        // pending differs from saved, for example after the activity is rebuilt while AppState
        // keeps its values, the edits and the enabled OK state survive.
        if (!hasUnsavedChanges()) {
            AppState.pendingGpsAutoList = AppState.savedGpsAutoList = autoGpsSpinner.getSelectedItemPosition();
            AppState.pendingGpsTimer = AppState.savedGpsTimer = gpsTimerSpinner.getSelectedItemPosition();
            AppState.pendingGpsMethod = AppState.savedGpsMethod = locationMethodSpinner.getSelectedItemPosition();
            AppState.pendingGpsFrequency = AppState.savedGpsFrequency = updateFrequencySpinner.getSelectedItemPosition();

            if (isGpsEnabled()) {
                AppState.pendingGpsChoice = AppState.savedGpsChoice = rememberCheckBox.isChecked();
            }
            setOkEnabled(false);
        }

        DialogLayout.setDialogScreenWidth(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Pending values come back from the bundle written by onSaveInstanceState. refreshViews
        // then shows them, because they now differ from the saved baseline.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (isGpsEnabled()) {
                rememberCheckBox.setChecked(savedInstanceState.getBoolean(checkboxStateKey));
            }
            AppState.pendingGpsAutoList = savedInstanceState.getInt(autoGpsStateKey);
            AppState.pendingGpsTimer = savedInstanceState.getInt(timerStateKey);
            AppState.pendingGpsMethod = savedInstanceState.getInt(locationMethodStateKey);
            AppState.pendingGpsFrequency = savedInstanceState.getInt(frequencyStateKey);
            refreshViews();
            setOkEnabled(hasUnsavedChanges());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The checkbox value is written only when isGpsEnabled holds; on restore getBoolean then
        // falls back to false, but it is also read back only under the same condition.
        if (isGpsEnabled()) {
            outState.putBoolean(checkboxStateKey, AppState.pendingGpsChoice);
        }
        outState.putInt(autoGpsStateKey, AppState.pendingGpsAutoList);
        outState.putInt(timerStateKey, AppState.pendingGpsTimer);
        outState.putInt(locationMethodStateKey, AppState.pendingGpsMethod);
        outState.putInt(frequencyStateKey, AppState.pendingGpsFrequency);
        super.onSaveInstanceState(outState);
    }

    private void clearActivityState() {
        activityTracker.clear();
        AppState.currentActivityName = null;
    }

    @Override
    public void onBackPressed() {
        // The tracker and current name are cleared before the prompt appears, so they are already
        // empty even if the user then cancels the discard dialog.
        clearActivityState();
        confirmDiscard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearActivityState();
    }

    @Override
    public void onPause() {
        // The dialog is dismissed and dropped here so none stays attached to a paused window; a
        // later prompt creates a new one.
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A requested reload is consumed once and takes priority. The refresh task runs only when
        // the device is not rooted.
        if (AppState.reloadRequested) {
            AppState.reloadRequested = false;
            reloadConfiguration();
        } else if (!AppState.isRooted) {
            TaskRunner2.execute(new ActivityRefreshTask(this));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stored globally so code outside this activity can check whether this window has focus.
        AppState.windowFocused = hasFocus;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each entry in grantResults is handled separately. Only the location permission is
        // requested with 251, so one grant runs the OK steps once.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        // When the permission is granted, this repeats the OK sequence that the
                        // click handler could not finish. The order matters: settings are saved
                        // and applied, and the frequency is compared, while the pending values
                        // still exist, and only then are they reset.
                        case 251:
                            saveSettings();
                            if (GpsUtils.isGpsLogModeTwoOrThree(GpsActivity.this)) {
                                ServiceLauncher.startDockService(GpsActivity.this);
                            }
                            if (GpsUtils.isGpsLogModeOneOrThree(GpsActivity.this)) {
                                ServiceLauncher.startPowerService(GpsActivity.this);
                            }
                            applyGpsSettings();
                            openMainIfFrequencyChanged();
                            resetSettings();
                            finish();
                            break;
                    }
                } else {
                    // On denial, a dialog is shown only if the built permission text is non-empty
                    // and the message resource contains a format placeholder to receive it.
                    String permissionString = PermissionHelper.buildPermissionMessage(this, permissions);
                    if (permissionString.length() > 0) {
                        String permissionMsg = getString(R.string.perm_msg);
                        if (StringChecks.hasFormatChars(permissionMsg)) {
                            String title = getString(R.string.perm_deny);
                            Spanned message = LinkOpener.parseHtml(String.format(permissionMsg, permissionString));
                            if (dialog != null && dialog.isShowing() == true) {
                                dialog.dismiss();
                            }
                            dialog = DialogHelper.showOkDialog(this, title, message, () -> {
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void update() {
        refreshViews();
    }

    private void refreshViews() {
        // Pending values win while there are edits. Otherwise the stored preference positions are
        // shown, for example right after resetSettings has set every pending and saved field to -1
        // and false.
        if (hasUnsavedChanges()) {
            autoGpsSpinner.setSelection(AppState.pendingGpsAutoList);
            gpsTimerSpinner.setSelection(AppState.pendingGpsTimer);
            rememberCheckBox.setChecked(AppState.pendingGpsChoice);
            locationMethodSpinner.setSelection(AppState.pendingGpsMethod);
            updateFrequencySpinner.setSelection(AppState.pendingGpsFrequency);
        } else {
            autoGpsSpinner.setSelection(PrefAccessor.getGpsAutoList(this));
            gpsTimerSpinner.setSelection(PrefAccessor.getGpsTimer(this));
            rememberCheckBox.setChecked(isRememberChoiceSaved());
            locationMethodSpinner.setSelection(PrefAccessor.getGpsMethod(this));
            updateFrequencySpinner.setSelection(PrefAccessor.getGps(this));
        }

        boolean gpsEnabled = isGpsEnabled();
        DrawableUtils.tintText(this, gpsActivationText, gpsEnabled);
        autoGpsSpinner.setEnabled(gpsEnabled);
        // The timer applies only to an automatic mode, so it stays disabled while the auto list is
        // on index 0 ("manually"). Example: rooted on a new SDK with index 2 selected gives an
        // enabled timer; index 0 disables it.
        gpsTimerSpinner.setEnabled(gpsEnabled && autoGpsSpinner.getSelectedItemPosition() > 0);
        rememberCheckBox.setEnabled(gpsEnabled);
        DrawableUtils.tintText(this, gpsModeText, gpsEnabled);
        locationMethodSpinner.setEnabled(gpsEnabled);
        // OK needs both a difference from the baseline and root access.
        okButton.setEnabled(hasUnsavedChanges() && AppState.isRooted);
    }

    private static boolean hasUnsavedChanges() {
        // The checkbox only counts when isGpsEnabled holds. Example: saved timer 1 and pending
        // timer 3 returns true; all five pairs equal returns false.
        return (isGpsEnabled() && AppState.savedGpsChoice != AppState.pendingGpsChoice) || (AppState.savedGpsAutoList != AppState.pendingGpsAutoList) || (AppState.savedGpsTimer != AppState.pendingGpsTimer) || (AppState.savedGpsMethod != AppState.pendingGpsMethod) || (AppState.savedGpsFrequency != AppState.pendingGpsFrequency);
    }

    /**
     * This depends on root access and the SDK level, not on the device location setting.
     */
    private static boolean isGpsEnabled() {
        return AppState.isRooted && SdkVersion.isSdkAbove16();
    }

    /**
     * Null check so the method can be called before the OK button is bound.
     */
    private void setOkEnabled(boolean enable) {
        if (okButton != null) {
            okButton.setEnabled(enable);
        }
    }

    /**
     * The index of each entry is what gets stored in preferences and compared elsewhere: 0 means
     * manual, 1 to 3 are the automatic options. Reordering entries changes the meaning of already
     * stored values.
     */
    private void populateAutoGpsList() {
        List<CharSequence> autoGpsList = new ArrayList<>();

        autoGpsList.add(getString(R.string.manually));

        autoGpsList.add(getString(R.string.gps_option_1));

        autoGpsList.add(getString(R.string.gps_option_2));

        autoGpsList.add(getString(R.string.gps_option_3));

        SpinnerAdapter adapter = new SpinnerAdapter(this, autoGpsList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        autoGpsSpinner.setAdapter(adapter);
        autoGpsSpinner.setSelection(AppState.pendingGpsAutoList);
    }

    /**
     * Index 0 is the unselected prompt; 1, 2 and 3 mean 3, 5 and 10 seconds.
     */
    private void populateTimerList() {
        List<CharSequence> timerList = new ArrayList<>();

        timerList.add(getString(R.string.please_select));

        timerList.add(getString(R.string.after) + " 3 " + getString(R.string.time_seconds));

        timerList.add(getString(R.string.after) + " 5 " + getString(R.string.time_seconds));

        timerList.add(getString(R.string.after) + " 10 " + getString(R.string.time_seconds));

        SpinnerAdapter adapter = new SpinnerAdapter(this, timerList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        gpsTimerSpinner.setAdapter(adapter);
        gpsTimerSpinner.setSelection(AppState.pendingGpsTimer);
    }

    /**
     * Index 0 is the prompt and 1 to 3 are the real methods; applyGpsSettings only acts when the
     * pending method is in that 1 to 3 range.
     */
    private void populateLocationMethodList() {
        List<CharSequence> locationMethodList = new ArrayList<>();

        locationMethodList.add(getString(R.string.please_select));

        locationMethodList.add(getString(R.string.gps_method_high));

        locationMethodList.add(getString(R.string.gps_method_saving));

        locationMethodList.add(getString(R.string.gps_method_low));

        SpinnerAdapter adapter = new SpinnerAdapter(this, locationMethodList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        locationMethodSpinner.setAdapter(adapter);
        locationMethodSpinner.setSelection(AppState.pendingGpsMethod);
    }

    /**
     * Index 0 means never; 1 to 8 map in order to 5, 15 and 30 seconds, then 1, 2, 5, 15 and 30
     * minutes. openMainIfFrequencyChanged passes the selected index, not a duration.
     */
    private void populateFrequencyList() {
        List<CharSequence> frequencyList = new ArrayList<>();

        frequencyList.add(getString(R.string.never));

        frequencyList.add(getString(R.string.every) + " 5 " + getString(R.string.time_seconds));

        frequencyList.add(getString(R.string.every) + " 15 " + getString(R.string.time_seconds));

        frequencyList.add(getString(R.string.every) + " 30 " + getString(R.string.time_seconds));

        frequencyList.add(getString(R.string.every) + " 1 " + getString(R.string.time_minute));

        frequencyList.add(getString(R.string.every) + " 2 " + getString(R.string.time_minutes));

        frequencyList.add(getString(R.string.every) + " 5 " + getString(R.string.time_minutes));

        frequencyList.add(getString(R.string.every) + " 15 " + getString(R.string.time_minutes));

        frequencyList.add(getString(R.string.every) + " 30 " + getString(R.string.time_minutes));

        SpinnerAdapter adapter = new SpinnerAdapter(this, frequencyList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        updateFrequencySpinner.setAdapter(adapter);
        updateFrequencySpinner.setSelection(AppState.pendingGpsFrequency);
    }

    /**
     * Values are read from the widgets, not from AppState, so the spinners and checkbox must still
     * show the pending choices when this runs.
     */
    private void saveSettings() {
        saveRememberChoice();
        saveAutoGpsPosition();
        saveLocationMethod();
        saveTimerPosition();
        saveFrequencyPosition();
    }

    /**
     * Uses -1 for every index and false for the checkbox, so pending equals saved and the next
     * onCreate loads everything from preferences. Anything that compares pending and saved, such
     * as openMainIfFrequencyChanged, must run before this.
     */
    private static void resetSettings() {
        AppState.pendingGpsAutoList = AppState.savedGpsAutoList = -1;
        AppState.pendingGpsTimer = AppState.savedGpsTimer = -1;
        AppState.pendingGpsMethod = AppState.savedGpsMethod = -1;
        AppState.pendingGpsFrequency = AppState.savedGpsFrequency = -1;
        AppState.savedGpsChoice = AppState.pendingGpsChoice = false;
    }

    private boolean isRememberChoiceSaved() {
        // Returns false whenever the device is not rooted or the SDK is too old, whatever the
        // stored preference says.
        return isGpsEnabled() && PrefAccessor.isGpsChoice(this);
    }

    private void saveRememberChoice() {
        // The remembered choice is stored as 1 or 0. The boolean preference is written here, on
        // OK, so a discarded tap leaves it as it was.
        PrefAccessor.setGpsAuto(this, rememberCheckBox.isChecked() ? 1 : 0);
        if (isGpsEnabled()) {
            Preferences.putBoolean2(this, getString(R.string.code_gps_choice), rememberCheckBox.isChecked());
        }
    }

    private void confirmDiscard() {
        // With edits, the reset and finish run only when the user confirms; otherwise the screen
        // closes at once. The dialog is kept in the field so onPause can dismiss it.
        if (hasUnsavedChanges()) {
            dialog = DialogHelper.showConfirmDialog(context,
                    context.getString(R.string.confirmation),
                    LinkOpener.parseHtml(context.getString(R.string.prompt_discard)),
                    new Runnable() {
                        @Override
                        public void run() {
                            resetSettings();
                            finish();
                        }
                    });

        } else {
            resetSettings();
            finish();
        }
    }

    private void saveAutoGpsPosition() {
        PrefAccessor.setGpsAutoList(this, autoGpsSpinner.getSelectedItemPosition());
    }

    private void saveLocationMethod() {
        PrefAccessor.setGpsMethod(this, locationMethodSpinner.getSelectedItemPosition());
    }

    private void saveTimerPosition() {
        PrefAccessor.setGpsTimer(this, gpsTimerSpinner.getSelectedItemPosition());
    }

    private void saveFrequencyPosition() {
        PrefAccessor.setGps(this, updateFrequencySpinner.getSelectedItemPosition());
    }

    private void updateLocationService() {
        // The status notification is refreshed only if the user allowed all notifications or GPS
        // ones.
        if (PrefAccessor.isNotifyAll(this) || PrefAccessor.isNotifyGps(this)) {
            NotificationHelper.showNormalNotification(this, GpsUtils.getGpsServiceStatusText(this));
        }
    }

    private void applyGpsSettings() {
        GpsUtils.updateGpsServices(this);
        updateLocationService();
        // Acts only with a remembered choice and a real location method (1 to 3). It starts the
        // GPS task right away if the matching trigger is already present: power connected with log
        // mode 1 or 3, or a car dock with mode 2 or 3. Power is checked first, so at most one
        // start happens per call.
        if (AppState.isRooted && SdkVersion.isSdkAbove16() && AppState.pendingGpsChoice && AppState.pendingGpsMethod > 0 && AppState.pendingGpsMethod < 4) {
            if (PowerState.isPowerConnected(this) && GpsUtils.isGpsLogModeOneOrThree(this)) {
                startGpsService();
            } else if (DockUtil.isCarDock(DockUtil.getDockState(this)) && GpsUtils.isGpsLogModeTwoOrThree(this)) {
                startGpsService();
            }
        }
    }

    private void startGpsService() {
        // The task receives the device's current GPS state as read from GpsUtils at this moment.
        TaskRunner2.execute(new ShellCommandTask(this, GpsUtils.isGpsEnabled(this)));
    }

    private void openMainIfFrequencyChanged() {
        // Compares against the baseline captured at open, so it must run before resetSettings
        // makes both equal. Example: opened at index 0 and saved at 4 starts MainActivity with the
        // extra value 4.
        if (AppState.pendingGpsFrequency != AppState.savedGpsFrequency) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is added because this activity finishes right after the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(getString(R.string.code_intent_extra_gps_activity), true);
            intent.putExtra(getString(R.string.code_intent_extra_gps_parcel_1), updateFrequencySpinner.getSelectedItemPosition());
            startActivity(intent);
        }
    }

    private void reloadConfiguration() {
        configManager.reload(GpsActivity.this);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // One listener serves every button and the checkbox, and picks the action by comparing
            // the view.
            if (view == cancelButton) {
                confirmDiscard();
            } else if (view == helpButton) {
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_gps));
            } else if (view == okButton) {
                if (SdkVersion.isSdkAbove22()) {
                    // When every spinner is on index 0, nothing location-based is being turned on,
                    // so no permission is needed; the settings are saved and the screen closes
                    // without starting services. Example: auto list 2 and the rest 0 takes the
                    // permission branch.
                    if (AppState.pendingGpsAutoList == 0 && AppState.pendingGpsTimer == 0 && AppState.pendingGpsMethod == 0 && AppState.pendingGpsFrequency == 0) {
                        saveSettings();
                        openMainIfFrequencyChanged();
                        resetSettings();
                        finish();
                    } else {
                        // If checkPermissions reports true, the full apply sequence runs now.
                        // Otherwise the system prompt is shown and the same steps continue in
                        // onRequestPermissionsResult with code 251.
                        if (permissionHelper.checkPermissions(GpsActivity.this, context, 251, locationPermissions)) {
                            saveSettings();
                            if (GpsUtils.isGpsLogModeTwoOrThree(GpsActivity.this)) {
                                ServiceLauncher.startDockService(GpsActivity.this);
                            }
                            if (GpsUtils.isGpsLogModeOneOrThree(GpsActivity.this)) {
                                ServiceLauncher.startPowerService(GpsActivity.this);
                            }
                            NotificationHelper.updatePersistentNotification(GpsActivity.this);
                            applyGpsSettings();
                            openMainIfFrequencyChanged();
                            resetSettings();
                            finish();
                        } else {
                            ActivityCompat.requestPermissions(GpsActivity.this, locationPermissions, 251);
                        }
                    }
                } else {
                    // Below the SDK level checked above, no runtime request is made and the apply
                    // sequence runs directly.
                    saveSettings();
                    if (GpsUtils.isGpsLogModeTwoOrThree(GpsActivity.this)) {
                        ServiceLauncher.startDockService(GpsActivity.this);
                    }
                    if (GpsUtils.isGpsLogModeOneOrThree(GpsActivity.this)) {
                        ServiceLauncher.startPowerService(GpsActivity.this);
                    }
                    NotificationHelper.updatePersistentNotification(GpsActivity.this);
                    applyGpsSettings();
                    openMainIfFrequencyChanged();
                    resetSettings();
                    finish();
                }
            } else if (view == rememberCheckBox) {
                // Only the pending value changes here; preferences are written on OK.
                AppState.pendingGpsChoice = rememberCheckBox.isChecked();
                setOkEnabled(hasUnsavedChanges());
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            if (view == logoView) {
                SettingsLauncher.openLocationSettings(GpsActivity.this.context);
            }
            // Returning true consumes the long press for any view, so no normal click follows it.
            return true;
        }
    };

    private CustomSpinner.SpinnerEventsListener spinnerListener = new CustomSpinner.SpinnerEventsListener() {

        @Override
        public void onSpinnerOpened(Spinner spinner) {
            // Each time a spinner is opened its adapter is rebuilt from string resources, so the
            // entries follow the current locale. The pending index is selected again afterwards.
            if (spinner == autoGpsSpinner) {
                autoGpsSpinner.setAdapter(null);
                populateAutoGpsList();
            } else if (spinner == gpsTimerSpinner) {
                gpsTimerSpinner.setAdapter(null);
                populateTimerList();
            } else if (spinner == locationMethodSpinner) {
                locationMethodSpinner.setAdapter(null);
                populateLocationMethodList();
            } else if (spinner == updateFrequencySpinner) {
                updateFrequencySpinner.setAdapter(null);
                populateFrequencyList();
            }
        }

        @Override
        public void onSpinnerClosed(Spinner spinner) {

        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (parent == autoGpsSpinner) {
                // Either branch yields position: the first is taken only when the stored value is
                // 0 and position is 0. The callback also fires for selections set in code, so
                // refreshViews and the populate methods can update the pending values too.
                AppState.pendingGpsAutoList = PrefAccessor.getGpsAutoList(GpsActivity.this) == 0 && position == 0 ? PrefAccessor.getGpsAutoList(GpsActivity.this) : position;
                // The timer is enabled here without the isGpsEnabled check that refreshViews
                // applies.
                gpsTimerSpinner.setEnabled(AppState.pendingGpsAutoList > 0);
            } else if (parent == gpsTimerSpinner) {
                AppState.pendingGpsTimer = PrefAccessor.getGpsTimer(GpsActivity.this) == 0 && position == 0 ? PrefAccessor.getGpsTimer(GpsActivity.this) : position;
            } else if (parent == locationMethodSpinner) {
                AppState.pendingGpsMethod = PrefAccessor.getGpsMethod(GpsActivity.this) == 0 && position == 0 ? PrefAccessor.getGpsMethod(GpsActivity.this) : position;
            } else if (parent == updateFrequencySpinner) {
                AppState.pendingGpsFrequency = PrefAccessor.getGps(GpsActivity.this) == 0 && position == 0 ? PrefAccessor.getGps(GpsActivity.this) : position;
            }
            // Runs after every selection. Unlike refreshViews, it does not require root before
            // enabling OK.
            setOkEnabled(hasUnsavedChanges());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
