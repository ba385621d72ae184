/*
 * Restores normal audio after a call, off the main thread, when call auto-answer is enabled: the
 * background step sets normal mode and turns the speakerphone off. Any exception sets failed, so
 * that onPostExecute on the main thread can show an OK dialog with the unsupported-function text.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class ClearTask2 extends AsyncTask<Void, Void, Void> {

    @SuppressWarnings("unused")
    private static final String logTag = ClassNames.getSimpleClassName(ClearTask2.class);

    /**
     * Set only by runInBackground on an exception and cleared by onPostExecute when it shows the
     * dialog, so the dialog appears once per failure.
     */
    private boolean failed = false;
    protected final WeakReference<Context> contextRef;



    @Override
    protected Void doInBackground(Void... nothing) {
        return this.runInBackground();
    }

    @Override
    protected void onPostExecute(Void nothing) {

        super.onPostExecute(nothing);

        // The dialog needs a live Context; if it has been collected, the failure is dropped
        // silently.
        final Context context = this.contextRef.get();

        if (failed && context != null) {
            failed = false;
            DialogHelper.showOkDialog(context, null, LinkOpener.parseHtml(context.getString(R.string.unsupport_function)),
                    () -> {
                        // nothing to do on dismiss
                    });
        }
    }



    public ClearTask2(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Void runInBackground() {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }


        try {
            if (AutoAnswer.isAutoAnswerCallEnabled(context)) {
                // return to the normal audio mode
                AudioHelper.setNormalMode(context);
                AudioHelper.setSpeakerphone(context, false);
            }
        } catch (Exception e) {
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return null;
    }
}
