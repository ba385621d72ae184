/*
 * Gathers display properties on a background thread and publishes them as the display section of a
 * shared grouped list. doInBackground reads each value from DisplaySettings and, when it has text,
 * forms a row of the shape "Label: value". The raw row goes to AppState.displayLog, and the row
 * passed through FormatUtils.localizeWithPrefix goes into rows. onPostExecute then runs on the UI
 * thread. It stores the title at section slot 3 and the rows under that title, rebuilds the list
 * adapter and restarts DeviceActivity with a finish extra.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class DisplayInfoTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak references for resources which may otherwise lead to memory leaks.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Both references are read again before each use, since either may be cleared between the
     * background and UI steps.
     */
    protected final WeakReference<ExpandableListView> viewRef;

    /**
     * Caller's section list, kept by reference; the display title takes the fixed key 3.
     */
    private SparseArray<String> sections;
    private HashMap<String, SparseArray<String>> sectionMap;
    /**
     * Remains null if the context is gone before the rows step, and sectionMap is then left
     * unchanged.
     */
    private SparseArray<String> rows;

    // Section: Display
    private String sectionTitle;
    /**
     * Holds the latest labelled row; each step overwrites it, so it carries nothing from one row
     * to the next.
     */
    private String entryText;

    /**
     * The collections are not copied, so updates made in onPostExecute reach the caller's objects.
     */
    public DisplayInfoTask(final Context context, final ExpandableListView view,
            final SparseArray<String> sections,
            final HashMap<String, SparseArray<String>> sectionMap) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.sections = sections;
        this.sectionMap = sectionMap;
    }

    /**
     * Add text to the log, if text is provided.
     *
     * @param line text to be added to the log
     */
    private static void addToLog(final String line) {
        if (line != null) {
            AppState.displayLog.add(line);
        }
    }

    /**
     * A value that fails this check yields no row and uses no key.
     */
    private static boolean hasText(final String line) {
        return line != null && line.length() > 0;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Cleared first so each run leaves only its own lines in the log.
        AppState.displayLog.clear();
        Context context = this.contextRef.get();
        if (context != null) {
            // The title and the rows join the shared maps in onPostExecute, on the UI thread
            // that reads them.
            this.sectionTitle = context.getString(R.string.display);
        }
        final Context context2 = this.contextRef.get();
        if (context2 != null) {
            // The log opens with the shared header, then the section title; a null title is
            // skipped.
            DisplayInfoTask.addToLog(AppState.logHeader);
            DisplayInfoTask.addToLog(this.sectionTitle);
            this.rows = new SparseArray<>();
            // idx moves only after a row is appended, keeping keys contiguous; if the height text
            // is empty, width takes key 1.
            int idx = 0;
            String line;
            // The OpenGL ES version is read without the context, unlike the other values.
            line = DisplaySettings.getOpenGlesVersion();
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.opengl_version) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                // The log keeps the unlocalized text while the list row is passed through
                // localizeWithPrefix.
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getHeightText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.display_height) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }

            line = DisplaySettings.getWidthText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.display_width) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getResolutionText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.display_resolution) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getRefreshRateText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.display_refresh_rate) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getDensityDipText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.display_density) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getDensityDpiText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.screen_density) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getScaledDensityText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.scaled_density) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
                idx = idx + 1;
            }
            line = DisplaySettings.getDpiText(context2);
            if (DisplayInfoTask.hasText(line)) {
                this.entryText = context2.getString(R.string.pixel_per_inch) + ": " + line;
                DisplayInfoTask.addToLog(this.entryText);
                // Last row, so idx is not advanced.
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, this.entryText));
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Void param) {
        super.onPostExecute(param);

        // Set even when no rows were produced.
        AppState.dirtyDisplay = true;
        if (this.sectionTitle != null) {
            // SparseArray.append on an existing or lower key acts as put, so reruns overwrite slot
            // 3 in place.
            this.sections.append(3, this.sectionTitle);
        }
        if (this.rows != null) {
            // Replaces any rows stored earlier under the same title.
            this.sectionMap.put(this.sectionTitle, this.rows);
        }
        Context context = this.contextRef.get();
        final ExpandableListView view = this.viewRef.get();
        if ((context != null) && (view != null)) {
            // The adapter is rebuilt over the shared structures, so it lists every section
            // published so far.
            final GroupedListAdapter adapter =
                    new GroupedListAdapter(context, this.sections, this.sectionMap);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Completion is signalled only by dirtyDisplay and this intent's finish extra. No
        // activity callback is made.
        context = this.contextRef.get();
        if (context != null) {
            final Intent intent = new Intent(context, DeviceActivity.class);
            intent.putExtra(context.getString(R.string.code_task_finish), true);
            context.startActivity(intent);
        }
    }
}
