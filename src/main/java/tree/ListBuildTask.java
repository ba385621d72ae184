package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Builds service-state and signal lines in the background and appends them to the main screen.
 */
public final class ListBuildTask extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;
    private int sourceType;
    private int sourceIndex;
    private int sourceId;
    private String prefix;

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<String> list = new ArrayList<>();
        Context context = (Context)this.contextRef.get();
        if (context != null) {
            // A null prefix skips the service-state line.
            if (this.prefix != null) {
                list.add(TelephonyNetworkUtils.getServiceStateText(context, this.sourceType, this.prefix));
            }

            // The signal line needs both sourceIndex and sourceId nonzero. Each part ends with a
            // period, and the parts are joined by AppState.separator.
            if (this.sourceIndex != 0 && this.sourceId != 0) {
                String signalText = TelephonyNetworkUtils.getRssiChangeText(context, this.sourceId) + "." + AppState.separator + TelephonyNetworkUtils.getAsuText(context, this.sourceIndex) + ".";
                list.add(signalText);
            }
        }

        return list;
    }

    public ListBuildTask(Context context, int sourceType, int sourceIndex, int sourceId, String prefix) {
        this.contextRef = new WeakReference<>(context);
        this.sourceType = sourceType;
        this.sourceIndex = sourceIndex;
        this.sourceId = sourceId;
        this.prefix = prefix;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList list = (ArrayList)result;
        super.onPostExecute(list);
        // An empty list, such as after the context was collected, delivers nothing.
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

            // Cleared after delivery, because the listener already has the lines.
            list.clear();
        }
    }
}
