package tree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Settings launcher helper
 */
public class SettingsLauncher {

	/** Class Simple Name */
	private static final String TAG = ClassNames
			.getSimpleClassName(SettingsLauncher.class);

	/**
	 * Starts an activity related to settings
	 * 
	 * @param c
	 * @param action
	 */
	private static void startSettingsActivity(final Context c,
			final String action) {
		// NEW_TASK is required because the context may not be an Activity. NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents
		// list.
		try {
			final Intent intent = new Intent(action);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			c.startActivity(intent);

		} catch (ActivityNotFoundException e) {

			// A missing target activity is only logged; callers get no signal that nothing opened.
			LogUtil.log("ActivityNotFoundException: " + e.fillInStackTrace());
		}
	}

	/**
	 * Starts Airplane Mode Settings
	 * 
	 * @param context
	 */
	public static void openAirplaneModeSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_AIRPLANE_MODE_SETTINGS);
	}

	/**
	 * Starts Battery Usage Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openBatteryUsageSettings(final Context context) {
		startSettingsActivity(context,
				Intent.ACTION_POWER_USAGE_SUMMARY);
	}

	/**
	 * Open Bluetooth Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openBluetoothSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_BLUETOOTH_SETTINGS);
	}

	/**
	 * Open Data Roaming Settings
	 * 
	 * @param context
	 */
	public static void openDataRoamingSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_DATA_ROAMING_SETTINGS);
	}

	/**
	 * Open Device Info Settings
	 * 
	 * @param context
	 *            Application context
	 */
	@SuppressLint("InlinedApi")
	public static void openDeviceInfoSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_DEVICE_INFO_SETTINGS);
	}

	/**
	 * Open Display Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openDisplaySettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_DISPLAY_SETTINGS);
	}

	/**
	 * Open Location Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openLocationSettings(final Context context) {
		startSettingsActivity(context,
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	/**
	 * Open Set New Password Screen
	 * 
	 * @param context
	 */
	@TargetApi(8)
	public static void openSetPasswordScreen(final Context context) {
		// Opens only above SDK 7; on lower levels the call does nothing.
		if (SdkVersion.isSdkAbove7()) {
			startSettingsActivity(context,
					DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		}
	}

	/**
	 * Preferences - Notification policy configuration
	 * 
	 * @param context
	 */
	@TargetApi(23)
	public static void openNotificationPolicySettings(final Context context) {

		// @TargetApi only silences lint. There is no runtime level check, so on older levels an
		// unresolved action ends in the logged ActivityNotFoundException.
		startSettingsActivity(context,
				Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	}

	/**
	 * Open Sound Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openSoundSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_SOUND_SETTINGS);
	}

	/**
	 * Open Sync Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openSyncSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_SYNC_SETTINGS);
	}

	/**
	 * Open Wi-Fi Settings
	 * 
	 * @param context
	 *            Application context
	 */
	public static void openWifiSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_WIFI_SETTINGS);
	}

	/**
	 * Open Write Settings
	 * 
	 * @param context
	 *            Application context
	 */
	@SuppressLint("InlinedApi")
	public static void openWriteSettings(final Context context) {
		startSettingsActivity(context, Settings.ACTION_MANAGE_WRITE_SETTINGS);
	}

	/**
	 * Open Tether Settings
	 * 
	 * @param context
	 */
	public static void openTetherSettings(final Context context) {
		// Targets an explicit class in the system settings package. Only ActivityNotFoundException
		// is caught; any other failure from startActivity propagates to the caller.
		try {
			final Intent intent = new Intent(
					"com.android.settings.TetherSettings");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.setClassName("com.android.settings",
					"com.android.settings.TetherSettings");
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtil.log("ActivityNotFoundException: " + e.fillInStackTrace());
		}

	}

}
