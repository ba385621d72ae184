/*
 * Turns a discovered Bluetooth device into a report line in the background, then on the main
 * thread shows it as a notification and appends it to the main screen's listener. The device name,
 * class and signal strength are taken at construction, and doInBackground formats them with
 * BluetoothUtil. onPostExecute delivers the text only when it is non-null and the weakly held
 * Context is still alive.
 */
package tree;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports a found Bluetooth device asynchronously in the background.
 */
public final class DeviceSetTask extends AsyncTask<Void, Void, String> {

    /**
     * Singleton holder; on delivery its activity field is cast to ResultListener, so whatever it
     * holds must implement that interface.
     */
    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    private String deviceName;
    private BluetoothClass deviceClass;
    /**
     * Signal strength of the found device, forwarded as is to the text formatter.
     */
    private int rssi;
    protected final WeakReference<Context> contextRef;

    public DeviceSetTask(Context context, String deviceName, BluetoothClass deviceClass, int rssi) {
        this.contextRef = new WeakReference<>(context);
        this.deviceName = deviceName;
        this.deviceClass = deviceClass;
        this.rssi = rssi;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        String code = null;

        // Both name and class are required; if either is null nothing is reported. rssi is
        // passed through unchecked.
        if (this.deviceName != null && this.deviceClass != null) {
            code = BluetoothUtil.getDeviceFoundText(context, this.deviceName, this.deviceClass, this.rssi);
        }

        return code;
    }


    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        final Context context = this.contextRef.get();

        if (result != null && context != null) {

            // Either the notify-all or the Bluetooth preference is enough; the listener append
            // below does not depend on them.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
            // Results go to the listener only while AppState.mainActivityName matches
            // MainActivity's simple name.
            final boolean isCurrentActivity = (AppState.mainActivityName != null) && (AppState.mainActivityName.equals(
                    activity.getClass().getSimpleName()));
            if (isCurrentActivity) {
                if (this.settings.activity != null) {

                    ResultListener resultListener = (ResultListener) this.settings.activity;
                    if (resultListener != null) {
                        resultListener.appendText(result);
                    }
                }
            }
        }
    }

}
