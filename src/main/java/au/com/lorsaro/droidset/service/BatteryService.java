package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import tree.BatteryInfo;
import tree.BatteryReceiver;
import tree.ClassNames;
import tree.IntegrityChecker;
import tree.NotificationHelper;
import tree.ProfileAlarms;
import tree.SdkVersion;
import tree.SystemServices;

/**
 * On-demand service that tracks battery updates. An interval is specified to control how
 * frequently updates are sent.
 *
 */
public class BatteryService extends IntentService {

	private static final String TAG = ClassNames.getSimpleClassName(BatteryService.class);

	public static final String ACTION_START = BatteryService.class.getName() + ".action.START";
	public static final String ACTION_STOP = BatteryService.class.getName() + ".action.STOP";

	private final String ACTION_TIMER = BatteryService.class.getName() + ".action.TIMER";

	private BroadcastReceiver batteryReceiver;

	public BatteryService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (ACTION_START.equals(intent.getAction())) {

			long batteryUpdateInterval = BatteryInfo.getUpdateIntervalMillis(this);

			ProfileAlarms.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, batteryUpdateInterval, batteryUpdateInterval,
					createTimerIntent());
		}

		else if (ACTION_STOP.equals(intent.getAction())) {
			ProfileAlarms.cancelAlarm(this, createTimerIntent());
			stopBatteryReceiver();
		}

		else if (ACTION_TIMER.equals(intent.getAction())) {
			if (this.batteryReceiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				filter.addAction("android.intent.action.BATTERY_LOW");
				filter.addAction("android.intent.action.BATTERY_OKAY");
				this.batteryReceiver = new BatteryReceiver();
				registerReceiver(this.batteryReceiver, filter);
			}
		}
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
		stopBatteryReceiver();

		stopForeground(true);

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

	private void stopBatteryReceiver() {
		if (this.batteryReceiver != null) {
			unregisterReceiver(this.batteryReceiver);
			this.batteryReceiver = null;
		}
	}

	private PendingIntent createTimerIntent() {

		Intent alarmIntent = new Intent(this, BatteryService.class);
		alarmIntent.setAction(this.ACTION_TIMER);
		return PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

}
