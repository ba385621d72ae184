package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

// This class retrieves the Airplane Mode status.
public final class StatusTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context> contextRef;
    /**
     * This shared holder of the current activity is used to update the main screen.
     */
    private         ActivityKeeper         holder = ActivityKeeper.getInstance();

    public StatusTask(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        Context context = contextRef.get();
        if (context != null)
        {
            // This run consumes the pending refresh flag. It is passed to the label and then
            // cleared, so later runs see false until it is set again.
            String text = AirplaneMode.getAirplaneModeLabel(context, AppState.airplaneRefreshPending);
            AppState.airplaneRefreshPending = false;
            return text;
        }
        else
        {
            return null;
        } // else
    } // doInBackground(Object[] arguments)

    // This method displays the task's output.
    @Override
    protected final void onPostExecute(Object result)
    {
        String text = (String) result;
        super.onPostExecute(text);

        Context context = contextRef.get();

        // Null text, returned when the context is gone, suppresses both the notification and the
        // screen update.
        if (text != null && context != null)
        {
            // Display the result as a notification.
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyFlightMode(context))
                NotificationHelper.showNormalNotification(context, text);

            // Display changes to the Airplane Mode status in full activity mode.
            MainActivity mainActivity = new MainActivity();
            // The MainActivity instance only supplies its class name. The screen gets the text and
            // a refresh only while it is current.
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && holder.activity != null)
            {
                ResultListener listener = (ResultListener) holder.activity;
                if (listener != null)
                {
                    listener.appendText(text);
                    listener.refreshAirplane();
                }
            } // if
        } // if (text != null...)

    } // onPostExecute(Object result)
} // StatusTask class
