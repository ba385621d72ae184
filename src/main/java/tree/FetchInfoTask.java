/*
 * Fetches WifiDetails.describeConnection on a background thread and hands the text to the main
 * screen when the task finishes. A weakly held context that has been collected, or a null
 * description, ends the task without output.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Asynchronously fetches Wi-Fi info
 */
public final class FetchInfoTask extends AsyncTask {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;

    @Override
    protected final void onPostExecute(Object infoResult) {
        String result = (String) infoResult;
        super.onPostExecute(result);

        if (result != null) {
            MainActivity mainActivity = new MainActivity();

            // Delivery needs AppState.mainActivityName to equal MainActivity's simple name and a
            // registered activity; the throwaway MainActivity instance is only used for that name,
            // and the cast requires ResultListener.
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                ResultListener resultListener = (ResultListener) settings.activity;
                if (resultListener != null) resultListener.appendText(result);
            }
        }
    }

    public FetchInfoTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        Context lContext = contextRef.get();

        if (lContext != null) {
            return WifiDetails.describeConnection(lContext);
        }
        return null;
    }
}
