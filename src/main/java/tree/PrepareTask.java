/*
 * Toggles Wi-Fi through WifiDetails.toggleWifi on a background thread using a weakly held context.
 * If that context has been collected nothing happens, and no result is passed on.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Prepares to toggle WiFi state
 */
public final class PrepareTask extends AsyncTask {

    protected final WeakReference<Context> contextRef;

    public PrepareTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        Context lContext = contextRef.get();

        if (lContext != null) {
            WifiDetails.toggleWifi(lContext);
        }
        return null;
    }
}
