package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Builds the device-admin result text off the main thread, then notifies and passes the text to
 * the main screen when that screen is current.
 */
public final class SummaryLoadTask extends AsyncTask<Void, Void, String> {

    /**
     * Weak references for resources which may otherwise lead to memory leaks.
     */
    protected final WeakReference<Context> contextRef;

    /**
     * Flag passed on when building the result text.
     */
    private boolean adminEnabled;

    /**
     * Shared instance holding the activity to notify.
     */
    private final ActivityKeeper sharedState = ActivityKeeper.getInstance();

    /**
     * Public constructor to initialise the object.
     *
     * @param context the application context.
     * @param adminEnabled flag passed on when building the result text.
     */
    public SummaryLoadTask(final Context context, final boolean adminEnabled) {
        this.contextRef = new WeakReference<>(context);
        this.adminEnabled = adminEnabled;
    }

    @Override
    protected final String doInBackground(Void... params) {
        final Context context = this.contextRef.get();
        if (context != null) {
            // A null result, returned when the context is gone, makes onPostExecute do nothing.
            return
                    LockScreenManager.getDeviceAdminResultText(context, this.adminEnabled);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(final String result) {
        super.onPostExecute(result);
        final Context context = this.contextRef.get();
        if (result != null) {
            if ((context != null)) {
                // The notification is shown when either the global or the device-admin notify
                // setting is on.
                if (PrefAccessor.isNotifyAll(context) ||
                        (PrefAccessor.isNotifyDeviceAdmin(context))) {
                    NotificationHelper.showNormalNotification(context, result);
                }

                // The instance is used only to get its class's simple name, which is compared with
                // the recorded current activity name.
                final MainActivity activity = new MainActivity();
                if ((AppState.mainActivityName != null) &&
                        (AppState.mainActivityName.equals(activity.getClass()
                                .getSimpleName()))) {
                    if (this.sharedState.activity != null) {
                        // The held activity must implement ResultListener, or this cast throws
                        // ClassCastException.
                        final ResultListener iface = (ResultListener) this.sharedState.activity;
                        if (iface != null) {
                            iface.appendText(result);
                        }
                    }
                }
            }
        }
    }
}
