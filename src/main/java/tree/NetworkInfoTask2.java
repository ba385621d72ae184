/*
 * Gathers mobile data and connectivity status lines in the background and reports them on the UI
 * thread. doInBackground fills a list from TelephonyNetworkUtils, notes whether phone and location
 * permissions are missing, and can save the current connected state. onPostExecute appends every
 * line to the ActivityKeeper activity when MainActivity is current and posts the last line as a
 * notification. It then refreshes the network and Wi-Fi tiles and asks for the missing
 * permissions. Besides the returned list, the permissionRequested flag carries state from the
 * background step to the UI step.
 */
package tree;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class NetworkInfoTask2 extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    /**
     * Both are requested together in one call; the check below treats either one missing as a
     * reason to ask for both.
     */
    private final String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION"};
    private boolean permissionRequested = false;
    protected final WeakReference<Context> contextRef;
    /**
     * Constructor inputs, read only by doInBackground to choose and build the optional lines.
     */
    private boolean noConnectivity;
    private String extraInfo;
    private NetworkInfo otherNetwork;
    private boolean failover;
    private String reason;

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<String> local = new ArrayList<>();
        Context context = contextRef.get();
        if (context != null) {
            // When the context is alive, these first three lines are always added, in this order.
            local.add(TelephonyNetworkUtils.getDataActivityText(context));
            local.add(TelephonyNetworkUtils.getDataStateText(context));
            local.add(TelephonyNetworkUtils.getConnectivityText(context, this.noConnectivity));
            // noConnectivity drops the name, data-enabled, failover and other-info lines, and it is
            // also passed to getConnectivityText.
            if (!this.noConnectivity) {
                if (this.extraInfo != null) {
                    String nameText = TelephonyNetworkUtils.toText(this.extraInfo);
                    if (nameText != null) {
                        local.add(nameText);
                    }
                }
                if (this.reason != null) {
                    local.add(TelephonyNetworkUtils.getDataEnabledText(context, this.reason));
                }
                String failoverText = TelephonyNetworkUtils.getFailoverText(context, this.failover);
                if (failoverText != null) {
                    local.add(failoverText);
                }
                if (this.otherNetwork != null) {
                    String otherInfoText = TelephonyNetworkUtils.getOtherInfoText(context, this.otherNetwork);
                    if (otherInfoText != null) {
                        local.add(otherInfoText);
                    }
                }
            }
            if (TelephonyNetworkUtils.isNetworkConnected(context)) {
                // Remember to ask for the phone and location permissions once the task has finished
                if (SdkVersion.isSdkAbove22()) {
                    // checkSelfPermission returns 0, PERMISSION_GRANTED, when a permission is
                    // granted, so any other result for either permission sets the flag.
                    if ((ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != 0) || (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0)) {
                        this.permissionRequested = true;
                    }
                }
                local.add(TelephonyNetworkUtils.getNetworkInfoText(context));
            }
            if (TelephonyNetworkUtils.isSimAbsent(context)) {
                local.add(TelephonyNetworkUtils.getSimStateText(context));
            }
            // Always added last, so this mobile network state line is the one onPostExecute may
            // notify.
            local.add(TelephonyNetworkUtils.getMobileNetworkStateText(context));
            // The connected state is stored only while AppState.previousStateSaved is false; this
            // class never sets that flag itself.
            if (!AppState.previousStateSaved) {
                Preferences.putBoolean2(context, context.getString(R.string.code_network_previous_state), TelephonyNetworkUtils.isNetworkConnected(context));
            }

        }
        return local;
    }

    public NetworkInfoTask2(Context context, boolean noConnectivity, String extraInfo, NetworkInfo otherNetwork, boolean failover, String reason) {
        this.contextRef = new WeakReference<>(context);
        this.noConnectivity = noConnectivity;
        this.extraInfo = extraInfo;
        this.otherNetwork = otherNetwork;
        this.failover = failover;
        this.reason = reason;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList<String> list = (ArrayList)result;
        super.onPostExecute(list);
        MainActivity activity = new MainActivity();
        Context context = contextRef.get();
        // Nothing is shown when the list is empty or the context is gone, yet the permission
        // request below still runs.
        if ((list != null) && (!list.isEmpty()) && context != null) {
            for (int i = 0; i < list.size(); i++) {
                String str = "";
                // list.size() - i == 1 holds only for the last index; with 5 lines, only i = 4 is
                // notified.
                if (list.size() - i == 1) {
                    str = list.get(i);
                    if ((PrefAccessor.isNotifyAll(context)) || (PrefAccessor.isNotifyMobileNetwork(context))) {
                        NotificationHelper.showNormalNotification(context, str);
                    }
                }
                if ((AppState.mainActivityName != null) && (AppState.mainActivityName.equals(activity.getClass().getSimpleName())) && (this.controller.activity != null)) {
                    ResultListener resultListener = (ResultListener)this.controller.activity;
                    if (resultListener != null) {
                        resultListener.appendText(list.get(i));
                    }
                }
            }
            // Cleared before the tiles are refreshed, because the listener already holds every line.
            list.clear();
            if ((AppState.mainActivityName != null) && (AppState.mainActivityName.equals(activity.getClass().getSimpleName())) && (this.controller.activity != null)) {
                ResultListener resultListener = (ResultListener)this.controller.activity;
                if (resultListener != null) {
                    // The network tile is refreshed before the Wi-Fi tile, and only after all lines were added.
                    resultListener.refreshNetwork();
                    resultListener.refreshWifi();
                }
            }
        }
        // The flag is reset before the activity is checked, so if MainActivity is not current the
        // request is dropped until a later task sets the flag again.
        if ((SdkVersion.isSdkAbove22()) && (this.permissionRequested)) {
            this.permissionRequested = false;
            if ((AppState.mainActivityName != null) && (AppState.mainActivityName.equals(activity.getClass().getSimpleName())) && (this.controller.activity != null)) {
                // The activity gets 505 back as the request code in its permission result
                // callback.
                ActivityCompat.requestPermissions(this.controller.activity, this.permissions, 505);
            }
        }
    }
}
