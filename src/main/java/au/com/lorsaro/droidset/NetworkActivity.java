/*
 * Lets the user pick how often the mobile network service runs, from a group of eight radio
 * options, and stores the pick through PrefAccessor. AppState.savedNetworkOption holds the stored
 * option from when the screen opened, and AppState.currentNetworkOption follows the checked
 * button. The OK button is enabled or disabled by comparing the two. Both are reset to -1 when OK
 * or a confirmed discard closes the screen, so the next open reloads from preferences. On OK,
 * where the SDK check passes and the service is enabled, phone-state and coarse-location
 * permissions must be held before applyNetworkSettings and saveAndFinish run; otherwise those run
 * directly.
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
import tree.NotificationHelper;
import tree.PermissionHelper;
import tree.PrefAccessor;
import tree.SdkVersion;
import tree.ServiceCheckTask;
import tree.SettingsLauncher;
import tree.StringChecks;
import tree.TaskRunner2;
import tree.TelephonyNetworkUtils;
import tree.ThemeHelper;

public class NetworkActivity extends LocaleActivity
{
	/**
	 * The confirm or permission-refusal dialog currently shown, kept so onPause can dismiss it;
	 * null when none is tracked.
	 */
	private AlertDialog dialog;

	private ScrollView functionScroll;

	private RadioGroup optionGroup;

	private RadioButton radioNever;
	private RadioButton radioEvery5Seconds;
	private RadioButton radioEvery15Seconds;
	private RadioButton radioEvery30Seconds;
	private RadioButton radioEvery1Minute;
	private RadioButton radioEvery5Minutes;
	private RadioButton radioEvery15Minutes;
	private RadioButton radioEvery30Minutes;

	private ImageView logoView;

	private Button cancelButton;
	private Button helpButton;
	private Button okButton;

	private Context context;

	private final ActivityTracker settingsStore = ActivityTracker.getInstance();
	private final ActivityReloader layoutHelper = new ActivityReloader();
	private final PermissionHelper permissionHelper = new PermissionHelper();

	/**
	 * Passed to checkPermissions on its own, so each permission is checked separately before the
	 * combined request.
	 */
	private final String[] coarseLocationPermissions =
	{
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private final String[] phoneStatePermissions =
	{
			Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * Bundle key under which currentNetworkOption survives a recreation of the activity.
	 */
	private final String stateKey = "field1";

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			// Cancel goes through the same pending-change check as the back key.
			if (view == cancelButton)
			{
				closeOrConfirmDiscard();
				return;
			}

			if (view == helpButton)
			{
				LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_mobile_network));
				return;
			}

			if (view == okButton)
			{
				// The choice is saved first, so the check and applyNetworkSettings read it.
				saveSelection();

				// When SdkVersion.isSdkAbove22 is false, the permission steps are skipped and the
				// code goes straight to applyNetworkSettings and saveAndFinish.
				if (SdkVersion.isSdkAbove22())
				{
					// When the service isn't needed, it is stopped and the screen closes without
					// requesting permissions.
					if (!TelephonyNetworkUtils.isNetworkServiceEnabled(context))
					{
						applyNetworkSettings();
						saveAndFinish();
						return;
					}

					// Both permissions are requested together under request code 505
					if (!permissionHelper.checkPermissions(NetworkActivity.this, context, 255, phoneStatePermissions))
					{
						// Returning leaves the screen open; onRequestPermissionsResult continues
						// the OK path once both results arrive.
						ActivityCompat.requestPermissions(NetworkActivity.this, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION }, 505);
						return;
					}

					if (!permissionHelper.checkPermissions(NetworkActivity.this, context, 250, coarseLocationPermissions))
					{
						ActivityCompat.requestPermissions(NetworkActivity.this, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION }, 505);
						return;
					}

					// With both permissions held, the check task starts and execution falls
					// through to apply the settings and close.
					startDeferredTask();
				}

				applyNetworkSettings();
				saveAndFinish();
			}
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-registers this instance with the shared tracker before the layout is rebuilt.
		settingsStore.activity = this;

		updateLayout();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		ThemeHelper.applyTheme(this, 1);

		super.onCreate(savedInstanceState);

		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.currentActivityName = this.getClass().getSimpleName();

		context = this;
		settingsStore.activity = this;
		AppState.hasWindowFocus = true;

		setContentView(R.layout.activity_network);

		// Keeps the dialog-style window open when the user touches outside it.
		if (SdkVersion.isSdkAbove10())
		{
			setFinishOnTouchOutside(false);
		}

		logoView = (ImageView) findViewById(R.id.ivLogo);
		final Drawable logoDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_network);
		DrawableUtils.tintBlue(logoDrawable);
		logoView.setImageDrawable(logoDrawable);

		functionScroll = (ScrollView) findViewById(R.id.svFunction);

		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);

		radioNever = (RadioButton) findViewById(R.id.rb1);
		radioEvery5Seconds = (RadioButton) findViewById(R.id.rb2);
		radioEvery15Seconds = (RadioButton) findViewById(R.id.rb3);
		radioEvery30Seconds = (RadioButton) findViewById(R.id.rb4);
		radioEvery1Minute = (RadioButton) findViewById(R.id.rb5);
		radioEvery5Minutes = (RadioButton) findViewById(R.id.rb6);
		radioEvery15Minutes = (RadioButton) findViewById(R.id.rb7);
		radioEvery30Minutes = (RadioButton) findViewById(R.id.rb8);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);

		logoView.setOnLongClickListener(logoLongClickListener);

		optionGroup.setOnCheckedChangeListener(checkedChangeListener);

		final String never = getString(R.string.never);
		radioNever.setText(never);

		// Labels are joined from localized pieces, for example the every string + " 5 " + the
		// seconds string.
		String everyX = getString(R.string.every) + " 5 " + getString(R.string.time_seconds);
		radioEvery5Seconds.setText(everyX);

		everyX = getString(R.string.every) + " 15 " + getString(R.string.time_seconds);
		radioEvery15Seconds.setText(everyX);

		everyX = getString(R.string.every) + " 30 " + getString(R.string.time_seconds);
		radioEvery30Seconds.setText(everyX);

		everyX = getString(R.string.every) + " 1 " + getString(R.string.time_minute);
		radioEvery1Minute.setText(everyX);

		everyX = getString(R.string.every) + " 5 " + getString(R.string.time_minutes);
		radioEvery5Minutes.setText(everyX);

		everyX = getString(R.string.every) + " 15 " + getString(R.string.time_minutes);
		radioEvery15Minutes.setText(everyX);

		everyX = getString(R.string.every) + " 30 " + getString(R.string.time_minutes);
		radioEvery30Minutes.setText(everyX);

		// True only when a pending change survives a recreation, for example saved 2 and current 5
		// after a rotation, and then the pending option is rechecked. Otherwise both values start
		// from the stored preference and OK stays disabled until another option is picked.
		if (NetworkActivity.isSelectionChanged())
		{
			selectOption(AppState.currentNetworkOption);
		} else
		{
			selectOption(PrefAccessor.getNetworkStateListener(this));
			AppState.savedNetworkOption = getSelectedOptionIndex();
			AppState.currentNetworkOption = getSelectedOptionIndex();

			setOkEnabled(false);
		}

		// Scrolls so the checked option is visible inside the scroll view.
		refreshSelection();

		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Rechecking the option fires checkedChangeListener, which updates
			// currentNetworkOption before OK is enabled from the comparison.
			final int field1 = savedInstanceState.getInt(stateKey);
			selectOption(field1);
			setOkEnabled(NetworkActivity.isSelectionChanged());
			refreshSelection();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		savedInstanceState.putInt(stateKey, AppState.currentNetworkOption);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Drops the tracker entry, the dialog reference and the current screen name; runs on back and
	 * in onStop.
	 */
	private void clearSession()
	{
		settingsStore.clear();
		dialog = null;
		AppState.currentActivityName = null;
	}

	@Override
	public void onBackPressed()
	{
		// clearSession runs before the discard check, so a confirm dialog shown afterwards is
		// stored again in dialog.
		clearSession();

		closeOrConfirmDiscard();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		clearSession();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Dismissed here so no dialog stays attached to a paused window.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The flag is consumed once, so a requested reload runs a single time.
		if (AppState.reloadRequested)
		{
			AppState.reloadRequested = false;

			updateLayout();
		}
	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(final RadioGroup group, final int checkedId)
		{
			// Fires for user taps and for selectOption alike, so currentNetworkOption always
			// follows the checked button.
			AppState.currentNetworkOption = getSelectedOptionIndex();

			setOkEnabled(NetworkActivity.isSelectionChanged());
		}
	};

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// isProceed records whether the previous result was a grant. With results [GRANTED,
		// GRANTED] for code 505, the second grant runs the OK path. With [DENIED, GRANTED], the
		// refusal dialog is shown and the screen stays open.
		if (grantResults.length > 0)
		{
			boolean isProceed = false;

			for (final int grantResult : grantResults)
			{
				if (grantResult == PackageManager.PERMISSION_GRANTED)
				{
					if (isProceed && requestCode == 505)
					{
						startDeferredTask();
						applyNetworkSettings();
						saveAndFinish();
					}

					isProceed = true;
				} else
				{
					// A refusal leaves the stored choice as it was before OK saved it.
					PrefAccessor.setNetworkStateListener(this, AppState.savedNetworkOption);
					// Lists the names of the requested permissions for the refusal message.
					final String missingPermissions = PermissionHelper.buildPermissionMessage(this, permissions);

					if (missingPermissions.length() > 0)
					{
						final String dialogMessage = getString(R.string.perm_msg);

						// The permission names are inserted with String.format, so the dialog is
						// shown only when hasFormatChars accepts perm_msg.
						if (StringChecks.hasFormatChars(dialogMessage))
						{
							final String buttonText = getString(R.string.perm_deny);
							final Spanned message = LinkOpener.parseHtml(String.format(dialogMessage, missingPermissions));

							// Any earlier dialog is dismissed so that only one stays open and
							// tracked.
							if (dialog != null && dialog.isShowing())
							{
								dialog.dismiss();
							}

							dialog = DialogHelper.showOkDialog(this, buttonText, message, NetworkActivity::doNothing);
						}
					}

					isProceed = false;
				}
			}
		}
	}

	/**
	 * Passed as the refusal dialog's button action; a refusal needs no follow-up.
	 */
	private static void doNothing()
	{
		// Do nothing
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Publishes the focus state in shared AppState.
		AppState.hasWindowFocus = hasFocus;
	}

	private void selectOption(final int index)
	{
		// getChildAt returns null for an out-of-range index, so the reset value -1 checks nothing.
		if (optionGroup != null && optionGroup.getChildAt(index) != null)
		{
			((RadioButton) optionGroup.getChildAt(index)).setChecked(true);
		}
	}

	/**
	 * For example saved 3 and current 3 gives false, and after resetSettings both are -1, which
	 * also gives false.
	 */
	private static boolean isSelectionChanged()
	{
		return AppState.savedNetworkOption != AppState.currentNetworkOption;
	}

	/**
	 * Returns the checked button's position among the group's children, or -1 when none is
	 * checked.
	 */
	private int getSelectedOptionIndex()
	{
		final View radioButton = optionGroup.findViewById(optionGroup.getCheckedRadioButtonId());

		return optionGroup.indexOfChild(radioButton);
	}

	private void setOkEnabled(final boolean isEnabled)
	{
		if (okButton != null)
		{
			okButton.setEnabled(isEnabled);
		}
	}

	private View.OnLongClickListener logoLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(final View view)
		{
			if (view == logoView)
			{
				SettingsLauncher.openDataRoamingSettings(context);
			}

			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	};

	private static void resetSettings()
	{
		AppState.savedNetworkOption = -1;
		AppState.currentNetworkOption = -1;
	}

	/**
	 * launchMainActivity reads the checked option before resetSettings clears the shared values,
	 * and the reset makes the next open load from preferences.
	 */
	private void saveAndFinish()
	{
		saveSelection();
		launchMainActivity();
		NetworkActivity.resetSettings();
		finish();
	}

	private void startDeferredTask()
	{
		// ServiceCheckTask is handed to TaskRunner2 to run.
		TaskRunner2.execute(new ServiceCheckTask(this));
	}

	/**
	 * Refreshes the persistent notification, then starts or stops the service for the stored
	 * choice, then may post a notification describing it.
	 */
	private void applyNetworkSettings()
	{
		NotificationHelper.updatePersistentNotification(this);
		TelephonyNetworkUtils.startOrStopNetworkService(this);
		maybeShowWarning();
	}

	private void closeOrConfirmDiscard()
	{
		if (NetworkActivity.isSelectionChanged())
		{
			// Only the confirm action resets the shared values and finishes; the dialog is kept so
			// onPause can dismiss it.
			dialog = DialogHelper.showConfirmDialog(context, context.getString(R.string.confirmation), LinkOpener.parseHtml(context.getString(R.string.prompt_discard)), new Runnable()
			{
				@Override
				public void run()
				{
					NetworkActivity.resetSettings();
					finish();
				}
			});
		} else
		{
			NetworkActivity.resetSettings();
			finish();
		}
	}

	private void saveSelection()
	{
		// Stores the checked child's position, which is -1 when nothing is checked.
		PrefAccessor.setNetworkStateListener(this, optionGroup.indexOfChild(getCheckedOption()));
	}

	private View getCheckedOption()
	{
		final int radioButtonId = optionGroup.getCheckedRadioButtonId();
		return optionGroup.findViewById(radioButtonId);
	}

	private void refreshSelection()
	{
		// Looks the group up again from the current layout before measuring the checked option's
		// scroll position.
		optionGroup = (RadioGroup) findViewById(R.id.rgOptions);
		final View checked = optionGroup.findViewById(optionGroup.getCheckedRadioButtonId());
		DialogLayout.scrollToChecked(functionScroll, optionGroup, checked);
	}

	private void maybeShowWarning()
	{
		// A notification with the service text is posted only when either the notify-all or the
		// mobile-network notify preference is set.
		if (PrefAccessor.isNotifyAll(this) || PrefAccessor.isNotifyMobileNetwork(this))
		{
			NotificationHelper.showNormalNotification(this, TelephonyNetworkUtils.getNetworkServiceText(this));
		}
	}

	private void launchMainActivity()
	{
		final Intent intent = new Intent(this, MainActivity.class);
		// The extras tell MainActivity that the call comes from this screen and which option
		// position was chosen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(getString(R.string.code_intent_extra_network_activity), true);
		intent.putExtra(getString(R.string.code_intent_extra_network_desc), optionGroup.indexOfChild(getCheckedOption()));
		startActivity(intent);
	}

	private void updateLayout()
	{
		layoutHelper.reload(this);
	}
}
