package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import tree.AppState;
import tree.BrightnessObserver;
import tree.IntegrityChecker;
import tree.TaskRunner2;
import tree.ScreenBrightnessTask;
import tree.SdkVersion;

/**
 * Service that manages the content observer for the screen
 * brightness settings of the device.
 *
 */
public class ScreenBrightnessService extends Service
{
	/**
	 * Content observer for screen brightness
	 */
	private BrightnessObserver brightnessObserver;

	/**
	 * Constructor
	 */
	public ScreenBrightnessService()
	{
		super();
		// The observer is built in the constructor, which runs on the main thread, so new
		// Handler() posts onChange to the main looper.
		brightnessObserver = new BrightnessObserver(new Handler(), this)
		{
			@Override
			public final void onChange(boolean selfChange, Uri uri)
			{
				super.onChange(selfChange, uri);
				// context may be null. In that case the change is ignored and no brightness task
				// runs.
				if (context != null)
				{
					TaskRunner2.execute(
							new ScreenBrightnessTask(context,
									AppState.forceRefresh));
				}
			}
		};
	}
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		// Schedule alarm to monitor our existence
        IntegrityChecker.scheduleIntegrityCheck(this);

		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		if (brightnessObserver != null)
		{
			getContentResolver().unregisterContentObserver(brightnessObserver);
			// After destroy the field is null, so a later start command on this instance registers
			// nothing.
			brightnessObserver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		if (brightnessObserver != null)
		{
			// SCREEN_BRIGHTNESS_MODE is observed only above SDK 7. The brightness level itself is
			// observed on all levels.
			if (SdkVersion.isSdkAbove7())
			{
				getContentResolver().registerContentObserver(
						Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
						false, brightnessObserver);
			}
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
					false, brightnessObserver);
		}

		// Don't restart service if it gets killed
		return START_NOT_STICKY;
	}
}
