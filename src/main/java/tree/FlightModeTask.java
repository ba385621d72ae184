package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

// This class handles Airplane Mode functions.
public final class FlightModeTask extends AsyncTask<Object, Object, Object>
{
    private final           String tag    = "FlightActivationTask";
    protected final WeakReference<Context> contextRef;
    /**
     * This flag is set on the background thread and read in onPostExecute, which AsyncTask runs
     * after doInBackground has finished.
     */
    private                 boolean        failed = false;

    @Override
    protected final Object doInBackground(Object... params)
    {
        return runFlightActivation();
    } // doInBackground(Object[] arguments)

    // This callback handles the results of the asynchronous process.
    @Override
    protected final void onPostExecute(Object result)
    {
        // runFlightActivation always returns null, so the cast to Void cannot fail.
        super.onPostExecute((Void) result);

        // The failure dialog appears only while the app's own airplane change is still flagged.
        if (AppState.airplaneRefreshPending)
        {
            Context context = contextRef.get();

            if (context != null && failed)
            {
                failed = false;

                // Dismissing the dialog has no further action.
                DialogHelper.showOkDialog(context, null, LinkOpener.parseHtml(context.getString(R.string.unsupport_function) + " " + context.getString(R.string.h_more)), () -> doNothing());
            } // if
        } // if
    } // onPostExecute(Object result)

    private static void doNothing()
    {
        // Intentionally do nothing.
    }

    public FlightModeTask(Context context)
    {
        this.contextRef = new WeakReference<>(context);
    }

    // Toggle the state of the AirPlane Mode setting.
    private Void runFlightActivation()
    {
        Context context = contextRef.get();

        if (context == null)
            return null;

        try
        {
            // The toggle comes first. The state read after it decides whether radios are switched
            // off or restored.
            AirplaneMode.toggleAirplaneMode(context);

            if (AppState.airplaneRefreshPending)
            {
                // On means airplane mode was just entered, so sync, Bluetooth, Wi-Fi and mobile
                // data are switched off.
                if (AirplaneMode.isAirplaneModeOn(context))
                {
                    // Disable AutoSync.
                    AutoSyncUtils.disableAutoSync(context);

                    // Disable Bluetooth.
                    BluetoothUtil.disableBluetooth();

                    // Disable Wi-Fi.
                    WifiDetails.disableWifi(context);

                    // Disable Mobile Data Transfer.
                    restoreConnectivity(context);
                } // if
                else
                {
                    // Get the previous settings.
                    boolean autoSyncPreviousState = Preferences.getBoolean2(context, context.getString(R.string.code_autosync_previous_state));
                    // Each setting is restored only when its saved flag is true. A false flag
                    // leaves that setting untouched.
                    boolean bluetoothPreviousState = Preferences.getBoolean2(context, context.getString(R.string.code_bluetooth_previous_state));
                    boolean networkPreviousState = Preferences.getBoolean2(context, context.getString(R.string.code_network_previous_state));
                    boolean wifiPreviousState = Preferences.getBoolean2(context, context.getString(R.string.code_wifi_previous_state));

                    // Restore the AutoSync setback to its previous state.
                    if (autoSyncPreviousState)
                        AutoSyncUtils.toggleAutoSync(context);

                    // Restore the Bluetooth setting to its previous state.
                    if (bluetoothPreviousState)
                        BluetoothUtil.restoreBluetoothState(context);

                    // Restore the mobile data setting to its previous state.
                    if (networkPreviousState)
                        restoreConnectivity(context);

                    // Restore the Wi-Fi setting to its previous state.
                    if (wifiPreviousState)
                        WifiDetails.restoreWifiState(context);
                } // else
            } // if AppState.airplaneRefreshPending
        } // try
        catch (Exception e)
        {
            // Any exception stops the remaining steps and triggers the unsupported-function
            // dialog.
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        } // catch

        return null;
    } // runFlightActivation()

    // This method changes the mobile data state and records a failure if that is not possible.
    private void restoreConnectivity(Context context)
    {
        try
        {
            // A mobile data failure is flagged for the dialog but not logged, and the caller's
            // remaining steps continue.
            TelephonyNetworkUtils.restoreMobileDataState(context);
        } // try
        catch (Exception e)
        {
            failed = true;
        } // catch
    } // restoreConnectivity()

} // FlightModeTask class
