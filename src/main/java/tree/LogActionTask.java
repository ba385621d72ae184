/*
 * Carries out the log action chosen in AppState.logAction in the background, then shows a dialog
 * describing it. doInBackground either saves the log with a hash file or deletes logs in the first
 * external log directory. onPostExecute reads logAction again to pick the dialog title and
 * message, each formatted with that directory's path in bold. AppState.logAction therefore has to
 * stay unchanged between the two steps, or the dialog may not match the work done.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class LogActionTask extends AsyncTask {
    private static final String tag = ClassNames.getSimpleClassName(LogActionTask.class);
    protected final WeakReference<Context> contextRef;

    /**
     * Empty dismiss callbacks for the two dialogs; closing either dialog triggers nothing further.
     */
    private static void dismissUnsupported() {
    }

    private static void dismissLogAction() {
    }

    public LogActionTask(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Object doInBackground(Object... params) {
        Context context = this.contextRef.get();
        if (context != null) {
            // A logAction of 1 saves the log and its hash. 2 deletes today's log and hash, and 3
            // every file, in the first external log directory.
            if (AppState.logAction == 1) {
                String logText = LogFileManager.readLog(context);
                // The log text goes to the file named by getLogFileName. The hash then goes to a
                // separate file from getHashFileName, and a null hash leaves no hash file.
                LogFileManager.writeTextToFile(context, logText, null, LogFileManager.getLogFileName(context), true);
                AppState.logPending = true;
                LogFileManager.writeInternalLog(context, null, false);
                String hash = LogFileManager.computeLogHash(context);
                if (hash != null) {
                    LogFileManager.writeTextToFile(context, hash, null, LogFileManager.getHashFileName(context), false);
                }
            } else {
                // Any logAction other than 1 lands here; only the first directory returned is
                // used, and a null or empty array does nothing.
                File[] files = LogFileManager.getExternalLogDirs(context);
                if (files != null && files.length > 0) {
                    LogFileManager.deleteExpiredLogs(context, files[0]);
                    // Delete all (3) then removes every other file of the log directory too.
                    if (AppState.logAction == 3 && files[0] != null) {
                        File[] logs = files[0].listFiles();
                        if (logs != null) {
                            for (File log : logs) {
                                LogFileManager.deleteFile(log);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Void)result);
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                File[] files = LogFileManager.getExternalLogDirs(context);
                String title = null;
                String message = null;
                // A null array, or a first entry whose length is 0, shows the unsupported-function
                // dialog instead.
                if (files != null && files[0].length() > 0L) {
                    String path = String.valueOf(files[0]);
                    if (path != null) {
                        String boldPath = LinkOpener.boldText(context, path);
                        // Values outside 1 to 3 leave title and message null, so no dialog is
                        // shown.
                        if (AppState.logAction == 1) {
                            title = context.getString(R.string.context_menu_save_log);
                            message = String.format(context.getString(R.string.h_save), boldPath);
                        } else if (AppState.logAction == 2) {
                            title = context.getString(R.string.context_menu_delete_log);
                            message = String.format(context.getString(R.string.log_delete_msg), boldPath);
                        } else if (AppState.logAction == 3) {
                            title = context.getString(R.string.context_menu_delete_all_log);
                            message = String.format(context.getString(R.string.log_delete_all_msg), boldPath);
                        }

                        if (title != null && message != null) {
                            DialogHelper.showOkDialog(context, title, LinkOpener.parseHtml(message), LogActionTask::dismissLogAction);
                        }
                    }
                } else {
                    DialogHelper.showOkDialog(context, null, LinkOpener.parseHtml(context.getString(R.string.unsupport_function)), LogActionTask::dismissUnsupported);
                }
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }

        }
    }
}
