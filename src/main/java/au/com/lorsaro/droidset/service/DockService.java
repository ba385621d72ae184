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

import tree.DockReceiver;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.NotificationHelper;
import tree.SdkVersion;
import tree.SystemServices;

/**
 * On-demand dock event tracking service.
 *
 */
@SuppressLint("NewApi")
public class DockService extends Service {

	private BroadcastReceiver dockReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();

		if (SdkVersion.isSdkAbove25() && GpsUtils.isGpsLogModeTwoOrThree(this)) {
			Notification tmpNotification = NotificationHelper.buildStatusNotification(this, true);
			if (tmpNotification != null) {
				startForeground(1971, tmpNotification);
			}
		}
	}

	@Override
	public void onDestroy() {

		if (this.dockReceiver != null) {
			unregisterReceiver(this.dockReceiver);
			this.dockReceiver = null;
		}

		super.onDestroy();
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

			AlarmManager tmpAlarmManager = SystemServices.getAlarmManager(this);
			tmpAlarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, tmpPendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.dockReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_DOCK_EVENT);

			this.dockReceiver = new DockReceiver();
			registerReceiver(this.dockReceiver, filter);
		}

		return START_STICKY;
	}

}
