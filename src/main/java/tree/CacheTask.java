package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to toggle auto rotate */
public final class CacheTask extends AsyncTask {
    protected final WeakReference<Context> contextRef;
	
    public CacheTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

	/**
	 * Toggles auto rotate off the UI thread, and nothing happens if the context was collected. The
	 * result is always null.
	 */
	@Override
	protected final Object doInBackground(Object[] objects) {
        Context context = contextRef.get();
        if (context != null) {
            DisplaySettings.toggleAutoRotate(context);
		}
        return null;
	}
}
