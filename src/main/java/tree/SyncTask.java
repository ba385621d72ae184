/*
 * Applies auto sync in the background from the shared AppState.autoSyncEnabled flag, calling
 * toggleAutoSync when it is set and disableAutoSync otherwise.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to update auto sync */
public final class SyncTask extends AsyncTask {
    protected final WeakReference<Context> contextRef;

    public SyncTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

	@Override
	protected final Object doInBackground(Object[] objects) {
        Context context = contextRef.get();
        // A cleared context skips both calls.
        if (context != null) {
			if (AppState.autoSyncEnabled) {
                AutoSyncUtils.toggleAutoSync(context);
			} else {
                AutoSyncUtils.disableAutoSync(context);
			}
		}
        return null;
	}
}
