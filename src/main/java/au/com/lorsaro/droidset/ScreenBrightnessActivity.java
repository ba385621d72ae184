/*
 * Shows a dialog-style screen where the user picks a screen brightness percentage with a slider or
 * ticks automatic brightness. Each choice is previewed on this window only, until OK writes it to
 * system settings. Shared AppState fields hold a committed and a pending copy of both the auto
 * flag and the level, and hasChanges compares them to drive the OK button and the discard prompt.
 * loadSettings must run before saveState so that both copies start equal to the system values. The
 * pending pair is what gets saved across recreation and put back in onRestoreInstanceState, and
 * update refreshes the screen only while nothing is pending.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import tree.ScreenBrightnessTask;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;

@SuppressWarnings("deprecation")
public class ScreenBrightnessActivity extends LocaleActivity implements
		Updatable {

	/**
	 * Holds this activity so the anonymous listeners and the confirm dialog can load strings and
	 * open settings screens.
	 */
	private Context context;
	private final ActivityTracker activityTracker = ActivityTracker
			.getInstance();
	private ImageView logoView;
	/**
	 * The discard prompt while it is shown; onPause dismisses it and drops the reference so it
	 * does not outlive the window.
	 */
	private AlertDialog confirmDialog;
	private TextView brightnessText;
	private SeekBar brightnessSeekBar;
	private CheckBox autoCheckBox;
	private Button helpButton;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Last slider position seen. OK writes this value rather than pendingValue, so with the slider
	 * at 0 it writes 0 while pendingValue records 1.
	 */
	private int currentProgress = 0;
	private final ActivityReloader reloader = new ActivityReloader();

	/**
	 * Bundle keys for the pending auto flag and the pending level kept across recreation.
	 */
	private final String stateKeyAuto = "field1";
	private final String stateKeyValue = "field2";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-registers this instance as the tracked activity before handing it to the reloader.
		activityTracker.activity = this;
		reload();
	}

	@Override
	@SuppressWarnings("AccessStaticViaInstance")
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect for the window the
		// superclass sets up.
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);

		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.currentActivityName = this.getClass().getSimpleName();
		context = this;
		activityTracker.activity = this;
		// Focus is assumed at start; onWindowFocusChanged keeps the flag current afterwards, and
		// the auto-box listener and the OK task read it.
		AppState.windowFocused = true;

		// Only a fresh start clears the dirty flags. On recreation they are kept, so update will
		// not overwrite the user's unsaved edits.
		if (savedInstanceState == null) {
			AppState.brightnessDirty = false;
			AppState.sliderDirty = false;
		}

		setContentView(R.layout.activity_screen_brightness);

		// Where setFinishOnTouchOutside exists, the dialog stays open on outside touches, so an
		// edit is left only through Cancel, back or OK.
		if (SdkVersion.isSdkAbove10()) {
			setFinishOnTouchOutside(false);
		}

		logoView = (ImageView) findViewById(R.id.ivLogo);
		Drawable color_drawable = DrawableUtils.getDrawable2(this,
				R.drawable.ic_brightness);
		DrawableUtils.tintBlue(color_drawable);
		logoView.setImageDrawable(color_drawable);

		autoCheckBox = (CheckBox) findViewById(R.id.cbCustom);
		autoCheckBox.setChecked(DisplaySettings.isAutoBrightness(this));
		autoCheckBox.setText(getString(R.string.screen_brightness_auto));

		brightnessSeekBar = (SeekBar) findViewById(R.id.sbBrightness);
		brightnessText = (TextView) findViewById(R.id.tvBrightness);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		autoCheckBox.setOnClickListener(clickListener);
		logoView.setOnLongClickListener(longClickListener);
		brightnessSeekBar.setOnSeekBarChangeListener(seekListener);

		// With nothing pending (a fresh start, or after commit or discard reset both copies), the
		// controls take the system values and both AppState copies are set from them. With pending
		// edits the widgets are left for onRestoreInstanceState to fill.
		if (!hasChanges()) {
			loadSettings();
			saveState();
		}

		// OK starts disabled; onRestoreInstanceState enables it again when the restored state
		// differs from the committed one.
		setOkEnabled(false);
		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Setting the slider in code reaches onProgressChanged with fromUser false, which
			// previews the level but leaves pendingValue untouched.
			autoCheckBox.setChecked(savedInstanceState.getBoolean(stateKeyAuto));
			brightnessSeekBar.setProgress(savedInstanceState.getInt(stateKeyValue));
			currentProgress = brightnessSeekBar.getProgress();
			updateLabel(currentProgress);
			setOkEnabled(hasChanges());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the pending values from AppState rather than reading the widgets.
		savedInstanceState.putBoolean(stateKeyAuto, AppState.pendingAuto);
		savedInstanceState.putInt(stateKeyValue, AppState.pendingValue);
		super.onSaveInstanceState(savedInstanceState);
	}

	// --------------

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
		AppState.windowFocused = hasFocus;
	}

	@Override
	public final void update() {
		// Refreshes from system settings only when nothing is pending and neither the auto box nor
		// the slider is marked dirty, so an outside call never replaces an unsaved choice.
		if (!hasChanges() && !AppState.brightnessDirty && !AppState.sliderDirty) {
			loadSettings();
			saveState();
		}
	}

	private void loadSettings() {
		autoCheckBox.setChecked(DisplaySettings.isAutoBrightness(this));
		currentProgress = DisplaySettings.getBrightnessPercent(this);
		brightnessSeekBar.setProgress(currentProgress);
		updateLabel(currentProgress);
		// Previews the loaded level on this window; for example, 40 gives 0.4F.
		applyBrightness(currentProgress / 100.0F);
	}

	private void setOkEnabled(boolean enabled) {
		if (okButton != null) {
			okButton.setEnabled(enabled);
		}
	}

	// ------------

	private static boolean hasChanges() {
		// True when the slider or the auto box differs from what saveState captured. The reset
		// state (-1 and false on both sides) counts as no change.
		return (AppState.committedValue != AppState.pendingValue) || (AppState.committedAuto != AppState.pendingAuto);
	}

	/**
	 * Puts both copies into the same sentinel, so hasChanges is false and the next onCreate
	 * reloads from system settings.
	 */
	private static void resetState() {
		AppState.committedValue = -1;
		AppState.pendingValue = -1;
		AppState.committedAuto = false;
		AppState.pendingAuto = false;
	}

	private void saveState() {
		final boolean auto = autoCheckBox.isChecked();
		// The chained assignment sets committed and pending together, so hasChanges is false right
		// after.
		AppState.pendingAuto = AppState.committedAuto = auto;
		final int value = brightnessSeekBar.getProgress();
		AppState.pendingValue = AppState.committedValue = value;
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
							resetState();
							ScreenBrightnessActivity.this.finish();
						}
					});
		} else {
			resetState();
			finish();
		}
	}

	// -------------------------
	// Listeners
	// -------------------------

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@TargetApi(Build.VERSION_CODES.M)
		public void onClick(View v) {

			if (v == autoCheckBox) {
				// Only the auto flag becomes pending here; the pending level stays as it was.
				AppState.pendingAuto = autoCheckBox.isChecked();
				// brightnessDirty is set only while the window has focus and something differs,
				// which keeps update from reloading over the edit.
				AppState.brightnessDirty = AppState.windowFocused && ScreenBrightnessActivity.hasChanges();
				// Ticking previews a fixed level; unticking previews the brightness
				// DisplaySettings reports.
				final float percent = autoCheckBox.isChecked() ? 0.19607843F : DisplaySettings
						.getBrightness(context);
				applyBrightness(percent);
				setOkEnabled(hasChanges());
				return;
			}

			else if (v == cancelButton) {
				confirmExit();
				return;
			}

			else if (v == helpButton) {
				LinkOpener.showHelpPrompt(context,
						context.getString(R.string.html_site_screen_brightness));
				return;
			}

			else if (v == okButton) {
				// Above API 22, writing system settings needs the user's grant. Without it the
				// grant screen opens and the dialog stays, so OK can be pressed again afterwards.
				if (SdkVersion.isSdkAbove22()
						&& !Settings.System.canWrite(context)) {
					SettingsLauncher.openWriteSettings(context);
					return;
				}
				// An auto mode change wins, unless auto was turned off by a drag: then the level is
				// written, and setBrightness writes manual mode with it. No level is written while
				// the auto box is ticked.
				if (AppState.committedAuto != AppState.pendingAuto && (autoCheckBox.isChecked()
						|| AppState.committedValue == AppState.pendingValue)) {
					DisplaySettings.setAutoBrightness(context,
							autoCheckBox.isChecked());

				} else if (!autoCheckBox.isChecked() && AppState.committedValue != AppState.pendingValue) {
					DisplaySettings.setBrightness(context, currentProgress);
				}
				// saveState followed by resetState leaves both copies at the sentinel, so the next
				// launch reads fresh system values.
				saveState();
				resetState();

				// schedule brightness change for older devices
				if (Build.VERSION.SDK_INT < 11) {
					TaskRunner2.execute(new ScreenBrightnessTask(ScreenBrightnessActivity.this, AppState.windowFocused));
				}
				finish();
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

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
			currentProgress = progress;
			// sliderDirty follows only user moves, and it clears on a change made in code or when
			// a drag returns to the committed value.
			AppState.sliderDirty = fromUser && hasChanges();

			// Moving the slider by hand turns auto brightness off
			if (sb == brightnessSeekBar && fromUser
					&& autoCheckBox.isChecked() == true) {
				autoCheckBox.setChecked(false);
				// Unticking in code does not run the click listener. brightnessDirty is cleared,
				// and pendingAuto is set false below, so the slider edit carries the auto change.
				AppState.brightnessDirty = false;
			}

			final String label_text = String.valueOf(progress)
					+ context.getString(R.string.symbol_percent_sign);

			brightnessText.setText(label_text);

			// Zero is raised to 1 after the label is set, so the label can read 0 while the window
			// gets 1/100 = 0.01 and pendingValue records 1. For example, progress 60 gives 0.6.
			if (progress == 0)
				progress = 1;
			final float brightness = (((float) progress) / ((float) 100));

			applyBrightness(brightness);

			// Changes made in code (load, restore) only preview; they never touch the pending
			// value or the OK state.
			if (fromUser) {
				AppState.pendingAuto = false;
				AppState.pendingValue = progress;
				setOkEnabled(hasChanges());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	// ---------------------

	// Setter functions
	@SuppressLint("InlinedApi")
	private void applyBrightness(float screenBrightness) {
		android.view.WindowManager.LayoutParams layout = getWindow()
				.getAttributes();

		// A negative value removes this window's override so the system brightness applies; any
		// other value is used as given.
		if (screenBrightness < 0) {
			layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			layout.screenBrightness = screenBrightness;
		}

		getWindow().setAttributes((android.view.WindowManager.LayoutParams) layout);
	}

	// ------
	// Common
	// ------

	private void updateLabel(int progress) {
		// Builds the same label as the seek listener, for when the slider is set in code.
		String label_text = String.valueOf(progress)
				+ getString(R.string.symbol_percent_sign);

		brightnessText.setText(label_text);
	}

	private void reload() {
		reloader.reload(this);
	}

}
