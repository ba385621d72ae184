package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import au.com.lorsaro.droidset.R;

/**
 * Power state utilities
 *
 */
public final class PowerState {
	
	/**
	 * Get the power connection text
	 * 
	 * @param context  Application context
	 * @param trigger  TRUE if connected
	 * @return Text
	 */
	public static String getPowerConnectionText(Context context, boolean trigger) {	
		return trigger ? context.getString(R.string.power_connected) : context.getString(R.string.power_disconnected);
	}
	
	/**
	 * Is power connected?
	 * 
	 * @return TRUE if power is connected
	 */
	@SuppressLint("InlinedApi")
	public static boolean isPowerConnected( Context context ) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the last sticky battery intent without registering anything. If
		// that intent is null, plugged stays 0 and the method reports not connected.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int plugged = 0;
		
		if (batteryStatus != null) {
			// A missing extra gives -1, which matches none of the plug types.
			plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		}
								
		boolean acCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC;
		acCharging |= plugged == BatteryManager.BATTERY_PLUGGED_USB;
		        
		if (SdkVersion.isSdkAbove16()) {
			// The wireless plug type is checked only on the newer branch.
			acCharging |= plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		}

		return acCharging;
	}
	
	/**
	 * Verify if the screen is on (true if the device is considered to be interactive)
	 * 
	 * @param context  Application context
	 * @return TRUE if screen is on
	 */
	@SuppressLint("NewApi")
	public static boolean isScreenOn2(Context context) {
		if (SdkVersion.isSdkAbove19()) {
		   // isInteractive replaces isScreenOn on newer releases. The older call is kept for
		   // earlier versions.
		   return SystemServices.getPowerManager(context).isInteractive(); 
		}
		
		return SystemServices.getPowerManager(context).isScreenOn();
	}
}
