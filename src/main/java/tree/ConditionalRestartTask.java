/*
 * Switches the audio to call mode with the speakerphone on, in the background, when speaker
 * auto-answer is enabled and the configured call type matches the current call. Any exception from
 * the settings reads or the audio calls sets failed. onPostExecute then shows the
 * unsupported-function dialog once on the main thread, as long as the Context is still alive.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class ConditionalRestartTask extends AsyncTask<Void, Void, Void> {

    private static final String logTag = ClassNames.getSimpleClassName(ConditionalRestartTask.class);

    private boolean failed = false;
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



    public ConditionalRestartTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Void runInBackground() {

        final Context context = this.contextRef.get();
        // The Context is only weakly held; if it was collected, nothing is changed and failed
        // stays false.
        if (context == null) {
            return null;
        }

        try {
            if (AutoAnswer.isAutoAnswerSpeakerEnabled(context)) {
                // Audio changes only when the configured call type is both (0) or equals this call's
                // AppState.callState (1 incoming, 2 outgoing); otherwise nothing is switched.
                final int callType = AutoAnswer.getAutoAnswerCallTypeSetting(context);
                if (callType == 0 || callType == AppState.callState) {
                    // short pause, then switch to call mode with the speakerphone on
                    try {
                        // An interrupt only cuts the 500 ms pause short; it is logged and the
                        // audio switch still goes ahead.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtil.log("InterruptedException: " + e.fillInStackTrace());
                    }
                    AudioHelper.enterCallMode(context);
                    AudioHelper.setSpeakerphone(context, true);
                }
            }
        } catch (Exception e) {
            // No rollback is done here, so if setSpeakerphone throws, call mode has already been
            // entered when failed is set.
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return null;
    }

}
