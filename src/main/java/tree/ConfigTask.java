/*
 * Builds a Bluetooth name-change message in the background, then on the main thread posts it as a
 * notification and appends it to the main screen's listener. flag picks between the device-name
 * and paired-name texts for value. A null text or a collected Context means nothing is shown.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports a changed device name asynchronously in the background.
 */
public final class ConfigTask extends AsyncTask<Void, Void, String> {

    /**
     * Shared holder whose activity field, when set, is cast to ResultListener to receive the text.
     */
    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    private boolean flag;
    private String value;
    protected final WeakReference<Context> contextRef;


    public ConfigTask(Context context, boolean flag, String value) {
        this.contextRef = new WeakReference<>(context);
        this.flag = flag;
        this.value = value;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        String code = null;

        if (this.flag) {
            code = BluetoothUtil.getDeviceNameChangedText(context, this.value);
        } else {
            code = BluetoothUtil.getPairedNameChangedText(context, this.value);
        }

        return code;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        // Re-read here because the Context may have been collected while the background work ran.
        final Context context = this.contextRef.get();

        if (result != null && context != null) {

            // Either the notify-all or the Bluetooth preference is enough; the listener append
            // below does not depend on them.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
            // Compares the recorded main activity name with MainActivity's simple name; the
            // instance above is used only to read its class.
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
