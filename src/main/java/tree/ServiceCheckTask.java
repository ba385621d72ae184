/*
 * Tries to switch mobile data on a background thread and reports the outcome on the UI thread.
 * checkServiceState toggles data through TelephonyNetworkUtils or opens the data roaming settings.
 * If it throws, it sets AppState.moreDialogPending; onPostExecute reads and clears that flag and
 * shows an unsupported-function dialog instead of refreshing the network tile.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class ServiceCheckTask extends AsyncTask {
    private static final String tag = ClassNames.getSimpleClassName(ServiceCheckTask.class);
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;

    /**
     * Empty dismiss callback; closing the dialog does nothing more.
     */
    private static void dismissMore() {
    }

    @Override
    protected Object doInBackground(Object... params) {
        return this.checkServiceState();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Void)result);
        Context context = this.contextRef.get();
        if (context != null) {
            // The flag is cleared before the dialog is shown, so a later task refreshes the
            // network tile unless it fails again.
            if (AppState.moreDialogPending) {
                AppState.moreDialogPending = false;
                DialogHelper.showOkDialog(context, null, LinkOpener.parseHtml(context.getString(R.string.unsupport_function) + " " + context.getString(R.string.h_more)), ServiceCheckTask::dismissMore);
            } else {
                MainActivity activity = new MainActivity();
                if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && this.controller.activity != null) {
                    ResultListener resultListener = (ResultListener)this.controller.activity;
                    if (resultListener != null) {
                        resultListener.refreshNetwork();
                    }
                }
            }

        }
    }

    public ServiceCheckTask(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
    }

    private Void checkServiceState() {
        try {
            Context context = this.contextRef.get();
            if (context != null) {
                // Above SDK 20, toggling is used only when mobileDataControlEnabled is set. At or
                // below 20 it is always tried.
                if ((SdkVersion.isSdkAbove20() && AppState.mobileDataControlEnabled) || SdkVersion.isSdkAtMost20()) {
                    // Toggles only while a SIM is present. With data off there is no mobile
                    // connection, so the connection itself cannot be the test.
                    if (!TelephonyNetworkUtils.isSimAbsent(context)) {
                        TelephonyNetworkUtils.toggleMobileData(context);
                    }
                } else {
                    // Above SDK 20 without mobileDataControlEnabled, the user is sent to the data
                    // roaming settings instead of a toggle.
                    SettingsLauncher.openDataRoamingSettings(context);
                }
            }
        } catch (Exception e) {
            // Any failure, whether from the toggle or from opening settings, becomes the pending
            // dialog for onPostExecute.
            AppState.moreDialogPending = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return null;
    }
}
