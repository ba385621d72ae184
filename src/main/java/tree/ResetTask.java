package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Triggers cancellation of services, notification icons and the currently visible application instance
 *
 */
public final class ResetTask extends AsyncTask<Object,Integer,Void>
{
    /**
     * Only a weak reference is kept, so a running reset does not keep the calling context alive.
     */
    public ResetTask(Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    /* A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /*  When execution finished, terminate the app */
    @Override
    protected final void onPostExecute(final Void result)
    {
        super.onPostExecute(null);

        // This runs on the UI thread only after doInBackground has returned, so every stop and
        // cancel request has already been issued. The process exits even when the context was
        // collected and nothing was stopped.
        System.exit(0);
    }

    @Override
    protected final Void doInBackground(Object... wps)
    {
        /*  A weak reference to the containing activity if not in the process of being garbage collected or null */
        final Context context = contextRef.get();

        // A collected context skips every stop and cancel call below, yet onPostExecute still ends
        // the process.
        if (context != null)
        {
            /* Stop the persistent connection service */
            ServiceLauncher.stopPersistentRemoteService(context);

            /* Stop the battery charging alert service */
            ServiceLauncher.sendBatteryAction(context);

            /* Stop the dock alert service */
            ServiceLauncher.stopDockService(context);

            /* Stop the locale alert service */
            ServiceLauncher.stopLocaleService(context);

            /* Stop the log auto delete service */
            ServiceLauncher.sendLogAutoDeleteAction(context);

            /* Stop the network alert service */
            ServiceLauncher.sendNetworkListenerAction(context);

            /* Stop the power alert service */
            ServiceLauncher.stopPowerService(context);

            /* Stop the processor info alert service */
            ServiceLauncher.sendProcessorAction(context);

            /* Stop the profile alert service */
            ServiceLauncher.stopProfileService(context);

            /* Stop the sensor alert service */
            ServiceLauncher.stopSensorService(context);

            /* Stop the sync alert service */
            ServiceLauncher.stopSyncService(context);

            /* Stop the telephony object retrieval service */
            ServiceLauncher.sendTelephonyAction(context);

            /* Stop the wi-fi alert service */
            ServiceLauncher.stopWifiService(context);

            /* Cancel persistent notification */
            NotificationHelper.cancelPersistentNotification(context);

            /* Cancel normal notification */
            NotificationHelper.cancelNormalNotification(context);

            /* Cancel icon notification */
            NotificationHelper.cancelIconNotification(context);

        }

        // The result is always null; onPostExecute ignores it.
        return null;
    }
}
