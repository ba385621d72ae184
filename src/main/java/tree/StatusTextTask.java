package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Retrieves and displays the stream code as a label and volume
 * setting.
 * 
 */
public final class StatusTextTask extends AsyncTask<Object, Integer, String>
{
    /**
     * stream and volume go unchanged to AudioHelper.getVolumeStateLabel; a previousVolume
     * of -1 means no previous-volume text is appended.
     */
    public StatusTextTask(Context context, int stream, int volume,
            int previousVolume)
    {
        contextRef = new WeakReference<Context>(context);
        this.stream = stream;
        this.volume = volume;
        this.previousVolume = previousVolume;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*
     * A weak reference to the calling context, so that it can be garbage
     * collected when finished
     */
    protected final WeakReference<Context> contextRef;

    /* Desired selection type */
    private int stream;

    /* Desired stream code (magic number) */
    private int volume;

    /* Extra code (magic number), -1 if none */
    private int previousVolume;

    /* When execution finished output the result */
    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        /*
         * A weak reference to the containing activity if not in the process of
         * being garbage collected
         */
        final Context context = contextRef.get();

        // A null label or a collected context means no notification and no message to the
        // activity.
        if (result != null && context != null)
        {
            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyVolume(context))
                NotificationHelper.showNormalNotification(context, result);

            // The instance is built only to read its simple class name, which must equal
            // AppState.mainActivityName before the registered activity is addressed.
            MainActivity mainActivity = new MainActivity();

            String mainActivityName = mainActivity.getClass()
                    .getSimpleName();

            if (AppState.mainActivityName != null
                    && AppState.mainActivityName.equals(mainActivityName))
            {
                if (appSt.activity != null)
                {
                    // The registered activity must implement ResultListener, or this cast throws
                    // ClassCastException.
                    ResultListener session = (ResultListener) appSt.activity;

                    if (session != null)
                        session.appendText(result);
                }
            }
        }
    }

    @Override
    protected final String doInBackground(Object... wps)
    {
        String stateLabel = null;

        final Context context = contextRef.get();

        stateLabel = AudioHelper.getVolumeStateLabel(context,
                stream, volume, AppState.showDetails);

        // For a label "A" and a previous-volume text "B" the result is "A. B".
        if (stateLabel != null && previousVolume != -1)
        {
            String extra = AudioHelper.formatPreviousVolume(context,
                    previousVolume);
            stateLabel = stateLabel + ". " + extra;
        }

        return stateLabel;
    }
}
