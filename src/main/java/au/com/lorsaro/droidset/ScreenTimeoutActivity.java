/*
 * Shows a dialog where the user picks a screen-off timeout from a fixed set of radio options and
 * writes the pick to system settings on OK. The choice is tracked in shared AppState as the
 * radio's child index: committedValue holds what saveState captured and pendingValue the last
 * accepted click. hasChanges compares the two to enable OK and to decide whether Cancel asks
 * before discarding. A system timeout that matches no option is shown in an extra radio that
 * cannot be chosen. On OK the id in selectedRadioId is mapped to milliseconds and stored in system
 * settings, in a preference and in AppState.savedTimeout.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import tree.DisplaySettings;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.PrefAccessor;
import tree.ScreenTimeoutTask;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;

@SuppressWarnings("deprecation")
public class ScreenTimeoutActivity extends LocaleActivity implements Updatable {

	private Context context;
	private final ActivityTracker activityTracker = ActivityTracker
			.getInstance();
	private ImageView logoView;
	/**
	 * Visible and checked only when the current system timeout matches none of the fixed options.
	 */
	private RadioButton customRadio;
	private RadioButton neverExpireRadio;
	private RadioButton fifteenSecRadio;
	private RadioButton thirtySecRadio;
	private RadioButton oneMinRadio;
	private RadioButton twoMinRadio;
	private RadioButton fiveMinRadio;
	private RadioButton tenMinRadio;
	private RadioButton thirtyMinRadio;
	private RadioButton oneHourRadio;
	private Button helpButton;
	private Button okButton;
	private Button cancelButton;
	private RadioGroup radioGroup;
	private AlertDialog confirmDialog;

	private ScrollView scrollView;

	private final ActivityReloader reloader = new ActivityReloader();

	/**
	 * Bundle key for the pending radio index.
	 */
	private final String stateKey = "field1";
	/**
	 * View id of the last accepted choice, which OK maps to milliseconds. While it is still 0,
	 * none of OK's branches match and the timeout stays 0.
	 */
	private int selectedRadioId = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-registers this instance as the tracked activity before handing it to the reloader.
		activityTracker.activity = this;
		reload();
	}

	@SuppressWarnings("AccessStaticViaInstance")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.currentActivityName = this.getClass().getSimpleName();
		context = this;
		activityTracker.activity = this;
		AppState.windowFocused = true;

		if (savedInstanceState == null) {
			// Only a fresh start clears the dirty flag.
			AppState.timeoutDirty = false;
		}

		setContentView(R.layout.activity_screen_timeout);

		if (SdkVersion.isSdkAbove10()) {
			setFinishOnTouchOutside(false);
		}

		logoView = (ImageView) findViewById(R.id.ivLogo);
		Drawable color_drawable = DrawableUtils.getDrawable2(this,
				R.drawable.ic_timeout);
		DrawableUtils.tintBlue(color_drawable);
		logoView.setImageDrawable(color_drawable);

		scrollView = (ScrollView) findViewById(R.id.svFunction);
		radioGroup = (RadioGroup) findViewById(R.id.rgOptions);

		customRadio = (RadioButton) findViewById(R.id.rb0);
		neverExpireRadio = (RadioButton) findViewById(R.id.rb1);
		fifteenSecRadio = (RadioButton) findViewById(R.id.rb2);
		thirtySecRadio = (RadioButton) findViewById(R.id.rb3);
		oneMinRadio = (RadioButton) findViewById(R.id.rb4);
		twoMinRadio = (RadioButton) findViewById(R.id.rb5);
		fiveMinRadio = (RadioButton) findViewById(R.id.rb6);
		tenMinRadio = (RadioButton) findViewById(R.id.rb7);
		thirtyMinRadio = (RadioButton) findViewById(R.id.rb8);
		oneHourRadio = (RadioButton) findViewById(R.id.rb9);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);

		logoView.setOnLongClickListener(longClickListener);
		radioGroup.setOnCheckedChangeListener(checkedListener);

		int timeout = DisplaySettings.getScreenTimeout(this);

		// A value isValidTimeout rejects is shown with its duration text and checked. Otherwise
		// that radio is hidden with GONE and takes no space.
		if (!DisplaySettings.isValidTimeout(timeout)) {
			String customText = DisplaySettings.getTimeoutDurationText(this)
					+ " (" + getString(R.string.btn_add) + ")";
			customRadio.setText(customText);
			customRadio.setChecked(true);
			customRadio.setVisibility(View.VISIBLE);
		} else {
			customRadio.setText("");
			customRadio.setChecked(false);
			customRadio.setVisibility(View.GONE);
		}

		String neverExpire = getString(R.string.screen_timeout_never_expire);

		neverExpireRadio.setText(neverExpire);
		// Each label is the number, a space and the localized unit, for example 15 followed by the
		// seconds text.
		String fifteenSecText = 15 + " " + getString(R.string.time_seconds);
		fifteenSecRadio.setText(fifteenSecText);
		String thirtySecText = 30 + " " + getString(R.string.time_seconds);
		thirtySecRadio.setText(thirtySecText);
		String oneMinText = 1 + " " + getString(R.string.time_minute);
		oneMinRadio.setText(oneMinText);
		String twoMinsText = 2 + " " + getString(R.string.time_minutes);
		twoMinRadio.setText(twoMinsText);
		String fiveMinsText = 5 + " " + getString(R.string.time_minutes);
		fiveMinRadio.setText(fiveMinsText);
		String tenMinsText = 10 + " " + getString(R.string.time_minutes);
		tenMinRadio.setText(tenMinsText);
		String thirtyMinsText = 30 + " " + getString(R.string.time_minutes);
		thirtyMinRadio.setText(thirtyMinsText);
		String oneHourText = 1 + " " + getString(R.string.time_hour);
		oneHourRadio.setText(oneHourText);

		// With pending edits, as after recreation, the pending index is checked again. Otherwise
		// the system value is loaded, both copies are set from it, and OK is disabled.
		if (hasChanges()) {
			selectIndex(AppState.pendingValue);
		} else {
			loadSettings();
			saveState();
			setOkEnabled(false);
		}

		// Scrolls so that the checked option is in view.
		refreshRadioGroup();
		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Checking by index fires checkedListener, which updates selectedRadioId and
			// pendingValue while windowFocused is true.
			selectIndex(savedInstanceState.getInt(stateKey));
			setOkEnabled(hasChanges());
			refreshRadioGroup();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the pending index from AppState rather than reading the group.
		savedInstanceState.putInt(stateKey, AppState.pendingValue);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void clearTracking() {
		activityTracker.clear();
		AppState.currentActivityName = null;
	}

	@Override
	public void onBackPressed() {
		// Tracking is cleared before the prompt, so it is cleared even if the user then chooses to
		// stay.
		clearTracking();
		confirmExit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearTracking();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A reload requested elsewhere is consumed here, so the next resume does not reload again.
		if (AppState.reloadRequested) {
			AppState.reloadRequested = false;
			reload();
			return;
		}
	}

	// --------------

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// checkedListener ignores clicks while this flag is false, and the OK task receives it.
		AppState.windowFocused = hasFocus;
	}

	@Override
	public final void update() {
		// Reloads whether or not edits are pending, so an outside call replaces an unsaved pick.
		loadSettings();
		saveState();
	}

	private void loadSettings() {
		// First copies AppState.savedTimeout into the preference, then checks the radio for the
		// system timeout. A value matching no option leaves the current check as it is.
		PrefAccessor.setTimeoutValue(this, AppState.savedTimeout);

		selectRadioForTimeout(DisplaySettings.getScreenTimeout(this));
	}

	private void setOkEnabled(boolean enabled) {
		if (okButton != null) {
			okButton.setEnabled(enabled);
		}
	}

	// ------

	private static void resetSaved() {
		// Both copies at -1 mean no pending change, so the next onCreate loads from system
		// settings.
		AppState.committedValue = -1;
		AppState.pendingValue = -1;
	}

	private static boolean hasChanges() {
		// Compares child indices, not milliseconds; for example, committed 3 and pending 5 enable
		// OK.
		return AppState.committedValue != AppState.pendingValue;
	}

	private void saveState() {
		final int value = getSelectedIndex();
		AppState.committedValue = value;
		AppState.pendingValue = value;
	}

	private void confirmExit() {
		// With pending edits the user must confirm the discard; the Runnable resets state and
		// finishes only on confirmation.
		if (hasChanges()) {
			confirmDialog = DialogHelper.showConfirmDialog(context,
					context.getString(R.string.confirmation),
					LinkOpener.parseHtml(context
							.getString(R.string.prompt_discard)),
					new Runnable() {
						@Override
						public void run() {
							resetSaved();
							ScreenTimeoutActivity.this.finish();
						}
					});
		} else {
			resetSaved();
			finish();
		}
	}

	// -------------------------
	// Listeners
	// -------------------------

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@TargetApi(Build.VERSION_CODES.M)
		public void onClick(View v) {

			if (v == cancelButton) {
				confirmExit();
				return;
			}

			else if (v == helpButton) {
				LinkOpener.showHelpPrompt(context,
						context.getString(R.string.html_site_screen_timeout));
				return;
			}

			else if (v == okButton) {
				// Above API 22, writing system settings needs the user's grant. Without it the
				// grant screen opens and the dialog stays open.
				if (SdkVersion.isSdkAbove22()
						&& !Settings.System.canWrite(context)) {
					SettingsLauncher.openWriteSettings(context);
				} else {
					// Maps the id to milliseconds; for example, rb5 gives 1000*60*2 = 120000, and
					// rb1 takes AppState.noScreenTimeout.
					int timeout = 0;
					if (selectedRadioId == R.id.rb1) {
						timeout = AppState.noScreenTimeout;
					} else if (selectedRadioId == R.id.rb2) {
						timeout = 1000 * 15;
					} else if (selectedRadioId == R.id.rb3) {
						timeout = 1000 * 30;
					} else if (selectedRadioId == R.id.rb4) {
						timeout = 1000 * 60;
					} else if (selectedRadioId == R.id.rb5) {
						timeout = 1000 * 60 * 2;
					} else if (selectedRadioId == R.id.rb6) {
						timeout = 1000 * 60 * 5;
					} else if (selectedRadioId == R.id.rb7) {
						timeout = 1000 * 60 * 10;
					} else if (selectedRadioId == R.id.rb8) {
						timeout = 1000 * 60 * 30;
					} else if (selectedRadioId == R.id.rb9) {
						timeout = 1000 * 60 * 60;
					}

					// Above API 16 the never-expire choice is written to the system as
					// 1000*60*1440 = 86400000 ms, while the preference and savedTimeout still get
					// noScreenTimeout.
					if (SdkVersion.isSdkAbove16()
							&& selectedRadioId == R.id.rb1) {
						DisplaySettings.setScreenTimeout(
								ScreenTimeoutActivity.this, 1000 * 60 * 1440);
					} else {
						DisplaySettings.setScreenTimeout(
								ScreenTimeoutActivity.this, timeout);
					}
					PrefAccessor.setTimeoutValue(ScreenTimeoutActivity.this,
							timeout);
					AppState.savedTimeout = timeout;

					// Clears pending state, then starts the task with the focus flag before
					// finishing.
					resetSaved();
					TaskRunner2.execute(new ScreenTimeoutTask(context, AppState.windowFocused));
					finish();
				}
				return;
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (v == logoView) {
				SettingsLauncher.openDisplaySettings(context);
			}
			return true;
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// ignore custom selection
			if (checkedId == R.id.rb0 || !AppState.windowFocused) {
				setOkEnabled(false);
				return;
			}
			selectedRadioId = checkedId;
			// The pending value is the child index in the group, which is what hasChanges and the
			// saved bundle use.
			AppState.pendingValue = getSelectedIndex();
			AppState.timeoutDirty = hasChanges();
			setOkEnabled(hasChanges());
		}
	};

	// ---------------------

	private int getSelectedIndex() {
		// Turns the checked id into its position among the group's children.
		View checkedRadioButton = radioGroup.findViewById(radioGroup
				.getCheckedRadioButtonId());
		return radioGroup.indexOfChild(checkedRadioButton);
	}

	private void selectIndex(int index) {

		// An index with no child, such as the -1 sentinel or one past the end, checks nothing.
		if (radioGroup != null && radioGroup.getChildAt(index) != null) {
			((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
		}
	}

	private void selectRadioForTimeout(int timeout) {
		// Matching is on exact milliseconds; any other value checks nothing here.
		if (timeout == 1000 * 15) {
			fifteenSecRadio.setChecked(true);

		} else if (timeout == 1000 * 30) {
			thirtySecRadio.setChecked(true);

		} else if (timeout == 1000 * 60) {
			oneMinRadio.setChecked(true);

		} else if (timeout == 1000 * 60 * 2) {
			twoMinRadio.setChecked(true);

		} else if (timeout == 1000 * 60 * 5) {
			fiveMinRadio.setChecked(true);

		} else if (timeout == 1000 * 60 * 10) {
			tenMinRadio.setChecked(true);

		} else if (timeout == 1000 * 60 * 30) {
			thirtyMinRadio.setChecked(true);

		} else if (timeout == 1000 * 60 * 60) {
			oneHourRadio.setChecked(true);

		}

		else if (timeout == AppState.noScreenTimeout || timeout == 1000 * 60 * 1440) {
			neverExpireRadio.setChecked(true);
		}
	}

	private void refreshRadioGroup() {
		// Looks the group up again before scrolling to its checked child.
		radioGroup = (RadioGroup) findViewById(R.id.rgOptions);
		View checkedRadioButton = radioGroup.findViewById(radioGroup
				.getCheckedRadioButtonId());
		DialogLayout.scrollToChecked(scrollView, radioGroup, checkedRadioButton);
	}

	private void reload() {
		reloader.reload(this);
	}

}
