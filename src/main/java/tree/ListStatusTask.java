/*
 * Reports USB tethering changes. doInBackground compares the shared AppState tether fields with
 * the previous pass and collects labels. onPostExecute posts each label as a notification and a
 * screen line, then asks the screen to refresh its tethering view. State carries between runs only
 * through AppState, so each pass depends on the fields the previous one left.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronously lists current status (updates screen)
 */
public final class ListStatusTask extends AsyncTask {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;

    @SuppressLint("NewApi")
    @Override
    protected final void onPostExecute(Object listResults) {
        ArrayList<String> result = (ArrayList<String>) listResults;
        super.onPostExecute(result);

        // The instance is used only for its simple class name, which is compared with
        // AppState.mainActivityName.
        MainActivity mainActivity = new MainActivity();
        Context lContext = contextRef.get();

        if (result != null && !result.isEmpty() && lContext != null) {
            for (int i = 0; i < result.size(); i++) {
                // Each entry is notified when either the notify-all or the USB tether preference
                // is on, whether or not the main screen is showing.
                if ((PrefAccessor.isNotifyAll(lContext) || PrefAccessor.isNotifyUsbTether(lContext))) {
                    NotificationHelper.showNormalNotification(lContext, result.get(i));
                }

                if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
                    ResultListener resultListener = (ResultListener) settings.activity;
                    if (resultListener != null) resultListener.appendText(result.get(i));
                }
            }

            result.clear();
        }

        // refreshUsbTether is sent even after an empty pass, whenever the main screen is current and an
        // activity is registered.
        if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && settings.activity != null) {
            ResultListener resultListener = (ResultListener) settings.activity;
            if (resultListener != null) resultListener.refreshUsbTether();
        }
    }

    public ListStatusTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Object doInBackground(Object... args) {
        ArrayList<String> listResults = new ArrayList<>();
        Context lContext = contextRef.get();

        // A collected context skips every state update and returns an empty list, which
        // onPostExecute still answers with a refresh.
        if (lContext != null) {
            // Tethering states
            AppState.tetherActive = 0;
            // tetherActive becomes 1 if any entry is non-null; a null, empty or all-null list
            // leaves it 0.
            if (AppState.activeTethers != null && !AppState.activeTethers.isEmpty()) {
                for (String item : AppState.activeTethers) {
                    if (item != null) {
                        AppState.tetherActive = 1;
                        break;
                    }
                }
            }

            if (AppState.tetherChanged) {
                // The flag is reset as it is consumed, so the availability label is added once per
                // change.
                AppState.tetherChanged = false;
                listResults.add(UsbTethering.getUsbAvailabilityLabel(lContext));
            }
            // Example: lastTetherActive 0 and one non-null tether give tetherActive 1, so the
            // tether label is added; the next pass with the same list adds nothing because 1 is
            // then stored as the last value.
            if (AppState.lastTetherActive != AppState.tetherActive) {
                listResults.add(UsbTethering.getUsbTetherLabel(lContext, AppState.stateFlag));
            }
            AppState.lastTetherActive = AppState.tetherActive;
        }
        return listResults;
    }
}
