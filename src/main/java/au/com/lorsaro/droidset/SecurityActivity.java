/*
 * Builds the screen where the user picks how the screen is locked and unlocked (manually, by
 * proximity waves, by face position or by shaking), tunes the sensor thresholds for each choice,
 * and manages the device administrator and the failed-unlock options. onCreate fills the lock and
 * unlock spinners from the sensors the device reports and loads every seek bar from PrefAccessor
 * before any listener is attached, so loading writes nothing back. After that, each seek bar or
 * spinner change is written straight to Preferences. A spinner choice that needs the device
 * administrator while it is inactive opens a confirmation dialog, and cancelling that dialog puts
 * the spinner that asked back to position 0. The persistent service is bound in onStart and
 * unbound in onStop, and the fail-attempt and fail-action spinners are filled only in dismiss.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.lorsaro.droidset.service.PersistentService;

import java.util.ArrayList;

import tree.ToolbarActivity;
import tree.DialogHelper;
import tree.LockScreenManager;
import tree.SensorUtils;
import tree.AppState;
import tree.ActivityStore;
import tree.Dismissable;
import tree.LogUtil;
import tree.NotificationHelper;
import tree.Preferences;
import tree.PrefAccessor;
import tree.IntegrityChecker;
import tree.ServiceLauncher;
import tree.TaskRunner2;
import tree.ActivityRefreshTask;
import tree.ThemeHelper;
import tree.LinkOpener;
import tree.SdkVersion;
import tree.ActivityReloader;
import tree.SpinnerAdapter;

/**
 * Provides the UI and widgets for the screen lock and unlock sensor settings, the device
 * administrator and the handling of failed unlock attempts.
 */
public class SecurityActivity extends ToolbarActivity implements Dismissable {

    private final String logTag = SecurityActivity.class.getSimpleName();
    /**
     * A shared singleton whose activity field is pointed at this instance in onCreate,
     * onConfigurationChanged and onWindowFocusChanged, and cleared through ActivityStore.reset in
     * onStop and onBackPressed.
     */
    private final ActivityStore activityTracker = ActivityStore.getInstance();
    private final ActivityReloader configWatcher = new ActivityReloader();
    /**
     * Seek bar maximums, applied with setMax in onCreate: both expiry bars run 0..5000, face
     * 0..10, strength 0..3000, and shake and wave counts 0..5.
     */
    private final int expiryMax = 5000;
    private final int faceSensitivityMax = 10;
    private final int strengthMax = 3000;
    private final int shakeCountMax = 5;
    /**
     * Step sizes passed to bindSeekBarValue, which has cases only for 1, 100 and 1000: 1 for
     * counts and face sensitivity, 100 for strength and 1000 for expiry.
     */
    private final int unitStep = 1;
    private final int strengthStep = 100;
    private final int expiryStep = 1000;
    private final int waveCountMax = 5;
    private CheckBox deviceAdminCheckBox;
    private TableRow failActionHeadingRow;
    private TableRow failAttemptHeadingRow;
    private TableRow failAttemptRow;
    private TableRow failActionRow;
    private TextView failAttemptHeading;
    private TextView failActionHeading;
    private TextView screenSecurityHeading;
    private TextView lockFaceIndicator;
    private TextView lockShakeCountIndicator;
    private TextView lockShakeExpiryIndicator;
    private TextView lockShakeStrengthIndicator;
    private TextView lockWaveCountIndicator;
    private TextView lockWaveExpiryIndicator;
    private TextView unlockFaceIndicator;
    private TextView unlockShakeCountIndicator;
    private TextView unlockShakeExpiryIndicator;
    private TextView unlockShakeStrengthIndicator;
    private TextView unlockWaveCountIndicator;
    private TextView unlockWaveExpiryIndicator;
    private SeekBar lockFaceSeekBar;
    private SeekBar lockShakeCountSeekBar;
    private SeekBar lockShakeExpirySeekBar;
    private SeekBar lockShakeStrengthSeekBar;
    private SeekBar lockWaveCountSeekBar;
    private SeekBar lockWaveExpirySeekBar;
    private SeekBar unlockFaceSeekBar;
    private SeekBar unlockShakeCountSeekBar;
    private SeekBar unlockShakeExpirySeekBar;
    private SeekBar unlockShakeStrengthSeekBar;
    private SeekBar unlockWaveCountSeekBar;
    private SeekBar unlockWaveExpirySeekBar;
    private Spinner unlockActionSpinner;
    private Spinner unlockCounterSpinner;
    private Spinner lockSpinner;
    private Spinner unlockSpinner;
    private Spinner focusedSpinner;
    private TableLayout screenSecurityTable;
    private TableRow unlockShakeStrengthHeadingRow;
    private TableRow unlockWaveCountHeadingRow;
    private TableRow unlockWaveCountRow;
    private TableRow unlockWaveExpiryHeadingRow;
    private TableRow unlockWaveExpiryRow;
    private TableRow unlockShakeCountHeadingRow;
    private TableRow unlockShakeCountRow;
    private TableRow unlockShakeExpiryHeadingRow;
    private TableRow unlockShakeExpiryRow;
    private TableRow unlockFaceHeadingRow;
    private TableRow unlockFaceRow;
    private TableRow unlockShakeStrengthRow;
    private TableRow screenSecurityHeadingRow;
    private TableRow lockShakeStrengthRow;
    private TableRow lockWaveCountHeadingRow;
    private TableRow lockWaveCountRow;
    private TableRow lockWaveExpiryHeadingRow;
    private TableRow lockWaveExpiryRow;
    private TableRow lockShakeCountRow;
    private TableRow lockShakeCountHeadingRow;
    private TableRow lockFaceHeadingRow;
    private TableRow lockShakeExpiryHeadingRow;
    private TableRow lockShakeExpiryRow;
    private TableRow lockShakeStrengthHeadingRow;
    private TableRow lockFaceRow;
    /**
     * Set only by a click on the admin checkbox; onActivateCancelled compares it with
     * deviceAdminCheckBox to decide whether to restore the box's checked state.
     */
    private CheckBox pendingAdminCheckBox;
    /**
     * Last position seen for each spinner, or -1 before the first selection callback. That first
     * callback carries the restored position, so the -1 lets it be recorded without raising a
     * device admin prompt.
     */
    private int lockSelection = -1;
    private int unlockActionSelection = -1;
    private int unlockCounterSelection = -1;
    private int unlockSelection = -1;
    /**
     * Equal to this once onCreate has run; the listeners and dialog callbacks read it, so they
     * depend on onCreate having run first.
     */
    private Context context;
    /**
     * Tracks whether bindService has been called without a matching unbindService, so that onStart
     * and onStop stay paired.
     */
    private boolean persistentServiceBound;
    /**
     * Bound in onStart and unbound in onStop.
     */
    private ServiceConnection persistentServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection, the sensor service is started only when the device administrator is
            // active and quiet mode is on. Otherwise this callback does nothing; it does not stop
            // the sensor service.
            if (LockScreenManager.isDeviceAdminEnabled(context) && SensorUtils.isQuietModeActive(context))
                ServiceLauncher.startSensorService(context);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            /* Empty. */
        }
    };

    /*================================================================================
     * Event handlers
     *==============================================================================*/

    private View.OnClickListener adminCheckListener = new View.OnClickListener() {

        @Override
        public final void onClick(final View view) {
            // Only the admin checkbox uses this listener. By the time onClick runs, the box has
            // already flipped its own checked state, so the cancel paths and the activity result
            // read the real admin state back in through refreshAdminCheckBox.
            if (view == deviceAdminCheckBox) {
                /* Remember the box that originated the request, then activate or deactivate the
                 * device administrator. This step may involve user input. */
                pendingAdminCheckBox = deviceAdminCheckBox;
                // Clearing focusedSpinner means that cancelling the activation dialog started from
                // the checkbox leaves every spinner where it is.
                focusedSpinner = null;

                // On SDK 7 or lower this branch is skipped; onCreate also disables the box there,
                // so clicks do not reach this listener.
                if (SdkVersion.isSdkAbove7()) {
                    if (!LockScreenManager.isDeviceAdminEnabled(context)) {
                        try { requestDeviceAdmin(); }
                        catch (final ActivityNotFoundException e) {
                            final String exceptionBuilder = "ActivityNotFoundException: " + e.fillInStackTrace();
                            LogUtil.log(exceptionBuilder);
                        }
                    }
                    else {
                        // The administrator is already active, so the user is asked to confirm
                        // removal. OK runs deactivateDeviceAdmin, and Cancel runs
                        // onDeactivateCancelled, which sets the box back to checked.
                        DialogHelper.showOkCancelDialog(SecurityActivity.this,
                                getString(R.string.device_admin),
                                LinkOpener.parseHtml(getString(R.string.device_admin_deactivate)),
                                SecurityActivity.this::deactivateDeviceAdmin,
                                SecurityActivity.this::onDeactivateCancelled);
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Each branch snaps the value first and saves bar.getProgress() afterwards, so the stored
        // number is always the snapped one. bindSeekBarValue calls setProgress, and when that
        // changes the value this method runs again with the snapped value; that second pass
        // changes nothing and ends. For example, dragging an expiry bar to 2700 snaps it to 2000
        // and saves 2000. fromUser is ignored, so changes made in code are saved too.
        @Override
        public final void onProgressChanged(final SeekBar bar, int progress, final boolean fromUser) {
            /* SAVE screen security (sensor settings) */
            if (bar == lockFaceSeekBar) {
                // The unit step lifts 0 to 1, so a stored face sensitivity falls between 1 and 10.
                bindSeekBarValue(lockFaceSeekBar, lockFaceIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_face_sensitivity), bar.getProgress());
            }
            else if (bar == lockShakeCountSeekBar) {
                // A shake count of 0 is saved as 1, so the count runs 1..5.
                bindSeekBarValue(lockShakeCountSeekBar, lockShakeCountIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_shake_count), bar.getProgress());
            }
            else if (bar == lockShakeExpirySeekBar) {
                // Expiry snaps down to whole thousands, for example 3400 becomes 3000. A value of
                // 600 becomes 1600 on the first pass and 1000 on the second, and 1000 is what gets
                // saved.
                bindSeekBarValue(lockShakeExpirySeekBar, lockShakeExpiryIndicator, progress, expiryStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_shake_expiry), bar.getProgress());
            }
            else if (bar == lockShakeStrengthSeekBar) {
                // Strength below 100 jumps to 1000, values from 100 to 999 also become 1000, and
                // higher values drop to a multiple of 100, for example 2350 becomes 2300.
                bindSeekBarValue(lockShakeStrengthSeekBar, lockShakeStrengthIndicator, progress, strengthStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_shake_strength), bar.getProgress());
            }
            else if (bar == lockWaveCountSeekBar) {
                // Same unit-step rule as the shake count: 0 becomes 1 and the count runs 1..5.
                bindSeekBarValue(lockWaveCountSeekBar, lockWaveCountIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_wave_count), bar.getProgress());
            }
            else if (bar == lockWaveExpirySeekBar) {
                bindSeekBarValue(lockWaveExpirySeekBar, lockWaveExpiryIndicator, progress, expiryStep);
                Preferences.putInt2(context, context.getString(R.string.code_lock_wave_expiry), bar.getProgress());
            }
            else if (bar == unlockFaceSeekBar) {
                // The unlock branches follow the lock rules one for one, writing to the
                // code_unlock_* keys.
                bindSeekBarValue(unlockFaceSeekBar, unlockFaceIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_face_sensitivity), bar.getProgress());
            }
            else if (bar == unlockShakeCountSeekBar) {
                bindSeekBarValue(unlockShakeCountSeekBar, unlockShakeCountIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_shake_count), bar.getProgress());
            }
            else if (bar == unlockShakeExpirySeekBar) {
                // The same thousand-step snapping as the lock expiry; for example 4999 is saved as
                // 4000.
                bindSeekBarValue(unlockShakeExpirySeekBar, unlockShakeExpiryIndicator, progress, expiryStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_shake_expiry), bar.getProgress());
            }
            else if (bar == unlockShakeStrengthSeekBar) {
                // The same strength rule as the lock side, so the saved value is at least 1000 and
                // a multiple of 100.
                bindSeekBarValue(unlockShakeStrengthSeekBar, unlockShakeStrengthIndicator, progress, strengthStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_shake_strength), bar.getProgress());
            }
            else if (bar == unlockWaveCountSeekBar) {
                bindSeekBarValue(unlockWaveCountSeekBar, unlockWaveCountIndicator, progress, unitStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_wave_count), bar.getProgress());
            }
            else if (bar == unlockWaveExpirySeekBar) {
                bindSeekBarValue(unlockWaveExpirySeekBar, unlockWaveExpiryIndicator, progress, expiryStep);
                Preferences.putInt2(context, context.getString(R.string.code_unlock_wave_expiry), bar.getProgress());
            }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar bar) {
            /* Empty. */
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar bar) {
            /* Empty. */
        }
    };

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        // All four spinners share this listener, which tells them apart by identity. Positions are
        // saved as raw indexes, so their meaning depends on how each adapter was filled.
        @Override
        public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            /* SAVE screen security defaults */
            if (parent == lockSpinner) {
                // The stored index depends on the device's sensors. With a proximity sensor and an
                // accelerometer the list is manual, wave, face, shake (0..3). Without a proximity
                // sensor, wave is missing, so face is 1 and shake is 2.
                Preferences.putInt2(SecurityActivity.this, getString(R.string.code_screen_lock), position);

                /* PROXIMITY */
                setRowVisible(lockWaveCountRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position == 1);

                // The wave rows appear only for position 1, and only when a proximity sensor
                // exists; in every other case they are GONE.
                setRowVisible(lockWaveCountHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position == 1);

                setRowVisible(lockWaveExpiryRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position ==
                                                                                                                                        1);

                setRowVisible(lockWaveExpiryHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position ==
                                                                                                                                        1);

                /* ACCELEROMETER */
                setRowVisible(lockFaceRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 2 :
                                (position == 1));

                // The face rows match position 2 with a proximity sensor or position 1 without
                // one, which is where the face entry lands in the list built in onCreate.
                setRowVisible(lockFaceHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 2 :
                                (position == 1));

                // The count, expiry and strength rows for shaking all appear together, at position
                // 3 with a proximity sensor or 2 without one.
                setRowVisible(lockShakeCountRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(lockShakeCountHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(lockShakeExpiryRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(lockShakeExpiryHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(lockShakeStrengthRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(lockShakeStrengthHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                /* DEVICE ADMIN */
                if (lockSelection != -1 && lockSelection != position && position > 0 && position < 4
                        && !LockScreenManager.isDeviceAdminEnabled(context))
                    requestDeviceAdmin();

                // This is recorded only after the admin check above, so the check compares the new
                // position with the previous one. Every non-manual choice (1..3) asks for the
                // device administrator while it is inactive; position 0 never asks.
                lockSelection = position;
                // The activation dialog's cancel path reads this field to know which spinner to
                // reset to 0.
                focusedSpinner = lockSpinner;
                // The sensor service is started or stopped after every lock choice, including the
                // first callback at startup, depending on whether quiet mode is now active.
                if (SensorUtils.isQuietModeActive(SecurityActivity.this))
                    ServiceLauncher.startSensorService(SecurityActivity.this);
                else
                    ServiceLauncher.stopSensorService(SecurityActivity.this);

                /* Update the notification icon and status to reflect changes. */
                NotificationHelper.updateIconNotification(context);
                // Both notifications are refreshed so that they reflect the lock mode just saved.
                NotificationHelper.updatePersistentNotification(context);
            }
            else if (parent == unlockSpinner) {
                // Mirrors the lock branch, using the unlock preference key, the unlock rows and
                // the same sensor-dependent index mapping.
                Preferences.putInt2(SecurityActivity.this, getString(R.string.code_screen_unlock), position);

                /* PROXIMITY */
                setRowVisible(unlockWaveCountRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position ==
                                                                                                                                           1);

                setRowVisible(unlockWaveCountHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position ==
                                                                                                                                           1);

                setRowVisible(unlockWaveExpiryRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position ==
                                                                                                                                           1);

                setRowVisible(unlockWaveExpiryHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null && position == 1);

                /* ACCELEROMETER */
                setRowVisible(unlockFaceRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 2 :
                                (position == 1));

                setRowVisible(unlockFaceHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 2 :
                                (position == 1));

                setRowVisible(unlockShakeCountRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(unlockShakeCountHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(unlockShakeExpiryRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(unlockShakeExpiryHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(unlockShakeStrengthRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                setRowVisible(unlockShakeStrengthHeadingRow,
                        SensorUtils.getProximitySensor(SecurityActivity.this) != null ?
                                position == 3 :
                                (position == 2));

                /* DEVICE ADMIN */
                if (unlockSelection != -1 && unlockSelection != position && position > 0 && position < 4
                        && !LockScreenManager.isDeviceAdminEnabled(context))
                    requestDeviceAdmin();

                // Updated after the admin check so that the next callback compares against this
                // position.
                unlockSelection = position;
                // Lets onActivateCancelled put this spinner back to 0 if the user declines
                // activation.
                focusedSpinner = unlockSpinner;

                // As on the lock side, every unlock choice re-evaluates quiet mode and starts or
                // stops the sensor service to match.
                if (SensorUtils.isQuietModeActive(SecurityActivity.this))
                    ServiceLauncher.startSensorService(SecurityActivity.this);
                else
                    ServiceLauncher.stopSensorService(SecurityActivity.this);

                /* Update the notification icon and status to reflect changes. */
                NotificationHelper.updateIconNotification(context);
                NotificationHelper.updatePersistentNotification(context);
            }
            else if (parent == unlockCounterSpinner) {
                // Position 0 is the "please select" entry, and 1..3 stand for 2, 3 and 4 attempts,
                // as filled in dismiss. Only 1..3 can raise the admin prompt.
                Preferences.putInt2(SecurityActivity.this, getString(R.string.code_unlock_try), position);

                /* DEVICE ADMIN */
                if (unlockCounterSelection != -1 && unlockCounterSelection != position
                        && position > 0 && position < 4
                        && !LockScreenManager.isDeviceAdminEnabled(context))
                    requestDeviceAdmin();

                unlockCounterSelection = position;
                focusedSpinner = unlockCounterSpinner;
            }
            else if (parent == unlockActionSpinner) {
                // Entries come from the screen_unlock_action array. Positions 1..3 ask for the
                // administrator while it is inactive; position 0 and any position above 3 do not.
                Preferences.putInt2(SecurityActivity.this, getString(R.string.code_unlock_action), position);

                /* DEVICE ADMIN */
                if (unlockActionSelection != -1 && unlockActionSelection != position
                        && position > 0 && position < 4
                        && !LockScreenManager.isDeviceAdminEnabled(context))
                    requestDeviceAdmin();

                unlockActionSelection = position;
                focusedSpinner = unlockActionSpinner;
            }
        }

        @Override
        public final void onNothingSelected(final AdapterView<?> parent) {
            /* Empty. */
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public final void dismiss() {
        // Every fail-handling widget follows AppState.isRooted, and the two spinners are
        // filled only while it is on.
        screenSecurityTable.setEnabled(AppState.isRooted);
        unlockActionSpinner.setEnabled(AppState.isRooted);
        unlockCounterSpinner.setEnabled(AppState.isRooted);
        screenSecurityHeadingRow.setEnabled(AppState.isRooted);
        screenSecurityHeading.setEnabled(AppState.isRooted);
        failActionRow.setEnabled(AppState.isRooted);
        failActionHeadingRow.setEnabled(AppState.isRooted);
        failActionHeading.setEnabled(AppState.isRooted);
        failAttemptRow.setEnabled(AppState.isRooted);
        failAttemptHeadingRow.setEnabled(AppState.isRooted);
        failAttemptHeading.setEnabled(AppState.isRooted);

        /* Populate the fail attempt and fail action spinners. */
        if (AppState.isRooted) {
            // Positions map to attempts: 0 is "please select" and 1, 2 and 3 stand for 2, 3 and 4.
            // The values "2" to "4" are fixed text, not resources.
            final ArrayList<CharSequence> items = new ArrayList<CharSequence>();

            items.add(getString(R.string.please_select));
            items.add("2");
            items.add("3");
            items.add("4");

            /* SPINNERS */
            final ArrayAdapter<CharSequence> unlockCounterAdapter = new SpinnerAdapter(this,
                    items);
            unlockCounterAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            // A new adapter replaces whatever the spinner held, so the saved selection is
            // reapplied after both adapters are set.
            unlockCounterSpinner.setAdapter(unlockCounterAdapter);

            final ArrayAdapter<CharSequence> unlockActionAdapter = new SpinnerAdapter(this,
                    getResources().getStringArray(R.array.screen_unlock_action));
            unlockActionAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            unlockActionSpinner.setAdapter(unlockActionAdapter);

            /* LOAD screen security defaults */
            unlockActionSpinner.setSelection(PrefAccessor.getUnlockAction(this));
            // These setSelection calls reach spinnerListener. If the tracked selection is still
            // -1, or equals the restored position, no admin prompt appears.
            unlockCounterSpinner.setSelection(PrefAccessor.getUnlockTry(this));
        }
    }

    /*================================================================================
     * Helper methods
     *==============================================================================*/

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 2405 is the code onActivateConfirmed uses. Only RESULT_OK and
        // RESULT_CANCELED are handled, and either one makes the checkbox show the real admin
        // state, because the user may have declined on the system screen. A spinner that raised
        // the request keeps its new position in both cases.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
            case 2405:
                refreshAdminCheckBox();
                break;
            default:
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        /* Reset the activity tracker. */
        ActivityStore.reset();
        // The tracker is reset and the current name cleared before finish, the same cleanup onStop
        // does. super.onBackPressed is not called; finish closes the activity directly.
        AppState.currentActivityName = null;
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        /* Register this instance with the activity tracker. */
        activityTracker.activity = this;
        // The instance is registered again before the reload, so the tracker points at this
        // activity while ActivityReloader.reload runs.
        configWatcher.reload(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate because Android reads the theme when views
        // are inflated; applying it later would leave the first layout in the old theme.
        ThemeHelper.applyTheme(this, 0);
        super.onCreate(savedInstanceState);

        IntegrityChecker.scheduleIntegrityCheck(this);

        context = this;
        // Records this screen's class name in AppState; onStop and onBackPressed set it back to
        // null.
        AppState.currentActivityName = getClass().getSimpleName();

        /* Register this instance with the activity tracker. */
        activityTracker.activity = this;

        /* INITIALIZE rows and headings */
        lockFaceRow = (TableRow) findViewById(R.id.trLockFace);
        lockFaceHeadingRow = (TableRow) findViewById(R.id.trLockFaceHeading);
        lockShakeCountRow = (TableRow) findViewById(R.id.trLockShakeCount);
        lockShakeCountHeadingRow = (TableRow) findViewById(R.id.trLockShakeCountHeading);
        lockShakeExpiryRow = (TableRow) findViewById(R.id.trLockShakeExpiry);
        lockShakeExpiryHeadingRow = (TableRow) findViewById(R.id.trLockShakeExpiryHeading);
        lockShakeStrengthRow = (TableRow) findViewById(R.id.trLockShakeStrength);
        lockShakeStrengthHeadingRow = (TableRow) findViewById(R.id.trLockShakeStrengthHeading);
        lockWaveCountRow = (TableRow) findViewById(R.id.trLockWaveCount);
        lockWaveCountHeadingRow = (TableRow) findViewById(R.id.trLockWaveCountHeading);
        lockWaveExpiryRow = (TableRow) findViewById(R.id.trLockWaveExpiry);
        lockWaveExpiryHeadingRow = (TableRow) findViewById(R.id.trLockWaveExpiryHeading);
        unlockFaceRow = (TableRow) findViewById(R.id.trUnlockFace);
        unlockFaceHeadingRow = (TableRow) findViewById(R.id.trUnlockFaceHeading);
        unlockShakeCountRow = (TableRow) findViewById(R.id.trUnlockShakeCount);
        unlockShakeCountHeadingRow = (TableRow) findViewById(R.id.trUnlockShakeCountHeading);
        unlockShakeExpiryRow = (TableRow) findViewById(R.id.trUnlockShakeExpiry);
        unlockShakeExpiryHeadingRow = (TableRow) findViewById(R.id.trUnlockShakeExpiryHeading);
        unlockShakeStrengthRow = (TableRow) findViewById(R.id.trUnlockShakeStrength);
        unlockShakeStrengthHeadingRow = (TableRow) findViewById(R.id.trUnlockShakeStrengthHeading);
        unlockWaveCountRow = (TableRow) findViewById(R.id.trUnlockWaveCount);
        unlockWaveCountHeadingRow = (TableRow) findViewById(R.id.trUnlockWaveCountHeading);
        unlockWaveExpiryRow = (TableRow) findViewById(R.id.trUnlockWaveExpiry);
        unlockWaveExpiryHeadingRow = (TableRow) findViewById(R.id.trUnlockWaveExpiryHeading);
        lockFaceIndicator = (TextView) findViewById(R.id.tvLockFaceIndicator);
        lockShakeCountIndicator = (TextView) findViewById(R.id.tvLockShakeCountIndicator);
        lockShakeExpiryIndicator = (TextView) findViewById(R.id.tvLockShakeExpiryIndicator);
        lockShakeStrengthIndicator = (TextView) findViewById(R.id.tvLockShakeStrengthIndicator);
        lockWaveCountIndicator = (TextView) findViewById(R.id.tvLockWaveCountIndicator);
        lockWaveExpiryIndicator = (TextView) findViewById(R.id.tvLockWaveExpiryIndicator);
        unlockFaceIndicator = (TextView) findViewById(R.id.tvUnlockFaceIndicator);
        unlockShakeCountIndicator = (TextView) findViewById(R.id.tvUnlockShakeCountIndicator);
        unlockShakeExpiryIndicator = (TextView) findViewById(R.id.tvUnlockShakeExpiryIndicator);
        unlockShakeStrengthIndicator = (TextView) findViewById(R.id.tvUnlockShakeStrengthIndicator);
        unlockWaveCountIndicator = (TextView) findViewById(R.id.tvUnlockWaveCountIndicator);
        unlockWaveExpiryIndicator = (TextView) findViewById(R.id.tvUnlockWaveExpiryIndicator);

        /* ADMIN */
        deviceAdminCheckBox = (CheckBox) findViewById(R.id.cbDeviceAdmin);

        /* Refresh the device administrator checkbox. */
        if (!SdkVersion.isSdkAbove7()) {
            // On SDK 7 or lower the box is unchecked and disabled, so it cannot be clicked. Newer
            // versions show the live admin state instead.
            deviceAdminCheckBox.setChecked(false);
            deviceAdminCheckBox.setEnabled(false);
        }
        else refreshAdminCheckBox();

        /* LOCK */
        lockSpinner = (Spinner) findViewById(R.id.spLock);

        // The order in which entries are added here fixes the index meanings that spinnerListener
        // relies on for row visibility and for the admin prompt.
        final ArrayList<CharSequence> lockPopulatorItemList = new ArrayList<CharSequence>();

        lockPopulatorItemList.add(getString(R.string.screen_lock_manual));
        // The wave entry is added only when a proximity sensor exists, which shifts the face and
        // shake entries down by one when it is absent.
        if (SensorUtils.getProximitySensor(this) != null)
            lockPopulatorItemList.add(getString(R.string.screen_lock_wave));

        // Face and shake both depend on the accelerometer, so they are added together or not at
        // all.
        if (SensorUtils.getAccelerometer(this) != null) {
            lockPopulatorItemList.add(getString(R.string.screen_lock_face_down));
            lockPopulatorItemList.add(getString(R.string.screen_lock_shake));
        }

        final ArrayAdapter<CharSequence> lockSpinnerAdapter = new SpinnerAdapter(this,
                lockPopulatorItemList);
        lockSpinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        lockSpinner.setAdapter(lockSpinnerAdapter);
        // The saved index is restored before the listener is attached. The selection callback, and
        // with it the first row-visibility pass, comes only after spinnerListener is in place.
        lockSpinner.setSelection(PrefAccessor.getScreenLock(this));

        /* LOCK SEEKBARS */
        lockFaceSeekBar = (SeekBar) findViewById(R.id.sbLockFace);
        lockShakeCountSeekBar = (SeekBar) findViewById(R.id.sbLockShakeCount);
        lockShakeExpirySeekBar = (SeekBar) findViewById(R.id.sbLockShakeExpiry);
        lockShakeStrengthSeekBar = (SeekBar) findViewById(R.id.sbLockShakeStrength);
        lockWaveCountSeekBar = (SeekBar) findViewById(R.id.sbLockWaveCount);
        lockWaveExpirySeekBar = (SeekBar) findViewById(R.id.sbLockWaveExpiry);

        /* UNLOCK */
        unlockSpinner = (Spinner) findViewById(R.id.spUnlock);

        final ArrayList<CharSequence> unlockPopulatorItemList = new ArrayList<CharSequence>();

        unlockPopulatorItemList.add(getString(R.string.screen_unlock_manual));
        if (SensorUtils.getProximitySensor(this) != null)
            unlockPopulatorItemList.add(getString(R.string.screen_unlock_wave));

        if (SensorUtils.getAccelerometer(this) != null) {
            // Same order as the lock list, so a lock index and an unlock index refer to the same
            // kind of trigger.
            unlockPopulatorItemList.add(getString(R.string.screen_unlock_face_up));
            unlockPopulatorItemList.add(getString(R.string.screen_unlock_shake));
        }

        final ArrayAdapter<CharSequence> unlockSpinnerAdapter = new SpinnerAdapter(this,
                unlockPopulatorItemList);
        unlockSpinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        unlockSpinner.setAdapter(unlockSpinnerAdapter);
        unlockSpinner.setSelection(PrefAccessor.getScreenUnlock(this));

        /* UNLOCK SEEKBARS */
        unlockFaceSeekBar = (SeekBar) findViewById(R.id.sbUnlockFace);
        unlockShakeCountSeekBar = (SeekBar) findViewById(R.id.sbUnlockShakeCount);
        unlockShakeExpirySeekBar = (SeekBar) findViewById(R.id.sbUnlockShakeExpiry);
        unlockShakeStrengthSeekBar = (SeekBar) findViewById(R.id.sbUnlockShakeStrength);
        unlockWaveCountSeekBar = (SeekBar) findViewById(R.id.sbUnlockWaveCount);
        unlockWaveExpirySeekBar = (SeekBar) findViewById(R.id.sbUnlockWaveExpiry);

        /* LOCK SEEKBARS LOAD */
        int lockFace = PrefAccessor.getLockFaceSensitivity(this);
        // setMax runs before setProgress because setProgress clamps to the current maximum. With
        // the default maximum of 100, a stored expiry of 3000 would otherwise be cut to 100.
        lockFaceSeekBar.setMax(faceSensitivityMax);
        lockFaceSeekBar.setProgress(lockFace);
        // bindSeekBarValue may move the bar away from the stored value, for example 0 is shown as
        // 1. No listener is attached yet, so that correction is saved only when the bar next
        // changes.
        bindSeekBarValue(lockFaceSeekBar, lockFaceIndicator, lockFace, unitStep);

        int lockShakeCount = PrefAccessor.getLockShakeCount(this);
        lockShakeCountSeekBar.setMax(shakeCountMax);
        lockShakeCountSeekBar.setProgress(lockShakeCount);
        bindSeekBarValue(lockShakeCountSeekBar, lockShakeCountIndicator, lockShakeCount, unitStep);

        int lockShakeExpiry = PrefAccessor.getLockShakeExpiry(this);
        // Expiry bars use the 1000 step, so a stored 2500 is shown and kept as 2000.
        lockShakeExpirySeekBar.setMax(expiryMax);
        lockShakeExpirySeekBar.setProgress(lockShakeExpiry);
        bindSeekBarValue(lockShakeExpirySeekBar, lockShakeExpiryIndicator,
                lockShakeExpiry, expiryStep);

        int lockShakeStrength = PrefAccessor.getLockShakeStrength(this);
        // With a maximum of 3000 and the 100 step, the strength bar settles between 1000 and 3000.
        lockShakeStrengthSeekBar.setMax(strengthMax);
        lockShakeStrengthSeekBar.setProgress(lockShakeStrength);
        bindSeekBarValue(lockShakeStrengthSeekBar, lockShakeStrengthIndicator,
                lockShakeStrength, strengthStep);

        int lockWaveCount = PrefAccessor.getLockWaveCount(this);
        lockWaveCountSeekBar.setMax(waveCountMax);
        lockWaveCountSeekBar.setProgress(lockWaveCount);
        bindSeekBarValue(lockWaveCountSeekBar, lockWaveCountIndicator,
                lockWaveCount, unitStep);

        int lockWaveExpiry = PrefAccessor.getLockWaveExpiry(this);
        lockWaveExpirySeekBar.setMax(expiryMax);
        lockWaveExpirySeekBar.setProgress(lockWaveExpiry);
        bindSeekBarValue(lockWaveExpirySeekBar, lockWaveExpiryIndicator,
                lockWaveExpiry, expiryStep);

        /* UNLOCK SEEKBARS LOAD */
        int unlockFace = PrefAccessor.getUnlockFaceSensitivity(this);
        // The unlock bars get the same maximums and steps as their lock counterparts.
        unlockFaceSeekBar.setMax(faceSensitivityMax);
        unlockFaceSeekBar.setProgress(unlockFace);
        bindSeekBarValue(unlockFaceSeekBar, unlockFaceIndicator,
                unlockFace, unitStep);

        int unlockShakeCount = PrefAccessor.getUnlockShakeCount(this);
        unlockShakeCountSeekBar.setMax(shakeCountMax);
        unlockShakeCountSeekBar.setProgress(unlockShakeCount);
        bindSeekBarValue(unlockShakeCountSeekBar, unlockShakeCountIndicator,
                unlockShakeCount, unitStep);

        int unlockShakeExpiry = PrefAccessor.getUnlockShakeExpiry(this);
        unlockShakeExpirySeekBar.setMax(expiryMax);
        unlockShakeExpirySeekBar.setProgress(unlockShakeExpiry);
        bindSeekBarValue(unlockShakeExpirySeekBar, unlockShakeExpiryIndicator,
                unlockShakeExpiry, expiryStep);

        int unlockShakeStrength = PrefAccessor.getUnlockShakeStrength(this);
        unlockShakeStrengthSeekBar.setMax(strengthMax);
        unlockShakeStrengthSeekBar.setProgress(unlockShakeStrength);
        bindSeekBarValue(unlockShakeStrengthSeekBar, unlockShakeStrengthIndicator,
                unlockShakeStrength, strengthStep);

        int unlockWaveCount = PrefAccessor.getUnlockWaveCount(this);
        unlockWaveCountSeekBar.setMax(waveCountMax);
        unlockWaveCountSeekBar.setProgress(unlockWaveCount);
        bindSeekBarValue(unlockWaveCountSeekBar, unlockWaveCountIndicator,
                unlockWaveCount, unitStep);

        int unlockWaveExpiry = PrefAccessor.getUnlockWaveExpiry(this);
        unlockWaveExpirySeekBar.setMax(expiryMax);
        unlockWaveExpirySeekBar.setProgress(unlockWaveExpiry);
        bindSeekBarValue(unlockWaveExpirySeekBar, unlockWaveExpiryIndicator,
                unlockWaveExpiry, expiryStep);

        /* UNLOCK */
        unlockActionSpinner = (Spinner) findViewById(R.id.spUnlockAction);
        // These two spinners are looked up here but get adapters and selections only in dismiss,
        // when AppState.isRooted is set.
        unlockCounterSpinner = (Spinner) findViewById(R.id.spUnlockCounter);

        /* SCREEN SECURITY table, fail action and fail attempt rows */
        screenSecurityTable = (TableLayout) findViewById(R.id.tlScreenSecurity);
        screenSecurityHeadingRow = (TableRow) findViewById(R.id.trScreenSecurityHeading);
        screenSecurityHeading = (TextView) findViewById(R.id.tvScreenSecurityHeading);
        failActionRow = (TableRow) findViewById(R.id.trFailAction);
        failActionHeadingRow = (TableRow) findViewById(R.id.trFailActionHeading);
        failActionHeading = (TextView) findViewById(R.id.tvFailActionHeading);
        failAttemptRow = (TableRow) findViewById(R.id.trFailAttempt);
        failAttemptHeadingRow = (TableRow) findViewById(R.id.trFailAttemptHeading);
        failAttemptHeading = (TextView) findViewById(R.id.tvFailAttemptHeading);

        /* CLICK - admin */
        deviceAdminCheckBox.setOnClickListener(adminCheckListener);

        /* SCREEN SECURITY seekbars */
        lockFaceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // All twelve bars share one listener, which tells them apart by identity. Attaching it
        // after the load above keeps the loading from writing to Preferences.
        lockShakeCountSeekBar.setOnSeekBarChangeListener(seekBarListener);
        lockShakeExpirySeekBar.setOnSeekBarChangeListener(seekBarListener);
        lockShakeStrengthSeekBar.setOnSeekBarChangeListener(seekBarListener);
        lockWaveCountSeekBar.setOnSeekBarChangeListener(seekBarListener);
        lockWaveExpirySeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockFaceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockShakeCountSeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockShakeExpirySeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockShakeStrengthSeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockWaveCountSeekBar.setOnSeekBarChangeListener(seekBarListener);
        unlockWaveExpirySeekBar.setOnSeekBarChangeListener(seekBarListener);

        /* SCREEN SECURITY spinners */
        lockSpinner.setOnItemSelectedListener(spinnerListener);
        // Selections set earlier with setSelection reach this listener once the spinners are laid
        // out, with the stored selections still at -1.
        unlockSpinner.setOnItemSelectedListener(spinnerListener);
        unlockCounterSpinner.setOnItemSelectedListener(spinnerListener);
        unlockActionSpinner.setOnItemSelectedListener(spinnerListener);

        final ActivityRefreshTask refreshTask = new ActivityRefreshTask(this);
        TaskRunner2.execute(refreshTask);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_security, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        /*********************************
         * Handle menu item selections.
         ********************************/
        switch (item.getItemId()) {
            // The help item opens the help prompt for the screen lock and unlock page; every other
            // item is passed to the base class, whose result is returned.
            case R.id.menu_help:
                LinkOpener.showHelpPrompt(context, context.getString(
                                R.string.html_site_screen_lock_unlock));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // The flag stops a second bind before the matching onStop. It is set right after
        // bindService is called, without checking what bindService returns.
        if (!persistentServiceBound) {
            final Intent persistentServiceIntent = new Intent(this, PersistentService.class);
            bindService(persistentServiceIntent, persistentServiceConnection,
                    Context.BIND_AUTO_CREATE);
            persistentServiceBound = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Same cleanup as onBackPressed, so the tracker and AppState do not point at this screen
        // while it is stopped.
        ActivityStore.reset();
        AppState.currentActivityName = null;

        // Clearing the bound flag keeps a repeated onStop from calling unbindService on a
        // connection that is no longer bound, which throws IllegalArgumentException.
        if (persistentServiceBound) {
            unbindService(persistentServiceConnection);
            persistentServiceBound = false;
        }

        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Gaining or losing window focus registers this instance with the tracker again, so it
        // points at this activity after another screen has taken it over.
        super.onWindowFocusChanged(hasFocus);

        /* Register this instance with the activity tracker. */
        activityTracker.activity = this;
    }

    /**
     * Enables the "device administrator" checkbox where device administration is supported, and
     * checks it when the device administrator is active.
     */
    private void refreshAdminCheckBox() {
        // On SDK 7 or lower this method does nothing. Otherwise it enables the box and sets its
        // checked state from LockScreenManager, which undoes the toggle a click made if the user
        // then cancelled.
        if (SdkVersion.isSdkAbove7()) {
            if (!deviceAdminCheckBox.isEnabled())
                deviceAdminCheckBox.setEnabled(true);
            deviceAdminCheckBox.setChecked(LockScreenManager.isDeviceAdminEnabled(this));
        }
    }

    /* Snaps the value to the bar's step and shows it against the bar's maximum. */
    private static void bindSeekBarValue(final SeekBar bar, final TextView label,
            final int value, final int step) {
        // Values below the step are lifted: step 1 turns 0 into 1, step 100 turns anything below
        // 100 into 1000, and step 1000 adds 1000 (0 becomes 1000 and 400 becomes 1400). Step 1
        // values of 1 or more pass through unchanged.
        int v = value;

        if (v < step)
            switch (step) {
                case 1:
                    v += 1;
                    break;
                case 100:
                    v = 1000;
                    break;
                case 1000:
                    v += 1000;
                    break;
            }
        else
            switch (step) {
                case 100:
                    // Integer division drops the remainder before Math.round sees it, so 1550
                    // becomes 1500. Values from 100 to 999 are raised to 1000.
                    v = v >= 1000 ? Math.round(v / 100 * 100) : 1000;
                    break;
                case 1000:
                    // Also truncates, for example 1400 becomes 1000 and 4999 becomes 4000, so
                    // expiry values end up as whole thousands.
                    v = Math.round((int) (v / 1000) * 1000);
                    break;
            }

        // setProgress clamps to the bar's maximum and, when the value changes, calls the listener
        // again; on that pass the value is already snapped. The label shows the snapped value over
        // the maximum, for example "2000/5000".
        bar.setProgress(v);
        label.setText(v + "/" + bar.getMax());
    }

    /**
     * Called from the admin checkbox and from any spinner choice that needs the administrator. The
     * dialog sends OK to onActivateConfirmed and Cancel to onActivateCancelled.
     */
    private void requestDeviceAdmin() {
        final SecurityActivity activity = this;

        DialogHelper.showOkCancelDialog(activity,
                getString(R.string.device_admin),
                LinkOpener.parseHtml(getString(R.string.device_admin_activate)),
                activity::onActivateConfirmed, activity::onActivateCancelled);
    }

    private void onActivateConfirmed() {
        // Request code 2405 is what onActivityResult matches to refresh the checkbox after the
        // system admin screen closes.
        startActivityForResult(LockScreenManager.getAddDeviceAdminIntent(context),
                2405);
    }

    private void onActivateCancelled() {
        // Puts the checkbox back to the real admin state once a click on the box has set
        // pendingAdminCheckBox.
        if (pendingAdminCheckBox == deviceAdminCheckBox)
            refreshAdminCheckBox();

        // Setting position 0 calls spinnerListener again, which saves 0. Because 0 is outside
        // 1..3, that call does not ask for the administrator again, so the reset does not loop.
        if (focusedSpinner == lockSpinner) {
            lockSpinner.setSelection(0);
        } else if (focusedSpinner == unlockSpinner) {
            unlockSpinner.setSelection(0);
        } else if (focusedSpinner == unlockCounterSpinner) {
            unlockCounterSpinner.setSelection(0);
        } else if (focusedSpinner == unlockActionSpinner) {
            unlockActionSpinner.setSelection(0);
        }
    }

    private void deactivateDeviceAdmin() {
        // Removes the administrator through LockScreenManager; the checkbox keeps the unchecked
        // state the click gave it.
        LockScreenManager.removeDeviceAdmin(context);
    }

    private void onDeactivateCancelled() {
        // The click already unchecked the box, so cancelling removal re-reads the admin state to
        // check it again.
        refreshAdminCheckBox();
    }

    private static void setRowVisible(TableRow row, boolean visible) {
        // GONE rather than INVISIBLE, so hidden rows also give up their space in the table.
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final int getLayoutId() {
        // The layout resource for this screen; onCreate finds every row, bar and spinner in it by
        // id.
        return R.layout.activity_security;
    }
}
