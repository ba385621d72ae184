package au.com.lorsaro.droidset.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import au.com.lorsaro.droidset.MainActivity;

import tree.ActivityKeeper;
import tree.AppState;
import tree.GpsStatusListener;
import tree.IntegrityChecker;
import tree.PermissionHelper;
import tree.SdkVersion;
import tree.SystemServices;

/**
 * On-demand GPS status event tracking service.
 *
 */
public class GpsStatusListenerService extends Service {

	private final PermissionHelper permissionHelper = new PermissionHelper();
	private final String[] requiredPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	private GpsStatusListener statusListener;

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
		// Remove our listener
		if (this.statusListener != null) {
			LocationManager tmpManager = SystemServices.getLocationManager(this);
			tmpManager.removeGpsStatusListener(this.statusListener);
			this.statusListener = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.statusListener == null) {
			this.statusListener = new GpsStatusListener(this);

			if (SdkVersion.isSdkAbove22()) {
				// Marshmallow or newer, check for permission
				Activity tmpActivity = new MainActivity();
				if (AppState.mainActivityName != null && AppState.mainActivityName.equals(tmpActivity.getClass().getSimpleName())) {
					ActivityKeeper tmpKeeper = ActivityKeeper.getInstance();
					if (tmpKeeper.activity != null) {
						if (PermissionHelper.checkPermissions(tmpKeeper.activity, this, 251, this.requiredPermissions)) {
							// We have permission, safe to add listener
							SystemServices.getLocationManager(this).addGpsStatusListener(this.statusListener);
						}
					}
				}
			} else {
				// Pre-Marshmallow
				SystemServices.getLocationManager(this).addGpsStatusListener(this.statusListener);
			}
		}

		return START_STICKY;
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

}
