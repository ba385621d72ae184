package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import tree.AirplaneModeReceiver;
import tree.IntegrityChecker;

/**
 * On-demand flight mode event tracking service.
 *
 */
public class FlightService extends Service {

	private BroadcastReceiver airplaneModeReceiver;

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
		if (this.airplaneModeReceiver != null) {
			unregisterReceiver(this.airplaneModeReceiver);
			this.airplaneModeReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.airplaneModeReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

			this.airplaneModeReceiver = new AirplaneModeReceiver();
			registerReceiver(this.airplaneModeReceiver, filter);
		}

		return START_NOT_STICKY;
	}

}
