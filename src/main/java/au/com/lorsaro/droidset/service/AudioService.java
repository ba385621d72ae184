package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import tree.AudioHelper;
import tree.IntegrityChecker;
import tree.ModeTask;
import tree.SdkVersion;
import tree.SimpleContentObserver;
import tree.TaskRunner2;
import tree.VolumeReceiver;

/**
 * Background service that tracks audio-related settings.
 *
 */
public class AudioService extends Service {

	private BroadcastReceiver ringerReceiver;

	private SimpleContentObserver volumeObserver = new SimpleContentObserver(new Handler(), this) {
		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (context != null) {
				int ringerMode = 3;
				if (AudioHelper.getVibrateWhenRinging(context) == 0) {
					ringerMode = 2;
				}

				TaskRunner2.execute(new ModeTask(context, ringerMode));
			}
		}

	};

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

		if (this.volumeObserver != null) {
			SimpleContentObserver tmpObserver = this.volumeObserver;
			getContentResolver().unregisterContentObserver(tmpObserver);
			this.volumeObserver = null;
		}

		if (this.ringerReceiver != null) {
			unregisterReceiver(this.ringerReceiver);
			this.ringerReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (this.volumeObserver != null) {
			SimpleContentObserver tmpObserver = this.volumeObserver;
			if (SdkVersion.isSdkAbove22()) {
				getContentResolver().registerContentObserver(Settings.System.getUriFor("vibrate_when_ringing"),
						false, tmpObserver);
			} else {
				getContentResolver().registerContentObserver(
						Settings.System.getUriFor(Settings.System.CONTENT_URI, "vibrate_when_ringing"), false, tmpObserver);
			}
		}

		if (this.ringerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
			filter.addAction("android.media.VOLUME_CHANGED_ACTION");

			this.ringerReceiver = new VolumeReceiver();
			registerReceiver(this.ringerReceiver, filter);
		}

		return START_NOT_STICKY;
	}

}
