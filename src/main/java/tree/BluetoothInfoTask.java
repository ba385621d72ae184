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

/**
 * Builds the Bluetooth section under key 1 of the shared sections, stores its rows in sectionMap
 * under the section title, and records every line in the Bluetooth log.
 */
public final class BluetoothInfoTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak references for resources which may otherwise lead to memory leaks.
     */
    protected final WeakReference<Context> contextRef;
    protected final WeakReference<ExpandableListView> viewRef;

    private SparseArray<String> sections;
    private HashMap<String, SparseArray<String>> sectionMap;
    private SparseArray<String> rows;

    // Section: Bluetooth
    private String sectionTitle;
    private String entryText;

    /**
     * Shared instance holding the activity to notify.
     */
    private final ActivityGuard sharedState = ActivityGuard.getInstance();

    public BluetoothInfoTask(final Context context, final ExpandableListView view,
            final SparseArray<String> sections,
            final HashMap<String, SparseArray<String>> sectionMap) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.sections = sections;
        this.sectionMap = sectionMap;
    }

    /**
     * Add text to the log, if not null.
     *
     * @param line the string to be added to the log
     */
    private static void addToLog(final String line) {
        if (line != null) {
            AppState.bluetoothLog.add(line);
        }
    }

    /**
     * Join the entries of a list with line breaks, adding a blank line after every third
     * entry, or use a not available message when the list is empty. Add the output to the
     * log and to the rows at the given index.
     *
     * @param rows the rows to append to
     * @param index the index at which the output is appended
     * @param list the list of entries to be formatted
     * @return the given rows
     */
    private SparseArray<String> appendList(final SparseArray<String> rows,
            final int index, final List<String> list) {
        final Context context = this.contextRef.get();
        int idx = index;
        // Appends into the caller's array and returns that same object, so a caller may ignore the
        // result.
        SparseArray<String> retVal2 = rows;
        if (context != null) {
            // A null or empty list gives a single not-available row. If the context is gone,
            // nothing is logged or added.
            if ((list == null) || list.isEmpty()) {
                final String notAvailable = context.getString(R.string.not_available);
                BluetoothInfoTask.addToLog(notAvailable);
                retVal2.append(idx, FormatUtils.localizeWithPrefix(context, notAvailable));
            } else {
                final StringBuilder retVal = new StringBuilder();
                int lineCount = 0;
                // Seven entries give e0, e1, e2, a blank line, e3, e4, e5, a blank line, e6. Three
                // entries get no blank line, because the last entry never adds a break.
                for (int i = 0; i < list.size(); i++) {
                    if ((list.size() - i) > 1) {
                        retVal.append(FormatUtils.localizeWithPrefix(context, list.get(i)))
                                .append("<br>");
                        if ((lineCount == 2) && (i < (list.size() - 1))) {
                            retVal.append("<br>");
                            lineCount = 0;
                        } else {
                            lineCount++;
                        }
                    } else {
                        retVal.append(FormatUtils.localizeWithPrefix(context, list.get(i)));
                    }
                }
                // Both the log and the row get the trimmed joined text, including its "<br>" tags.
                BluetoothInfoTask.addToLog(BluetoothInfoTask.trimOrNull(retVal.toString()));
                retVal2.append(idx, BluetoothInfoTask.trimOrNull(retVal.toString()));
            }
        }
        return retVal2;
    }

    /**
     * Return a trimmed version of the given String or null if a null string is provided.
     *
     * @param line the String to be trimmed
     * @return the trimmed String
     */
    private static String trimOrNull(final String line) {
        if (line != null) {
            return line.trim();
        } else {
            return null;
        }
    }

    private static boolean hasText(final String line) {
        return line != null && line.length() > 0;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Clears the log first so a repeated run does not add to the previous run's lines.
        AppState.bluetoothLog.clear();
        final Context context = this.contextRef.get();
        if (context != null) {
            // The title and the rows join the shared maps in onPostExecute, on the UI thread
            // that reads them.
            this.sectionTitle = context.getString(R.string.bluetooth);
        }
        Context context2 = this.contextRef.get();
        if (context2 != null) {
            // The shared log header goes before the section title.
            BluetoothInfoTask.addToLog(AppState.logHeader);
            BluetoothInfoTask.addToLog(this.sectionTitle);
            this.rows = new SparseArray<>();
            int idx = 0;
            String line;
            // When Bluetooth is not available, the section holds only a single not-available row.
            if (BluetoothUtil.isBluetoothNetworkAvailable(context2)) {
                // Bluetooth device name of current device.
                String value = BluetoothUtil.getLocalDeviceName(context2);
                if (BluetoothInfoTask.hasText(value)) {
                    this.entryText = context2.getString(R.string.device_name) + ": " + value;
                    line = this.entryText;
                    BluetoothInfoTask.addToLog(line);
                    rows.append(idx, FormatUtils.localizeWithPrefix(context2, line));
                    idx = idx + 1;
                }
                value = BluetoothUtil.getBluetoothAddress(context2);
                // MAC address of current device Bluetooth adapter.
                if (BluetoothInfoTask.hasText(value)) {
                    this.entryText = context2.getString(R.string.mac_address) + ": " + value;
                    line = this.entryText;
                    BluetoothInfoTask.addToLog(line);
                    rows.append(idx, FormatUtils.localizeWithPrefix(context2, line));
                    idx++;
                }
                // Paired devices are listed only while Bluetooth is enabled. Otherwise the section
                // ends after the name and address rows.
                if (BluetoothUtil.isBluetoothEnabled()) {
                    final int index = idx;
                    this.entryText = context2.getString(R.string.paired_devices) + ":";
                    line = this.entryText;
                    BluetoothInfoTask.addToLog(line);
                    rows.append(index, FormatUtils.localizeWithPrefix(context2, line));
                    // The list row goes at the key right after its header row. The returned array
                    // is the same rows object.
                    this.appendList(rows, index + 1, BluetoothUtil.getBondedDevicesInfo(context2));
                }
            } else {
                this.entryText = context2.getString(R.string.not_available);
                line = this.entryText;
                BluetoothInfoTask.addToLog(line);
                rows.append(idx, FormatUtils.localizeWithPrefix(context2, line));
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Void param) {
        super.onPostExecute(param);

        // The flag is set even if the context or the view has been collected.
        AppState.dirtyBluetooth = true;
        if (this.sectionTitle != null) {
            this.sections.append(1, this.sectionTitle);
        }
        if (this.rows != null) {
            this.sectionMap.put(this.sectionTitle, this.rows);
        }
        Context context = this.contextRef.get();
        final ExpandableListView view = this.viewRef.get();
        if ((context != null) && (view != null)) {
            final GroupedListAdapter adapter =
                    new GroupedListAdapter(context, this.sections, this.sectionMap);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        context = this.contextRef.get();
        if (context != null) {
            final Intent intent = new Intent(context, DeviceActivity.class);
            intent.putExtra(context.getString(R.string.code_task_finish), true);
            context.startActivity(intent);
        }

        // The instance is used only to get its class's simple name for comparison with the
        // recorded current activity name.
        final DeviceActivity activity = new DeviceActivity();
        if ((AppState.currentActivityName != null) &&
                (AppState.currentActivityName.equals(activity.getClass().getSimpleName()))) {
            if (this.sharedState.activity != null) {
                // The held activity must implement ResultCallback, or this cast throws
                // ClassCastException.
                final ResultCallback iface = (ResultCallback) this.sharedState.activity;
                if (iface != null) {
                    iface.onComplete();
                }
            }
        }
    }
}
