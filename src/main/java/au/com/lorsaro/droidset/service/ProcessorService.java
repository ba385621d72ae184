package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import tree.ProfileAlarms;
import tree.CpuInfo;
import tree.NotificationHelper;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.TaskRunner2;
import tree.DeviceInfoTask3;
import tree.ClassNames;
import tree.SdkVersion;

/**
 * Service to schedule processor status and monitors
 *
 */
public class ProcessorService extends IntentService
{
	/**
	 * Simple Log Tag
	 */
	private static final String logTag = ClassNames.getSimpleClassName(ProcessorService.class);
	/**
	 * Action for starting service in command line
	 */
	public final static String startAction = ProcessorService.class.getName() + ".action.START";
	/**
	 * Action for stopping service in command line
	 */
	public final static String stopAction = ProcessorService.class.getName() + ".action.STOP";
	/**
	 * Alarm action to fire the service
	 */
	private final static String timerAction = ProcessorService.class.getName() + ".action.TIMER";
	
	/**
	 * Constructor
	 */
	public ProcessorService()
	{
		super(logTag);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Dispatches on action. A null or unknown action matches no branch and is ignored.
		if (startAction.equals(intent.getAction()))
		{
			// The configured report interval in ms is both the first delay and the period of the
			// repeating alarm.
			final long interval = CpuInfo.getCpuReportIntervalMillis(this);
			// Set up a repeating alarm
			ProfileAlarms
				.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, interval, interval, createTimerIntent());
		}
		else if (stopAction.equals(intent.getAction()))
		{
			// Just kill the alarm
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
		}
		else if (timerAction.equals(intent.getAction()))
		{
			// The task is handed to TaskRunner2 rather than run inline on the IntentService worker
			// thread.
			TaskRunner2.execute(new DeviceInfoTask3(this));
		}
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

		if (SdkVersion.isSdkAbove18())
		{
			// A one-shot pending intent with request code 1 restarts this service 5 s after the
			// task is removed. It is kept apart from the timer's request code 0.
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
	 * @return Pending intent that fires the timer action
	 */
	private PendingIntent createTimerIntent()
	{
		final Intent intent = new Intent(this, ProcessorService.class);
		intent.setAction(timerAction);
		// The intent uses the same component, TIMER action and request code 0 as the scheduled
		// alarm, so the stop branch can cancel it.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
