package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import tree.ProfileAlarms;
import tree.NotificationHelper;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.TaskRunner2;
import tree.DataCleanupTask;
import tree.ClassNames;
import tree.SdkVersion;

/** IntentService to trigger periodic deletion of old log entries.<br>
 * 
 */
public class LogAutoDeleteService extends IntentService
{
	/**
	 * Simple Log Tag
	 */
	private static final String logTag =
			ClassNames.getSimpleClassName(LogAutoDeleteService.class);
	/**
	 * Action for starting service in command line
	 */
	public final static String startAction =
		LogAutoDeleteService.class.getName() + ".action.START";
	/**
	 * Action for stopping service in command line
	 */
	public final static String stopAction =
		LogAutoDeleteService.class.getName() + ".action.STOP";
	/**
	 * Alarm action to fire the service
	 */
	private final static String timerAction =
		LogAutoDeleteService.class.getName() + ".action.TIMER";
	/**
	 * Constructor
	 */
	public LogAutoDeleteService()
	{
		super(logTag);
	}
	
	/**
	 * Only the three actions declared above are handled. A null or unknown action matches no
	 * branch and does nothing, because each comparison is made on the constant.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// The start action schedules the timer every minute: 60000 ms is both the first delay and
		// the period. The alarm uses the elapsed-realtime clock, so wall-clock changes do not move
		// it.
		if (startAction.equals(intent.getAction()))
		{
			// Set up a repeating alarm. Run every minute until process is killed
			ProfileAlarms
				.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, 60000l,
					60000l, createTimerIntent());
		}
		else if (stopAction.equals(intent.getAction()))
		{
			// Just kill the alarm
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
		}
		else if (timerAction.equals(intent.getAction()))
		{
			// Run data cleanup task
			TaskRunner2.execute(new DataCleanupTask(this));
		}
	}

	@Override
	public void onCreate()
	{
		// Schedule alarm to monitor our existence
        IntegrityChecker.scheduleIntegrityCheck(this);

		// Runs after the integrity check is scheduled. IntentService sets up its worker thread
		// here, before any intent is handled.
		super.onCreate();
		
		if (SdkVersion.isSdkAbove25())
		{
			final Notification status =
				NotificationHelper.buildStatusNotification(this, true);
			if (status != null)
			{
				// Foreground mode is used only above SDK 25, and only when a notification could be
				// built. All these services use id 1971, so they share one status notification.
				startForeground(1971, status);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		
		if (SdkVersion.isSdkAbove18())
		{
			// When the task is removed, the service restarts 5 s later. Request code 1 with
			// FLAG_ONE_SHOT keeps this pending intent apart from the timer's code 0, and it can
			// fire only once.
			final Intent restartService = new Intent(getApplicationContext(),
					this.getClass());
			restartService.setPackage(getPackageName());
			restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent restartServicePI = PendingIntent.getService(
	            getApplicationContext(), 1, restartService,
	            PendingIntent.FLAG_ONE_SHOT);
	
			final AlarmManager alarmService = SystemServices.getAlarmManager(this);
			alarmService.set(
				AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + 5000, 
				restartServicePI);
		}
	}

	/**
	 * @return Intent for timer pending intent
	 */
	private PendingIntent createTimerIntent()
	{
		final Intent intent = new Intent(this, LogAutoDeleteService.class);
		intent.setAction(timerAction);
		// The intent uses the same component, TIMER action and request code 0 as the scheduled
		// alarm, so the stop branch cancels that alarm.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
