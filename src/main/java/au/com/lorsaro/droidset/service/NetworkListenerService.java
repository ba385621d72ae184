package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import tree.ProfileAlarms;
import tree.TelephonyNetworkUtils;
import tree.SignalStrengthListener;
import tree.LogUtil;
import tree.NotificationHelper;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.ClassNames;
import tree.SdkVersion;

/** IntentService to schedule the network state listener with
 * telephony manager. Above SDK16 it also includes the
 * LISTEN_CELL_INFO constant.<br>
 * 
 */
public class NetworkListenerService extends IntentService
{
	/**
	 * Simple Log Tag
	 */
	private static final String logTag =
			ClassNames.getSimpleClassName(NetworkListenerService.class);
	/**
	 * Action for starting service in command line
	 */
	public final static String startAction =
		NetworkListenerService.class.getName() + ".action.START";
	/**
	 * Action for stopping service in command line
	 */
	public final static String stopAction =
		NetworkListenerService.class.getName() + ".action.STOP";
	/**
	 * Alarm action to fire the service
	 */
	private final static String timerAction =
		NetworkListenerService.class.getName() + ".action.TIMER";
	/**
	 * Signal strength listener
	 */
	private SignalStrengthListener listener;
	/**
	 * Constructor
	 */
	public NetworkListenerService()
	{
		super(logTag);
	}
	
	/**
	 * Dispatches on action. A null or unknown action matches no branch and is ignored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (startAction.equals(intent.getAction()))
		{
			// The configured interval in ms is used as both the first delay and the period. For
			// example, 30000 first fires 30 s after start and then every 30 s.
			final long interval =
				TelephonyNetworkUtils.getNetworkStateListenerIntervalMs(this);
			// Set up a repeating alarm
			ProfileAlarms
				.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, interval,
					interval, createTimerIntent());
		}
		else if (stopAction.equals(intent.getAction()))
		{
			// Just kill the alarm
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
			
			// The alarm and the telephony listener are both torn down, so no further cell or
			// signal callbacks arrive.
			stopListening();
		}
		else if (timerAction.equals(intent.getAction()))
		{
			// The listener is registered only once. Later timer ticks do nothing while the field
			// is set, until stopListening clears it.
			if (listener == null)
			{
				try
				{
					listener = new SignalStrengthListener(this);
	
					// LISTEN_CELL_INFO is added only above SDK 16. Below that, the same flags are
					// used without it.
					int listenerFlags =
						SdkVersion.isSdkAbove16() ? PhoneStateListener.LISTEN_SERVICE_STATE
								| PhoneStateListener.LISTEN_CELL_LOCATION
								| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
								| PhoneStateListener.LISTEN_DATA_ACTIVITY
								| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
								| PhoneStateListener.LISTEN_CELL_INFO
							: PhoneStateListener.LISTEN_SERVICE_STATE
								| PhoneStateListener.LISTEN_CELL_LOCATION
								| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
								| PhoneStateListener.LISTEN_DATA_ACTIVITY
								| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
	
					final TelephonyManager telephony =
							SystemServices.getTelephonyManager(this);
					// listen can throw SecurityException when a phone permission is missing. The
					// service then logs the error and stops itself, and onDestroy runs
					// stopListening.
					telephony.listen(listener, listenerFlags);
				}
				catch (final SecurityException se)
				{
					LogUtil.log("SecurityException: " + se.fillInStackTrace());
					stopSelf();
				}
			}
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
		// Unregisters from the telephony manager before the base class tears the service down.
		stopListening();
	
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		
		if (SdkVersion.isSdkAbove18())
		{
			final Intent restartService = new Intent(getApplicationContext(),
					this.getClass());
			restartService.setPackage(getPackageName());
			restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent restartServicePI = PendingIntent.getService(
	            getApplicationContext(), 1, restartService,
	            PendingIntent.FLAG_ONE_SHOT);
	
			// When the task is removed, the service restarts 5 s later, with a one-shot pending
			// intent under request code 1.
			ProfileAlarms.setExactAlarm(this, AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 5000, restartServicePI);
		}
	}

	/**
	 * Terminates signal strength listener if not already destroyed
	 */
	private void stopListening()
	{
		// This is a no-op when no listener is held. The field is cleared even if unregistering
		// threw, so the next timer tick registers a new listener.
		if (listener != null)
		{
			// Stop listening!
			try
			{
				SystemServices.getTelephonyManager(this).listen(listener,
					PhoneStateListener.LISTEN_NONE);
			}
			catch (final SecurityException se)
			{
				LogUtil.log("SecurityException: " + se.fillInStackTrace());
				stopSelf();
			}

			listener = null;
		}
	}
	
	/**
	 * @return Pending Intent for alarm
	 */
	private PendingIntent createTimerIntent()
	{
		final Intent intent = new Intent(this, NetworkListenerService.class);
		intent.setAction(timerAction);
		// The intent uses the same component, TIMER action and request code 0 as the scheduled
		// alarm, so the stop branch can cancel it.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
