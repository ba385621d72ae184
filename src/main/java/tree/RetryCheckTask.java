/*
 * Schedules the call-state setting to be applied after the auto-answer timer, but only when call
 * auto-answer is enabled and the contact lookup finds phoneNumber. The check runs in the
 * background and applyOnce is posted to the main looper. As a result, applyOnce runs on the main
 * thread after the task has finished.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class RetryCheckTask extends AsyncTask<Void, Void, Void> {

    private static final String logTag = ClassNames.getSimpleClassName(RetryCheckTask.class);

    /**
     * Contact lookup used by runInBackground; each task makes its own instance.
     */
    private final ContactLookup checker = new ContactLookup();
    private boolean failed = false;
    /**
     * Number checked against contacts, passed to hasContact as given.
     */
    private String phoneNumber = null;

    protected final WeakReference<Context> contextRef;


    @Override
    protected Void doInBackground(Void... nothing) {
        return this.runInBackground();
    }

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



    public RetryCheckTask(Context context, String phoneNumber) {
        this.contextRef = new WeakReference<>(context);
        this.phoneNumber = phoneNumber;
    }

    private Void runInBackground() {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        try {
            if (AutoAnswer.isAutoAnswerCallEnabled(context)
                    && checker.hasContact(context, this.phoneNumber)) {

                int delay = AutoAnswer.getAutoAnswerTimerMillis(context);
                if (delay != -1) {
                    // The posted lambda keeps a strong reference to the Context until it runs; a
                    // delay of -1 schedules nothing.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> applyOnce(context), delay);
                }
            }
        } catch (Exception e) {
            // Exceptions from the settings reads or the contact lookup land here; onPostExecute
            // then shows the dialog.
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return null;
    }

    private void applyOnce(Context context) {

        try {
            AutoAnswer.applyCallStateSetting(context);
        } catch (Exception e) {
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }
    }

}
