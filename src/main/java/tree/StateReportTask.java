/*
 * Turns one batch of Wi-Fi broadcast values, captured at construction, into readable labels on a
 * background thread. The labels are then shown on the main screen, and the last one may raise a
 * notification. doInBackground reads the stored values to build labels in a fixed order and
 * records the previous Wi-Fi state. onPostExecute delivers the labels and requests a Wi-Fi view
 * refresh. When noConnectivity is set no labels are built, and Wi-Fi is turned off if it is not
 * connected.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Parcelable;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronously reports network state (updates screen)
 */
public final class StateReportTask extends AsyncTask {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;
    /**
     * These fields are set once in the constructor and only read afterwards: all of them by
     * doInBackground, and networkInfo and wifiState again by onPostExecute.
     */
    private boolean noConnectivity;
    private Parcelable supplicantState;
    private Parcelable networkInfo;
    private int newRssi;
    private int supplicantError;
    private int wifiState;
    private boolean networkIdsChanged;
    private boolean pickNetworkRequested;
    private Boolean supplicantConnected;

    @Override
    protected final void onPostExecute(Object stateResult) {
        ArrayList<String> result = (ArrayList<String>) stateResult;
        super.onPostExecute(result);
        Context lContext = contextRef.get();

        // Unlike ListStatusTask, refreshWifi is sent only when at least one entry arrived and the
        // context is still alive.
        if (result != null && !result.isEmpty() && lContext != null) {
            MainActivity mainActivity = new MainActivity();

            // result.size() - i == 1 holds only for the last index, so with three labels only i =
            // 2 can notify; that label is the one latest in the build order, for example the
            // supplicant error label when the error is nonzero.
            for (int i = 0; i < result.size(); i++) {
                // Only notify for the last entry
                if ((result.size() - i == 1) && (wifiState == 1 || wifiState == 3 || WifiDetails.getNetworkState(networkInfo) == NetworkInfo.State.CONNECTED || WifiDetails.getNetworkState(networkInfo) == NetworkInfo.State.DISCONNECTED)) {
                    // A notification needs both the condition above and a notify preference.
                    // wifiState 1 or 3, or a CONNECTED or DISCONNECTED network state, qualifies.
                    if ((PrefAccessor.isNotifyAll(lContext) || PrefAccessor.isNotifyWifi(lContext))) {
                        NotificationHelper.showNormalNotification(lContext, result.get(i));
                    }
                }

                if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                    ResultListener resultListener = (ResultListener) settings.activity;
                    // Every entry, not just the last, is appended while the main screen is
                    // current.
                    if (resultListener != null) resultListener.appendText(result.get(i));
                }
            }

            result.clear();

            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                ResultListener resultListener = (ResultListener) settings.activity;
                if (resultListener != null) resultListener.refreshWifi();
            }
        }
    }

    /**
     * newRssi and wifiState of -1, supplicantError of 0, and a null networkInfo, supplicantState or
     * supplicantConnected (any action but the supplicant connection change) each skip the matching
     * label.
     */
    public StateReportTask(Context context, Parcelable networkInfo, Parcelable supplicantState, boolean noConnectivity, boolean networkIdsChanged, boolean pickNetworkRequested, Boolean supplicantConnected, int newRssi, int wifiState, int supplicantError) {
        contextRef = new WeakReference<>(context);
        this.networkInfo = networkInfo;
        this.supplicantState = supplicantState;
        this.noConnectivity = noConnectivity;
        this.networkIdsChanged = networkIdsChanged;
        this.pickNetworkRequested = pickNetworkRequested;
        this.supplicantConnected = supplicantConnected;
        this.newRssi = newRssi;
        this.wifiState = wifiState;
        this.supplicantError = supplicantError;
    }

    @SuppressLint("NewApi")
    @Override
    protected final Object doInBackground(Object... args) {
        ArrayList<String> listResults = new ArrayList<>();
        Context lContext = contextRef.get();

        // With a collected context nothing is built or saved. Otherwise, after either branch, the
        // previous-state preference is written with isWifiEnabled2 whenever AppState.stateFlag is
        // false.
        if (lContext != null) {
            // If not in report mode
            if (!noConnectivity) {
                // Supplicant state
                if (supplicantConnected != null) listResults.add(WifiDetails.describeSupplicantConnection(lContext, supplicantConnected));

                // The order of these checks fixes the order of labels on screen and decides which
                // label is eligible for a notification.
                if (networkIdsChanged) listResults.add(WifiDetails.getWifiIdChangeLabel(lContext));
                if (pickNetworkRequested) listResults.add(WifiDetails.getWifiSettingLabel(lContext));
                if (newRssi != -1) listResults.add(WifiDetails.describeRssiChange(lContext, newRssi));
                if (wifiState != -1) listResults.add(WifiDetails.describeWifiState(lContext, wifiState));
                if (networkInfo != null) listResults.add(WifiDetails.describeNetworkState(lContext, networkInfo));
                if (supplicantState != null) listResults.add(WifiDetails.describeSupplicantState(lContext, supplicantState));
                if (supplicantError != 0) listResults.add(WifiDetails.describeSupplicantError(lContext, supplicantError));
            } else {
                // If WiFi is not connected, turn it off
                if (!WifiDetails.isWifiConnected(lContext)) WifiDetails.disableWifi(lContext);
            }

            // Make sure the last state is saved
            if (!AppState.stateFlag)
                Preferences.putBoolean2(lContext, lContext.getString(R.string.code_wifi_previous_state), WifiDetails.isWifiEnabled2(lContext));
        }
        // In the noConnectivity branch the list stays empty, so onPostExecute neither appends text
        // nor refreshes the Wi-Fi view.
        return listResults;
    }
}
