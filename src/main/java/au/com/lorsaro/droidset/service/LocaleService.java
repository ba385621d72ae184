package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import tree.IntegrityChecker;
import tree.LocaleReceiver;
import tree.NotificationHelper;
import tree.SdkVersion;

/**
 * On-demand locale event tracking service.
 *
 */
public class LocaleService extends Service {

	private BroadcastReceiver localeReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();

		if (SdkVersion.isSdkAbove25()) {
			Notification tmpNotification = NotificationHelper.buildStatusNotification(this, true);
			if (tmpNotification != null) {
				startForeground(1971, tmpNotification);
			}
		}
	}

	@Override
	public void onDestroy() {

		if (this.localeReceiver != null) {
			unregisterReceiver(this.localeReceiver);
			this.localeReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.localeReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_LOCALE_CHANGED);

			this.localeReceiver = new LocaleReceiver();
			registerReceiver(this.localeReceiver, filter);
		}

		return START_STICKY;
	}

}
