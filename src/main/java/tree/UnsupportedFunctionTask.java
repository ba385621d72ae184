package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task to run a function in background and report when it is unsupported */
public class UnsupportedFunctionTask extends AsyncTask {
    private static final String TAG = ClassNames.getSimpleClassName(UnsupportedFunctionTask.class);

    private boolean failed = false;
    protected final WeakReference<Context> contextRef;

    @Override
    protected Object doInBackground(Object [] params) {
        return runCheck();
    }

    /**
     * Runs on the UI thread. Shows the unsupported function dialog only if the background call
     * threw and the context still exists. The flag is reset before showing.
     */
    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute((Void) aVoid);
        Context mainContext = contextRef.get();
        if (mainContext != null) {
            if (failed) {
                failed = false;
                String label = mainContext.getString(R.string.unsupport_function);
                DialogHelper.showOkDialog(mainContext, null, LinkOpener.parseHtml(label), null);
            }
        }
    }
	
	/** Init class to create background task for executing function and catching error */
	public UnsupportedFunctionTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }
	
	/**
	 * Run function in background
	 * 
	 * @return always null
	 */
	private Void runCheck() {
        	// Any exception from setting USB tethering marks the function unsupported.
        	try {
				Context context = contextRef.get();
				if (context != null) {
					UsbTethering.setUsbTethering(context); // check function
				}
	        } catch (Exception e) {
	        	failed = true;
				LogUtil.log("Exception: " + e.fillInStackTrace());
	        }
		return null;
	}
}
