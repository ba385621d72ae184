/*
 * Maps a stored auto sync mode to connection rules and uses Android's ContentResolver sync API to
 * enable or disable syncing. The mode is an int preference from 0 to 3: 0 needs Wi-Fi, 1 needs a
 * mobile network, 2 needs power plus Wi-Fi, and 3 needs power plus a mobile network.
 * disableAutoSync and enableAutoSync walk the current syncs and build one status message per
 * affected account. Each message is a mode state text followed by an account and authority
 * description. Every method reads the mode again from preferences rather than caching it.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncInfo;

import au.com.lorsaro.droidset.R;

import java.util.ArrayList;

/**
 * Auto sync utilities
 */
public final class AutoSyncUtils {

	/** Class Simple Name */
	private static final String TAG = ClassNames
			.getSimpleClassName(AutoSyncUtils.class);

	/**
	 * Gets the auto sync mode
	 * 
	 * @param c
	 * @return
	 */
	public static int getAutoSyncMode(final Context c) {
		// An unset preference yields 0, so a fresh install behaves as the Wi-Fi mode.
		return (Preferences.getInt2(c,
				c.getString(R.string.code_autosync),
				0));
	}

	/**
	 * Validates whether auto sync mode is valid
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isAutoSyncModeValid(final Context c) {
		// Valid means 0 to 3 inclusive, so a value such as 4 or -1 fails this check. The
		// preference is read twice, once for each bound.
		return ((getAutoSyncMode(c) >= 0) && (getAutoSyncMode(c) <= 3));
	}

	/**
	 * Returns whether autosync is in Wi-Fi mode (0 or 2)
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isAutoSyncWifiMode(final Context c) {

		// Modes 2 and 3 also require external power, but these two checks ignore power and only
		// split Wi-Fi modes from network modes.
		return ((getAutoSyncMode(c) == 0) || (getAutoSyncMode(c) == 2));
	}

	/**
	 * Returns whether autosync is in network mode (1 or 3)
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isAutoSyncNetworkMode(final Context c) {
		return ((getAutoSyncMode(c) == 1) || (getAutoSyncMode(c) == 3));
	}

	/**
	 * Disables auto sync
	 * 
	 * @param c
	 * @return
	 */
	@SuppressLint("NewApi")
	public static ArrayList<String> disableAutoSync(final Context c) {
		// Holds one message per cancelled sync. It is returned empty when nothing was active or
		// the SDK check fails.
		final ArrayList<String> stateMessages = new ArrayList<String>();

		// When this SDK check fails, nothing is cancelled and master sync is left as it was.
		if (SdkVersion.isSdkAbove7()) {
            try {
                if (SdkVersion.isSdkAbove10()) {

                    // On newer SDKs every running sync is listed. Older SDKs only expose a single
                    // current sync.
                    for (final SyncInfo syncInfo : ContentResolver
                            .getCurrentSyncs()) {

                        if ((syncInfo != null)
                                && isSyncable(syncInfo)
                                && isSyncActive(syncInfo)) {

                            // Only syncs that are both syncable and currently active are
                            // cancelled.
                            ContentResolver.cancelSync(syncInfo.account,
                                    syncInfo.authority);
                            // The state text is built before master sync is switched off below, so
                            // getMasterSyncAutomatically still reports the earlier setting in this
                            // message.
                            stateMessages.add(getAutoSyncStateText(c)
                                    + getSyncAccountDescription(c, syncInfo));
                        }
                    }

                } else {

                    final SyncInfo syncInfo = ContentResolver.getCurrentSync();
                    if ((syncInfo != null) && isSyncable(syncInfo)
                            && isSyncActive(syncInfo)) {

                        ContentResolver.cancelSync(syncInfo.account,
                                syncInfo.authority);
                        stateMessages.add(getAutoSyncStateText(c)
                                + getSyncAccountDescription(c, syncInfo));
                    }
                }

                // Master sync is turned off even when no sync was running, so callers get an empty
                // list but a changed global setting.
                ContentResolver.setMasterSyncAutomatically(false);

            } catch (NoSuchMethodError e) {

                // If a method is missing at runtime, the error is logged. Messages added before
                // the failure are still returned, and master sync may not have been turned off.
                LogUtil.log("NoSuchMethodError: " + e.fillInStackTrace());

            }
        }

		return (stateMessages);
	}

	/**
	 * Enables auto sync
	 * 
	 * @param c
	 * @return
	 */
	@SuppressLint("NewApi")
	public static ArrayList<String> enableAutoSync(final Context c) {
		final ArrayList<String> stateMessages = new ArrayList<String>();

		if (SdkVersion.isSdkAbove7()) {
			try {
				if (SdkVersion.isSdkAbove10()) {

					for (final SyncInfo syncInfo : ContentResolver
							.getCurrentSyncs()) {

						if ((syncInfo != null) && isSyncable(syncInfo)) {

							// This only turns automatic sync back on per account and authority.
							// The global master switch is not changed here.
							ContentResolver.setSyncAutomatically(
                                    syncInfo.account, syncInfo.authority,
                                    true);

							// A message is added only when a sync for that account is pending.
							// Syncable syncs with nothing queued are re-enabled silently.
							if (isSyncPending(syncInfo)) {
								stateMessages.add(getAutoSyncStateText(c)
										+ getSyncAccountDescription(c, syncInfo));
							}
						}
					}

				} else {

					final SyncInfo syncInfo = ContentResolver.getCurrentSync();

					if ((syncInfo != null) && isSyncable(syncInfo)) {

						ContentResolver.setSyncAutomatically(syncInfo.account,
								syncInfo.authority, true);

						if (isSyncPending(syncInfo)) {
							stateMessages.add(getAutoSyncStateText(c)
									+ getSyncAccountDescription(c, syncInfo));
						}
					}
				}

			} catch (NoSuchMethodError e) {
				LogUtil.log("NoSuchMethodError: " + e.fillInStackTrace());
			}

		}

		return (stateMessages);
	}

	/**
	 * @param syncInfo
	 * @return
	 */
	@SuppressLint("NewApi")
	private static boolean isSyncActive(final SyncInfo syncInfo) {
		return (ContentResolver.isSyncActive((syncInfo.account),
				syncInfo.authority));
	}

	/**
	 * @param syncInfo
	 * @return
	 */
	@SuppressLint("NewApi")
	private static boolean isSyncable(final SyncInfo syncInfo) {
		// getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative
		// value for unknown. Both 0 and unknown are treated as not syncable.
		return (ContentResolver.getIsSyncable((syncInfo.account),
				syncInfo.authority) > 0);
	}

	/**
	 * @param syncInfo
	 * @return
	 */
	@SuppressLint("NewApi")
	private static boolean isSyncPending(final SyncInfo syncInfo) {
		return (ContentResolver.isSyncPending(syncInfo.account,
				syncInfo.authority));
	}

	/**
	 * @param c
	 * @param syncInfo
	 * @return
	 */
	@SuppressLint("NewApi")
	private static String getSyncAccountDescription(final Context c,
			final SyncInfo syncInfo) {
		// For example, the separator, "Account: user", the separator, then "Authority: com.x",
		// using whatever labels the string resources hold.
		return (AppState.entrySeparator
				+ c.getString(R.string.autosync_account_name) + ": "
				+ syncInfo.account.name + AppState.entrySeparator
				+ c.getString(R.string.autosync_authority) + ": "
				+ syncInfo.authority);
	}

	/**
	 * @param c
	 * @return whether AutoSync should be active or not
	 */
	public static boolean isAutoSyncActiveForConnection(final Context c) {
		final int autoSyncMode = getAutoSyncMode(c);

		// Unlike the Wi-Fi and network mode checks, modes 2 and 3 here also require external
		// power. Mode 2 with Wi-Fi on but unplugged gives false, and any mode outside 0 to 3 gives
		// false.
		return (((autoSyncMode == 0) && WifiDetails.isWifiEnabled2(c))
				|| ((autoSyncMode == 1) && TelephonyNetworkUtils.isMobileNetworkConnected(c))
				|| ((autoSyncMode == 2) && PowerState.isPowerConnected(c) && WifiDetails
						.isWifiEnabled2(c))
				|| ((autoSyncMode == 3) && PowerState.isPowerConnected(c) && TelephonyNetworkUtils
						.isMobileNetworkConnected(c)));
	}

	/**
	 * @param c
	 * @return the state for the auto sync mode
	 */
	private static String getAutoSyncStateText(final Context c) {
		// The text reports "on" only when the mode's connection condition holds and master sync is
		// enabled. Otherwise it reports the matching "off" wording for Wi-Fi or network.
		final int autoSyncMode = getAutoSyncMode(c);
		final String autoSyncState;

		if (autoSyncMode == 0) {
			autoSyncState = (WifiDetails.isWifiEnabled2(c) && ContentResolver
					.getMasterSyncAutomatically()) ? c
					.getString(R.string.autosync_state_on_by_wifi) : c
					.getString(R.string.autosync_state_off_by_wifi);
		} else if (autoSyncMode == 1) {
			autoSyncState = (TelephonyNetworkUtils.isMobileNetworkConnected(c) && ContentResolver
					.getMasterSyncAutomatically()) ? c
					.getString(R.string.autosync_state_on_by_network) : c
					.getString(R.string.autosync_state_off_by_network);
		} else if (autoSyncMode == 2) {
			autoSyncState = (PowerState.isPowerConnected(c)
					&& WifiDetails.isWifiEnabled2(c) && ContentResolver
						.getMasterSyncAutomatically()) ? c
					.getString(R.string.autosync_state_on_by_wifi) : c
					.getString(R.string.autosync_state_off_by_wifi);
		} else if (autoSyncMode == 3) {
			autoSyncState = (PowerState.isPowerConnected(c)
					&& TelephonyNetworkUtils.isMobileNetworkConnected(c) && ContentResolver
						.getMasterSyncAutomatically()) ? c
					.getString(R.string.autosync_state_on_by_network) : c
					.getString(R.string.autosync_state_off_by_network);
		} else {
			// For an out-of-range mode this returns null, and string concatenation in the callers
			// then prefixes the message with the literal "null".
			autoSyncState = null;
		}
		return (autoSyncState);
	}

	/**
	 * Gets autosync state
	 * 
	 * @return
	 */
	public static boolean isMasterSyncEnabled() {
		return (ContentResolver.getMasterSyncAutomatically());
	}

	/**
	 * Toggles whether auto sync should be enabled or not
	 * 
	 * @param c
	 */
	public static void toggleAutoSync(final Context c) {
		// An invalid mode leaves master sync untouched. Otherwise master sync is forced on while
		// the connection qualifies and is flipped on each call while it does not. For example, in
		// mode 0 with Wi-Fi off and master on, the result is off; calling again gives on.
		if (isAutoSyncModeValid(c)) {
			/* activate autosync according to connection */
			ContentResolver.setMasterSyncAutomatically(isAutoSyncActiveForConnection(c) ? isAutoSyncActiveForConnection(c)
					: !ContentResolver.getMasterSyncAutomatically());
		}
	}

	/**
	 * Gets auto sync state label
	 * 
	 * @param c
	 * @param autoSyncState
	 * @return
	 */
	public static String getAutoSyncStateLabel(final Context c,
			final boolean autoSyncState) {
		if (autoSyncState) {
			// autoSyncState selects between the plain and the "external" wording, and
			// AppState.autoSyncEnabled selects on or off within that pair.
			return (AppState.autoSyncEnabled ? c
					.getString(R.string.autosync_state_on) : c
					.getString(R.string.autosync_state_off));
		} else {
			return (AppState.autoSyncEnabled ? c
					.getString(R.string.autosync_state_on_external) : c
					.getString(R.string.autosync_state_off_external));
		}
	}

	/**
	 * Get auto sync option label
	 * 
	 * @param c
	 * @param mode
	 * @return
	 */
	public static String getAutoSyncOptionLabel(final Context c, final int mode) {
		// Any mode outside 0 to 3 keeps this manual label.
		String autoSyncOption = c
				.getString(R.string.autosync_report_manual);

		if (mode == 0) {
			autoSyncOption = c.getString(R.string.autosync_option_1);
		} else if (mode == 1) {
			autoSyncOption = c.getString(R.string.autosync_option_2);
		} else if (mode == 2) {
			autoSyncOption = c.getString(R.string.autosync_option_3);
		} else if (mode == 3) {
			autoSyncOption = c.getString(R.string.autosync_option_4);
		}
		// Wrapping in the report format depends on the stored mode, not on the mode argument. A
		// valid argument alongside an invalid stored mode therefore returns the bare option label.
		if (isAutoSyncModeValid(c)) {
			autoSyncOption = String.format(c
					.getString(R.string.autosync_report), autoSyncOption);
		}

		return (autoSyncOption);
	}

}
