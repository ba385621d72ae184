package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;

import tree.DisplaySettings;
import tree.AppState;
import tree.NotificationHelper;
import tree.DefaultContentObserver;
import tree.Preferences;
import tree.IntegrityChecker;
import tree.TaskRunner2;
import tree.ScreenTimeoutTask;
import tree.SdkVersion;

/**
 * Service that manages the content observer for the screen
 * timeout setting for the device
 *
 */
public class ScreenTimeoutService extends Service
{
	/**
	 * Screen timeout observer
	 */
	private DefaultContentObserver timeoutObserver;

	/**
	 * Constructor
	 */
	public ScreenTimeoutService()
	{
		super();
		timeoutObserver = new DefaultContentObserver(new Handler(), this)
		{
			@Override
			public final void onChange(boolean selfChange)
			{
				super.onChange(selfChange);
				if (this.context != null)
				{
					final int systemTimeout = 
						DisplaySettings.getScreenTimeout(this.context);
					// This reads the timeout the app last applied, or 15000 ms when none is
					// stored.
					final int appTimeout = Preferences.getInt2(this.context, 
						this.context.getString(R.string.code_timeout_value),
							15000);
					// savedTimeout takes the app's value while the app owns the timeout, and the
					// system value otherwise.
					AppState.savedTimeout =
						AppState.timeoutSetByApp ? appTimeout : systemTimeout;
					
					// Change the timeout back if changed externally
					if (AppState.timeoutSetByApp && appTimeout != systemTimeout)
					{
						// The flag is cleared before writing, so the onChange caused by this write
						// takes the plain path and does not write again. Example: the app set
						// 30000 and the user chose 60000. The setting is restored to 30000, and
						// the next onChange saves 30000 once.
						AppState.timeoutSetByApp = false;
						DisplaySettings.setScreenTimeout(this.context, appTimeout);
					}
					
					TaskRunner2.execute(
							new ScreenTimeoutTask(this.context,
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
		
		if (SdkVersion.isSdkAbove25())
		{
			final Notification status =
				NotificationHelper.buildStatusNotification(this, true);
			if (status != null)
			{
				// Foreground mode is used only above SDK 25, under the shared notification id
				// 1971.
				startForeground(1971, status);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Clean up
		if (timeoutObserver != null)
		{
			// After destroy the field is null, so a later start command on this instance registers
			// nothing.
			getContentResolver().unregisterContentObserver(timeoutObserver);
			timeoutObserver = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		if (timeoutObserver != null)
		{
			// false: only the SCREEN_OFF_TIMEOUT URI itself is watched, not its descendants.
			getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT),
				false, timeoutObserver);
		}

		// Return sticky so the service is not abandoned
		return START_STICKY;
	}	
}
