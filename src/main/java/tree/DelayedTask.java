/*
 * Schedules the modem-state setting to be applied after the auto-reject timer. doInBackground
 * reads the delay and posts applyOnce to the main looper, so the setting runs on the main thread
 * after the task has finished. A delay of -1 schedules nothing.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class DelayedTask extends AsyncTask<Void, Void, Void> {

    @SuppressWarnings("unused")
    private static final String logTag = ClassNames.getSimpleClassName(DelayedTask.class);

    /**
     * Set by applyOnce on failure; applyOnce then calls onPostExecute itself, which shows the
     * dialog and clears the flag.
     */
    private boolean failed = false;
    protected final WeakReference<Context> contextRef;


    @Override
    protected void onPostExecute(Void nothing) {

        super.onPostExecute(nothing);

        final Context context = this.contextRef.get();

        if (failed && context != null) {
            failed = false;
            DialogHelper.showOkDialog(context, null, LinkOpener.parseHtml(context.getString(R.string.unsupport_function)),
                    () -> {
                        // nothing to do on dismiss
                    });
        }
    }



    public DelayedTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private void applyOnce(Context context) {

        try {
            AutoAnswer.applyModemStateSetting(context);
        } catch (Exception e) {
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
            // onPostExecute has already run by now, so show the failure dialog here.
            onPostExecute(null);
        }
    }

    @Override
    protected Void doInBackground(Void... nothing) {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        final int delay = AutoAnswer.getAutoRejectTimerMillis(context);
        if (delay != -1) {
            // The lambda captures the strong Context reference, so the Context is held until the
            // delayed call runs. Example: a delay of 3000 runs applyOnce about three seconds
            // later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyOnce(context), delay);
        }

        return null;
    }

}
