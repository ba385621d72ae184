package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import tree.IntegrityChecker;
import tree.LocationReceiver;
import tree.ProfileAlarms;
import tree.SdkVersion;

/**
 * On-demand GPS setting event tracking service.
 *
 */
public class GpsService extends Service {

	private BroadcastReceiver providerReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (this.providerReceiver != null) {
			unregisterReceiver(this.providerReceiver);
			this.providerReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.providerReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			if (SdkVersion.isSdkAbove18()) {
				filter.addAction(LocationManager.MODE_CHANGED_ACTION);
			}

			this.providerReceiver = new LocationReceiver();
			registerReceiver(this.providerReceiver, filter);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		if (SdkVersion.isSdkAbove18()) {
			Intent tmpIntent = new Intent(getApplicationContext(), getClass());
			tmpIntent.setPackage(getPackageName());
			tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent tmpPendingIntent = PendingIntent.getService(getApplicationContext(), 1, tmpIntent,
					PendingIntent.FLAG_ONE_SHOT);

			ProfileAlarms.setExactAlarm(this, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000,
					tmpPendingIntent);
		}
	}

}
