/*
 * Looks up a battery state text for a message code in the background and appends it to the
 * registered listener when the recorded main activity name matches MainActivity. It posts no
 * notification. onPostExecute does not read the context, so a result is still delivered if the
 * context is collected after the background step.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Asynchronous retrieval of a battery state message for the main activity
 *
 */
public final class SimpleStatusTask extends AsyncTask<Object,Integer,String>
{
    /**
     * code goes unchanged to BatteryInfo.getLowStateText.
     */
    public SimpleStatusTask(Context context, int code)
    {
        contextRef = new WeakReference<Context>(context);
        messageCode = code;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*  A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /* What message state to fetch */
    private int messageCode;

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        if (result != null)
        {
            // Built only so its simple class name can be compared with AppState.mainActivityName.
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
                        session.appendText(result);
                }
            }
        }
    }

    @Override
    protected final String doInBackground(final Object... wps)
    {
        String intro = null;

        final Context context = contextRef.get();

        // A cleared context leaves intro null, which onPostExecute skips.
        if (context != null)
            intro = BatteryInfo.getLowStateText(context,
                    messageCode);

        return intro;
    }
}
