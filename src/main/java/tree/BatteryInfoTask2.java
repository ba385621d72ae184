/*
 * Reports the power connection, and the charging source while power is connected, as text lines.
 * doInBackground builds the list from PowerState and the sticky battery broadcast. onPostExecute
 * runs on the UI thread; it may post the first line as a notification and hands every line to the
 * activity held by ActivityKeeper when AppState.mainActivityName matches MainActivity's simple
 * name. The context is held weakly, so a collected context yields an empty list or no output.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class BatteryInfoTask2 extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;
    private boolean powerConnected;
    /**
     * Plug state read from the battery broadcast; if no intent arrives it keeps its prior value,
     * which is 0 for a new task.
     */
    private int pluggedState;

    public BatteryInfoTask2(Context context, boolean powerConnected) {
        this.contextRef = new WeakReference<>(context);
        this.powerConnected = powerConnected;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<String> list = new ArrayList<>();
        Context context = this.contextRef.get();
        if (context != null) {
            String power = PowerState.getPowerConnectionText(context, this.powerConnected);
            list.add(power);
            if (PowerState.isPowerConnected(context)) {
                Context receiverContext = this.contextRef.get();
                if (receiverContext != null) {
                    // Registering a null receiver subscribes to nothing; it only returns the
                    // current sticky ACTION_BATTERY_CHANGED intent, or null.
                    Intent batteryIntent = receiverContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (batteryIntent != null) {
                        pluggedState = batteryIntent.getIntExtra("plugged", -1);
                    }
                }
                String source = BatteryInfo.getChargingSourceText(context, this.pluggedState);
                if (source != null) {
                    list.add(source);
                }
            }
        }

        return list;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList<String> list = (ArrayList)result;
        super.onPostExecute(list);
        Context context = this.contextRef.get();
        if (list != null && context != null) {
            if (list.size() > 0 && (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyPower(context))) {
                // Only the power-connection line, which is always first, is posted as a
                // notification, and only if notify-all or notify-power is set.
                NotificationHelper.showNormalNotification(context, list.get(0));
            }

            MainActivity activity = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && this.controller.activity != null) {
                ResultListener resultListener = (ResultListener)this.controller.activity;
                if (resultListener != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        resultListener.appendText(list.get(i));
                    }
                }
            }

            list.clear();
        }

    }
}
