/*
 * Presents a dialog-style screen of power actions: shutdown, reboot, hot reboot, recovery,
 * bootloader, download and safe mode. Every button goes through one click listener, which passes
 * an index from 0 to 6 to performSystemAction. performSystemAction looks up a message and command
 * pair for that index. When the confirmation checkbox is ticked, it asks first and shows a
 * progress dialog before running the command; otherwise it runs the command in the background
 * straight away. update() enables the action controls from AppState.isRooted, and onNewIntent
 * dismisses the progress dialog.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.List;

import tree.ActivityRefreshTask;
import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.CommandTask;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.LogUtil;
import tree.Preferences;
import tree.RebootOptions;
import tree.SdkVersion;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;

/**
 * Activity for rebooting, shutting down or changing modes of the device.
 */
public class SystemActivity extends LocaleActivity implements Updatable {
    private final String tag = "SystemActivity";

    /**
     * Shared tracker singleton: this activity registers itself in onCreate and
     * onConfigurationChanged and clears it in cleanup.
     */
    private final ActivityTracker activityHolder = ActivityTracker.getInstance();
    private final ActivityReloader layoutRefresher = new ActivityReloader();

    private Button bootloaderButton;
    private Button cancelButton;
    private Button downloadButton;
    private Button helpButton;
    private Button hotRebootButton;
    private Button rebootButton;
    private Button recoveryButton;
    private Button safeModeButton;
    private Button shutdownButton;
    /**
     * Progress dialog created only by runCommandWithDialog, so it stays null when a command runs
     * without confirmation; onNewIntent passes whatever it holds to dismissAfterDelay.
     */
    private AlertDialog dialog;
    private CheckBox confirmCheckBox;
    private Context context;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registers this instance with the tracker before the layout is reloaded for the new
        // configuration.
        activityHolder.activity = this;
        refreshLayout();
    }

    /**
     * Matches the clicked view by identity against the stored fields, so these fields must be
     * assigned in onCreate before any click can arrive.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if (v == cancelButton) {
                finish();
                return;
            }

            if (v == helpButton) {
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_system));

                return;
            }

            // Saves the checkbox state under the code_confirm_system key, which onCreate reads
            // back so the choice survives restarts.
            if (v == confirmCheckBox) {
                Preferences.putBoolean2(context, context.getString(R.string.code_confirm_system),
                        confirmCheckBox.isChecked());

                return;
            }

            // Indexes 0 through 6 go to RebootOptions.getRebootActionEntries, so changing a number
            // changes which message and command that button uses.
            if (v == shutdownButton) {
                performSystemAction(SystemActivity.this, 0);
                return;
            }

            if (v == rebootButton) {
                performSystemAction(SystemActivity.this, 1);
                return;
            }

            if (v == hotRebootButton) {
                performSystemAction(SystemActivity.this, 2);
                return;
            }

            if (v == recoveryButton) {
                performSystemAction(SystemActivity.this, 3);
                return;
            }

            if (v == bootloaderButton) {
                performSystemAction(SystemActivity.this, 4);
                return;
            }

            if (v == downloadButton) {
                performSystemAction(SystemActivity.this, 5);
                return;
            }

            if (v == safeModeButton) {
                performSystemAction(SystemActivity.this, 6);
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout is inflated
        // with it.
        ThemeHelper.applyTheme(this, 1);
        super.onCreate(savedInstanceState);
        IntegrityChecker.scheduleIntegrityCheck(this);
        // Records the visible activity name in shared state; cleanup resets it to null.
        AppState.currentActivityName = this.getClass().getSimpleName();
        context = this;
        activityHolder.activity = this;
        setContentView(R.layout.activity_system);

        // Guarded by an SDK check because setFinishOnTouchOutside needs a newer API; a tap outside
        // the dialog then does not close it, so Cancel or back is needed.
        if (SdkVersion.isSdkAbove10()) {
            this.setFinishOnTouchOutside(false);
        }

        ImageView logo = (ImageView) findViewById(R.id.ivLogo);
        Drawable power = DrawableUtils.getDrawable2(this, R.drawable.ic_power);

        DrawableUtils.tintBlue(power);
        logo.setImageDrawable(power);

        // Restores the saved confirmation choice before the checkbox is wired up.
        boolean confirmation = Preferences.getBoolean2(this, getString(R.string.code_confirm_system));

        confirmCheckBox = (CheckBox) findViewById(R.id.cbCustom);
        confirmCheckBox.setChecked(confirmation);
        confirmCheckBox.setText(getString(R.string.confirmation));
        bootloaderButton = (Button) findViewById(R.id.btnBootloaderMode);
        downloadButton = (Button) findViewById(R.id.btnDownloadMode);
        hotRebootButton = (Button) findViewById(R.id.btnHotReboot);
        rebootButton = (Button) findViewById(R.id.btnReboot);
        recoveryButton = (Button) findViewById(R.id.btnRecoveryMode);
        safeModeButton = (Button) findViewById(R.id.btnSafeMode);
        shutdownButton = (Button) findViewById(R.id.btnShutdown);
        bootloaderButton.setText(R.string.system_action_bootloader);
        downloadButton.setText(R.string.system_action_download);
        hotRebootButton.setText(R.string.system_action_hotboot);
        rebootButton.setText(R.string.system_action_reboot);
        recoveryButton.setText(R.string.system_action_recovery);
        safeModeButton.setText(R.string.system_action_safe);
        shutdownButton.setText(R.string.system_action_shutdown);

        // Disable all caps button labels.
        bootloaderButton.setTransformationMethod(null);
        downloadButton.setTransformationMethod(null);
        hotRebootButton.setTransformationMethod(null);
        rebootButton.setTransformationMethod(null);
        recoveryButton.setTransformationMethod(null);
        safeModeButton.setTransformationMethod(null);
        shutdownButton.setTransformationMethod(null);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);
        bootloaderButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        hotRebootButton.setOnClickListener(clickListener);
        rebootButton.setOnClickListener(clickListener);
        recoveryButton.setOnClickListener(clickListener);
        safeModeButton.setOnClickListener(clickListener);
        shutdownButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        confirmCheckBox.setOnClickListener(clickListener);
        DialogLayout.setDialogScreenWidth(this);
    }

    /**
     * Runs from both onBackPressed and onDestroy, so it can run twice for one activity; both steps
     * only reset state.
     */
    private void cleanup() {
        activityHolder.clear();
        AppState.currentActivityName = null;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super.onBackPressed, after clearing the shared
        // state.
        cleanup();
        SystemActivity.this.finish();
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload flag is consumed once, so one request causes one layout refresh.
        if (AppState.reloadRequested) {
            AppState.reloadRequested = false;
            refreshLayout();
        } else {
            // The refresh task is started only while root access is not yet known to be available.
            if (!AppState.isRooted) {
                TaskRunner2.execute(new ActivityRefreshTask(this));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Publishes the focus state in AppState for code outside this activity.
        AppState.hasWindowFocus = hasFocus;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the finish flag from the intent; if the extra is absent, the default false selects
        // the plain dismiss branch.
        boolean finishActivity = intent.getBooleanExtra(getString(R.string.code_task_finish), false);

        // Both branches dismiss the progress dialog; the true branch also shows the
        // unsupported-function notice, whose OK button does nothing further.
        if (finishActivity) {
            DialogHelper.dismissAfterDelay(dialog);

            DialogHelper.showOkDialog(SystemActivity.this, null,
        			LinkOpener.parseHtml(getString(R.string.unsupport_function)),
        			() -> noOp());
        } else {
            DialogHelper.dismissAfterDelay(dialog);
        }
    }

    /**
     * Show a progress dialog and run a command.
     *
     * @param command command to run
     */
    private void runCommandWithDialog(final String command) {
        // The dialog is stored so that a later onNewIntent can dismiss it once the command reports
        // back.
        dialog = DialogHelper.showProgressDialog(this);
        executeCommand(command);
    }

    /**
     * Execute a command in the background.
     *
     * @param command command to run
     */
    private static void executeCommand(final String command) {
        // Static and independent of any dialog, so it serves both the unconfirmed path and
        // runCommandWithDialog.
        TaskRunner2.execute(new CommandTask(command));
    }

    private void refreshLayout() {
        layoutRefresher.refresh(this);
    }

    /**
     * Empty callback for the OK button of the unsupported-function notice.
     */
    private static void noOp() {}

    /*Updatable*/
    @Override
    public final void update() {
        // Every action control follows AppState.isRooted, so no action starts without root
        // access. Cancel and help stay usable.
        confirmCheckBox.setEnabled(AppState.isRooted);
        bootloaderButton.setEnabled(AppState.isRooted);
        downloadButton.setEnabled(AppState.isRooted);
        hotRebootButton.setEnabled(AppState.isRooted);
        rebootButton.setEnabled(AppState.isRooted);
        recoveryButton.setEnabled(AppState.isRooted);
        safeModeButton.setEnabled(AppState.isRooted);
        shutdownButton.setEnabled(AppState.isRooted);
    }

    /**
     * Run the selected system action, asking for confirmation first when enabled.
     *
     * @param activity the system activity
     * @param action index of the system action
     */
    static void performSystemAction(SystemActivity activity, int action) {
        // An empty list means the index has no entries, and the method returns without doing
        // anything.
        List<String> actions = RebootOptions.getRebootActionEntries(activity, action);

        if (actions.size() > 0) {
            // First entry is the message shown, second one the command to run.
            String message = actions.get(0);
            // A non-empty list is read at index 0 for the message and index 1 for the command, so
            // it must hold at least two entries.
            String commandEntry = actions.get(1);
            String confirmation = activity.getString(R.string.confirmation);

            try {
                // Appends a shell exit that runs only when the command succeeds; for an entry of
                // "reboot", the command becomes "reboot && exit" followed by AppState.exitSuffix.
                String command = commandEntry + " && exit" + AppState.exitSuffix;

                // With confirmation on, the command runs only from the dialog's accept callback,
                // and a progress dialog is shown for it. With confirmation off, it runs at once
                // with no dialog.
                if (activity.confirmCheckBox.isChecked()) {
                    DialogHelper.showConfirmDialog(activity, confirmation,
                            LinkOpener.parseHtml(message),
                            () -> activity.runCommandWithDialog(command));
                    return;
                }

                executeCommand(command);
                return;
            } catch (NullPointerException e) {
                LogUtil.log("NullPointerException: "
                		+ e.fillInStackTrace());
                return;
            }
        }
    }
}
