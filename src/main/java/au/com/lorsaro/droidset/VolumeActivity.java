/*
 * Screen for editing six audio stream volumes (alarm, media, notification, ring, system, voice
 * call) and for picking the default alarm, notification and ringtone sounds. Each stream has a
 * baseline (*Original) and an edited value (*Progress) kept in static AppState fields. The stream
 * changed-checks, hasChanges, storeVolumes, applyVolumes and the discard handler in confirmExit
 * all compare these two values. Dragging a bar writes the level to the stream when the finger
 * lifts; OK keeps the edits, while Cancel or Back asks before restoring the baselines. External
 * volume changes arrive through a receiver that is registered only between onResume and onPause,
 * and update() reports ringtones changed elsewhere before refreshing everything.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.lorsaro.droidset.service.AudioService;

import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.AudioHelper;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.DrawableUtils;
import tree.FormatUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.NotificationHelper;
import tree.PrefAccessor;
import tree.Preferences;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.TelephonyNetworkUtils;
import tree.ThemeHelper;
import tree.Updatable;

public class VolumeActivity extends LocaleActivity implements Updatable
{
	/**
	 * Shared tracker singleton; its activity is pointed at this instance in onCreate and
	 * onConfigurationChanged, and cleared in releaseResources.
	 */
	private final ActivityTracker appState;
	/**
	 * Reloads the screen through reloadSettings, after a configuration change or when
	 * AppState.reloadRequested is found set in onResume.
	 */
	private final ActivityReloader configLoader;
	/**
	 * Request code sent with every ringtone picker launch; onActivityResult ignores results that
	 * carry any other code.
	 */
	private final int requestCode = 14;
	/**
	 * Discard-confirmation dialog created by confirmExit; onPause dismisses it and drops the
	 * reference.
	 */
	private AlertDialog dialog;
	private SeekBar alarmSeekBar;
	private SeekBar mediaSeekBar;
	private SeekBar notificationSeekBar;
	private SeekBar ringtoneSeekBar;
	private SeekBar systemSeekBar;
	private SeekBar voiceSeekBar;
	private TextView alarmHeading;
	private TextView currentAlarmLabel;
	private TextView mediaLabel;
	private TextView notificationHeading;
	private TextView notificationLabel;
	private TextView currentNotificationLabel;
	private TextView ringtoneHeading;
	private TextView ringtoneLabel;
	private TextView currentRingtoneLabel;
	private TextView systemHeading;
	private TextView systemLabel;
	private TextView voiceHeading;
	private TextView voiceLabel;
	private ImageView logoImage;
	private Context context;
	private Button cancelButton;
	private Button helpButton;
	private ImageView alarmPicker;
	private ImageView notificationPicker;
	private ImageView ringtonePicker;
	private Button okButton;
	/**
	 * Bundle keys for the six edited levels, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private final String alarmKey = "field1";
	private final String mediaKey = "field2";
	private final String notificationKey = "field3";
	private final String ringtoneKey = "field4";
	private final String systemKey = "field5";
	private final String voiceKey = "field6";
	/**
	 * Set once a picker result changes a title on this screen; from then on update() stops
	 * reporting ringtone changes made elsewhere.
	 */
	private boolean ringtoneChanged = false;
	/**
	 * RingtoneManager type of the picker launched last, or -1 before any launch; onActivityResult
	 * acts only when it is not -1.
	 */
	private int pendingPickerType = -1;
	/**
	 * Timestamped change messages joined by AppState.messageSeparator, forwarded to MainActivity
	 * when the screen closes through OK or through an exit with no edits.
	 */
	private StringBuffer pendingMessages = new StringBuffer();

	/**
	 * Both helpers are obtained at construction, so they exist before any lifecycle callback uses
	 * them.
	 */
	public VolumeActivity()
	{
		super();
		appState = ActivityTracker.getInstance();
		configLoader = new ActivityReloader();
	}

	/**
	 * One listener serves the three buttons and the three picker icons, and picks the branch by
	 * comparing view identity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view == cancelButton)
			{
				// Any preview sound is stopped before the screen may close.
				AudioHelper.stopRingtone(VolumeActivity.this);
				confirmExit();
			}
			else if (view == helpButton)
			{
				LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_volume));
			}
			else if (view == okButton)
			{
				// touched records whether any stream still differs from its baseline at the moment
				// of confirmation.
				AppState.touched = hasChanges();
				AudioHelper.stopRingtone(VolumeActivity.this);
				// Baselines are stored and edits applied while the Original and Progress values
				// are still intact; clearData below resets both to -1, after which every
				// changed-check returns false.
				storeVolumes();
				applyVolumes();
				// Marks that volumes were confirmed; onDestroy and the discard handler in
				// confirmExit write false to the same preference.
				Preferences.putBoolean2(context, getString(R.string.code_volume_changed), true);
				if (pendingMessages != null && pendingMessages.length() > 0)
				{
					openMainWithMessage(pendingMessages.toString());
				}
				// Resetting to -1 means the next opening captures a fresh baseline in refreshAll.
				clearData();
				finish();
			}
			else if (view == alarmPicker)
			{
				AudioHelper.stopRingtone(VolumeActivity.this);
				// The type is kept in a field because onActivityResult must know which default to
				// replace; with TYPE_ALARM the title chain below takes its first branch.
				pendingPickerType = RingtoneManager.TYPE_ALARM;
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				if (pendingPickerType == RingtoneManager.TYPE_ALARM)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_alarm));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_NOTIFICATION)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_notification));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_RINGTONE)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_ringtone));
				}
				// The picker hides the silent and default entries and preselects the current
				// actual default for this type.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(VolumeActivity.this, pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, pendingPickerType);
				// The chosen URI comes back through onActivityResult under requestCode.
				startActivityForResult(intent, requestCode);
			}
			else if (view == notificationPicker)
			{
				AudioHelper.stopRingtone(VolumeActivity.this);
				// Same picker launch as for the alarm, with TYPE_NOTIFICATION, so the notification
				// title branch is taken.
				pendingPickerType = RingtoneManager.TYPE_NOTIFICATION;
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				if (pendingPickerType == RingtoneManager.TYPE_ALARM)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_alarm));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_NOTIFICATION)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_notification));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_RINGTONE)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_ringtone));
				}
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(VolumeActivity.this, pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, pendingPickerType);
				startActivityForResult(intent, requestCode);
			}
			else if (view == ringtonePicker)
			{
				AudioHelper.stopRingtone(VolumeActivity.this);
				// Same picker launch with TYPE_RINGTONE; this icon is disabled in onCreate when no
				// SIM is present.
				pendingPickerType = RingtoneManager.TYPE_RINGTONE;
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				if (pendingPickerType == RingtoneManager.TYPE_ALARM)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_alarm));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_NOTIFICATION)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_notification));
				}
				else if (pendingPickerType == RingtoneManager.TYPE_RINGTONE)
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.volume_ringtone));
				}
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(VolumeActivity.this, pendingPickerType));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, pendingPickerType);
				startActivityForResult(intent, requestCode);
			}
		}
	};

	/**
	 * A long press on the logo opens the system sound settings; returning true reports the event
	 * as consumed.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			if (view == logoImage)
			{
				SettingsLauncher.openSoundSettings(context);
			}
			return true;
		}
	};

	/**
	 * onProgressChanged keeps the edited level, and onStopTrackingTouch writes it to the stream
	 * when the finger lifts, so changes are heard before OK.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
		{
			// setProgress calls made in this class arrive with fromUser false, so they clear
			// touched and leave the AppState progress fields alone.
			AppState.touched = fromUser;
			if (fromUser)
			{
				if (bar == alarmSeekBar)
				{
					AppState.alarmProgress = progress;
				}
				else if (bar == mediaSeekBar)
				{
					AppState.mediaProgress = progress;
				}
				else if (bar == notificationSeekBar)
				{
					AppState.notificationProgress = progress;
				}
				else if (bar == ringtoneSeekBar)
				{
					AppState.ringtoneProgress = progress;
				}
				else if (bar == systemSeekBar)
				{
					AppState.systemProgress = progress;
				}
				else if (bar == voiceSeekBar)
				{
					AppState.voiceProgress = progress;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			// When SdkVersion.isSdkAbove22 holds, the change is applied only with notification
			// policy access; without it, the stored level and the bar are reset to the stream's
			// current volume.
			if (bar == alarmSeekBar)
			{
				if (SdkVersion.isSdkAbove22())
				{
					if (NotificationHelper.hasNotificationPolicyAccess(context))
					{
						// adjustVolume receives the stream, the result of comparing the edited
						// level with the baseline, and the target level.
						AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_ALARM, AudioHelper.compareInts(AppState.alarmProgress, AppState.alarmOriginal), AppState.alarmProgress);
						// The label reads level over maximum, for example progress 5 with a
						// maximum of 7 gives "5/7".
						String label = String.valueOf(AppState.alarmProgress) + "/" + AudioHelper.getAlarmMaxVolume(VolumeActivity.this);
						alarmHeading.setText(label);
					}
					else
					{
						AppState.alarmProgress = AudioHelper.getAlarmVolume(context);
						bar.setProgress(AppState.alarmProgress);
					}
				}
				else
				{
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_ALARM, AudioHelper.compareInts(AppState.alarmProgress, AppState.alarmOriginal), AppState.alarmProgress);
					String label = String.valueOf(AppState.alarmProgress) + "/" + AudioHelper.getAlarmMaxVolume(VolumeActivity.this);
					alarmHeading.setText(label);
				}
			}
			else if (bar == mediaSeekBar)
			{
				if (SdkVersion.isSdkAbove22())
				{
					if (NotificationHelper.hasNotificationPolicyAccess(context))
					{
						AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_MUSIC, AudioHelper.compareInts(AppState.mediaProgress, AppState.mediaOriginal), AppState.mediaProgress);
						String label = String.valueOf(AppState.mediaProgress) + "/" + AudioHelper.getMusicMaxVolume(VolumeActivity.this);
						mediaLabel.setText(label);
					}
					else
					{
						AppState.mediaProgress = AudioHelper.getMusicVolume(context);
						bar.setProgress(AppState.mediaProgress);
					}
				}
				else
				{
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_MUSIC, AudioHelper.compareInts(AppState.mediaProgress, AppState.mediaOriginal), AppState.mediaProgress);
					String label = String.valueOf(AppState.mediaProgress) + "/" + AudioHelper.getMusicMaxVolume(VolumeActivity.this);
					mediaLabel.setText(label);
				}
			}
			else if (bar == notificationSeekBar)
			{
				if (SdkVersion.isSdkAbove22())
				{
					if (NotificationHelper.hasNotificationPolicyAccess(context))
					{
						AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_NOTIFICATION, AudioHelper.compareInts(AppState.notificationProgress, AppState.notificationOriginal), AppState.notificationProgress);
						String label = String.valueOf(AppState.notificationProgress) + "/" + AudioHelper.getNotificationMaxVolume(VolumeActivity.this);
						notificationLabel.setText(label);
					}
					else
					{
						AppState.notificationProgress = AudioHelper.getNotificationVolume(context);
						bar.setProgress(AppState.notificationProgress);
					}
				}
				else
				{
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_NOTIFICATION, AudioHelper.compareInts(AppState.notificationProgress, AppState.notificationOriginal), AppState.notificationProgress);
					String label = String.valueOf(AppState.notificationProgress) + "/" + AudioHelper.getNotificationMaxVolume(VolumeActivity.this);
					notificationLabel.setText(label);
				}
			}
			else if (bar == ringtoneSeekBar)
			{
				if (SdkVersion.isSdkAbove22())
				{
					if (NotificationHelper.hasNotificationPolicyAccess(context))
					{
						// A ring level of 0 passes mode 3 to setRingerMode, and any level above 0
						// sets normal mode, before the ring volume itself is adjusted.
						if (AppState.ringtoneProgress == 0)
						{
							AudioHelper.setRingerMode(VolumeActivity.this, 3);
						}
						else if (AppState.ringtoneProgress > 0)
						{
							AudioHelper.setRingerMode(VolumeActivity.this, AudioManager.RINGER_MODE_NORMAL);
						}
						AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_RING, AudioHelper.compareInts(AppState.ringtoneProgress, AppState.ringtoneOriginal), AppState.ringtoneProgress);
						// The notification, system and voice bars follow the ring level. Above 0,
						// each one with a baseline other than -1 is re-enabled and reloaded from
						// its stream; at 0, all three are zeroed and disabled. These moves are
						// programmatic, so their AppState progress values stay as they were.
						if (AppState.ringtoneProgress > 0)
						{
							if (AppState.notificationOriginal != -1)
							{
								notificationSeekBar.setEnabled(true);
								notificationSeekBar.setProgress(AudioHelper.getNotificationVolume(VolumeActivity.this));
							}
							if (AppState.systemOriginal != -1)
							{
								systemSeekBar.setEnabled(true);
								systemSeekBar.setProgress(AudioHelper.getSystemVolume(VolumeActivity.this));
							}
							if (AppState.voiceOriginal != -1)
							{
								voiceSeekBar.setEnabled(true);
								voiceSeekBar.setProgress(AudioHelper.getVoiceVolume(VolumeActivity.this));
							}
						}
						else
						{
							notificationSeekBar.setProgress(0);
							systemSeekBar.setProgress(0);
							voiceSeekBar.setProgress(0);
							notificationSeekBar.setEnabled(false);
							systemSeekBar.setEnabled(false);
							voiceSeekBar.setEnabled(false);
						}
						String label = String.valueOf(AppState.ringtoneProgress) + "/" + AudioHelper.getRingMaxVolume(VolumeActivity.this);
						ringtoneLabel.setText(label);
						// Every label is rebuilt from the bars, and the rows whose bars were just
						// enabled or disabled are re-tinted.
						updateLabels();
						updateIconsAndTints();
					}
					else
					{
						// Without policy access, the ring bar snaps back to the stream's actual
						// level and nothing is written.
						AppState.ringtoneProgress = AudioHelper.getRingVolume(context);
						bar.setProgress(AppState.ringtoneProgress);
					}
				}
				else
				{
					if (AppState.ringtoneProgress == 0)
					{
						AudioHelper.setRingerMode(VolumeActivity.this, 3);
					}
					else if (AppState.ringtoneProgress > 0)
					{
						AudioHelper.setRingerMode(VolumeActivity.this, AudioManager.RINGER_MODE_NORMAL);
					}
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_RING, AudioHelper.compareInts(AppState.ringtoneProgress, AppState.ringtoneOriginal), AppState.ringtoneProgress);
					if (AppState.ringtoneProgress > 0)
					{
						if (AppState.notificationOriginal != -1)
						{
							notificationSeekBar.setEnabled(true);
							notificationSeekBar.setProgress(AudioHelper.getNotificationVolume(VolumeActivity.this));
						}
						if (AppState.systemOriginal != -1)
						{
							systemSeekBar.setEnabled(true);
							systemSeekBar.setProgress(AudioHelper.getSystemVolume(VolumeActivity.this));
						}
						if (AppState.voiceOriginal != -1)
						{
							voiceSeekBar.setEnabled(true);
							voiceSeekBar.setProgress(AudioHelper.getVoiceVolume(VolumeActivity.this));
						}
					}
					else
					{
						notificationSeekBar.setProgress(0);
						systemSeekBar.setProgress(0);
						voiceSeekBar.setProgress(0);
						notificationSeekBar.setEnabled(false);
						systemSeekBar.setEnabled(false);
						voiceSeekBar.setEnabled(false);
					}
					String label = String.valueOf(AppState.ringtoneProgress) + "/" + AudioHelper.getRingMaxVolume(VolumeActivity.this);
					ringtoneLabel.setText(label);
					updateLabels();
					updateIconsAndTints();
				}
			}
			else if (bar == systemSeekBar)
			{
				if (SdkVersion.isSdkAbove22())
				{
					if (NotificationHelper.hasNotificationPolicyAccess(context))
					{
						AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_SYSTEM, AudioHelper.compareInts(AppState.systemProgress, AppState.systemOriginal), AppState.systemProgress);
						String label = String.valueOf(AppState.systemProgress) + "/" + AudioHelper.getSystemMaxVolume(VolumeActivity.this);
						systemLabel.setText(label);
					}
					else
					{
						AppState.systemProgress = AudioHelper.getSystemVolume(context);
						bar.setProgress(AppState.systemProgress);
					}
				}
				else
				{
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_SYSTEM, AudioHelper.compareInts(AppState.systemProgress, AppState.systemOriginal), AppState.systemProgress);
					String label = String.valueOf(AppState.systemProgress) + "/" + AudioHelper.getSystemMaxVolume(VolumeActivity.this);
					systemLabel.setText(label);
				}
			}
			else if (bar == voiceSeekBar)
			{
				// Voice merges both tests: it falls back only when the SdkVersion.isSdkAbove22
				// check holds and policy access is missing; otherwise the level is applied.
				if (SdkVersion.isSdkAbove22() && !NotificationHelper.hasNotificationPolicyAccess(context))
				{
					AppState.voiceProgress = AudioHelper.getVoiceVolume(context);
					bar.setProgress(AppState.voiceProgress);
				}
				else
				{
					AudioHelper.adjustVolume(VolumeActivity.this, AudioManager.STREAM_VOICE_CALL, AudioHelper.compareInts(AppState.voiceProgress, AppState.voiceOriginal), AppState.voiceProgress);
					String label = String.valueOf(AppState.voiceProgress) + "/" + AudioHelper.getVoiceMaxVolume(VolumeActivity.this);
					voiceLabel.setText(label);
				}
			}
			// OK is enabled only while at least one stream differs from its baseline, as judged by
			// hasChanges.
			setConfirmEnabled(hasChanges());
		}
	};

	/**
	 * After a configuration change, the tracker is re-pointed here and the screen is rebuilt
	 * through configLoader.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		appState.activity = this;
		reloadSettings();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and before the layout is inflated, so the
		// inflated views use it.
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		AppState.currentActivityName = this.getClass().getSimpleName();
		context = this;
		appState.activity = this;
		AppState.hasFocus = true;
		// touched is cleared only on a fresh start; on recreation the flag from before is kept.
		if (savedInstanceState == null)
		{
			AppState.touched = false;
		}

		setContentView(R.layout.activity_volume);

		// The screen does not close when the user taps outside its window.
		if (SdkVersion.isSdkAbove10())
		{
			setFinishOnTouchOutside(false);
		}

		logoImage = (ImageView) findViewById(R.id.ivLogo);

		Drawable image = DrawableUtils.getDrawable2(this, R.drawable.ic_volume);
		DrawableUtils.tintBlue(image);
		logoImage.setImageDrawable(image);

		// References to seek bars
		alarmSeekBar = (SeekBar) findViewById(R.id.sbAlarm);
		mediaSeekBar = (SeekBar) findViewById(R.id.sbMedia);
		ringtoneSeekBar = (SeekBar) findViewById(R.id.sbRingtone);
		notificationSeekBar = (SeekBar) findViewById(R.id.sbNotification);
		systemSeekBar = (SeekBar) findViewById(R.id.sbSystem);
		voiceSeekBar = (SeekBar) findViewById(R.id.sbVoice);

		// References to volume labels, headings and current ringtone titles
		alarmHeading = (TextView) findViewById(R.id.tvAlarm);
		currentAlarmLabel = (TextView) findViewById(R.id.tvCurrentAlarm);
		mediaLabel = (TextView) findViewById(R.id.tvMedia);
		notificationLabel = (TextView) findViewById(R.id.tvNotification);
		notificationHeading = (TextView) findViewById(R.id.tvNotificationHeading);
		currentNotificationLabel = (TextView) findViewById(R.id.tvCurrentNotification);
		// These titles are provisional; refreshRingtoneTitles further down overwrites all three
		// labels with the actual defaults.
		String notificationRingtoneTitle = AudioHelper.getDefaultRingtoneTitle(VolumeActivity.this, RingtoneManager.TYPE_NOTIFICATION);
		if (notificationRingtoneTitle != null)
		{
			currentNotificationLabel.setText(notificationRingtoneTitle);
		}
		ringtoneHeading = (TextView) findViewById(R.id.tvRingtoneHeading);
		ringtoneLabel = (TextView) findViewById(R.id.tvRingtone);
		currentRingtoneLabel = (TextView) findViewById(R.id.tvCurrentRingtone);
		String ringtoneTitle = AudioHelper.getDefaultRingtoneTitle(VolumeActivity.this, RingtoneManager.TYPE_RINGTONE);
		if (ringtoneTitle != null)
		{
			currentRingtoneLabel.setText(ringtoneTitle);
		}
		systemLabel = (TextView) findViewById(R.id.tvSystem);
		systemHeading = (TextView) findViewById(R.id.tvSystemHeading);
		voiceHeading = (TextView) findViewById(R.id.tvVoiceHeading);
		voiceLabel = (TextView) findViewById(R.id.tvVoice);

		// Ringtone pickers
		alarmPicker = (ImageView) findViewById(R.id.ibPickAlarm);
		notificationPicker = (ImageView) findViewById(R.id.ibPickNotification);
		ringtonePicker = (ImageView) findViewById(R.id.ibPickRingtone);

		// Without a SIM, the ring and voice bars and the ringtone picker are disabled; the alarm
		// picker is always enabled.
		ringtoneSeekBar.setEnabled(!TelephonyNetworkUtils.isSimAbsent(this));
		voiceSeekBar.setEnabled(!TelephonyNetworkUtils.isSimAbsent(VolumeActivity.this));
		alarmPicker.setEnabled(true);
		ringtonePicker.setEnabled(!TelephonyNetworkUtils.isSimAbsent(VolumeActivity.this));

		// Ringtone and voice rows are hidden when they cannot be adjusted
		int visibility = isAdjustable() ? View.VISIBLE : View.GONE;
		// Both rows require isAdjustable, that is a connected mobile network and a present SIM.
		TableLayout ringtoneRows = (TableLayout) findViewById(R.id.tlRingtone);
		ringtoneRows.setVisibility(visibility);
		TableLayout voiceRows = (TableLayout) findViewById(R.id.tlVoice);
		voiceRows.setVisibility(visibility);

		cancelButton = (Button) findViewById(R.id.btnCancel);
		helpButton = (Button) findViewById(R.id.btnHelp);
		okButton = (Button) findViewById(R.id.btnOK);

		// Button listeners
		cancelButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		alarmPicker.setOnClickListener(clickListener);
		notificationPicker.setOnClickListener(clickListener);
		ringtonePicker.setOnClickListener(clickListener);
		logoImage.setOnLongClickListener(longClickListener);

		// Install seek bar listeners
		alarmSeekBar.setOnSeekBarChangeListener(seekBarListener);
		mediaSeekBar.setOnSeekBarChangeListener(seekBarListener);
		notificationSeekBar.setOnSeekBarChangeListener(seekBarListener);
		ringtoneSeekBar.setOnSeekBarChangeListener(seekBarListener);
		systemSeekBar.setOnSeekBarChangeListener(seekBarListener);
		voiceSeekBar.setOnSeekBarChangeListener(seekBarListener);

		// Default ringtone labels
		refreshRingtoneTitles();

		// refreshAll sizes the bars, loads the levels and, when nothing is edited, captures the
		// baseline.
		refreshAll();

		DialogLayout.setDialogScreenWidth(this);
	}

	/**
	 * The bars are restored from the bundle. These are programmatic moves, so the AppState
	 * progress values, which are static, are not overwritten by them.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		if (savedState != null)
		{
			updateLabels();
			alarmSeekBar.setProgress(savedState.getInt(alarmKey));
			mediaSeekBar.setProgress(savedState.getInt(mediaKey));
			notificationSeekBar.setProgress(savedState.getInt(notificationKey));
			ringtoneSeekBar.setProgress(savedState.getInt(ringtoneKey));
			systemSeekBar.setProgress(savedState.getInt(systemKey));
			voiceSeekBar.setProgress(savedState.getInt(voiceKey));
			// OK is enabled again if any restored edit differs from its baseline.
			setConfirmEnabled(hasChanges());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate)
	{
		// The preview sound is stopped, then the edited levels from AppState are saved, not the
		// bar positions.
		AudioHelper.stopRingtone(VolumeActivity.this);
		outstate.putInt(alarmKey, AppState.alarmProgress);
		outstate.putInt(mediaKey, AppState.mediaProgress);
		outstate.putInt(notificationKey, AppState.notificationProgress);
		outstate.putInt(ringtoneKey, AppState.ringtoneProgress);
		outstate.putInt(systemKey, AppState.systemProgress);
		outstate.putInt(voiceKey, AppState.voiceProgress);
		super.onSaveInstanceState(outstate);
	}

	/**
	 * Called from both onBackPressed and onDestroy, so the tracker and the current activity name
	 * are cleared on either path.
	 */
	private void releaseResources()
	{
		appState.clear();
		AppState.currentActivityName = null;
	}

	@Override
	public void onBackPressed()
	{
		// Back does not call super; the screen closes only through confirmExit, directly or after
		// the discard dialog.
		releaseResources();
		confirmExit();
	}

	@Override
	protected void onDestroy()
	{
		releaseResources();
		// The confirmed-volume flag is reset to false whenever the activity is destroyed.
		Preferences.putBoolean2(this, getString(R.string.code_volume_changed), false);
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so the receiver runs only
		// while the screen is resumed.
		unregisterReceiver(volumeReceiver);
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
		// The filter action is the AudioService class name, so only broadcasts sent with that
		// action reach volumeReceiver.
		registerReceiver(volumeReceiver, new IntentFilter(AudioService.class.getName()));
		if (AppState.reloadRequested)
		{
			// The flag is cleared before reloading, so one request causes one reload.
			AppState.reloadRequested = false;
			reloadSettings();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		AppState.hasFocus = hasFocus;
		if (hasFocus)
		{
			// Regaining focus, for example after returning from the picker or the settings screen,
			// reloads the three default titles.
			refreshRingtoneTitles();
		}
	}

	private boolean isAdjustable()
	{
		// Ring and voice can be adjusted only with a connected mobile network and a present SIM.
		return TelephonyNetworkUtils.isMobileNetworkConnected(this) && !TelephonyNetworkUtils.isSimAbsent(this);
	}

	private boolean hasChanges()
	{
		// Ring and voice edits count only when isAdjustable holds; without a SIM, a ring level
		// that differs from its baseline is ignored here.
		boolean hasRingtoneChange = false;
		if (isAdjustable())
		{
			hasRingtoneChange = ringtoneVolumeChanged() || voiceChanged();
		}
		return hasRingtoneChange || alarmChanged() || mediaChanged() || notificationChanged() || systemChanged();
	}

	private static boolean alarmChanged()
	{
		// After clearData both sides are -1, so this and the other five checks return false until
		// a new baseline is captured.
		return AppState.alarmOriginal != AppState.alarmProgress;
	}

	private static boolean mediaChanged()
	{
		return AppState.mediaOriginal != AppState.mediaProgress;
	}

	private static boolean notificationChanged()
	{
		return AppState.notificationOriginal != AppState.notificationProgress;
	}

	private static boolean ringtoneVolumeChanged()
	{
		return AppState.ringtoneOriginal != AppState.ringtoneProgress;
	}

	private static boolean systemChanged()
	{
		return AppState.systemOriginal != AppState.systemProgress;
	}

	private static boolean voiceChanged()
	{
		return AppState.voiceOriginal != AppState.voiceProgress;
	}

	/**
	 * Maxima are set first, so the setProgress calls that follow are not limited by an old
	 * maximum. Pending edits are applied before loadProgress reads the stream levels back into the
	 * bars. A baseline is captured only when nothing differs, so a rebuild during editing keeps
	 * the old baseline.
	 */
	private void refreshAll()
	{
		setMaxValues();
		applyVolumes();
		loadProgress();
		updateIconsAndTints();
		updateLabels();
		if (!hasChanges())
		{
			saveCurrentVolumes();
			setConfirmEnabled(false);
		}
	}

	/**
	 * Does nothing when okButton is null.
	 */
	private void setConfirmEnabled(boolean enabled)
	{
		if (okButton != null)
		{
			okButton.setEnabled(enabled);
		}
	}

	private void setMaxValues()
	{
		// Each bar's range comes from AudioHelper's maximum for its stream, so a bar position is a
		// stream level.
		alarmSeekBar.setMax(AudioHelper.getAlarmMaxVolume(this));
		mediaSeekBar.setMax(AudioHelper.getMusicMaxVolume(this));
		notificationSeekBar.setMax(AudioHelper.getNotificationMaxVolume(this));
		ringtoneSeekBar.setMax(AudioHelper.getRingMaxVolume(this));
		systemSeekBar.setMax(AudioHelper.getSystemMaxVolume(this));
		voiceSeekBar.setMax(AudioHelper.getVoiceMaxVolume(this));
	}

	private void updateLabels()
	{
		updateAlarmLabel();
		updateMediaLabel();
		updateNotificationLabel();
		updateRingtoneLabel();
		updateSystemLabel();
		updateVoiceLabel();
	}

	/**
	 * Each update*Label method shows the bar's position over its maximum, for example 3 of 15
	 * gives "3/15".
	 */
	private void updateAlarmLabel()
	{
		int volume = alarmSeekBar.getProgress();
		int maxVolume = alarmSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		alarmHeading.setText(label);
	}

	private void updateMediaLabel()
	{
		int volume = mediaSeekBar.getProgress();
		int maxVolume = mediaSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		mediaLabel.setText(label);
	}

	private void updateNotificationLabel()
	{
		int volume = notificationSeekBar.getProgress();
		int maxVolume = notificationSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		notificationLabel.setText(label);
	}

	private void updateRingtoneLabel()
	{
		int volume = ringtoneSeekBar.getProgress();
		int maxVolume = ringtoneSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		ringtoneLabel.setText(label);
	}

	private void updateSystemLabel()
	{
		int volume = systemSeekBar.getProgress();
		int maxVolume = systemSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		systemLabel.setText(label);
	}

	private void updateVoiceLabel()
	{
		int volume = voiceSeekBar.getProgress();
		int maxVolume = voiceSeekBar.getMax();
		String label = String.valueOf(volume + "/" + maxVolume);
		voiceLabel.setText(label);
	}

	private void loadProgress()
	{
		// Recalibrate SeekBar positions
		if (AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_NORMAL)
		{
			enableAllVolumes();
		}
		else if (AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_SILENT || AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_VIBRATE)
		{
			disableOptionalVolumes();
		}

		// Alarm and Media volumes always show current
		alarmSeekBar.setProgress(AudioHelper.getAlarmVolume(this));
		mediaSeekBar.setProgress(AudioHelper.getMusicVolume(this));
	}

	private void enableAllVolumes()
	{
		// Ring and voice levels are loaded only with a SIM present; the ring bar's enabled state
		// is left as onCreate set it.
		if (!TelephonyNetworkUtils.isSimAbsent(VolumeActivity.this))
		{
			ringtoneSeekBar.setProgress(AudioHelper.getRingVolume(this));
			voiceSeekBar.setEnabled(true);
			voiceSeekBar.setProgress(AudioHelper.getVoiceVolume(this));
		}
		notificationSeekBar.setEnabled(true);
		notificationSeekBar.setProgress(AudioHelper.getNotificationVolume(this));
		notificationPicker.setEnabled(true);
		systemSeekBar.setEnabled(true);
		systemSeekBar.setProgress(AudioHelper.getSystemVolume(this));
	}

	private void disableOptionalVolumes()
	{
		// The ring bar is zeroed but not disabled, while notification, system and voice are zeroed
		// and disabled, together with the notification picker.
		notificationSeekBar.setProgress(0);
		notificationSeekBar.setEnabled(false);
		notificationPicker.setEnabled(false);
		ringtoneSeekBar.setProgress(0);
		systemSeekBar.setProgress(0);
		systemSeekBar.setEnabled(false);
		voiceSeekBar.setProgress(0);
		voiceSeekBar.setEnabled(false);
	}

	@SuppressLint("NewApi")
	private void updateIconsAndTints()
	{
		Drawable image;
		boolean state;

		// Text colour follows each bar's enabled state, so disabled rows are tinted differently
		// from active ones.
		state = notificationSeekBar.isEnabled();
		DrawableUtils.tintText(this, notificationLabel, state);
		DrawableUtils.tintText(this, notificationHeading, state);
		DrawableUtils.tintText(this, currentNotificationLabel, state);

		state = ringtoneSeekBar.isEnabled();
		DrawableUtils.tintText(this, ringtoneHeading, state);
		DrawableUtils.tintText(this, ringtoneLabel, state);
		DrawableUtils.tintText(this, currentRingtoneLabel, state);

		state = systemSeekBar.isEnabled();
		DrawableUtils.tintText(this, systemLabel, state);
		DrawableUtils.tintText(this, systemHeading, state);

		state = voiceSeekBar.isEnabled();
		DrawableUtils.tintText(this, voiceHeading, state);
		DrawableUtils.tintText(this, voiceLabel, state);

		// Alarm button
		image = DrawableUtils.getDrawable2(this, R.drawable.ic_folder_1);
		if (alarmPicker.isEnabled())
		{
			image = DrawableUtils.tintBlue(image);
		}
		else
		{
			image = DrawableUtils.desaturate(image);
		}
		alarmPicker.setImageDrawable(image);

		// Ringtone button
		image = DrawableUtils.getDrawable2(this, R.drawable.ic_folder_2);
		if (ringtonePicker.isEnabled())
		{
			image = DrawableUtils.tintBlue(image);
		}
		else
		{
			image = DrawableUtils.desaturate(image);
		}
		ringtonePicker.setImageDrawable(image);

		// Notification button
		image = DrawableUtils.getDrawable2(this, R.drawable.ic_folder_3);
		if (notificationPicker.isEnabled() || notificationSeekBar.isEnabled())
		{
			image = DrawableUtils.tintBlue(image);
		}
		else
		{
			image = DrawableUtils.desaturate(image);
		}
		notificationPicker.setImageDrawable(image);
	}

	private void saveCurrentVolumes()
	{
		// Initialize baseline values
		AppState.alarmOriginal = AudioHelper.getAlarmVolume(this);
		AppState.mediaOriginal = AudioHelper.getMusicVolume(this);
		AppState.notificationOriginal = AudioHelper.getNotificationVolume(this);
		AppState.ringtoneOriginal = AudioHelper.getRingVolume(this);
		AppState.systemOriginal = AudioHelper.getSystemVolume(this);
		AppState.voiceOriginal = AudioHelper.getVoiceVolume(this);

		// Initialize adjusted values
		AppState.alarmProgress = AudioHelper.getAlarmVolume(this);
		AppState.mediaProgress = AudioHelper.getMusicVolume(this);
		AppState.notificationProgress = AudioHelper.getNotificationVolume(this);
		AppState.ringtoneProgress = AudioHelper.getRingVolume(this);
		AppState.systemProgress = AudioHelper.getSystemVolume(this);
		AppState.voiceProgress = AudioHelper.getVoiceVolume(this);
	}

	/**
	 * -1 marks both sets as empty; the ring handler in onStopTrackingTouch checks for this value
	 * before re-enabling a bar.
	 */
	private static void clearData()
	{
		// Discard stored baseline values
		AppState.alarmOriginal = -1;
		AppState.mediaOriginal = -1;
		AppState.notificationOriginal = -1;
		AppState.ringtoneOriginal = -1;
		AppState.systemOriginal = -1;
		AppState.voiceOriginal = -1;

		// Discard adjusted values
		AppState.alarmProgress = -1;
		AppState.mediaProgress = -1;
		AppState.notificationProgress = -1;
		AppState.ringtoneProgress = -1;
		AppState.systemProgress = -1;
		AppState.voiceProgress = -1;
	}

	/**
	 * Only streams that differ from their baseline have their pre-edit level copied to the
	 * saved*Volume fields. Unchanged streams keep whatever was saved before.
	 */
	private static void storeVolumes()
	{
		// This must run before clearData: once both values are -1, no stream counts as changed and
		// nothing would be stored.
		if (alarmChanged())
		{
			AppState.savedAlarmVolume = AppState.alarmOriginal;
		}
		if (mediaChanged())
		{
			AppState.savedMusicVolume = AppState.mediaOriginal;
		}
		if (notificationChanged())
		{
			AppState.savedNotificationVolume = AppState.notificationOriginal;
		}
		if (ringtoneVolumeChanged())
		{
			AppState.savedRingVolume = AppState.ringtoneOriginal;
		}
		if (systemChanged())
		{
			AppState.savedSystemVolume = AppState.systemOriginal;
		}
		if (voiceChanged())
		{
			AppState.savedVoiceVolume = AppState.voiceOriginal;
		}
	}

	/**
	 * Only streams whose edited level differs from the baseline are written; the others keep their
	 * current system level.
	 */
	private void applyVolumes()
	{
		if (alarmChanged())
		{
			AudioHelper.setAlarmVolume(VolumeActivity.this, AppState.alarmProgress);
		}
		if (mediaChanged())
		{
			AudioHelper.setMusicVolume(VolumeActivity.this, AppState.mediaProgress);
		}
		if (notificationChanged())
		{
			AudioHelper.setNotificationVolume(VolumeActivity.this, AppState.notificationProgress);
		}
		if (ringtoneVolumeChanged())
		{
			AudioHelper.setRingVolume(VolumeActivity.this, AppState.ringtoneProgress);
		}
		if (systemChanged())
		{
			AudioHelper.setSystemVolume(VolumeActivity.this, AppState.systemProgress);
		}
		if (voiceChanged())
		{
			AudioHelper.setVoiceVolume(VolumeActivity.this, AppState.voiceProgress);
		}
	}

	private void confirmExit()
	{
		// With edits pending, closing waits for the user's answer in a dialog; with none, the
		// screen closes at once.
		if (hasChanges())
		{
			String title = context.getString(R.string.confirmation);
			String message = context.getString(R.string.prompt_discard);
			Runnable handler = new Runnable()
			{
				@Override
				public void run()
				{
					Preferences.putBoolean2(context, getString(R.string.code_volume_changed), false);

					// Restore previous settings
					if (alarmChanged())
					{
						AudioHelper.setAlarmVolume(VolumeActivity.this, AppState.alarmOriginal);
					}
					if (mediaChanged())
					{
						AudioHelper.setMusicVolume(VolumeActivity.this, AppState.mediaOriginal);
					}
					if (notificationChanged())
					{
						AudioHelper.setNotificationVolume(VolumeActivity.this, AppState.notificationOriginal);
					}
					if (ringtoneVolumeChanged())
					{
						AudioHelper.setRingVolume(VolumeActivity.this, AppState.ringtoneOriginal);
					}
					if (systemChanged())
					{
						AudioHelper.setSystemVolume(VolumeActivity.this, AppState.systemOriginal);
					}
					if (voiceChanged())
					{
						AudioHelper.setVoiceVolume(VolumeActivity.this, AppState.voiceOriginal);
					}
					clearData();
					VolumeActivity.this.finish();
				}
			};
			dialog = DialogHelper.showConfirmDialog(context, title, LinkOpener.parseHtml(message), handler);
		}
		else
		{
			// finish only marks the activity for closing, so the MainActivity launch below still
			// runs.
			clearData();
			this.finish();
			if (pendingMessages != null && pendingMessages.length() > 0)
			{
				openMainWithMessage(pendingMessages.toString());
			}
		}
	}

	private void notifyChange(String message)
	{
		// A notification is posted only when either the notify-all or the notify-volume preference
		// is on.
		if (PrefAccessor.isNotifyAll(this) || PrefAccessor.isNotifyVolume(this))
		{
			NotificationHelper.showNormalNotification(this, message);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for this screen's own request code is handled.
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode)
		{
			Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (ringtoneUri != null && pendingPickerType != -1)
			{
				// storeVolumes copies the baseline of each changed stream into the saved*Volume
				// fields before the default sound is replaced.
				storeVolumes();
				// When SdkVersion.isSdkAbove22 holds and the app may not write system settings,
				// the write-settings screen is opened and the default is left unchanged; the label
				// below is still set to the picked sound's title.
				if (SdkVersion.isSdkAbove22() && !Settings.System.canWrite(this))
				{
					SettingsLauncher.openWriteSettings(this);
				}
				else
				{
					RingtoneManager.setActualDefaultRingtoneUri(VolumeActivity.this, pendingPickerType, ringtoneUri);
				}
				// The old title is read from the on-screen label, so it reflects what was shown
				// before the picker opened.
				String oldRingtoneTitle = getLabelText(pendingPickerType);
				Ringtone newRingtone = RingtoneManager.getRingtone(VolumeActivity.this, ringtoneUri);
				if (oldRingtoneTitle != null && newRingtone != null)
				{
					String newRingtoneTitle = newRingtone.getTitle(VolumeActivity.this);
					setLabelText(pendingPickerType, newRingtoneTitle);
					// The comparison ignores case, so "Beep" replaced by "beep" produces no
					// message and leaves ringtoneChanged false.
					if (!newRingtoneTitle.equalsIgnoreCase(oldRingtoneTitle))
					{
						ringtoneChanged = true;
						String changeMessage = AudioHelper.getVolumeChangedMessage(VolumeActivity.this, true, pendingPickerType, oldRingtoneTitle, newRingtoneTitle);
						if (changeMessage != null)
						{
							notifyChange(changeMessage);
							appendMessage(changeMessage);
						}
					}
				}
			}
		}
	}

	private void appendMessage(String message)
	{
		// Null or empty messages are skipped. The separator goes only between entries, and each
		// entry starts with a UTC timestamp, so two messages become timestamp1 + message1 +
		// separator + timestamp2 + message2.
		if (message != null && message.length() > 0)
		{
			if (pendingMessages != null && pendingMessages.toString().length() > 0)
			{
				pendingMessages.append(AppState.messageSeparator);
			}
			String text = FormatUtils.utcTimestampPrefix() + message;
			pendingMessages.append(text);
		}
	}

	/**
	 * Returns the title shown for a picker type, or null for any other type.
	 */
	private String getLabelText(int type)
	{
		String result = null;
		if (type == RingtoneManager.TYPE_ALARM)
		{
			result = currentAlarmLabel.getText().toString();
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			result = currentNotificationLabel.getText().toString();
		}
		else if (type == RingtoneManager.TYPE_RINGTONE)
		{
			result = currentRingtoneLabel.getText().toString();
		}
		return result;
	}

	/**
	 * Returns null when the type has no actual default URI or no ringtone can be loaded from it.
	 */
	private String getActualRingtoneTitle(int type)
	{
		String result = null;
		Uri actualUri = RingtoneManager.getActualDefaultRingtoneUri(this, type);
		if (actualUri != null)
		{
			Ringtone actualRingtone = RingtoneManager.getRingtone(this, actualUri);
			if (actualRingtone != null)
			{
				result = actualRingtone.getTitle(this);
			}
		}
		return result;
	}

	private void refreshRingtoneTitles()
	{
		setLabelText(RingtoneManager.TYPE_ALARM, getActualRingtoneTitle(RingtoneManager.TYPE_ALARM));
		setLabelText(RingtoneManager.TYPE_NOTIFICATION, getActualRingtoneTitle(RingtoneManager.TYPE_NOTIFICATION));
		setLabelText(RingtoneManager.TYPE_RINGTONE, getActualRingtoneTitle(RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Types other than the three picker types are ignored.
	 */
	private void setLabelText(int type, String text)
	{
		if (type == RingtoneManager.TYPE_ALARM)
		{
			currentAlarmLabel.setText(text);
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			currentNotificationLabel.setText(text);
		}
		else if (type == RingtoneManager.TYPE_RINGTONE)
		{
			currentRingtoneLabel.setText(text);
		}
	}

	private void openMainWithMessage(String message)
	{
		// The launch adds FLAG_ACTIVITY_NEW_TASK and carries a marker extra plus the collected
		// message text.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(getString(R.string.code_intent_extra_audio_volume_activity), true);
		intent.putExtra(getString(R.string.code_intent_extra_audio_parcel_1), message);
		startActivity(intent);
	}

	private void reloadSettings()
	{
		configLoader.reload(this);
	}

	@Override
	public final void update()
	{
		// Unless a ringtone was picked here, report ringtones changed elsewhere
		if (!ringtoneChanged)
		{
			// Alarm
			String labelRingtoneTitle = getLabelText(RingtoneManager.TYPE_ALARM);
			// The actual title may be null; equalsIgnoreCase(null) is false, so a shown title with
			// no actual default is reported as a change.
			String realRingtoneTitle = getActualRingtoneTitle(RingtoneManager.TYPE_ALARM);
			if (labelRingtoneTitle != null)
			{
				if (!labelRingtoneTitle.equalsIgnoreCase(realRingtoneTitle))
				{
					String changeMessage = AudioHelper.getVolumeChangedMessage(this, false, RingtoneManager.TYPE_ALARM, labelRingtoneTitle, realRingtoneTitle);
					if (changeMessage != null)
					{
						notifyChange(changeMessage);
						appendMessage(changeMessage);
					}
				}
			}

			// Notification
			labelRingtoneTitle = getLabelText(RingtoneManager.TYPE_NOTIFICATION);
			realRingtoneTitle = getActualRingtoneTitle(RingtoneManager.TYPE_NOTIFICATION);
			if (labelRingtoneTitle != null)
			{
				if (!labelRingtoneTitle.equalsIgnoreCase(realRingtoneTitle))
				{
					String changeMessage = AudioHelper.getVolumeChangedMessage(this, false, RingtoneManager.TYPE_NOTIFICATION, labelRingtoneTitle, realRingtoneTitle);
					if (changeMessage != null)
					{
						notifyChange(changeMessage);
						appendMessage(changeMessage);
					}
				}
			}

			// Ringtone
			labelRingtoneTitle = getLabelText(RingtoneManager.TYPE_RINGTONE);
			realRingtoneTitle = getActualRingtoneTitle(RingtoneManager.TYPE_RINGTONE);
			if (labelRingtoneTitle != null)
			{
				if (!labelRingtoneTitle.equalsIgnoreCase(realRingtoneTitle))
				{
					String changeMessage = AudioHelper.getVolumeChangedMessage(this, false, RingtoneManager.TYPE_RINGTONE, labelRingtoneTitle, realRingtoneTitle);
					if (changeMessage != null)
					{
						notifyChange(changeMessage);
						appendMessage(changeMessage);
					}
				}
			}
		}
		// Labels are brought up to date after the comparisons, so each difference is reported
		// once, and then the volumes are reloaded.
		refreshRingtoneTitles();
		refreshAll();
	}

	private BroadcastReceiver volumeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each extra is -1 when missing; a missing stream type matches none of the branches
			// below.
			int streamType = intent.getIntExtra(context.getString(R.string.code_intent_extra_audio_parcel_1), -1);
			int currentVolume = intent.getIntExtra(context.getString(R.string.code_intent_extra_audio_parcel_2), -1);
			int affectedLabels = intent.getIntExtra(context.getString(R.string.code_intent_extra_audio_parcel_3), -1);

			// Any value for the third extra reloads every bar from the streams and rebuilds all
			// labels.
			if (affectedLabels != -1)
			{
				loadProgress();
				updateLabels();
			}
			if (streamType == AudioManager.STREAM_VOICE_CALL)
			{
				// A programmatic move: it resets AppState.touched but leaves the stored progress
				// and baseline alone. The label is then built from the moved bar.
				voiceSeekBar.setProgress(currentVolume);
				updateVoiceLabel();
			}
			if (streamType == AudioManager.STREAM_SYSTEM)
			{
				// Each of the other streams is handled the same way: the bar is moved
				// programmatically and only that stream's label is rebuilt.
				systemSeekBar.setProgress(currentVolume);
				updateSystemLabel();
			}
			if (streamType == AudioManager.STREAM_RING)
			{
				ringtoneSeekBar.setProgress(currentVolume);
				updateRingtoneLabel();
			}
			if (streamType == AudioManager.STREAM_MUSIC)
			{
				mediaSeekBar.setProgress(currentVolume);
				updateMediaLabel();
			}
			if (streamType == AudioManager.STREAM_ALARM)
			{
				alarmSeekBar.setProgress(currentVolume);
				updateAlarmLabel();
			}
			if (streamType == AudioManager.STREAM_NOTIFICATION)
			{
				notificationSeekBar.setProgress(currentVolume);
				updateNotificationLabel();
			}
		}
	};

}
