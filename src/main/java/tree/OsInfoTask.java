/*
 * Reads operating system and CPU details on a worker thread and turns them into the OS group of an
 * expandable list and into plain report lines. doInBackground flags the OS data, clears
 * AppState.osLines, takes the group title, and fills items through addLine and the CpuInfo
 * readers. onPostExecute runs on the UI thread. It files title and items into the caller's titles
 * and details maps and rebinds the list with a fresh adapter. The title, line and items fields
 * carry the state between the two methods.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class OsInfoTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Weak so the task does not keep the Context alive. Each use checks for null.
     */
    protected final WeakReference<Context> contextRef;

    protected final WeakReference<ExpandableListView> viewRef;

    private String title;
    private String line;

    private SparseArray<String> titles;
    private HashMap<String, SparseArray<String>> details;
    /**
     * Stays null if the Context was gone when doInBackground ran, and then no details entry is
     * written.
     */
    private SparseArray<String> items;

    @Override
    protected final void onPostExecute(final Void result) {
        super.onPostExecute(result);

        if (title != null) {
            // Key 7 is this group's slot in titles. Its items are stored in details under the
            // title text.
            titles.append(7, title);
        }
        if (items != null) {
            details.put(title, items);
        }

        final Context ctx = contextRef.get();
        final ExpandableListView view = viewRef.get();

        // A fresh adapter over the complete maps shows this group alongside any others already
        // stored.
        if ((ctx != null) && (view != null)) {
            final GroupedListAdapter adapter = new GroupedListAdapter(ctx, titles, details);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Class initialiser.
     */
    public OsInfoTask(final Context context, final ExpandableListView view,
                      final SparseArray<String> titles, final HashMap<String, SparseArray<String>> details) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.titles = titles;
        this.details = details;
    }

    /**
     * Add a line to the list.
     */
    private static void addLine(final String line) {
        if (line != null) {
            // Null lines are skipped. The list itself is cleared at the start of each run.
            AppState.osLines.add(line);
        }
    }

    /**
     * Is data present?
     *
     * @param data the data to inspect
     * @return true if it has data, or false if not
     */
    private static boolean isNotEmpty(final String data) {
        // Only null and zero-length strings count as empty.
        boolean res = false;
        if ((data != null) && (data.length() > 0)) {
            res = true;
        }
        return res;
    }

    @Override
    protected final Void doInBackground(Void... params) {

        // Set before any data is read, so it is raised even when the Context is already gone.
        AppState.dirtyOs = true;

        AppState.osLines.clear();

        final Context ctx = contextRef.get();

        if (ctx != null) {
            // The title and the group's items join the shared maps in onPostExecute, on the UI
            // thread that reads them.
            title = ctx.getString(R.string.os);
        }

        final Context ctxx = contextRef.get();

        if (ctxx != null) {

            addLine(AppState.lineSeparator);

            addLine(title);

            items = new SparseArray<>();

            // index advances only when a row is added, so keys stay dense. If the version is
            // empty, the primary ABI row takes key 0.
            int index = 0;

            final String version = CpuInfo.getOsVersion();

            if (isNotEmpty(version)) {

                // OS version
                line = ctxx.getString(R.string.os) + ": " + version;
                addLine(line);
                items.append(index, FormatUtils.localizeWithPrefix(ctxx, line));
                index++;
            }

            // Primary ABI display name
            final String abiDisp = CpuInfo.getCpuAbiPrimaryInfo(ctxx);
            final String arch = CpuInfo.getCpuArchitecture(ctxx);
            // The row needs both the display name and the architecture. If either is empty, the
            // row is skipped.
            if (isNotEmpty(abiDisp) && isNotEmpty(arch)) {
                line = abiDisp + " (" + arch + ")";
                addLine(line);
                items.append(index, FormatUtils.localizeWithPrefix(ctxx, line));
                index++;
            }

            // Secondary ABI display name
            final String abiDisp2 = CpuInfo.getCpuAbiSecondaryInfo(ctxx);
            final String arch2 = CpuInfo.getCpuArchitecture(ctxx);
            if (isNotEmpty(abiDisp2) && isNotEmpty(arch2)) {
                line = abiDisp2 + " (" + arch2 + ")";
                addLine(line);
                // Only the displayed item is prefixed with two line separators. The report line
                // stays plain.
                items.append(index, AppState.lineSeparator + AppState.lineSeparator
                        + FormatUtils.localizeWithPrefix(ctxx, line));
                index++;
            }

            // ARM Variant
            final String arm = CpuInfo.getArmVariant();
            if (isNotEmpty(arm)) {
                String risc = "(" + ctxx.getString(R.string.risc) + ")";
                // The arm_variant string serves as a format pattern, with the bracketed risc text
                // as its argument.
                line = String.format(ctxx.getString(R.string.arm_variant), risc) + ": " + arm;
                addLine(line);
                items.append(index, FormatUtils.localizeWithPrefix(ctxx, line));
                index++;
            }

            // CPU count
            final String procCount = CpuInfo.getCpuCountText();
            if (isNotEmpty(procCount)) {
                line = ctxx.getString(R.string.cpu_number) + ": " + procCount;
                addLine(line);
                items.append(index, FormatUtils.localizeWithPrefix(ctxx, line));
                index++;
            }

            // Hardware
            final String hardware = CpuInfo.getChipName(ctxx);
            if (isNotEmpty(hardware)) {
                line = ctxx.getString(R.string.cpu_name) + ": " + hardware;
                addLine(line);
                // No index++ here because this is the last row.
                items.append(index, FormatUtils.localizeWithPrefix(ctxx, line));
            }
        }

        return null;
    }

}
