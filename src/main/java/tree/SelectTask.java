/*
 * Builds a Bluetooth scan-mode message in the background, then on the main thread shows it as a
 * notification and appends it to the main screen's listener.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports the Bluetooth scan mode asynchronously in the background.
 */
public final class SelectTask extends AsyncTask<Void, Void, String> {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    /**
     * Scan-mode value given to the text formatter; -1 means no text, so nothing is reported.
     */
    private int index;
    protected final WeakReference<Context> contextRef;


    public SelectTask(Context context, int index) {
        this.contextRef = new WeakReference<>(context);
        this.index = index;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        String code = null;

        if (this.index != -1) {
            code = BluetoothUtil.getScanModeText(context, this.index);
        }

        return code;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        // Re-read after the background work, since the weakly held Context may be gone; in that
        // case nothing is shown.
        final Context context = this.contextRef.get();

        if (result != null && context != null) {

            // Either notify preference is enough; the listener append below does not depend on
            // them.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
            // Delivery to the listener also needs the recorded main activity name to match
            // MainActivity's simple name and the holder's activity to be set.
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
