/*
 * Builds a Bluetooth discoverable-request or enable-request message in the background, then on the
 * main thread posts it as a notification and appends it to the main screen's listener.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports discoverable and enable requests for the device's Bluetooth service asynchronously in the background.
 */
public final class IndexTask extends AsyncTask<Void, Void, String> {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    /**
     * Discoverable-request value passed to the text formatter; -1 means no discoverable text.
     */
    private int index;
    private boolean flag;
    protected final WeakReference<Context> contextRef;


    public IndexTask(Context context, int index, boolean flag) {
        this.contextRef = new WeakReference<>(context);
        this.index = index;
        this.flag = flag;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        // When index is not -1 and flag is true, the enable-request text overwrites the
        // discoverable text, so only one message is reported. Example: index 5 with flag false
        // gives the discoverable text; index 5 with flag true gives the enable text; index -1 with
        // flag false returns null and nothing is shown.
        String code = null;

        if (this.index != -1) {
            code = BluetoothUtil.getDiscoverableRequestText(context, this.index);
        }

        if (this.flag) {
            code = BluetoothUtil.getEnableRequestText(context, this.flag);
        }

        return code;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        final Context context = this.contextRef.get();

        if (result != null && context != null) {

            // Either notify preference enables the notification; delivery to the listener is
            // checked separately below.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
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
