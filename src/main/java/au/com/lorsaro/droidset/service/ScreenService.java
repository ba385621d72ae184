package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import tree.AppState;
import tree.BaseContentObserver;
import tree.ScreenReceiver;
import tree.IntegrityChecker;
import tree.TaskRunner2;
import tree.MainListTask;

/**
 * Service that manages the intent receiver for screen on, off and
 * configuration events and the content observer for rotation changes.
 *
 */
public class ScreenService extends Service
{
	/**
	 * Broadcast receiver for screen on, off and configuration changes
	 */
	private BroadcastReceiver screenReceiver;
	/**
	 * Observer for rotation changes
	 */
	private BaseContentObserver rotationObserver;
	
	/**
	 * Constructor
	 */
	public ScreenService()
	{
		super();
		// The observer is built in the constructor, which runs on the main thread, so new
		// Handler() posts onChange to the main looper.
		rotationObserver = new BaseContentObserver(new Handler(), this)
		{
			@Override
			public final void onChange(boolean selfChange)
			{
				super.onChange(selfChange);
				// context may be null. In that case the rotation change is ignored and no list
				// refresh runs.
				if (context != null)
				{
					TaskRunner2.execute(
						new MainListTask(context, AppState.forceRefresh));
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
		if (screenReceiver != null)
		{
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		
		if (rotationObserver != null)
		{
			// The observer is unregistered and cleared, so a later start command on this instance
			// skips registration.
			getContentResolver().unregisterContentObserver(rotationObserver);
			rotationObserver = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// The null check means repeated start commands register only one screen receiver.
		if (screenReceiver == null)
		{
			// Create event listener
			final IntentFilter filter = new IntentFilter();
			// Configuration changes are received alongside screen on and off, through the same
			// receiver.
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
	
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, filter);
		}
		
		if (rotationObserver != null)
		{
			// false: only the ACCELEROMETER_ROTATION URI itself is watched, not its descendants.
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
					false, rotationObserver);
		}

		// Don't restart service if it gets killed
		return START_NOT_STICKY;
	}
}
