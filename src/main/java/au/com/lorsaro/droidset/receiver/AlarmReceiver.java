/*
 * Handles a scheduled alarm broadcast that applies a settings profile and can later run a reboot
 * action. onReceive ignores other actions, reads each setting from the intent extras and queues
 * one SettingsApplyTask on the serial runner. If the system extra is nonzero, it keeps the
 * broadcast open with goAsync. Twenty seconds later it runs RebootAction, which looks up the
 * chosen option's command and queues a CommandTask on the same serial runner.
 */
package au.com.lorsaro.droidset.receiver;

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

public class AlarmReceiver extends BroadcastReceiver {
	private final String tag = "AlarmReceiver";

	public AlarmReceiver() {}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Returning early on a null intent or action keeps the equals call below from failing.
		if (intent == null || intent.getAction() == null)
			return;

		if (intent.getAction().equals("au.com.lorsaro.droidset.action.ALARM_RECEIVER")) {
			// Missing extras default to false or 0; with activate false nothing is applied and no
			// reboot follows.
			boolean activate = (intent.getBooleanExtra("activate", false));

			boolean autoSync = (intent.getBooleanExtra("autosync", false));
			boolean bluetooth = (intent.getBooleanExtra("bluetooth", false));
			boolean flight = (intent.getBooleanExtra("flight", false));
			boolean network = (intent.getBooleanExtra("network", false));
			boolean screenAutoBrightness = (intent.getBooleanExtra("screenAutoBrightness", false));
			boolean screenRotation = (intent.getBooleanExtra("screenRotation", false));
			boolean wifi = (intent.getBooleanExtra("wifi", false));

			int ringMode = (intent.getIntExtra("ringmode", 0));
			int screenBrightness = (intent.getIntExtra("screenBrightness", 0));
			int screenTimeout = (intent.getIntExtra("screenTimeout", 0));
			int system = (intent.getIntExtra("system", 0));
			int theme = (intent.getIntExtra("theme", 0));

			int volumeAlarm = (intent.getIntExtra("volumeAlarm", 0));
			int volumeMedia = (intent.getIntExtra("volumeMedia", 0));
			int volumeNotification = (intent.getIntExtra("volumeNotification", 0));
			int volumeRingtone = (intent.getIntExtra("volumeRingtone", 0));
			int volumeSystem = (intent.getIntExtra("volumeSystem", 0));
			int volumeVoice = (intent.getIntExtra("volumeVoice", 0));

			String profile = intent.getStringExtra("profile");
			// The timestamp marks when the broadcast arrived and is handed to the settings task.
			String timestamp = FormatUtils.formatDateTime(System.currentTimeMillis(), 0, 0);

			if (activate) {
				TaskRunner2.executeSerial(new SettingsApplyTask(context, profile, timestamp, theme, wifi, network, bluetooth, screenRotation, ringMode, volumeAlarm, volumeMedia, volumeNotification, volumeRingtone, volumeSystem, volumeVoice, screenAutoBrightness, screenBrightness, screenTimeout, autoSync, flight));

				// Clamp the reboot option to 1..7, then make it zero-based
				if (system < 0)
					system = 0;

				// Zero, including negatives clamped above, means no follow-up. For example, 9
				// becomes 7 and then 6, and 3 becomes 2.
				if (system != 0) {
					if (system > 7)
						system = 7;

					system = system - 1;

					// Runs the follow-up task after 20 seconds. The broadcast stays open until it has
					// run, so the process is kept.
					final RebootAction rebootAction = new RebootAction(this, context, system);
					final PendingResult pendingResult = goAsync();
					// The Handler binds to the looper of the thread running onReceive; finish
					// releases the pending broadcast only after the action has run.
					new Handler().postDelayed(() -> {
						rebootAction.run();
						pendingResult.finish();
					}, 20000);
				}
			}
		}
	}

	/**
	 * Delayed follow-up: looks up the reboot action for the given index and runs its command.
	 */
	static final class RebootAction implements Runnable {
		final AlarmReceiver receiver;
		final Context context;
		/**
		 * Zero-based option index, 0 to 6 after the clamping in onReceive.
		 */
		final int rebootIndex;

		RebootAction(AlarmReceiver receiver, Context context, int rebootIndex) {
			this.receiver = receiver;
			this.context = context;
			this.rebootIndex = rebootIndex;
		}

		@Override
		public final void run() {
			try {
				List<String> rebootEntries;
				rebootEntries = RebootOptions.getRebootActionEntries(context, rebootIndex);

				// An empty list skips the command; a one-element list makes get(1) throw, which
				// the catch below logs.
				if (rebootEntries.size() > 0) {
					// The second element of the entries is the command to run.
					String rebootCommand = rebootEntries.get(1);
					TaskRunner2.executeSerial(new CommandTask(rebootCommand));
				}
			}
			catch (Exception Ex) {
				// Catching here lets pendingResult.finish still run after a failed lookup or
				// queueing.
				LogUtil.log("Exception: " + Ex.fillInStackTrace());
			}
		}
	}
}
