package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Retrieves a battery summary message and reports it
 *
 */
public final class SettingTask extends AsyncTask<Object,Integer,String>
{
    /**
     * The arguments go unchanged to BatteryInfo.buildSummary; selected and previous are also used
     * for the notification text.
     */
    public SettingTask(Context context, boolean enable,
                     int serviceType, int pro, int micheffect,
                     int selected, int previous,
                     String top, int charging, int chargesource)
    {
        contextRef = new WeakReference<Context>(context);
        enabled = enable;
        adapterState = serviceType;
        roaming = pro;
        ison = micheffect;
        timeout = selected;
        pluggedTo = previous;
        desc = top;
        gotact = charging;
        gotanr = chargesource;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*  A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    private boolean enabled;

    private int adapterState;

    private int roaming;

    private int ison;

    private int timeout;

    private int pluggedTo;

    private String desc;

    private int gotact;

    private int gotanr;

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        if (result != null && context != null)
        {
            // The notification shows BatteryInfo.getLevelText built from timeout and pluggedTo,
            // not the summary; only the main activity receives the summary.
            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyBattery(context))
                NotificationHelper.showNormalNotification(
                        context, BatteryInfo.getLevelText(
                                context, timeout, pluggedTo));

            // The instance is built only for its simple class name, which is compared with
            // AppState.mainActivityName.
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
    protected final String doInBackground(Object... wps)
    {
        final Context context = contextRef.get();

        // A collected context returns null, which suppresses both outputs.
        if (context != null)
            return BatteryInfo.buildSummary(context,
                    enabled, adapterState, roaming, ison, timeout, pluggedTo,
                    desc, gotact, gotanr);

        return null;
    }
}
