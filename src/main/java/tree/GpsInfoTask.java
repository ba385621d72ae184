/*
 * Fetches a GPS event text off the UI thread and hands it to the activity held by ActivityKeeper.
 * doInBackground builds a list of at most one line from GpsUtils.getGpsEventText, using the mode
 * given to the constructor. onPostExecute then appends each line through ResultListener, but only
 * while AppState records the main activity as current.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// This class retrieves and stores geolocation information.
public final class GpsInfoTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context> contextRef;
    /**
     * Shared singleton whose activity field is read on the UI thread in onPostExecute, so the
     * target is whatever activity it holds when the task finishes, not when it started.
     */
    private final   ActivityKeeper holder = ActivityKeeper.getInstance();
    private         int            mode;

    @Override
    protected final Object doInBackground(Object... params)
    {
        List<String> geolocationList = new ArrayList<>();

        Context context = contextRef.get();
        // If the context has been collected the list stays empty, and onPostExecute returns
        // without touching the UI.
        if (context != null)
        {
            // Get the GPS event text.
            String gpsEventText = GpsUtils.getGpsEventText(context, mode);

            if (gpsEventText != null)
                geolocationList.add(gpsEventText);
        } // if

        return geolocationList;
    } // doInBackground(Object[] arguments)

    @Override
    @SuppressWarnings("unchecked")
    protected final void onPostExecute(Object result)
    {
        final List<String> geolocationList = (ArrayList<String>) result;
        super.onPostExecute(geolocationList);

        if (geolocationList == null || geolocationList.isEmpty())
        {
            return;
        } // if
        else
        {
            // Send the results to the appropriate sub-activity.
            MainActivity activity = new MainActivity();
            // getSimpleName of that class yields "MainActivity", so text reaches the listener only
            // when AppState.mainActivityName names that screen and an activity is held; the cast
            // below assumes the activity implements ResultListener.
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && holder.activity != null)
            {
                ResultListener listener = (ResultListener) holder.activity;
                if (listener != null)
                {
                    for (int i = 0; i < geolocationList.size(); i++)
                        listener.appendText(geolocationList.get(i));
                }
            } // if
            // The list is emptied after delivery whether or not a listener received it.
            geolocationList.clear();
        } // else

    } // onPostExecute(Object result)

    public GpsInfoTask(Context context, int eventMode)
    {
        this.contextRef = new WeakReference<>(context);
        this.mode = eventMode;
    }
} // GpsInfoTask class
