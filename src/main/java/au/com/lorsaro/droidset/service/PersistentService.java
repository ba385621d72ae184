package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import tree.NotificationHelper;
import tree.PrefAccessor;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.ServiceLauncher;
import tree.SdkVersion;

/** Service that manages other required services.
 */
public class PersistentService extends Service
{
	// Binder instance
	private final IBinder binder = new PersistentBinder();
	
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

		// Reschedule ourselves
		if (SdkVersion.isSdkAbove18())
		{
			// Reschedule the service to try again later
			final Intent restartService = new Intent(getApplicationContext(),
					this.getClass());
			// A one-shot pending intent with request code 1 restarts this service 5 s after the
			// task is removed.
			restartService.setPackage(getPackageName());
			restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final PendingIntent restartServicePI = PendingIntent.getService(
							getApplicationContext(),
							1,
							restartService,
							PendingIntent.FLAG_ONE_SHOT);
			
			// Restart the service in 5 seconds
			final AlarmManager alarmService = SystemServices.getAlarmManager(this);
			alarmService.set(
					AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 5000,
					restartServicePI);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Terminate Receivers
		// Sync
		ServiceLauncher.stopSyncService(this);

		// Battery
		ServiceLauncher.sendBatteryAction(this);

		ServiceLauncher.stopDockService(this);
		// Locale Service
		ServiceLauncher.stopLocaleService(this);
		ServiceLauncher.sendLogAutoDeleteAction(this);
		ServiceLauncher.stopNetworkService(this);
		ServiceLauncher.sendNetworkListenerAction(this);
		ServiceLauncher.sendNotificationAction(this);
		ServiceLauncher.stopPowerService(this);
		// Processor Service
		ServiceLauncher.sendProcessorAction(this);
		ServiceLauncher.stopProfileService(this);
		ServiceLauncher.sendTelephonyAction(this);
		ServiceLauncher.stopWifiService(this);

		ServiceLauncher.stopSensorService(this);
		// Lock or Unlock
		if (PrefAccessor.getScreenLock(this) == 0
				&& PrefAccessor.getScreenUnlock(this) == 0)
		{
			// The foreground notification is kept while either the screen lock or the unlock
			// preference is nonzero. It is removed only when both are 0.
			stopForeground(true);
		}
		
		// Every managed service is told to stop or sent its action before the base teardown.
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// stopSelf only requests the stop; the method does not return here. The notification and
		// all service launches below still run for this command.
		if (PrefAccessor.getAsc(this) == 1)
		{
			// Should not have launched
			stopSelf();
		}
		
		// Show status notification
		final Notification notif = NotificationHelper.buildStatusNotification(this, true);
		if (notif != null)
		{
			// The shared notification id 1971 puts this service in foreground on every SDK level.
			startForeground(1971, notif);
		}
		
		// Start Receivers
		// Sync
		ServiceLauncher.startSyncService(this);
		// Battery
		ServiceLauncher.startBatteryService(this);
		// Dock
		ServiceLauncher.startDockService(this);
		// Locale Service
		ServiceLauncher.startLocaleService(this);
		// These launches run on every start command, including sticky restarts, so each started
		// service is started repeatedly. The services guard against duplicate registration with
		// their own null checks.
		ServiceLauncher.startLogAutoDeleteService(this);
		ServiceLauncher.startNetworkService(this);
		ServiceLauncher.startNetworkListenerService(this);
		// Notification Service
		ServiceLauncher.startNotificationService(this);
		// Power Service
		ServiceLauncher.startPowerService(this);
		// Processor Service
		ServiceLauncher.startProcessorService(this);
		ServiceLauncher.startProfileService(this);
		ServiceLauncher.startTelephonyService(this);
		ServiceLauncher.startWifiService(this);
		ServiceLauncher.startSensorService(this);
		
		// Sticky!
		return START_STICKY;
	}
	
	/**
	 * Binder
	 */
	public final class PersistentBinder extends Binder
	{
		public PersistentBinder()
		{
			// Default constructor
		}
	}
}
