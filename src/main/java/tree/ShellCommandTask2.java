/*
 * Flips the vibrate-when-ringing setting on SDK 23 only and applies the new value through two root
 * shell commands. Each command is a decoded stored string with the value appended after a space.
 * All work happens in doInBackground, and onPostExecute adds nothing to the superclass. Errors are
 * only logged and are never reported to the UI.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task to execute specific shell command tasks */
public class ShellCommandTask2 extends AsyncTask {
    private static final String TAG = ClassNames.getSimpleClassName(ShellCommandTask2.class);

	/**
	 * If the context has been cleared by the time the task runs, no command is executed.
	 */
	protected final WeakReference<Context> contextRef;

	@Override
	protected Object doInBackground(Object [] params) {
		return runShellCommands();
	}
	
	@Override
	protected void onPostExecute(Object aVoid) {
		super.onPostExecute((Void) aVoid);
	}

	/** Init class to create background task for executing specific shell command tasks */
    public ShellCommandTask2(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

	/**
	 * Run main shell commands in background
	 * 
	 * @return always null
	 */
	private Void runShellCommands() {
        Context context = contextRef.get();

        if (context != null) {
            
        	/** Apply the toggled ringer setting value through root shell commands on SDK 23 */
        	try {
        		boolean deviceSdkEquals23 = SdkVersion.isSdkEquals23();
        		
        		// On any other SDK level the task does nothing.
        		if (deviceSdkEquals23) {
        			int vibrateWhenRinging = AudioHelper.getVibrateWhenRinging(context);
        			// Example: a current value of 1 gives 0, while 0 or any other value gives 1.
        			int toggledValue = 0;
        			if (vibrateWhenRinging == 1) {
        				toggledValue = 0;
        			} else {
        				toggledValue = 1;
        			}
        			String statement = "";

        			try {
        				statement = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,185,185,172,177,168,184,61,181,186,185,61,184,192,184,185,166,176,61,187,172,163,183,162,185,166,158,188,171,166,177,158,183,172,177,168,172,177,168"));
        				RootChecker.runSuCommand("-c", statement+" "+toggledValue);
        				statement = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,176,61,163,183,178,162,165,164,162,184,185,61,76,162,61,162,177,165,183,178,172,165,77,172,177,185,166,177,185,77,162,164,185,172,178,177,77,187,172,163,183,162,185,166,158,188,171,166,177,158,183,172,177,168,172,177,168,61,76,76,166,193,61,184,185,162,185,166"));
        				// Shares the try with the first command, so it runs only if the first did
        				// not throw.
        				RootChecker.runSuCommand("-c", statement+" "+toggledValue);
        			} catch (Exception e) {
        				LogUtil.log("Exception: " + e.fillInStackTrace());
        			}
        		}
        	} catch (Exception e) {
        		// Catches exceptions from the SDK check or from reading the current setting.
        		LogUtil.log("Exception: " + e.fillInStackTrace());
        	}
        }
        return null;
    }
}
