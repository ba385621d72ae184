package au.com.lorsaro.droidset.receiver;

import android.content.Context;

import java.util.List;

import tree.CommandTask;
import tree.LogUtil;
import tree.RebootOptions;
import tree.TaskRunner2;

/**
 * Delayed follow-up: looks up the reboot action for the given index and runs its command.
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
			alarmSettings = RebootOptions.getRebootActionEntries(context, delay);

			if (alarmSettings.size() > 0) {
				// The second element of the settings list is passed as the profile.
				String profile = alarmSettings.get(1);
				TaskRunner2.executeSerial(new CommandTask(profile));
			}
		}
		catch (Exception Ex) {
			LogUtil.log("Exception: " + Ex.fillInStackTrace());
		}
	}
}
