/*
 * Lets the user pick one of six radio options, labelled from "never" to "every 5 minutes", and
 * saves the chosen child index to preferences when OK is pressed. The pending choice lives in the
 * static AppState fields initialSelection and currentSelection. The check listener, the
 * instance-state callbacks and the exit paths all read or write these two fields, and a change
 * counts as pending whenever they differ. OK stays disabled until they differ, and leaving with a
 * pending change asks for confirmation first. Saving or confirming the discard resets both fields
 * to -1, so the next launch reloads the choice from preferences.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Context;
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

import tree.ActivityReloader;
import tree.AppState;
import tree.CpuInfo;
import tree.CpuInfoTask;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.Preferences;
import tree.SdkVersion;
import tree.TaskRunner2;
import tree.ThemeHelper;

public class ProcessorActivity extends LocaleActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the current radio index and
     * onRestoreInstanceState reads it back.
     */
    private final String stateKey = "field1";
    private final ActivityReloader updater = new ActivityReloader();

    private Context context;
    private ScrollView functionScroll;
    private RadioGroup optionGroup;
    private RadioButton neverButton;
    private RadioButton every5SecondsButton;
    private RadioButton every15SecondsButton;
    private RadioButton every30SecondsButton;
    private RadioButton every1MinuteButton;
    private RadioButton every5MinutesButton;
    private Button cancelButton;
    private Button helpButton;
    private Button okButton;
    private AlertDialog confirmDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshState();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        ThemeHelper.applyTheme(this, 1);
        super.onCreate(savedInstanceState);

        IntegrityChecker.scheduleIntegrityCheck(this);

        // Static record of the visible screen, cleared again on back press and in onDestroy.
        AppState.currentActivityName = getClass().getSimpleName();

        context = this;
        AppState.windowFocused = true;

        setContentView(R.layout.activity_cpu);

        if (SdkVersion.isSdkAbove10()) {
            // Guarded because the call needs a newer SDK; it stops a touch outside the window from
            // finishing the activity and skipping the discard prompt.
            setFinishOnTouchOutside(false);
        }

        ImageView logoImage = (ImageView) findViewById(R.id.ivLogo);
        Drawable logoDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_cpu);
        DrawableUtils.tintBlue(logoDrawable);
        logoImage.setImageDrawable(logoDrawable);

        functionScroll = (ScrollView) findViewById(R.id.svFunction);
        optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
        neverButton = (RadioButton) findViewById(R.id.rb1);
        every5SecondsButton = (RadioButton) findViewById(R.id.rb2);
        every15SecondsButton = (RadioButton) findViewById(R.id.rb3);
        every30SecondsButton = (RadioButton) findViewById(R.id.rb4);
        every1MinuteButton = (RadioButton) findViewById(R.id.rb5);
        every5MinutesButton = (RadioButton) findViewById(R.id.rb6);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        helpButton = (Button) findViewById(R.id.btnHelp);
        okButton = (Button) findViewById(R.id.btnOK);

        cancelButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        optionGroup.setOnCheckedChangeListener(checkListener);

        String neverText = getString(R.string.never);
        neverButton.setText(neverText);

        // Labels are built at run time from localized words around the interval number, for
        // example "every" + " 15 " + "seconds".
        String every5SecondsText = getString(R.string.every) + " 5 " + getString(R.string.time_seconds);
        every5SecondsButton.setText(every5SecondsText);

        String every15SecondsText = getString(R.string.every) + " 15 " + getString(R.string.time_seconds);
        every15SecondsButton.setText(every15SecondsText);

        String every30SecondsText = getString(R.string.every) + " 30 " + getString(R.string.time_seconds);
        every30SecondsButton.setText(every30SecondsText);

        String every1MinuteText = getString(R.string.every) + " 1 " + getString(R.string.time_minute);
        every1MinuteButton.setText(every1MinuteText);

        String every5MinutesText = getString(R.string.every) + " 5 " + getString(R.string.time_minutes);
        every5MinutesButton.setText(every5MinutesText);

        // With no pending change the saved preference is loaded; with one, kept in AppState across
        // recreation, the choice is left for onRestoreInstanceState to check again.
        if (!hasChanges()) {
            restoreSelection();
        }
        // Forced off after restoreSelection because checking a button there fires checkListener
        // before the baseline is recorded, which can briefly enable OK.
        setOkEnabled(false);

        scrollToChecked();

        DialogLayout.setDialogScreenWidth(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent.
            int recallChecked = savedInstanceState.getInt(stateKey);
            selectOption(recallChecked);
            // selectOption fires checkListener, which has already updated currentSelection, so OK
            // here reflects whether the restored choice differs from the baseline.
            setOkEnabled(hasChanges());
            scrollToChecked();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(stateKey, AppState.currentSelection);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        AppState.currentActivityName = null;
        maybeConfirmExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.currentActivityName = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (confirmDialog != null) {
            // Dismissed on pause so the dialog is not left attached to a window that may be
            // destroyed; dropping the reference lets a later exit build a fresh one.
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed here, so one request triggers exactly one reload.
        if (AppState.reloadRequested) {
            AppState.reloadRequested = false;
            refreshState();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppState.windowFocused = hasFocus;
    }

    private void restoreSelection() {
        // Defaults to -1 when nothing is stored; selectOption then does nothing because getChildAt
        // returns null for a negative index, leaving no button checked.
        int value = Preferences.getInt2(this, getString(R.string.code_cpu), -1);
        selectOption(value);

        // Both fields get the same index, so hasChanges is false right after loading.
        AppState.initialSelection = getCheckedIndex();
        AppState.currentSelection = getCheckedIndex();
    }

    private void setOkEnabled(boolean enabled) {
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }

    private void selectOption(int position) {
        // Positions outside the group, such as -1 or an index past the last child, are ignored.
        if (optionGroup != null && optionGroup.getChildAt(position) != null) {
            RadioButton button = (RadioButton) optionGroup.getChildAt(position);
            button.setChecked(true);
        }
    }

    /**
     * Turns the checked button's view id into its position among the group's children, the form
     * kept in preferences and AppState.
     */
    private int getCheckedIndex() {
        int checkedId = optionGroup.getCheckedRadioButtonId();
        View radioButton = optionGroup.findViewById(checkedId);
        return optionGroup.indexOfChild(radioButton);
    }

    private static boolean hasChanges() {
        // Example: preference loaded as 2, user checks child 4, so 2 != 4 and a change is pending.
        return AppState.initialSelection != AppState.currentSelection;
    }

    private void maybeConfirmExit() {
        if (ProcessorActivity.hasChanges()) {
            // Confirming resets the baseline so the next onCreate reloads from preferences;
            // declining keeps the pending choice and the screen.
            confirmDialog = DialogHelper.showConfirmDialog(
                    context,
                    context.getString(R.string.confirmation),
                    LinkOpener.parseHtml(context.getString(R.string.prompt_discard)),
                    new Runnable() {
                        public void run() {
                            AppState.initialSelection = -1;
                            AppState.currentSelection = -1;
                            finish();
                        }
                    }
            );

        } else {
            finish();
        }
    }

    private void scrollToChecked() {
        optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
        int checkedId = optionGroup.getCheckedRadioButtonId();
        View radioButton = optionGroup.findViewById(checkedId);
        // Scrolls the options so the checked button is in view; runs after the initial load and
        // after state restoration.
        DialogLayout.scrollToChecked(functionScroll, optionGroup, radioButton);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (clickedView == cancelButton) {
                maybeConfirmExit();

            } else if (clickedView == helpButton) {
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_cpu));

            } else if (clickedView == okButton) {
                int checkedId = optionGroup.getCheckedRadioButtonId();
                View radioButton = optionGroup.findViewById(checkedId);
                int checkedIndex = optionGroup.indexOfChild(radioButton);

                // The stored value is the child index, 0 for "never" through 5 for "every 5
                // minutes", the same form restoreSelection reads back.
                Preferences.putInt2(ProcessorActivity.this, getString(R.string.code_cpu), checkedIndex);

                // The task is started only after the preference is written, and it is given the
                // current CPU-report enabled flag.
                TaskRunner2.execute(new CpuInfoTask(ProcessorActivity.this, CpuInfo.isCpuReportEnabled(ProcessorActivity.this)));

                // Resetting both to -1 marks the choice as committed, so the next launch reloads
                // from preferences rather than keeping this pending state.
                AppState.initialSelection = -1;
                AppState.currentSelection = -1;

                finish();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Runs for user taps and for programmatic checks alike, so every selectOption call
            // also updates currentSelection.
            AppState.currentSelection = getCheckedIndex();
            ProcessorActivity.this.setOkEnabled(ProcessorActivity.hasChanges());
        }
    };

    private void refreshState() {
        // Used after configuration changes and when AppState.reloadRequested is set on resume.
        updater.reload(this);
    }
}
