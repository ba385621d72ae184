/*
 * Builds a lock-screen status text on a worker thread and delivers it on the UI thread as a
 * notification and to the main screen. doInBackground passes passwordChanged and enabled, which
 * the constructor always sets to true, to LockScreenManager.getLockStatusText. onPostExecute acts
 * only when that text and the Context are both non-null.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

public final class ReportExportTask extends AsyncTask<Void, Integer, String> {

    protected final WeakReference<Context> contextRef;

    private boolean passwordChanged;

    private boolean enabled;

    private final ActivityKeeper manager = ActivityKeeper.getInstance();

    @Override
    protected final void onPostExecute(final String data) {
        super.onPostExecute(data);

        final Context context = contextRef.get();
        if ((data != null) && (context != null)) {

            // A notification is shown if either of the two notify preferences is on.
            if (PrefAccessor.isNotifyAll(context)
                    || (PrefAccessor.isNotifyDeviceAdmin(context))) {
                NotificationHelper.showNormalNotification(context, data);
            }

            final MainActivity activity = new MainActivity();
            // The text reaches the listener only when mainActivityName equals MainActivity's
            // simple name. manager.activity must implement ResultListener, or the cast throws
            // ClassCastException.
            if ((AppState.mainActivityName != null)
                    && (AppState.mainActivityName.equals(activity.getClass().getSimpleName()))) {
                if (manager.activity != null) {
                    final ResultListener listener = (ResultListener) manager.activity;
                    if (listener != null) {
                        listener.appendText(data);
                    }
                }
            }
        }
    }

    /**
     * Class initialiser.
     */
    public ReportExportTask(final Context context, final boolean passwordChanged) {
        this.contextRef = new WeakReference<>(context);
        this.passwordChanged = passwordChanged;
        this.enabled = true;
    }

    @Override
    protected final String doInBackground(Void... params) {

        String data = null;
        final Context context = contextRef.get();
        if (context != null) {
            data = LockScreenManager.getLockStatusText(
                    context, passwordChanged, enabled);
        }
        return data;
    }

}
