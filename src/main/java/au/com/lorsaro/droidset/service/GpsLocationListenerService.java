package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import tree.ClassNames;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.LocationTracker;
import tree.ProfileAlarms;
import tree.SdkVersion;
import tree.SystemServices;

/**
 * On-demand GPS location event tracking service.
 *
 */
public class GpsLocationListenerService extends IntentService {

	private static final String TAG = ClassNames.getSimpleClassName(GpsLocationListenerService.class);

	public static final String ACTION_START = GpsLocationListenerService.class.getName() + ".action.START";
	public static final String ACTION_STOP = GpsLocationListenerService.class.getName() + ".action.STOP";
	private static final String ACTION_TIMER = GpsLocationListenerService.class.getName() + ".action.TIMER";

	private LocationTracker locationListener;

	public GpsLocationListenerService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (ACTION_START.equals(intent.getAction())) {

			if (GpsUtils.getGpsUpdateIntervalMillis(this) != -1) {
				long gpsUpdateInterval = GpsUtils.getGpsUpdateIntervalMillis(this);
				ProfileAlarms.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, gpsUpdateInterval, gpsUpdateInterval,
						createTimerIntent());
			}

		}

		else if (ACTION_STOP.equals(intent.getAction())) {
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
			stopLocationListener();
		}

		else if (ACTION_TIMER.equals(intent.getAction())) {
			if (this.locationListener == null) {
				String gpsSource = GpsUtils.getLocationProvidersAllowed(this);
				if (GpsUtils.getGpsUpdateIntervalMillis(this) != -1) {
					if (!gpsSource.trim().equalsIgnoreCase("gps")) {
						gpsSource = "gps";
					}
					this.locationListener = new LocationTracker(this);

					// Check permission for API 23 and above
					boolean isAllowed = true;
					if (SdkVersion.isSdkAbove22()) {
						if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
							isAllowed = false;
						}
					}

					if (isAllowed) {
						SystemServices.getLocationManager(this).requestLocationUpdates(
								gpsSource,
								0, 0, this.locationListener);
					}

				}
			}
		}

	}

	@Override
	public void onCreate() {
		IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopLocationListener();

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

	private void stopLocationListener() {
		if (this.locationListener != null) {
			SystemServices.getLocationManager(this).removeUpdates(this.locationListener);
			this.locationListener = null;
		}
	}

	private PendingIntent createTimerIntent() {

		Intent alarmIntent = new Intent(this, GpsLocationListenerService.class);
		alarmIntent.setAction(ACTION_TIMER);
		return PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}
