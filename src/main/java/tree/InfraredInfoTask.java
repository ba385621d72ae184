/*
 * Builds the infrared group of an expandable list. doInBackground fetches carrier frequencies from
 * IrEmitterUtils and folds them into one item at key 0. onPostExecute places that item under the
 * title at slot 5 of the caller's titles and sections, rebuilds a GroupedListAdapter, and starts
 * DeviceActivity with the finish extra. Plain copies go to AppState.infraredLines, which is
 * cleared at the start of each run.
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
import java.util.List;

public final class InfraredInfoTask extends AsyncTask {

    protected final WeakReference<Context> contextRef;
    protected final WeakReference<ExpandableListView> listViewRef;
    private String title;
    private SparseArray<String> titles;
    private HashMap<String, SparseArray<String>> sections;
    private SparseArray<String> sectionItems;

    @Override
    protected final void onPostExecute(Object res) {
        super.onPostExecute((Void) res);
        // Raised before the null checks, so it is set even when the view is gone.
        AppState.dirtyIR = true;
        if (title != null) {
            titles.append(5, title);
        }
        if (sectionItems != null) {
            sections.put(title, sectionItems);
        }
        Context context = contextRef.get();
        ExpandableListView listView = listViewRef.get();

        if (context != null && listView != null) {
            GroupedListAdapter adapter = new GroupedListAdapter(context, titles, sections);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        Context passedContext = contextRef.get();
        if (passedContext != null) {
            final Intent intent = new Intent(passedContext, DeviceActivity.class);
            intent.putExtra(passedContext.getString(R.string.code_task_finish), true);
            passedContext.startActivity(intent);
        }
    }

    public InfraredInfoTask(Context context, ExpandableListView listView,
        SparseArray<String> titles, HashMap<String, SparseArray<String>> sections) {
        this.contextRef = new WeakReference<Context>(context);
        this.listViewRef = new WeakReference<ExpandableListView>(listView);
        this.titles = titles;
        this.sections = sections;
    }

    private static void addLine(String line) {
        if (line != null) {
            AppState.infraredLines.add(line);
        }
    }

    /**
     * Lets the plain list and the item share the trimmed text without a separate null check;
     * addLine then drops a null.
     */
    private static String trimOrNull(String text) {
        if (text != null) {
            return text.trim();
        } else {
            return null;
        }
    }

    // The first frequency is labelled as minimum, the second as maximum
    private SparseArray<String> appendFrequencies(SparseArray<String> items, List<String> freqs) {
        String line;
        StringBuilder item = new StringBuilder();
        int i = 0;
        final Context context = contextRef.get();
        if (context != null) {
            // A null or empty list yields one "not available" entry; the plain line is left
            // unprefixed, while the item is localized with its prefix.
            if (freqs == null || freqs.isEmpty()) {
                line = context.getString(R.string.not_available);
                item = new StringBuilder(line);
                addLine(item.toString());
                items.append(0, FormatUtils.localizeWithPrefix(context, item.toString()));
            } else {
                // i and j advance together, so a third or later frequency gets no label and
                // follows the previous value's "<br>" directly.
                for (int j = 0; j < freqs.size(); j++) {
                    // Double.valueOf throws NumberFormatException for text that is not a number,
                    // which ends doInBackground.
                    Double freq = Double.valueOf(freqs.get(j));
                    if (i == 0) {
                        item = new StringBuilder(
                            FormatUtils.localizeWithPrefix(context, context.getString(R.string.ir_min_frequency)) + ": ");
                    } else if (i == 1) {
                        item.append(FormatUtils.localizeWithPrefix(context,
                            context.getString(R.string.ir_max_frequency)));
                        item.append(": ");
                    }
                    item.append(FormatUtils.formatNumber(freq));
                    item.append(context.getString(R.string.unit_hz));
                    if (j < (freqs.size() - 1)) {
                        // The separator goes between entries only, so two frequencies give "<min
                        // label>: <first><unit><br><max label>: <second><unit>".
                        item.append("<br>");
                    }
                    i++;
                }
                addLine(trimOrNull(item.toString()));
                // Every frequency lands in the single item at key 0, and the plain list gets the
                // same trimmed text.
                items.append(0, trimOrNull(item.toString()));
            }
        }
        // Returns the same array it was given, now holding key 0.
        return items;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        AppState.infraredLines.clear();
        Context context = contextRef.get();
        if (context != null) {
            // The title and the group's items join the shared maps in onPostExecute, on the UI
            // thread that reads them.
            title = context.getString(R.string.infrared);
        }
        context = contextRef.get();
        if (context != null) {
            addLine(AppState.headerText);
            addLine(title);
            sectionItems = new SparseArray<>();
            // appendFrequencies fills sectionItems in place.
            List<String> freqs = IrEmitterUtils.getCarrierFrequencies2(context);
            appendFrequencies(sectionItems, freqs);
        }
        return null;
    }

}
