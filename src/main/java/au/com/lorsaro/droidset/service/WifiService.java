package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import tree.NotificationHelper;
import tree.NetworkReceiver;
import tree.IntegrityChecker;
import tree.SdkVersion;

/** Service to schedule the Wifi and connectivity receiver
 *
 *
 */
public class WifiService extends Service
{
	/**
	 * Network receiver
	 */
	private BroadcastReceiver networkReceiver;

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

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// The null check means repeated start commands register only one network receiver.
		if (networkReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			filter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			networkReceiver = new NetworkReceiver();
			registerReceiver(networkReceiver, filter);
		}

		// Return sticky so we don't lose receivers
		return START_STICKY;
	}

	/**
	 * Stops all Android receiver objects
	 */
	private void stopAllReceivers()
	{
		if (networkReceiver != null)
		{
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}
}
