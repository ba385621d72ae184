package au.com.lorsaro.droidset.receiver;

import android.content.Context;

import java.util.List;

import tree.Logger;
import tree.ProfileLister;
import tree.ProfileNotifyTask;
import tree.TaskRunner;

/**
 * Delayed follow-up: looks up the alarm settings for the given index and starts a notification
 * task.
 */
final class AlarmReceiver$1 implements Runnable {
	final AlarmReceiver receiver;
	final Context context;
	final int delay;

	AlarmReceiver$1(AlarmReceiver receiver, Context context, int delay) {
		this.receiver = receiver;
		this.context = context;
		this.delay = delay;
	}

	@Override
	public final void run() {
		try {
			List<String> alarmSettings;
			alarmSettings = ProfileLister.getAlarmSettings(context, delay);

			if (alarmSettings.size() > 0) {
				// The second element of the settings list is passed as the profile.
				String profile = alarmSettings.get(1);
				TaskRunner.execute(new ProfileNotifyTask(context, profile));
			}
		}
		catch (Exception Ex) {
			Logger.log("Exception: " + Ex.fillInStackTrace());
		}
	}
}
