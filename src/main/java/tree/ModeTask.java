/*
 * Resolves a ringer-mode label in the background, then reports it and refreshes the ringer-mode
 * screen. doInBackground substitutes 3 for normal mode when vibrate-when-ringing reads 1, then
 * asks AudioHelper for the label. onPostExecute notifies if allowed and appends the label to the
 * main listener when the main activity name matches. It then calls update() on the tracked
 * activity when the current activity name is RingerModeActivity.
 */
package tree;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.RingerModeActivity;

import java.lang.ref.WeakReference;

/**
 * Displays the current ringer mode label and volume setting
 *
 */
public final class ModeTask extends AsyncTask<Object, Integer, String>
{
    /**
     * mode is compared with AudioManager.RINGER_MODE_NORMAL and may be replaced in doInBackground
     * before the label lookup.
     */
    public ModeTask(Context context, int mode)
    {
        contextRef = new WeakReference<Context>(context);
        ringerMode = mode;
    }

    private final ActivityKeeper appSt = ActivityKeeper
            .getInstance();

    /* A tracker of activities running which need smart updating */
    private final ActivityTracker modeRegistry = ActivityTracker.getInstance();

    /* A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /* The ringer mode */
    private int ringerMode;

    @Override
    protected final void onPostExecute(final String message)
    {
        super.onPostExecute(message);

        final Context context = contextRef.get();

        if (message != null && context != null)
        {
            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyRingerMode(context))
                NotificationHelper.showNormalNotification(
                        context, message);

            MainActivity mainActivity = new MainActivity();

            String mainActivityName = mainActivity.getClass()
                    .getSimpleName();

            if (AppState.mainActivityName != null
                    && AppState.mainActivityName.equals(mainActivityName))
            {
                if (appSt.activity != null)
                {
                    ResultListener session = (ResultListener) appSt.activity;

                    if (session != null)
                        session.appendText(message);
                }
            }

            // Built only so its simple class name can be compared with
            // AppState.currentActivityName.
            RingerModeActivity modeActivity = new RingerModeActivity();

            String modeActivityName = modeActivity.getClass()
                    .getSimpleName();

            // This check uses currentActivityName, separate from the main activity check above, so
            // both the append and the refresh can happen for one message.
            if (AppState.currentActivityName != null
                    && AppState.currentActivityName.equals(modeActivityName))
            {
                if (modeRegistry.activity != null)
                {
                    Updatable poller = (Updatable) modeRegistry.activity;

                    if (poller != null)
                        poller.update();
                }
            }
        }
    }

    @Override
    protected final String doInBackground(Object... wps)
    {
        final Context context = contextRef.get();

        if (context != null)
        {
            // The field itself is overwritten. For example, normal mode with the setting at 1
            // makes the label lookup use 3.
            if (AudioHelper.getVibrateWhenRinging(context) == 1
                    && ringerMode == AudioManager.RINGER_MODE_NORMAL)
                ringerMode = 3;

            return AudioHelper.getRingerModeLabel(context, ringerMode);
        }

        return null;
    }
}
