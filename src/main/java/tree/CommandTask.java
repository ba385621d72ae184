/*
 * Runs a shell command as root on a background thread and, if it throws, opens SystemActivity once
 * the task ends. runCommand tries the given command and then up to two fallback commands chosen
 * from AppState.systemActionIndex and the SDK level. Any caught exception sets failed.
 * onPostExecute runs on the UI thread after doInBackground returns, reads failed, launches
 * SystemActivity from the tracked activity with a finish extra, and then clears the flag.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.SystemActivity;

/** Class for creating asynchronous task to execute specific command tasks */
public class CommandTask extends AsyncTask {
    private static final String TAG = ClassNames.getSimpleClassName(CommandTask.class);

	/**
	 * Supplies the context used to start SystemActivity; if its activity is null when the task
	 * ends, a failure is not reported.
	 */
	private final ActivityTracker listenerHolder = ActivityTracker.getInstance();
	/**
	 * Written on the background thread by any caught exception and read and reset in
	 * onPostExecute.
	 */
	private boolean failed = false;
    private String command = null;
	
	@Override
	protected Object doInBackground(Object [] params) {
		// The result is always null; the outcome travels only through failed.
		return runCommand();
	}
	
	@Override
	protected void onPostExecute(Object aVoid) {
		super.onPostExecute((Void) aVoid);
		if (failed) {
			if (listenerHolder.activity != null) {
				Context securityContext = listenerHolder.activity;
				Intent intent = new Intent(securityContext, SystemActivity.class);
				if (failed) {
					intent.putExtra(securityContext.getString(R.string.code_task_finish), true);
				}
				securityContext.startActivity(intent);
			}
			// Cleared whether or not an activity was available, so with no tracked activity the
			// failure is dropped.
			failed = false;
		}
	}

	/** Init class to create background task for executing specific shell command tasks */
	public CommandTask(String command) {
		this.command = command;
	}

	/**
	 * Run main shell commands in background, falling back to alternative commands on failure
	 *
	 * @return always null
	 */
	private Void runCommand() {
		// A null command runs nothing and throws nothing, so failed stays false and onPostExecute
		// does nothing.
		if (command != null) {
			
			try {								
				RootChecker.runSuCommand("-c", command);
			} catch (Exception e) {
				// failed is never reset in runCommand, so SystemActivity opens after any primary
				// failure, even when a fallback then succeeds.
				failed = true;
				LogUtil.log("Exception: " + e.fillInStackTrace());
				
				try {													
					// The fallback is chosen by AppState.systemActionIndex and SDK level. A method with
					// no match leaves command null and skips the run.
					command = null;
					// Example: index 0 or 1 above SDK 17 picks its own command; index 2 picks one
					// at any SDK level; index 1 at SDK 17 or lower picks none.
					if ((AppState.systemActionIndex == 0) && SdkVersion.isSdkAbove17()) {
						command = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,187,164,61,181,178,188,166,183,61,184,171,186,185,165,178,188,177"));
					} else if ((AppState.systemActionIndex == 1) && SdkVersion.isSdkAbove17()) {
						command = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,187,164,61,181,178,188,166,183,61,183,166,163,178,178,185"));
					} else if (AppState.systemActionIndex == 2) {
						command = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,185,181,183,178,181,61,164,185,175,77,183,166,184,185,162,183,185,61,193,192,168,178,185,166"));
					}
					if (command != null) {
					RootChecker.runSuCommand("-c", command);
					}
							
				} catch (Exception e1) {
					failed = true;
					LogUtil.log("Exception: " + e1.fillInStackTrace());
					
					try {
						command = null;
						// This second fallback exists only for indexes 0 and 1 above SDK 17; index
						// 2 gets no command here.
						if ((AppState.systemActionIndex == 0) && SdkVersion.isSdkAbove17()) {
							command = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,176,61,184,185,162,183,185,61,76,162,61,162,177,165,183,178,172,165,77,172,177,185,166,177,185,77,162,164,185,172,178,177,77,122,124,145,132,138,137,158,143,126,142,146,126,144,145,158,144,131,146,145,125,138,148,137"));
						} else if ((AppState.systemActionIndex == 1) && SdkVersion.isSdkAbove17()) {
							command = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,176,61,184,185,162,183,185,61,76,162,61,162,177,165,183,178,172,165,77,172,177,185,166,177,185,77,162,164,185,172,178,177,77,143,126,123,138,138,145"));
						}
						if (command != null) {
						RootChecker.runSuCommand("-c", command);
						}
						
					} catch (Exception e2) {
						// A third failure is only logged; there is no further fallback.
						failed = true;
						LogUtil.log("Exception: " + e2.fillInStackTrace());
					}
				}
			}
		}
		return null;
	}
}
