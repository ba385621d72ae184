package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import au.com.lorsaro.droidset.receiver.ProfileReceiver;

import tree.NotificationHelper;
import tree.IntegrityChecker;
import tree.SdkVersion;

/**
 * Keeps a ProfileReceiver registered for the profile action while the service runs. The service is
 * sticky, so the system recreates it and the receiver after a kill.
 */
public class ProfileService extends Service
{
	private BroadcastReceiver profileReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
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
			final Notification status =
				NotificationHelper.buildStatusNotification(this, true);
			if (status != null)
			{
				// Foreground mode is used only above SDK 25, under the shared notification id
				// 1971.
				startForeground(1971, status);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Clean up
		if (profileReceiver != null)
		{
			// The receiver is unregistered only when it is registered. Clearing the field makes a
			// second destroy a no-op.
			unregisterReceiver(profileReceiver);
			profileReceiver = null;
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		if (profileReceiver == null)
		{
			// Create event listener
			final IntentFilter filter = new IntentFilter();
			// Only broadcasts carrying exactly this action string reach the receiver.
			filter.addAction("au.com.lorsaro.droidset.action.PROFILE_RECEIVER");
	
			profileReceiver = new ProfileReceiver();
			registerReceiver(profileReceiver, filter);
		}

		// Return sticky so we don't lose the receiver
		return START_STICKY;
	}	
}
