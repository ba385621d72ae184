package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Reports the Bluetooth adapter and connection state asynchronously in the background.
 */
public final class DeviceListTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    /**
     * connectionState selects the connection-state text and adapterState the adapter-state text;
     * -1 skips either one.
     */
    private int connectionState;
    private int adapterState;
    protected final WeakReference<Context> contextRef;


    public DeviceListTask(Context context, int connectionState, int adapterState) {
        this.contextRef = new WeakReference<>(context);
        this.connectionState = connectionState;
        this.adapterState = adapterState;
    }


    @Override
    protected final ArrayList<String> doInBackground(Void... nothing) {

        // Returned empty rather than null when the Context is gone; onPostExecute skips empty
        // lists, so nothing is reported.
        final ArrayList<String> list = new ArrayList<>();

        final Context context = this.contextRef.get();
        if (context == null) {
            return list;
        }

        String code = null;

        // Adapter state is added first, so when both indexes are set the connection-state text is
        // the last entry.
        if (this.adapterState != -1) {
            code = BluetoothUtil.getAdapterStateText(context, this.adapterState);
            list.add(code);
        }

        if (this.connectionState != -1) {
            code = BluetoothUtil.getConnectionStateText(context, this.connectionState);
            list.add(code);
        }


        // check if the previous state of BT was recorded yet
        if (!AppState.stateSaved) {
            // Saved only while AppState.stateSaved is false; this task does not set that flag
            // itself.
            final String string = context.getString(R.string.code_bluetooth_previous_state);
            // check the current state of the device's Bluetooth service and record it
            Preferences.putBoolean2(context, string, BluetoothUtil.isBluetoothEnabled());
        }

        return list;
    }

    @Override
    protected final void onPostExecute(ArrayList<String> result) {

        super.onPostExecute(result);
        final Context context = this.contextRef.get();

        if (result != null && !result.isEmpty() && context != null) {

            final MainActivity activity = new MainActivity();
            final boolean isCurrentActivity = (AppState.mainActivityName != null) && (AppState.mainActivityName.equals(
                    activity.getClass().getSimpleName()));

            // Counter used to find the last entry: with 2 messages, 2 - 1 == 1 on the second pass.
            char index = 0;
            for (String msg : result) {
                // The notification text comes from getBluetoothStateText, not from msg, and is
                // shown only when adapterState is 10 or 12.
                if (result.size() - index == 1) {
                    // only notify the user of the last found message
                    if ((PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) && (this.adapterState == 10 || this.adapterState == 12)) {
                        // display a notification in the Android notification bar that the Bluetooth service has been changed
                        NotificationHelper.showNormalNotification(context, BluetoothUtil.getBluetoothStateText(context));
                    }
                }


                // only pass the message on if the current activity is the main one
                if (isCurrentActivity) {
                    if (this.settings.activity != null) {

                        // settings.activity must implement ResultListener, or this cast throws
                        // ClassCastException.
                        ResultListener resultListener = (ResultListener) this.settings.activity;
                        if (resultListener != null) {
                            resultListener.appendText(msg);
                        }
                    }
                }

                index++;
            }

            // Runs after every message has been passed on; the list is not read again.
            result.clear(); // memory cleanup


            // signal the end of the messages if we are in the main activity
            if (isCurrentActivity) {
                // refreshBluetooth is sent once, after all appendText calls, and only when at least one
                // message was produced.
                if (this.settings.activity != null) {

                    ResultListener resultListener = (ResultListener) this.settings.activity;
                    if (resultListener != null) {
                        resultListener.refreshBluetooth();
                    }
                }
            }

        }

    }

}
