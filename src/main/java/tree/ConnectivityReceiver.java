/*
 * Handles connectivity-change broadcasts. The network extras, read by their raw key names, go to
 * NetworkInfoTask2. Then, while a network is connected, the auto-sync flag in AppState is
 * recomputed from the auto-sync mode and a SyncTask is queued in either case. Mode 1 enables sync
 * on any connection, and mode 3 only while power is connected.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

public final class ConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
            // The booleans default to false; the strings and the NetworkInfo are null when their
            // extras are absent.
            final boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
            final String extraInfo = intent.getStringExtra("extraInfo");
            final NetworkInfo alternateInfo = intent.getParcelableExtra("otherNetwork");
            final boolean failOver = intent.getBooleanExtra("isFailover", false);
            final String reason = intent.getStringExtra("reason");

            TaskRunner2.execute(new NetworkInfoTask2(context, noConnection,
                    extraInfo, alternateInfo, failOver, reason));

            // Sync state is only touched while connected; on disconnect this receiver leaves the
            // flag at its last value.
            if (TelephonyNetworkUtils.isNetworkConnected(context))
            {
                if (TelephonyNetworkUtils.isNetworkConnected(context))
                {
                    // For example, mode 3 with the charger unplugged, or mode 2, sets the flag to
                    // false. getAutoSyncMode is read again for the second test.
                    if (AutoSyncUtils.getAutoSyncMode(context) == 1
                            || (AutoSyncUtils.getAutoSyncMode(context) == 3
                            && PowerState.isPowerConnected(context)))
                    {
                        AppState.autoSyncEnabled = true;
                        postSyncTask(context);
                    }
                    else
                    {
                        AppState.autoSyncEnabled = false;
                        // A SyncTask is queued on both branches, each time after the flag has been
                        // written.
                        postSyncTask(context);
                    }
                }
            }
        }
    }

    private static void postSyncTask(Context context)
    {
        TaskRunner2.execute(new SyncTask(context));
    }
}
