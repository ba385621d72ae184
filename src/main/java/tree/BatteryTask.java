/*
 * Starts or stops battery reporting off the main thread and then reports the change.
 * doInBackground starts the battery service only when reporting is enabled in settings and the
 * enabled flag is true. Otherwise it zeroes the stored battery interval and sends the battery
 * action instead. Either way it stores the flag under the battery-service preference key.
 * onPostExecute then builds the service text, posts it as a notification if preferences allow,
 * appends it and, when enabled, an interval summary to the listener, and launches MainActivity
 * with a battery extra.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

/**
 * Triggers starting or cancelling of battery charging listening service
 * instance
 *
 */
public final class BatteryTask extends AsyncTask<Object,Integer,Void>
{
    /**
     * The context is held weakly so the task does not keep it alive; enable decides whether the
     * background step starts or cancels the service.
     */
    public BatteryTask(Context context, boolean enable)
    {
        contextRef = new WeakReference<Context>(context);
        enabled = enable;
    }

    /**
     * Instance from ActivityKeeper.getInstance(); when its activity field is set, it receives the
     * status text through ResultListener.
     */
    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*  A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /* Is battery charging enabled? */
    private boolean enabled;

    @Override
    protected final void onPostExecute(final Void result)
    {
        super.onPostExecute(null);

        // Built only so its simple class name can be compared with AppState.mainActivityName.
        MainActivity mainActivity = new MainActivity();

        final Context context = contextRef.get();

        if (context != null)
        {
            String serviceIntro = BatteryInfo.getServiceText(context, enabled);

            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyBattery(context))
                    NotificationHelper.showNormalNotification(
                            context, serviceIntro);

            String modeActivityName = mainActivity.getClass()
                    .getSimpleName();

            // Appending text and relaunching MainActivity both happen only when the recorded main
            // activity name matches; a null name skips both.
            if (AppState.mainActivityName != null
                    && AppState.mainActivityName.equals(modeActivityName))
            {
                if (appSt.activity != null)
                {
                    ResultListener session = (ResultListener) appSt.activity;

                    if (session != null)
                    {
                        session.appendText(serviceIntro);

                        if (enabled)
                        {
                            int reportInterval = PrefAccessor.getBattery(context);

                            String intervalSummary = BatteryInfo
                                    .getReportIntervalText(context,
                                            reportInterval);

                            if (intervalSummary != null)
                                session.appendText(intervalSummary);
                        }
                    }
                }

                final Context messageContext = contextRef.get();

                if (messageContext != null)
                {
                    final Intent mainIntent = new Intent(
                            messageContext, MainActivity.class);

                    // Starting an activity from a context that is not an Activity requires
                    // NEW_TASK.
                    mainIntent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extra is keyed by a string resource and its value is always true.
                    mainIntent.putExtra(messageContext.getString(
                            R.string.code_intent_extra_battery_activity),
                            true);

                    messageContext.startActivity(mainIntent);
                }
            }
        }
    }

    @Override
    protected final Void doInBackground(final Object... wps)
    {
        final Context context = contextRef.get();

        if (context != null)
        {
            // Both conditions must hold to start. For example, enabled true with reporting off in
            // settings still takes the cancel branch.
            if (BatteryInfo.isReportingEnabled(context)
                    && enabled)
            {
                ServiceLauncher.startBatteryService(context);
            }
            else
            {
                /* Cancel the battery polling service */
                PrefAccessor.setBattery(context, 0);
                ServiceLauncher.sendBatteryAction(context);
            }

            // Saved whichever branch ran, so the stored value is the requested flag even when the
            // start was skipped because reporting was off.
            Preferences.putBoolean2(context,
                    context.getString(R.string.code_battery_service), enabled);
        }

        return null;
    }
}
