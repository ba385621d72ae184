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
import tree.ClassNames;
import tree.SdkVersion;

/**
 * Service that manages cancelling notifications based on a timeout
 *
 *
 */
public class NotificationService extends IntentService
{
	/**
	 * Simple Log Tag
	 */
	private static final String logTag = ClassNames.getSimpleClassName(NotificationService.class);
	/**
	 * Action for starting service in command line
	 */
	public final static String startAction = NotificationService.class.getName() + ".action.START";
	/**
	 * Action for stopping service in command line
	 */
	public final static String stopAction = NotificationService.class.getName() + ".action.STOP";
	/**
	 * Alarm action to fire the service
	 */
	private final String timerAction = NotificationService.class.getName() + ".action.TIMER";
	
	/**
	 * Constructor
	 */
	public NotificationService()
	{
		// The tag names the worker thread.
		super(logTag);
	}

	@Override
	public void onCreate()
	{
		// Schedule alarm to monitor our existence
        IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();
		
		if (SdkVersion.isSdkAbove25())
		{
			final Notification status =
				NotificationHelper.buildStatusNotification(this, true);
			if (status != null)
			{
				startForeground(1971, status);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (startAction.equals(intent.getAction()))
		{
			// The auto-cancel timeout serves as both the first delay and the period. Each tick
			// cancels the normal notification, so it lives at most about one timeout.
			final long interval = NotificationHelper.getAutoCancelTimeout(this);
			// Set up a repeating alarm
			ProfileAlarms
				.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME,
					interval, interval, createTimerIntent());
		}
		else if (stopAction.equals(intent.getAction()))
		{
			// Just kill the alarm
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
		}
		else if (timerAction.equals(intent.getAction()))
		{
			// Runs on each alarm tick sent by the pending intent from createTimerIntent.
			NotificationHelper.cancelNormalNotification(this);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// true also removes the notification that was posted while in foreground.
		stopForeground(true);
		
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		
		// When the task is removed, the service restarts 5 s later. Request code 1 and
		// FLAG_ONE_SHOT keep this apart from the timer intent.
		if (SdkVersion.isSdkAbove18())
		{
			final Intent restartService = new Intent(getApplicationContext(),
					this.getClass());
			restartService.setPackage(getPackageName());
			restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent restartServicePI = PendingIntent.getService(
	            getApplicationContext(), 1, restartService,
	            PendingIntent.FLAG_ONE_SHOT);
	
			final AlarmManager alarmService =
				SystemServices.getAlarmManager(this);
			alarmService.set(
				AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + 5000, 
				restartServicePI);
		}
	}
	
	/**
	 * @return Intent to resume the timer
	 */
	private PendingIntent createTimerIntent()
	{
		final Intent intent = new Intent(this, NotificationService.class);
		intent.setAction(timerAction);
		// The intent uses the same component, TIMER action and request code 0 as the scheduled
		// alarm, so the stop branch can cancel it.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
