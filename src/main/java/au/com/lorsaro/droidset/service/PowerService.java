package au.com.lorsaro.droidset.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import tree.GpsUtils;
import tree.NotificationHelper;
import tree.PowerReceiver;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.SdkVersion;

/**
 * Service that manages loading of the power intent receiver. 
 *
 */
@SuppressLint("NewApi")
public class PowerService extends Service
{
	/**
	 * Power receiver
	 */
	private BroadcastReceiver powerReceiver;
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Binding is not supported; the service is used only through start commands.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		// Schedule alarm to monitor our existence
		IntegrityChecker.scheduleIntegrityCheck(this);
		
		super.onCreate();
		
		if (SdkVersion.isSdkAbove25())
		{
			// Foreground mode is used only above SDK 25, and only when the GPS log mode check
			// passes. Otherwise the service runs as a plain background service.
			if (GpsUtils.isGpsLogModeOneOrThree(this))
			{
				final Notification notification = NotificationHelper.buildStatusNotification(this, true);
	
				if (notification != null)
				{
					startForeground(1971, notification);
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);

		if (SdkVersion.isSdkAbove18())
		{
			// A one-shot pending intent with request code 1 restarts this service 5 s after the
			// task is removed.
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
		// Clean up
		stopAllReceivers();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// Power receivers are not started if not active
		if (powerReceiver == null)
		{
			// The null check means repeated start commands register only one receiver, for both
			// plug and unplug events.
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			powerReceiver = new PowerReceiver();
			registerReceiver(powerReceiver, filter);
		}

		// Return sticky so we don't lose receivers
		return START_STICKY;
	}
	
	/**
	 * Stops all receivers if active
	 */
	private void stopAllReceivers()
	{
		// Power Receiver if running
		if (powerReceiver != null)
		{
			// The receiver is unregistered only when it is registered, since unregistering an
			// unknown receiver throws. Clearing the field makes a second call a no-op.
			unregisterReceiver(powerReceiver);
			powerReceiver = null;
		}
	}
}
