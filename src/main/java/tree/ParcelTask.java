/*
 * Formats a remote device's UUID report in the background and delivers it on the main thread, as a
 * notification and as an append to the main screen's listener. A UUID string is taken from parcels
 * through BluetoothUtil.getLastParcelableString and combined with value. If parcels, that string
 * or value is null, the result is null and nothing is reported.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Reports the UUID of a remote device asynchronously in the background.
 */
public final class ParcelTask extends AsyncTask<Void, Void, String> {

    private final ActivityKeeper settings = ActivityKeeper.getInstance();

    /**
     * Parcelables from which the UUID string is taken; they may be null, in which case no text is
     * built.
     */
    private Parcelable[] parcels;
    private String value;
    protected final WeakReference<Context> contextRef;


    public ParcelTask(Context context, Parcelable[] parcels, String value) {
        this.contextRef = new WeakReference<>(context);
        this.parcels = parcels;
        this.value = value;
    }


    @Override
    protected final String doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        // Stays null unless parcels, the UUID string and value are all present; onPostExecute
        // treats null as nothing to report.
        String code = null;

        if (this.parcels != null) {
            String uuid = BluetoothUtil.getLastParcelableString(this.parcels);
            if (uuid != null && this.value != null) {
                code = BluetoothUtil.getRemoteUuidText(context, this.value, uuid);
            }
        }

        return code;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);
        // The Context may have been collected while the background work ran; in that case the
        // result is dropped.
        final Context context = this.contextRef.get();

        if (result != null && context != null) {

            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyBluetooth(context)) {
                NotificationHelper.showNormalNotification(context, result);
            }


            final MainActivity activity = new MainActivity();
            // The listener receives text only while the recorded main activity name equals
            // MainActivity's simple name and the holder has an activity.
            final boolean isCurrentActivity = (AppState.mainActivityName != null) && (AppState.mainActivityName.equals(
                    activity.getClass().getSimpleName()));
            if (isCurrentActivity) {
                if (this.settings.activity != null) {

                    ResultListener resultListener = (ResultListener) this.settings.activity;
                    if (resultListener != null) {
                        resultListener.appendText(result);
                    }
                }
            }
        }
    }

}
