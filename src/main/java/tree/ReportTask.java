/*
 * Turns the dock state given to the constructor into a text in the background. On the UI thread it
 * posts that text as a notification when the notify-all preference is on, and appends it to the
 * main screen's listener when AppState names MainActivity as current. A null text or a collected
 * context ends the task with no output.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

// This class retrieves a status text and reports it.
public final class ReportTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context> contextRef;
    private final   ActivityKeeper holder = ActivityKeeper.getInstance();
    private         int            dockState;

    @Override
    protected final Object doInBackground(Object... params)
    {
        Context context = contextRef.get();
        if (context != null)
            return DockUtil.getDockStateText(context, dockState);
        else
            return null;
    }

    // This method provides the results after background procedures.
    @Override
    protected final void onPostExecute(Object result)
    {
        String text = (String) result;
        super.onPostExecute(text);

        Context context = contextRef.get();

        // Report the result as a notification.
        if (text != null && context != null)
        {
            // Only the notify-all preference is checked here; the listener append below happens
            // whether or not a notification is shown.
            if (PrefAccessor.isNotifyAll(context))
                NotificationHelper.showNormalNotification(context, text);

            // Send result to callback function.
            MainActivity mainActivity = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && holder.activity != null)
            {
                ResultListener listener = (ResultListener) holder.activity;
                if (listener != null)
                    listener.appendText(text);
            }
        } // if (text...)
    } // onPostExecute(Object result)

    public ReportTask(Context context, int dockState)
    {
        this.contextRef = new WeakReference<>(context);
        this.dockState = dockState;
    }
} // ReportTask class
