/*
 * Turns a Bluetooth discovery start or finish event into a message in the background. On the main
 * thread it then shows the message as a notification and appends it to the main screen's listener.
 * Both flags are fixed at construction.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports the Bluetooth discovery state asynchronously in the background.
 */
public final class ToggleTask extends AsyncTask<Void, Void, String> {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    /**
     * Used only when discoveryFinished is false.
     */
    private boolean discoveryStarted;
    private boolean discoveryFinished;
    protected final WeakReference<Context> contextRef;


    public ToggleTask(Context context, boolean discoveryStarted, boolean discoveryFinished) {
        this.contextRef = new WeakReference<>(context);
        this.discoveryStarted = discoveryStarted;
        this.discoveryFinished = discoveryFinished;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        String code = null;

        // discoveryFinished takes precedence over discoveryStarted. With both false the result
        // stays null and onPostExecute reports nothing.
        if (discoveryFinished) {
            // discoveryFinished is true here, so the formatter always receives true; the same
            // holds for discoveryStarted in the branch below.
            code = BluetoothUtil.getDiscoveryFinishText(context, discoveryFinished);
        } else if (discoveryStarted) {
            code = BluetoothUtil.getDiscoveryStartText(context, discoveryStarted);
        }

        return code;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        final Context context = this.contextRef.get();

        // A null result, from both flags being false or from a collected Context, ends here with
        // no notification and no listener call.
        if (result != null && context != null) {

            // Either the notify-all or the Bluetooth preference enables the notification.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
            // Listener delivery needs the recorded main activity name to equal MainActivity's
            // simple name and the shared holder's activity to be set; that activity is cast to
            // ResultListener.
            final boolean isCurrentActivity = (AppState.mainActivityName != null) && (AppState.mainActivityName.equals(
                    activity.getClass().getSimpleName()));
            if (isCurrentActivity) {
                if (settings.activity != null) {

                    ResultListener resultListener = (ResultListener) this.settings.activity;
                    if (resultListener != null) {
                        resultListener.appendText(result);
                    }
                }
            }
        }
    }

}
