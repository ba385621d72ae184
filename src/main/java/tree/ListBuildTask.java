/*
 * Turns a snapshot of cell service state and signal strength into up to two text lines in the
 * background. On the UI thread it appends them to the ActivityKeeper activity when MainActivity is
 * current. All inputs are stored in fields by the constructor, so doInBackground reads only these
 * values and the weakly held context.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ListBuildTask extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;
    /**
     * Service state is passed through to getServiceStateText; an asu or signalDbm of 0 counts as
     * absent.
     */
    private int serviceState;
    private int asu;
    private int signalDbm;
    private String operatorName;

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<String> list = new ArrayList<>();
        Context context = this.contextRef.get();
        if (context != null) {
            // A null operatorName skips the service-state line.
            if (this.operatorName != null) {
                list.add(TelephonyNetworkUtils.getServiceStateText(context, this.serviceState, this.operatorName));
            }

            // The signal line needs both asu and signalDbm nonzero. Each part ends with a
            // period, and the parts are joined by AppState.separator.
            if (this.asu != 0 && this.signalDbm != 0) {
                String signalText = TelephonyNetworkUtils.getRssiChangeText(context, this.signalDbm) + "." + AppState.separator + TelephonyNetworkUtils.getAsuText(context, this.asu) + ".";
                list.add(signalText);
            }
        }

        return list;
    }

    /**
     * Arguments are stored as given with no range check, so only 0 and null are treated specially
     * later.
     */
    public ListBuildTask(Context context, int serviceState, int asu, int signalDbm, String operatorName) {
        this.contextRef = new WeakReference<>(context);
        this.serviceState = serviceState;
        this.asu = asu;
        this.signalDbm = signalDbm;
        this.operatorName = operatorName;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList list = (ArrayList)result;
        super.onPostExecute(list);
        // An empty list appends nothing. It results from a collected context, or from a null
        // operator together with a zero asu or signalDbm.
        if (list != null && !list.isEmpty()) {
            MainActivity activity2 = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity2.getClass().getSimpleName()) && this.controller.activity != null) {
                ResultListener resultListener = (ResultListener)this.controller.activity;
                if (resultListener != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        resultListener.appendText((String)list.get(i));
                    }
                }
            }

            list.clear();
        }
    }
}
