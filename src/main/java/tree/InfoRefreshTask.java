/*
 * Fetches the GPS enable text in the background and reports it on the UI thread. It may be posted
 * as a notification, and it is appended to the ActivityKeeper activity only when it differs from
 * AppState.lastResult.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

public final class InfoRefreshTask extends AsyncTask {
    protected final WeakReference<Context> contextRef;
    private final ActivityKeeper controller = ActivityKeeper.getInstance();

    @Override
    protected final Object doInBackground(Object... params) {
        Context context = this.contextRef.get();
        return context != null ? GpsUtils.getGpsEnableText(context) : null;
    }

    public InfoRefreshTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected final void onPostExecute(Object result) {
        String text = (String)result;
        super.onPostExecute(text);
        Context context = this.contextRef.get();
        // A null text, from a collected context or from GpsUtils, skips both outputs.
        if (text != null && context != null) {
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyGps(context)) {
                NotificationHelper.showNormalNotification(context, text);
            }

            MainActivity activity = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && this.controller.activity != null) {
                ResultListener resultListener = (ResultListener)this.controller.activity;
                // Deduplicates against the previous result: the same text twice in a row is
                // appended once, and refreshGps runs only for a new text. The notification above
                // is not deduplicated.
                if (resultListener != null && (AppState.lastResult == null || !AppState.lastResult.equals(text))) {
                    resultListener.appendText(text);
                    AppState.lastResult = text;
                    resultListener.refreshGps();
                }
            }
        }

    }
}
