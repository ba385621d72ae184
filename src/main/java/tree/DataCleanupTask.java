/*
 * Archives old log files off the UI thread through LogFileManager.archiveOldLogs, holding the
 * context weakly and doing nothing if it was collected; there is no UI-thread step.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public final class DataCleanupTask extends AsyncTask {
    protected final WeakReference<Context> contextRef;

    public DataCleanupTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Context context = this.contextRef.get();
        if (context != null) {
            LogFileManager.archiveOldLogs(context);
        }

        return null;
    }
}
