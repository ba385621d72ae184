/*
 * Joins the AppState line lists into one plain-text report, saves it through LogFileManager, and
 * where the external folder allows, saves a SHA-512 hash of the saved file. onPreExecute shows a
 * progress dialog on the UI thread, doInBackground runs writeReport, and onPostExecute dismisses
 * the dialog after a delay. The dialog field and the weak Context are the only state these steps
 * share.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportWriteTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ClassNames.getSimpleClassName(ReportWriteTask.class);

    /**
     * Application Context.
     */
    protected final WeakReference<Context> contextRef;

    SparseArray<String> pending = new SparseArray<>();

    private AlertDialog progressDialog;

    @Override
    protected Void doInBackground(Void... voids) {
        return writeReport();
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        super.onPostExecute(aVoid);
        DialogHelper.dismissAfterDelay(progressDialog);
    }

    /**
     * Class initialiser.
     *
     * @param context the application context
     */
    public ReportWriteTask(final Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Write report to a text file.
     *
     * @return null (void)
     */
    private Void writeReport() {

        final Context ctx = contextRef.get();

        // Nothing is written when the Context is gone or the device save preference is off.
        // onPostExecute still dismisses the dialog.
        if ((ctx == null)
                || (!PrefAccessor.isDeviceSave(ctx))) {

            // Preference to save is disabled; don't run!
            return null;
        }

        if (ctx != null) {

            final StringBuilder data = new StringBuilder();

            try {

                List<String> entries = new CopyOnWriteArrayList<>();

                // The lists are joined in this fixed order, which becomes the section order of the
                // report.
                entries.addAll(AppState.batteryLog);
                entries.addAll(AppState.bluetoothLog);
                entries.addAll(AppState.deviceLines);
                entries.addAll(AppState.displayLog);
                entries.addAll(AppState.firmwareLines);
                entries.addAll(AppState.infraredLines);
                entries.addAll(AppState.networkLines);
                entries.addAll(AppState.osLines);
                entries.addAll(AppState.sensorLog);
                entries.addAll(AppState.memoryLog);
                entries.addAll(AppState.networkLog);

                for (String e : entries) {
                    // Every entry except a bare separator gets one separator appended, so the
                    // separator lines that open each section do not double up.
                    if (!e.equals(AppState.lineSeparator)) {
                        e += AppState.lineSeparator;
                    }
                    data.append(e);
                }

                // Remove HTML tags
                String report = data.toString()
                        .replaceAll("<b>", "")
                        .replaceAll("</b>", "")
                        .replaceAll("<i>", "")
                        .replaceAll("</i>", "")
                        .replaceAll("<br><br>", AppState.lineSeparator)
                        .replaceAll("<br>", AppState.lineSeparator);

                // Write device report, if exists...
                if (report != null) {

                    // The report file is written first because the hash is computed from that
                    // file.
                    LogFileManager.writeTextToFile(ctx, report,
                            LogFileManager.getDeviceSuffix(),
                            LogFileManager.getDeviceLogFileName(ctx),
                            false);

                    final File[] external = LogFileManager.getExternalLogDirs(ctx);

                    // Generate a SHA-512 hash of the log
                    if ((external != null) && (external[0].length() > 0)) {

                        final File extDir = new File(external[0].toString()
                                + "/" + LogFileManager.getDeviceSuffix());
                        if (extDir.canWrite()) {
                            final String fname = LogFileManager.getDeviceLogFileName(ctx);
                            final File fhash = new File(extDir, fname);
                            final String hash = IntegrityChecker.hashFile(fhash, "SHA-512");

                            if (hash != null) {
                                LogFileManager.writeTextToFile(
                                        ctx, hash,
                                        LogFileManager.getDeviceSuffix(),
                                        LogFileManager.getDeviceHashFileName(ctx),
                                        false);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception from collecting, writing or hashing is logged and swallowed, so it
                // does not stop the task from reaching onPostExecute.
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        final Context ctx = contextRef.get();

        // The dialog is shown only if the Context is still reachable. Otherwise progressDialog
        // stays null when it is passed to dismissAfterDelay.
        if (ctx != null) {
            progressDialog = DialogHelper.showProgressDialog(ctx);
        }
    }
}
