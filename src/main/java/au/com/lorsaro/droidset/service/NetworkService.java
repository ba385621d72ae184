package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import tree.NotificationHelper;
import tree.ConnectivityReceiver;
import tree.IntegrityChecker;
import tree.SdkVersion;

/** Service to schedule the connectivity receiver
 * 
 *
 */
public class NetworkService extends Service
{
	/**
	 * Connectivity receiver
	 */
	private BroadcastReceiver connectivityReceiver;
	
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
		
		// Foreground mode is used only above SDK 25, under the shared notification id 1971.
		if (SdkVersion.isSdkAbove25())
		{
			final Notification notification =
				NotificationHelper.buildStatusNotification(this, true);
			if (notification != null)
			{
				startForeground(1971, notification);
			}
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
		
		// Connectivity receivers are not started if not active
		if (connectivityReceiver == null)
		{
			// The null check means repeated start commands register only one connectivity
			// receiver.
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityReceiver = new ConnectivityReceiver();
			registerReceiver(connectivityReceiver, filter);
		}

		// Return sticky so we don't lose receivers
		return START_STICKY;
	}
	
	/**
	 * Stops all Android receiver objects
	 */
	private void stopAllReceivers()
	{
		// Connectivity receiver if running
		if (connectivityReceiver != null)
		{
			// The receiver is unregistered only when it is registered, since unregistering an
			// unknown receiver throws. Clearing the field makes a second call a no-op.
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}
}
