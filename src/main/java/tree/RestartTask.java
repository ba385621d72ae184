/*
 * When speaker auto-answer is enabled, waits half a second in the background, enters call mode
 * with the speakerphone off, and connects to the remote device through BluetoothUtil. An exception
 * in these steps sets failed. onPostExecute then shows the unsupported-function dialog once, if
 * the Context is still alive.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public class RestartTask extends AsyncTask<Void, Void, Void> {

    private static final String logTag = ClassNames.getSimpleClassName(RestartTask.class);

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



    public RestartTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Void runInBackground() {

        final Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }

        try {
            if (AutoAnswer.isAutoAnswerSpeakerEnabled(context)) {
                // short pause before switching the audio mode
                try {
                    // An interrupt only shortens the pause; it is logged and the steps below still
                    // run.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtil.log("InterruptedException: " + e.fillInStackTrace());
                }
                AudioHelper.enterCallMode(context);
                AudioHelper.setSpeakerphone(context, false);
                // Runs only after both audio calls return; if either throws, the connect is
                // skipped and failed is set.
                BluetoothUtil.connectToRemoteDevice();
            }
        } catch (Exception e) {
            failed = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return null;
    }
}
