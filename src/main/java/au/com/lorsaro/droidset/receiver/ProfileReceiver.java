package au.com.lorsaro.droidset.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

import tree.CommandTask;
import tree.FormatUtils;
import tree.LogUtil;
import tree.RebootOptions;
import tree.SettingsApplyTask;
import tree.TaskRunner2;

/**
 * Broadcast receiver for profile-related events, such as when applying profiles.
 *
 */
public class ProfileReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private final String logTag = "ProfileReceiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null && action.equals("au.com.lorsaro.droidset.action.PROFILE_RECEIVER")) {
			boolean isProfileEnable = intent.getBooleanExtra("activate", false);
			boolean isAutoSyncEnable = intent.getBooleanExtra("autosync", false);
			boolean isBluetoothEnable = intent.getBooleanExtra("bluetooth", false);
			boolean isFlightEnable = intent.getBooleanExtra("flight", false);
			boolean isNetworkEnable = intent.getBooleanExtra("network", false);
			boolean isSensorEnable= intent.getBooleanExtra("screenAutoBrightness", false);
			boolean isRotationEnable= intent.getBooleanExtra("screenRotation", false);
			boolean isWifiEnable = intent.getBooleanExtra("wifi", false);
			int ringMode = intent.getIntExtra("ringmode", 0);
			int brightnessLevel = intent.getIntExtra("screenBrightness", 0);
			int screenTimeout = intent.getIntExtra("screenTimeout", 0);
			int rebootOption = intent.getIntExtra("system", 0);
			int theme = intent.getIntExtra("theme", 0);
			int alarmLevel = intent.getIntExtra("volumeAlarm", 0);
			int mediaLevel = intent.getIntExtra("volumeMedia", 0);
			int notificationLevel = intent.getIntExtra("volumeNotification", 0);
			int ringtoneLevel = intent.getIntExtra("volumeRingtone", 0);
			int systemLevel = intent.getIntExtra("volumeSystem", 0);
			int voiceCallLevel = intent.getIntExtra("volumeVoice", 0);
			long timeStamp = intent.getLongExtra("time", 0);
			String profileLabel = intent.getStringExtra("profile");
			String statusDate = FormatUtils.formatDateTime(System.currentTimeMillis(),
					0, 0);

			if (isProfileEnable) {
				// Only attempt to apply profile settings if they're less than 60 seconds old; a daily
				// alarm keeps its first time, so the age is taken within the day
				if ((System.currentTimeMillis() - timeStamp) % AlarmManager.INTERVAL_DAY <= 60000) {
					TaskRunner2.executeSerial(new SettingsApplyTask(context, profileLabel,
							statusDate, theme, isWifiEnable, isNetworkEnable, isBluetoothEnable,
							isRotationEnable, ringMode, alarmLevel, mediaLevel, notificationLevel,
							ringtoneLevel, systemLevel, voiceCallLevel, isSensorEnable, brightnessLevel,
							screenTimeout, isAutoSyncEnable, isFlightEnable));

					if (rebootOption < 0) {
						rebootOption = 0;
					}
					if (rebootOption != 0) {
						final ProfileReceiver receiver = this;
						final Context recContext = context;
						// Clamp the option to at most 7, then shift it down by one
						int rebootIndex = 7;
						if (rebootOption <= 7) {
							rebootIndex = rebootOption;
						}
						rebootIndex--;
						final int index = rebootIndex;

						// The broadcast stays open until the action has run, so the process is kept
						final PendingResult pendingResult = goAsync();
						new Handler().postDelayed(() -> {
							receiver.runRebootAction(recContext, index);
							pendingResult.finish();
						}, 10000);
					}
				}
			}
		}

	}

	private void runRebootAction(Context context, int option) {

		try {
			List<String> rebootList = RebootOptions.getRebootActionEntries(context, option);
			if (rebootList.size() > 0) {
				String rebootCommand = rebootList.get(1);
				TaskRunner2.executeSerial(new CommandTask(rebootCommand));
			}
		} catch (Exception e) {
			LogUtil.log("Exception: " + e.fillInStackTrace());
		}
	}

}
