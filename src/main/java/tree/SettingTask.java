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
     * The arguments go unchanged to BatteryInfo.buildSummary; level and scale are also used for
     * the notification text.
     */
    public SettingTask(Context context, boolean present,
                     int health, int status, int plugged,
                     int level, int scale,
                     String technology, int temperature, int voltage)
    {
        contextRef = new WeakReference<Context>(context);
        this.present = present;
        this.health = health;
        this.status = status;
        this.plugged = plugged;
        this.level = level;
        this.scale = scale;
        this.technology = technology;
        this.temperature = temperature;
        this.voltage = voltage;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*  A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    private boolean present;

    private int health;

    private int status;

    private int plugged;

    private int level;

    private int scale;

    private String technology;

    private int temperature;

    private int voltage;

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        if (result != null && context != null)
        {
            // The notification shows BatteryInfo.getLevelText built from level and scale,
            // not the summary; only the main activity receives the summary.
            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyBattery(context))
                NotificationHelper.showNormalNotification(
                        context, BatteryInfo.getLevelText(
                                context, level, scale));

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
                    present, health, status, plugged, level, scale,
                    technology, temperature, voltage);

        return null;
    }
}
