/*
 * Turns connectivity and Wifi broadcasts into one set of local values, passes them to a background
 * state report task, and then starts follow-up work based on the current Wifi state. Each
 * broadcast action fills in at most one group of those values, and the rest keep their defaults of
 * false, null, 0 or -1, so the report can tell which event arrived. A Wifi-enabled broadcast while
 * Wifi is connected starts the fetch tasks, updated scan results start a device fetch, and a
 * connected link may restart the device screen and posts a sync task. Activity restarts depend on
 * shared fields in AppState and on the activity held by ActivityKeeper.
 */
package tree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

/**
 * This receiver is registered to receive various events related to network connectivity changes,
 * both for Wifi and for the mobile data connection.
 *
 */
public final class NetworkReceiver extends BroadcastReceiver
{
    /**
     * Shared holder whose activity is passed to the permission check; that check runs only while
     * an activity is held there.
     */
    private final ActivityKeeper settings = ActivityKeeper.getInstance();
    private final PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * Only the phone state permission is checked before MainActivity is restarted with the network
     * extras.
     */
    private final String[] requiredPermissions =
        {
            Manifest.permission.READ_PHONE_STATE,
        };

    /**
     * Upon receiving any of the specified intent actions, processing the data as necessary but
     * try to do as much within a background task as possible.
     *
     * @param context Application context.
     * @param intent Intent to process.
     */
    @SuppressWarnings({"deprecation", "PMD.ExcessiveMethodLength"})
    @Override
    @SuppressLint("InlinedApi")
    public final void onReceive(final Context context, final Intent intent)
    {

        final String action = intent.getAction();

        boolean allLinksDown = false;
        // Boxed so that null means no supplicant connection broadcast arrived, which the report
        // task can tell apart from an explicit false.
        Boolean connectedOrDisconnected = null;
        int authenticationError = 0;
        Parcelable newSupplicantState = null;
        boolean configChanged = false;
        boolean scanResultsUpdated = false;
        NetworkInfo info = null;
        boolean pickNetworkRequested = false;

        // -1 marks that this broadcast carried no Wifi state or RSSI; neither value matches the
        // enabled or disabled checks further down.
        int wifiState = -1;
        int newRssi = -1;

        // A broadcast without an action is ignored entirely: no report task is queued and none of
        // the follow-up checks run.
        if (action != null)
        {
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                allLinksDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                // When the mobile data state matches its setting and the main activity is on top,
                // restart it with the network extras if the phone state permission is missing.
                if (((!TelephonyNetworkUtils.isMobileDataEnabled(context))
                        && (TelephonyNetworkUtils.getDataState2(context) == TelephonyManager.DATA_DISCONNECTED))
                        || (TelephonyNetworkUtils.isMobileDataEnabled(context)
                        && (TelephonyNetworkUtils.getDataState2(context) == TelephonyManager.DATA_CONNECTED)))
                {


                    // An instance is created only to read its simple class name, which is compared
                    // with the main activity name recorded in AppState.
                    final MainActivity activity = new MainActivity();

                    if ((AppState.mainActivityName != null) && AppState.mainActivityName.equals(activity.getClass().getSimpleName()))
                    {
                        // The held activity must implement ResultListener, because the cast is
                        // evaluated before the null comparison.
                        if ((settings.activity != null) && (ResultListener) settings.activity != null)
                        {
                            // checkPermissions may already have requested the permission or opened
                            // the rationale screen by itself; a false result then also restarts
                            // MainActivity. 255 is the request code passed along.
                            if (!PermissionHelper.checkPermissions(
                                    settings.activity, context,
                                    255,
                                    requiredPermissions))
                            {
                                final Intent networkIntent = new Intent(context, MainActivity.class);
                                // Starting an activity from a receiver's context, which is not an
                                // activity, requires the new task flag.
                                networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                networkIntent.putExtra(context.getString(R.string.code_intent_extra_network_activity), true);
                                networkIntent.putExtra(context.getString(R.string.code_intent_extra_network_parcel_1), true);
                                context.startActivity(networkIntent);
                            }
                        }
                    }
                }

            }
            else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION))
            {
                configChanged = true;
            }
            else if (action.equals(WifiManager.ACTION_PICK_WIFI_NETWORK))
            {
                pickNetworkRequested = true;
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // The network info is read from WifiDetails, not from the broadcast's extras.
                info = WifiDetails.getConnectedNetworkInfo(context);
            }
            else if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
            }
            else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                // Example: on an older SDK every scan broadcast sets the flag; on a newer SDK a
                // broadcast whose EXTRA_RESULTS_UPDATED is false leaves it false, so no device
                // fetch is queued.
                if (!SdkVersion.isSdkAbove22() || intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
                {
                    scanResultsUpdated = true;
                }
            } 
            else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))
            {
                connectedOrDisconnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            }
            else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
            {
                newSupplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                authenticationError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0); // 0 = no error
            }
            else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // If the extra is missing, WIFI_STATE_UNKNOWN is used, which matches neither the
                // enabled nor the disabled check below.
                wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            }

            // Queued for every broadcast that has an action, with the defaults still in place for
            // values that this action did not set.
            TaskRunner2.execute(new StateReportTask(
                                                   context,
                                                   info,
                                                   newSupplicantState,
                                                   allLinksDown,
                                                   configChanged,
                                                   pickNetworkRequested,
                                                   connectedOrDisconnected,
                                                   newRssi,
                                                   wifiState,
                                                   authenticationError
            ));


            // Both conditions must hold, and only WIFI_STATE_CHANGED_ACTION sets wifiState, so
            // only that broadcast can start these three fetches.
            if ((wifiState == WifiManager.WIFI_STATE_ENABLED)
                    && (WifiDetails.getWifiNetworkState(context) == NetworkInfo.State.CONNECTED))
            {

                TaskRunner2.execute(new FetchInfoTask(context));
                TaskRunner2.execute(new FetchStatusTask(context));
                TaskRunner2.execute(new FetchNetworkTask(context));
            }

            // Available scan results trigger a device fetch, unless newer SDKs report that the
            // results were not updated.
            if (scanResultsUpdated)
            {
                TaskRunner2.execute(new FetchDeviceTask(context));
            }

            // The connection state is queried fresh, so a broadcast of any action passes while
            // Wifi is connected; a Wifi-disabled broadcast passes even without a connection.
            if (((WifiDetails.getWifiNetworkState(context) == NetworkInfo.State.CONNECTED)) || (wifiState == WifiManager.WIFI_STATE_DISABLED))
            {
                if (PrefAccessor.isDeviceRefresh(context))
                {
                    // Set whenever the device refresh preference is on, even if the screen below
                    // is not restarted.
                    AppState.wifiPending = true;

                    final DeviceActivity activity = new DeviceActivity();

                    // DeviceActivity is restarted only when a window has focus and the recorded
                    // current activity name matches DeviceActivity's simple class name.
                    if (AppState.windowFocused)
                    {
                        if ((AppState.currentActivityName != null) && AppState.currentActivityName.equals(activity.getClass().getSimpleName()))
                        {
                            // DeviceActivity is restarted in order to continue the finish process.
                            AppState.resultPending = true;
                            final Intent contactIntent = new Intent(context, DeviceActivity.class);
                            contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            contactIntent.putExtra(context.getString(R.string.code_task_finish), true);
                            contactIntent.putExtra(context.getString(R.string.code_device_parcel_4), true);
                            context.startActivity(contactIntent);
                        }
                    }
                }
            }

            // When connected to Wifi, record whether the auto sync mode permits syncing on connect,
            // then post the connection event.
            if ((WifiDetails.getWifiNetworkState(context) == NetworkInfo.State.CONNECTED) && WifiDetails.isWifiEnabled2(context))
            {
                // Mode 0 permits sync, and mode 2 permits it only while power is connected; any
                // other mode records false. Example: mode 2 while unplugged sets autoSyncEnabled
                // to false, but the connection event is still posted.
                if ((AutoSyncUtils.getAutoSyncMode(context) == 0)
                                    || ((AutoSyncUtils.getAutoSyncMode(context) == 2) && PowerState.isPowerConnected(context)))
                {
                    AppState.autoSyncEnabled = true;
                    postConnectionEvent(context);
                }
                else
                {
                    AppState.autoSyncEnabled = false;
                    postConnectionEvent(context);
                }
            }
        }
    }

    /**
     * This method is called when a component requires to be notified of a connection event.
     *
     * @param context Application context.
     */
    private static void postConnectionEvent(final Context context)
    {
        // Queues a new SyncTask on each call, so every qualifying broadcast queues one.
        TaskRunner2.execute(new SyncTask(context));
    }
}
