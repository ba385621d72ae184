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
    private boolean reportOnly;
    private Parcelable intentExtra;
    private Parcelable networkInfo;
    private int modeValue;
    private int optionValue;
    private int selectedId;
    private boolean includeExtra;
    private boolean includeDetail;
    private Boolean useDefault;

    @Override
    protected final void onPostExecute(Object stateResult) {
        ArrayList<String> result = (ArrayList<String>) stateResult;
        super.onPostExecute(result);
        Context lContext = contextRef.get();

        // Unlike ListStatusTask, refreshWifi is sent only when at least one entry arrived and the
        // context is still alive.
        if (result != null && !result.isEmpty() && lContext != null) {
            MainActivity mainActivity = new MainActivity();

            for (int i = 0; i < result.size(); i++) {
                // Only notify for the last entry
                if ((result.size() - i == 1) && (selectedId == 1 || selectedId == 3 || WifiDetails.getNetworkState(networkInfo) == NetworkInfo.State.CONNECTED || WifiDetails.getNetworkState(networkInfo) == NetworkInfo.State.DISCONNECTED)) {
                    // A notification needs both the condition above and a notify preference.
                    // selectedId 1 or 3, or a CONNECTED or DISCONNECTED network state, qualifies.
                    if ((PrefAccessor.isNotifyAll(lContext) || PrefAccessor.isNotifyWifi(lContext))) {
                        NotificationHelper.showNormalNotification(lContext, result.get(i));
                    }
                }

                if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                    ResultListener resultListener = (ResultListener) settings.activity;
                    if (resultListener != null) resultListener.appendText(result.get(i));
                }
            }

            // The list is emptied only after every entry has been delivered.
            result.clear();

            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                ResultListener resultListener = (ResultListener) settings.activity;
                if (resultListener != null) resultListener.refreshWifi();
            }
        }
    }

    /**
     * modeValue and selectedId of -1, optionValue of 0, and a null networkInfo, intentExtra or
     * useDefault (any action but the supplicant connection change) each skip the matching label.
     */
    public StateReportTask(Context context, Parcelable networkInfo, Parcelable intentExtra, boolean reportOnly, boolean includeExtra, boolean includeDetail, Boolean useDefault, int modeValue, int selectedId, int optionValue) {
        contextRef = new WeakReference<>(context);
        this.networkInfo = networkInfo;
        this.intentExtra = intentExtra;
        this.reportOnly = reportOnly;
        this.includeExtra = includeExtra;
        this.includeDetail = includeDetail;
        this.useDefault = useDefault;
        this.modeValue = modeValue;
        this.selectedId = selectedId;
        this.optionValue = optionValue;
    }

    @SuppressLint("NewApi")
    @Override
    protected final Object doInBackground(Object... args) {
        ArrayList<String> listResults = new ArrayList<>();
        Context lContext = contextRef.get();

        if (lContext != null) {
            // If not in report mode
            if (!reportOnly) {
                // Supplicant state
                if (useDefault != null) listResults.add(WifiDetails.describeSupplicantConnection(lContext, useDefault));

                // The order of these additions is the display order. Only the last entry added can
                // raise a notification.
                if (includeExtra) listResults.add(WifiDetails.getWifiIdChangeLabel(lContext));
                if (includeDetail) listResults.add(WifiDetails.getWifiSettingLabel(lContext));
                if (modeValue != -1) listResults.add(WifiDetails.describeRssiChange(lContext, modeValue));
                if (selectedId != -1) listResults.add(WifiDetails.describeWifiState(lContext, selectedId));
                if (networkInfo != null) listResults.add(WifiDetails.describeNetworkState(lContext, networkInfo));
                if (intentExtra != null) listResults.add(WifiDetails.describeSupplicantState(lContext, intentExtra));
                if (optionValue != 0) listResults.add(WifiDetails.describeSupplicantError(lContext, optionValue));
            } else {
                // If WiFi is not connected, turn it off
                if (!WifiDetails.isWifiConnected(lContext)) WifiDetails.disableWifi(lContext);
            }

            // Make sure the last state is saved
            if (!AppState.stateFlag)
                Preferences.putBoolean2(lContext, lContext.getString(R.string.code_wifi_previous_state), WifiDetails.isWifiEnabled2(lContext));
        }
        return listResults;
    }
}
