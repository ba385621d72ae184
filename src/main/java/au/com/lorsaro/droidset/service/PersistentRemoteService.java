package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import tree.NotificationHelper;
import tree.PrefAccessor;
import tree.PersistentRemoteReceiver;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.SdkVersion;

/**
 * Service that manages the broadcast receiver for the persistent remote service
 *
 *
 */
public class PersistentRemoteService extends Service
{
	/**
	 * Binder
	 */
	private final IBinder binder = new PersistentRemoteBinder();
	/**
	 * Binder
	 */
	public final class PersistentRemoteBinder extends Binder
	{
		public PersistentRemoteBinder()
		{
			// Default constructor
		}
	}
	/**
	 * Receiver
	 */
	private PersistentRemoteReceiver receiver;
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Clients may bind. The binder exposes nothing beyond Binder itself.
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		// Schedule alarm to monitor our existence
		IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();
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
	
			final AlarmManager alarmService =
				SystemServices.getAlarmManager(this);
			alarmService.set(
				AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + 5000, 
				restartServicePI);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The active flag is cleared first, so the preference reads inactive even while the
		// receiver is being removed.
		PrefAccessor.setAppServiceActive(this, false);
		
		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}
		// The persistent service that the receiver started goes with the persistent notification.
		stopService(new Intent(this, PersistentService.class));
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// stopSelf only requests the stop; the method does not return here. The flag, notification
		// and receiver steps below still run for this command.
		if (PrefAccessor.getAsc(this) == 1)
		{
			// Should not have launched
			stopSelf();
		}

		// Marked active on every start command, including sticky restarts.
		PrefAccessor.setAppServiceActive(this, true);
		
		// Start foreground with the notification
		final Notification notif = NotificationHelper.buildStatusNotification(this, true);
		if (notif != null)
		{
			// Unlike the SDK-gated services, this one enters foreground on every SDK level
			// whenever a notification is built.
			startForeground(1971, notif);
		}
		
		// The receiver is registered once per instance. Repeat start commands skip both the
		// registration and the trigger broadcast.
		if (receiver == null)
		{
			// Create event listener
			final IntentFilter filter = new IntentFilter();
			filter.addAction("au.com.lorsaro.droidset.PersistentRemoteReceiver");
	
			receiver = new PersistentRemoteReceiver();
			registerReceiver(receiver, filter);
			
			// Send persistent remote trigger on start
			final Intent remote = new Intent("au.com.lorsaro.droidset.PersistentRemoteReceiver");
			// Sent right after registering, so the new receiver gets one initial trigger at
			// startup.
			sendBroadcast(remote);
		}

		// Sticky!
		return START_STICKY;
	}
}
