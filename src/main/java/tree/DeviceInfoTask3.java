/*
 * Builds one CPU description line in the background and appends it to the ActivityKeeper activity
 * on the UI thread when MainActivity is current. The line starts with the primary ABI info. The
 * secondary ABI and the CPU count follow, each after AppState.separator, then governors and
 * frequencies as they are; empty pieces are left out.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DeviceInfoTask3 extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;

    public DeviceInfoTask3(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        ArrayList<String> list = new ArrayList<>();
        Context context = this.contextRef.get();
        if (context != null) {
            String info = CpuInfo.getCpuAbiPrimaryInfo(context);
            if (info == null) {
                info = null;
            }

            String secondary = CpuInfo.getCpuAbiSecondaryInfo(context);
            if (secondary != null) {
                info = info + AppState.separator + secondary;
            }

            // The count text needs no context; an empty string adds nothing.
            String count = CpuInfo.getCpuCountText();
            if (!count.isEmpty()) {
                info = info + AppState.separator + count;
            }

            String governors = CpuInfo.getCpuGovernors(context);
            if (!governors.isEmpty()) {
                // Governors and frequencies are joined with no separator, unlike the secondary ABI
                // and the count.
                info = info + governors;
            }

            String frequencies = CpuInfo.getCpuFrequencies(context);
            if (!frequencies.isEmpty()) {
                info = info + frequencies;
            }

            if (info != null) {
                list.add(info);
            }
        }

        return list;
    }

    @Override
    protected final void onPostExecute(Object result) {
        ArrayList<String> list = (ArrayList)result;
        super.onPostExecute(list);
        // An empty list, from a collected context or from no CPU text at all, skips the output.
        if (list != null && !list.isEmpty()) {
            MainActivity activity = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && this.controller.activity != null) {
                for (int i = 0; i < list.size(); ++i) {
                    ResultListener resultListener = (ResultListener)this.controller.activity;
                    if (resultListener != null) {
                        resultListener.appendText(list.get(i));
                    }
                }
            }

            list.clear();
        }

    }
}
