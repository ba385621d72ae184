/*
 * Lets the user pick one of five auto-sync options in a radio group and save it. The choice is
 * tracked as a child index in the static AppState.savedOption and AppState.selectedOption fields,
 * which BatteryActivity uses too, and OK is enabled only while the two differ. onSaveInstanceState
 * and onRestoreInstanceState carry the selection across recreation. resetSettings sets both fields
 * to -1 whenever the dialog closes, so the next opening reads the preference again. Confirming
 * writes the preference, starts MainActivity with the choice as extras and runs a SyncTask through
 * TaskRunner2.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.Preferences;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.SyncTask;
import tree.TaskRunner2;
import tree.ThemeHelper;

public class AutoSyncActivity extends LocaleActivity {

	/**
	 * Bundle key under which the selected index is kept across recreation.
	 */
	private final String stateKey = "field1";

	private final ActivityTracker activityTracker = ActivityTracker.getInstance();
	private final ActivityReloader themeHelper = new ActivityReloader();

	private Button cancelButton;
	private Button helpButton;
	private Button okButton;

	private RadioGroup optionGroup;
	private RadioButton option1, option2, option3, option4, option5;

	private ScrollView scrollView;
	private ImageView logoView;

	private Context context;
	private AlertDialog dialog;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View view) {
			if (view == cancelButton) {
				confirmDiscard();
			}
			else if (view == helpButton) {
				LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_auto_sync));
			}
			else if (view == okButton) {
				// The stored value is the child position, not the view id, so the order of rb1 to
				// rb5 in the layout decides what each saved number means.
				final int position = optionGroup.indexOfChild(getCheckedOption());
				Preferences.putInt2(AutoSyncActivity.this, getString(R.string.code_autosync), position);

				final Intent intent = new Intent(AutoSyncActivity.this, MainActivity.class);
				// MainActivity receives a boolean extra marking the auto-sync origin and the same
				// index that was just stored.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(getString(R.string.code_intent_extra_auto_sync_activity), true);
				final int extra1 = optionGroup.indexOfChild(getCheckedOption());
				intent.putExtra(getString(R.string.code_intent_extra_auto_sync_parcel_1), extra1);
				startActivity(intent);

				// Background tasks
				TaskRunner2.execute(new SyncTask(AutoSyncActivity.this));

				// Both shared fields go back to -1, so a later opening sees no pending change and
				// loads the preference.
				resetSettings();
				finish();
			}
		}

	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View view) {
			if (view == logoView) {
				SettingsLauncher.openSyncSettings(context);
			}

			// Returning true consumes the long click, so it does not also count as a normal click.
			return true;
		}

	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		activityTracker.activity = this;
		applyTheme();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		// Records this class's simple name in AppState; resetState clears it again on stop or
		// back.
		AppState.currentActivityName = this.getClass().getSimpleName();
		this.context = this;
		activityTracker.activity = this;
		// Treated as focused from the start; onWindowFocusChanged updates the flag afterwards.
		AppState.windowFocused = true;

		setContentView(R.layout.activity_autosync);
		if (SdkVersion.isSdkAbove10()) {
			this.setFinishOnTouchOutside(false);
		}

		logoView = (ImageView) findViewById(R.id.ivLogo);
		final Drawable logoDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_sync);
		DrawableUtils.tintBlue(logoDrawable);
		logoView.setImageDrawable(logoDrawable);

		scrollView = (ScrollView) findViewById(R.id.svFunction);
		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
		option1 = (RadioButton) findViewById(R.id.rb1);
		option2 = (RadioButton) findViewById(R.id.rb2);
		option3 = (RadioButton) findViewById(R.id.rb3);
		option4 = (RadioButton) findViewById(R.id.rb4);
		option5 = (RadioButton) findViewById(R.id.rb5);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);

		logoView.setOnLongClickListener(longClickListener);

		// The listener is attached before selectOption below, so checking an option in code
		// already updates selectedOption and the OK button.
		optionGroup.setOnCheckedChangeListener(checkedListener);
		option1.setText(getString(R.string.autosync_option_1));
		option2.setText(getString(R.string.autosync_option_2));
		option3.setText(getString(R.string.autosync_option_3));
		option4.setText(getString(R.string.autosync_option_4));
		option5.setText(getString(R.string.manually));

		// When the shared fields differ, an earlier instance left an unsaved selection, and that
		// index is checked again.
		if (hasChanges()) {
			selectOption(AppState.selectedOption);
		}
		else {
			final String prefName = this.getString(R.string.code_autosync);
			// Falls back to index 0 when no preference is stored. Example: with the fields at -1
			// and a stored 3, selectOption(3) fires the listener, which sets selected to 3 and
			// enables OK; the next lines set saved to 3 as well and disable OK again.
			final int savedOption = Preferences.getInt2(this, prefName, 0);
			selectOption(savedOption);
			AppState.savedOption = getCheckedIndex();
			AppState.selectedOption = getCheckedIndex();
			setConfirmEnabled(false);
		}

		refreshOptions();

		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Runs after onCreate: it checks the index saved by onSaveInstanceState again, then
			// sets OK from the shared fields.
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

	private void resetState() {
		activityTracker.clear();
		AppState.currentActivityName = null;
	}

	@Override
	public void onBackPressed() {
		// Clears the tracker and the activity name before confirmDiscard runs; if the user cancels
		// the prompt, the activity stays open.
		resetState();
		confirmDiscard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		resetState();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes any open discard prompt when the activity pauses and drops the reference to it.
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

	private void selectOption(final int index) {
		// getChildAt returns null for an index outside the group, such as -1 after resetSettings
		// or 5 with five options, and then nothing is checked.
		if (optionGroup != null && optionGroup.getChildAt(index) != null) {
			((RadioButton) optionGroup.getChildAt(index)).setChecked(true);
		}
	}

	private static boolean hasChanges() {
		return AppState.savedOption != AppState.selectedOption;
	}

	/**
	 * With nothing checked, getCheckedRadioButtonId is -1, findViewById then returns null, and
	 * indexOfChild(null) gives -1.
	 */
	private int getCheckedIndex() {
		final RadioGroup rg = optionGroup;
		final int groupId = rg.getCheckedRadioButtonId();
		final View view = rg.findViewById(groupId);

		return rg.indexOfChild(view);
	}

	private void setConfirmEnabled(final boolean flag) {
		if (okButton != null) {
			okButton.setEnabled(flag);
		}
	}

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
			// Example: with saved at 2, tapping the fourth option sets selected to 3 and enables
			// OK; tapping the third again gives 2 == 2 and disables it.
			AppState.selectedOption = getCheckedIndex();
			setConfirmEnabled(hasChanges());
		}
	};

	private static void resetSettings() {
		AppState.savedOption = -1;
		AppState.selectedOption = -1;
	}

	/**
	 * With no pending change the dialog closes at once; otherwise a prompt appears, and only its
	 * confirm action resets the shared fields and finishes.
	 */
	private void confirmDiscard() {
		if (hasChanges()) {
			dialog = DialogHelper.showConfirmDialog(
					context,
					context.getString(R.string.confirmation),
					LinkOpener.parseHtml(context.getString(R.string.prompt_discard)),
					() -> discardAndFinish());
		}
		else {
			resetSettings();
			finish();
		}
	}

	private void discardAndFinish() {
		resetSettings();
		finish();
	}

	private View getCheckedOption() {
		final RadioGroup rg = optionGroup;
		return rg.findViewById(rg.getCheckedRadioButtonId());
	}

	private void refreshOptions() {
		// Looks up the group again, then passes the scroll view, the group and the checked button
		// (null if none is checked) to DialogLayout.scrollToChecked.
		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
		final View checked = optionGroup.findViewById(optionGroup.getCheckedRadioButtonId());
		DialogLayout.scrollToChecked(scrollView, optionGroup, checked);
	}

	private void applyTheme() {
		themeHelper.reload(this);
	}
}
