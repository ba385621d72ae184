/*
 * Collects the device's battery readings on a background thread and publishes them as the battery
 * section of a shared grouped list. doInBackground first copies the extras of the sticky battery
 * broadcast into fields, then turns them into text rows through BatteryInfo, logging each row to
 * AppState.batteryLog. onPostExecute then runs on the UI thread. It stores the title at section
 * slot 0 and the rows under that title, rebuilds the list adapter and restarts DeviceActivity with
 * a finish extra. When DeviceActivity is the recorded current activity, it also calls onComplete
 * on the guarded activity.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class BatteryInfoTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak references for resources which may otherwise lead to memory leaks.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Each use calls get() again because the context or view may be collected between steps; a
     * cleared reference makes that step skip its work rather than fail.
     */
    protected final WeakReference<ExpandableListView> viewRef;

    /**
     * Kept by reference from the caller and written only in onPostExecute, where the battery title
     * takes the fixed key 0.
     */
    private SparseArray<String> sections;
    /**
     * Maps a section title to its rows; shared with the caller and with the adapter built in
     * onPostExecute.
     */
    private HashMap<String, SparseArray<String>> sectionMap;
    private String sectionTitle;
    /**
     * Stays null when the context was collected before the rows step, and onPostExecute then
     * leaves sectionMap unchanged.
     */
    private SparseArray<String> rows;

    // Section: Battery
    private boolean batteryPresent = false;
    /**
     * -1 matches the default passed to getIntExtra, so a missing extra and a missing broadcast
     * both leave -1.
     */
    private int batteryHealth = -1;
    private int batteryLevel = -1;
    private int pluggedState = -1;
    /**
     * Level is read relative to this scale, which is why the two are passed together to
     * getLevelText; for example level 45 with scale 100.
     */
    private int batteryScale = -1;
    private int batteryStatus = -1;
    private int batteryTemperature = -1;
    private int batteryVoltage = -1;
    private String batteryTechnology = null;

    /**
     * Holds only the latest formatted row; each step overwrites it before the empty test.
     */
    private String lastValue;

    /**
     * Shared instance holding the activity to notify.
     */
    private final ActivityGuard sharedState = ActivityGuard.getInstance();

    /**
     * The two collections are stored as given, so rows written later appear in the caller's
     * structures.
     */
    public BatteryInfoTask(final Context context, final ExpandableListView view,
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
            AppState.batteryLog.add(line);
        }
    }

    /**
     * Rows that fail this test are neither logged nor given a key.
     */
    private static boolean hasText(final String line) {
        return line != null && line.length() > 0;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Clearing first makes a rerun replace the previous log instead of appending to it.
        AppState.batteryLog.clear();
        Context context = this.contextRef.get();
        if (context != null) {
            // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without leaving a receiver registered; it can be null, and then every field keeps
            // its default.
            final Intent batteryIntent =
                    context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                this.batteryPresent = batteryIntent
                        .getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                this.batteryHealth =
                        batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                this.batteryLevel =
                        batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                this.pluggedState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                this.batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                this.batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                this.batteryTemperature =
                        batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                this.batteryVoltage =
                        batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                this.batteryTechnology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            }
        }
        context = this.contextRef.get();
        if (context != null) {
            // The title and the rows join the shared maps in onPostExecute, on the UI thread
            // that reads them.
            this.sectionTitle = context.getString(R.string.battery);
        }
        context = this.contextRef.get();
        if (context != null) {
            // The title is logged before any row; a null title is skipped by addToLog.
            BatteryInfoTask.addToLog(this.sectionTitle);
            this.rows = new SparseArray<>();
            // idx advances only when a row is added, so keys stay contiguous: if the health text
            // is empty, the status row takes key 1 instead of 2.
            int idx = 0;
            String line;
            this.lastValue = BatteryInfo.describePresence(context, this.batteryPresent);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }
            this.lastValue = BatteryInfo.getHealthText(context, this.batteryHealth);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            this.lastValue = BatteryInfo.getStatusText(context,
                    this.batteryStatus, this.pluggedState);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            this.lastValue = BatteryInfo.getLevelText(context,
                    this.batteryLevel, this.batteryScale);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            this.lastValue = BatteryInfo.getTechnologyText(context, this.batteryTechnology);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            this.lastValue = BatteryInfo.getTemperatureText(context, this.batteryTemperature);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            this.lastValue = BatteryInfo.getVoltageText(context, this.batteryVoltage);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
                idx++;
            }

            // Capacity is read from the context alone, not from the broadcast; being last, it
            // needs no idx increment.
            this.lastValue = BatteryInfo.getCapacityText(context);
            if (BatteryInfoTask.hasText(this.lastValue)) {
                line = this.lastValue;
                BatteryInfoTask.addToLog(line);
                rows.append(idx, line);
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Void param) {
        super.onPostExecute(param);

        // Set whether or not any rows were built.
        AppState.dirtyBattery = true;
        if (this.sectionTitle != null) {
            // SparseArray.append with a key that is not above the largest key behaves as put, so a
            // rerun replaces slot 0 rather than adding a second entry.
            this.sections.append(0, this.sectionTitle);
        }
        if (this.rows != null) {
            // put replaces the rows a previous run stored under the same title.
            this.sectionMap.put(this.sectionTitle, this.rows);
        }
        Context context = this.contextRef.get();
        final ExpandableListView view = this.viewRef.get();
        if ((context != null) && (view != null)) {
            // A new adapter over the shared structures shows every section collected so far, not
            // just this one.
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

        final DeviceActivity activity = new DeviceActivity();
        // The callback needs both the recorded current activity name to equal DeviceActivity's
        // simple name and a guarded activity; that activity must implement ResultCallback for the
        // cast to succeed.
        if ((AppState.currentActivityName != null) &&
                (AppState.currentActivityName.equals(activity.getClass().getSimpleName()))) {
            if (this.sharedState.activity != null) {
                final ResultCallback iface = (ResultCallback) this.sharedState.activity;
                if (iface != null) {
                    iface.onComplete();
                }
            }
        }
    }
}
