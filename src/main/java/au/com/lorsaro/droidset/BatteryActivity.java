/*
 * Lets the user choose, in a nine-option radio group, an interval from never to every two hours.
 * It uses the same static AppState.savedOption and AppState.selectedOption pair as
 * AutoSyncActivity: OK is enabled only while they differ, and resetSettings sets both to -1 when
 * the dialog closes. Confirming stores the checked child index through PrefAccessor.setBattery. It
 * then runs a BatteryTask, passing whether BatteryInfo reports the feature enabled.
 * onSaveInstanceState and onRestoreInstanceState keep the selection across recreation, and onPause
 * dismisses any open discard prompt.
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
import tree.BatteryInfo;
import tree.BatteryTask;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.PrefAccessor;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.TaskRunner2;
import tree.ThemeHelper;

public class BatteryActivity extends LocaleActivity {

	/**
	 * Bundle key for the selected index across recreation.
	 */
	private final String stateKey = "field1";

	private final ActivityReloader themeHelper = new ActivityReloader();

	private Button cancelButton;
	private Button helpButton;
	private Button okButton;

	private RadioGroup optionGroup;
	private ImageView logoView;
	private ScrollView scrollView;
	private RadioButton option1, option2, option3, option4, option5, option6, option7,
			option8, option9;

	private Context context;
	private AlertDialog dialog;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View view) {
			if (view == cancelButton) {
				confirmDiscard();
			}
			else if (view == helpButton) {
				LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_battery));
			}
			else if (view == okButton) {
				final int checkedId = optionGroup.getCheckedRadioButtonId();
				// The stored value is the position in the group; for example, the "every 5
				// minutes" option is child 4.
				final int battery = optionGroup.indexOfChild(optionGroup.findViewById(checkedId));
				PrefAccessor.setBattery(BatteryActivity.this, battery);

				// Background tasks
				final boolean enabled = BatteryInfo.isReportingEnabled(context);
				TaskRunner2.execute(new BatteryTask(BatteryActivity.this, enabled));

				// Both shared fields go back to -1, so the next opening has no pending change and
				// loads the stored index.
				resetSettings();
				finish();
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View view) {
			if (view == logoView) {
				SettingsLauncher.openBatteryUsageSettings(context);
			}

			return true;
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Unlike AutoSyncActivity, there is no ActivityTracker to update here; only the theme
		// reload runs.
		super.onConfigurationChanged(newConfig);
		applyTheme();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		// Records this class's simple name in AppState; onBackPressed and onDestroy set it back to
		// null.
		AppState.currentActivityName = this.getClass().getSimpleName();
		this.context = this;
		AppState.windowFocused = true;

		setContentView(R.layout.activity_battery);
		if (SdkVersion.isSdkAbove10()) {
			this.setFinishOnTouchOutside(false);
		}

		logoView = (ImageView) findViewById(R.id.ivLogo);

		final Drawable logoDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_battery);
		DrawableUtils.tintBlue(logoDrawable);
		logoView.setImageDrawable(logoDrawable);

		scrollView = (ScrollView) findViewById(R.id.svFunction);
		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
		option1 = (RadioButton) findViewById(R.id.rb1);
		option2 = (RadioButton) findViewById(R.id.rb2);
		option3 = (RadioButton) findViewById(R.id.rb3);
		option4 = (RadioButton) findViewById(R.id.rb4);
		option5 = (RadioButton) findViewById(R.id.rb5);
        option6 = (RadioButton) findViewById(R.id.rb6);
        option7 = (RadioButton) findViewById(R.id.rb7);
        option8 = (RadioButton) findViewById(R.id.rb8);
        option9 = (RadioButton) findViewById(R.id.rb9);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);

		logoView.setOnLongClickListener(longClickListener);

		// Attached before selectOption is called below, so checking an option in code also updates
		// selectedOption.
		optionGroup.setOnCheckedChangeListener(checkedListener);

        // The labels follow the child order that is stored: 0 never, 1 and 2 every 15 and 30
        // seconds, 3 to 6 every 1, 5, 15 and 30 minutes, 7 every hour, 8 every 2 hours.
        String text = getString(R.string.never);
        option1.setText(text);

        text = getString(R.string.every) + " 15 " + getString(R.string.time_seconds);
        option2.setText(text);

        text = getString(R.string.every) + " 30 " + getString(R.string.time_seconds);
        option3.setText(text);

        text = getString(R.string.every) + " 1 " + getString(R.string.time_minute);
        option4.setText(text);

        text = getString(R.string.every) + " 5 " + getString(R.string.time_minutes);
        option5.setText(text);

        text = getString(R.string.every) + " 15 " + getString(R.string.time_minutes);
        option6.setText(text);

        text = getString(R.string.every) + " 30 " + getString(R.string.time_minutes);
        option7.setText(text);

        // The one-hour label uses time_hour with no number in front of it.
        text = getString(R.string.every) + " " + getString(R.string.time_hour);
        option8.setText(text);

        text = getString(R.string.every) + " 2 " + getString(R.string.time_hours);
        option9.setText(text);


		// The stored index is loaded only when nothing is pending; both fields then take the
		// checked index. When the fields differ, nothing is checked here, and
		// onRestoreInstanceState may check an option later.
		if (!hasChanges()) {
			selectOption(PrefAccessor.getBattery(this));
			AppState.savedOption = getCheckedIndex();
			AppState.selectedOption = getCheckedIndex();
		}
		// OK starts disabled in both cases; the listener enables it once the selection differs
		// from savedOption.
		setConfirmEnabled(false);
		refreshOptions();

		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Runs after onCreate: it checks the saved index again, then enables OK only if it
			// differs from savedOption.
			selectOption(savedInstanceState.getInt(stateKey));
			setConfirmEnabled(hasChanges());
			refreshOptions();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putInt(stateKey, AppState.selectedOption);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// The activity name is cleared even if the user then cancels the discard prompt and stays
		// here.
		AppState.currentActivityName = null;
		confirmDiscard();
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
		// Dismissing on pause means no discard prompt remains open for a paused activity, and the
		// field is cleared.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppState.reloadRequested) {
			AppState.reloadRequested = false;
			applyTheme();
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppState.windowFocused = hasFocus;
	}

	private void setConfirmEnabled(final boolean flag) {
		if (okButton != null) {
			okButton.setEnabled(flag);
		}
	}

	private static boolean hasChanges() {
		return AppState.savedOption != AppState.selectedOption;
	}

	private void selectOption(final int index) {
		// getChildAt returns null outside 0 to 8, for example -1 after resetSettings, and then
		// nothing is checked.
		if (optionGroup != null && optionGroup.getChildAt(index) != null) {
			((RadioButton) optionGroup.getChildAt(index)).setChecked(true);
		}
	}

	private int getCheckedIndex() {
		// With nothing checked, findViewById(-1) returns null and indexOfChild gives -1.
		final RadioGroup rg = optionGroup;
		final int groupId = rg.getCheckedRadioButtonId();
		final View view = rg.findViewById(groupId);

		return rg.indexOfChild(view);
	}

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
			// Example: with saved at 4, tapping "every hour" sets selected to 7 and enables OK;
			// going back to child 4 disables it.
			AppState.selectedOption = getCheckedIndex();
			setConfirmEnabled(hasChanges());
		}
	};

	private static void resetSettings() {
		AppState.savedOption = -1;
		AppState.selectedOption = -1;
	}

	private void confirmDiscard() {
		if (hasChanges()) {
			// The prompt is kept in dialog so onPause can dismiss it; only its confirm action
			// resets the fields and finishes.
			dialog = DialogHelper.showConfirmDialog(
					context,
					context.getString(R.string.confirmation),
					LinkOpener.parseHtml(context.getString(R.string.prompt_discard)),
					new Runnable() {
						@Override
						public final void run() {
							resetSettings();
							finish();
						}
					});
		}
		else {
			resetSettings();
			finish();
		}
	}

	private void refreshOptions() {
		// Looks up the group again and passes the checked button, null if none, to
		// DialogLayout.scrollToChecked with the scroll view.
		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
		final View view = optionGroup.findViewById(optionGroup.getCheckedRadioButtonId());
		DialogLayout.scrollToChecked(scrollView, optionGroup, view);
	}

	private void applyTheme() {
		themeHelper.reload(this);
	}
}
