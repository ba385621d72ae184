/*
 * Collects mobile network and telephony details on a worker thread and turns them into one group
 * of an expandable list, plus plain lines for the text report. doInBackground clears
 * AppState.networkLines and reads the group title. It runs collectInfo only when READ_PHONE_STATE
 * is granted or the SDK check says no runtime grant is needed. collectInfo builds the items array
 * row by row and calls appendList for each TCP buffer list. The title, line and items fields carry
 * results from the worker to onPostExecute, which runs on the UI thread, files them into the
 * caller's maps, rebinds the list, and may relaunch DeviceActivity and notify a callback.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Background task that fills group 6 of titles and details with mobile network rows. It also
 * mirrors each plain line into AppState.networkLines for the text report. When it finishes, it
 * binds the list adapter and may restart DeviceActivity.
 */
public final class DeviceInfoTask2 extends AsyncTask<Void, Integer, Void> {

    /**
     * Held weakly so a running task does not keep the Context alive. get() returns null once it is
     * collected, so each use checks for null and skips its work.
     */
    protected final WeakReference<Context> contextRef;

    /**
     * Weak for the same reason. The adapter is bound only if both the view and the context are
     * still reachable in onPostExecute.
     */
    protected final WeakReference<ExpandableListView> viewRef;

    /**
     * Its activity field is the receiver for the completion callback at the end of onPostExecute.
     */
    private final ActivityGuard manager = ActivityGuard.getInstance();

    /**
     * Set on the worker thread from the mobile_network string. It is both the report heading and
     * the key under which items is stored in details.
     */
    private String title;
    /**
     * Scratch holder for the row being built. Each step overwrites it, so it only holds meaning
     * right after it is assigned.
     */
    private String line;

    /**
     * Group titles owned by the caller and keyed by group position. This task adds key 6 and never
     * removes entries.
     */
    private SparseArray<String> titles;
    /**
     * Map from group title to its rows, owned by the caller and updated in place on the UI thread.
     */
    private HashMap<String, SparseArray<String>> details;
    /**
     * Rows of this group keyed from 0 upward. It stays null when collectInfo did not run or found
     * no Context, and then no details entry is written.
     */
    private SparseArray<String> items;

    @Override
    protected final void onPostExecute(final Void result) {
        super.onPostExecute(result);

        // Raised after every run, whether or not any rows were collected.
        AppState.dirtyNetwork = true;

        if (title != null) {
            // The title for key 6 is registered even when collection was skipped for lack of
            // permission, so details may hold no entry for it.
            titles.append(6, title);
        }
        if (items != null) {
            details.put(title, items);
        }

        final Context context = contextRef.get();
        final ExpandableListView view = viewRef.get();

        // A new adapter is built over the full maps each time, so rows added by this run appear
        // together with any groups already stored there.
        if ((context != null) && (view != null)) {
            final GroupedListAdapter adapter = new GroupedListAdapter(context, titles, details);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // The relaunch follows the same rule as doInBackground. It always happens where
        // isSdkAbove22 is false, and otherwise only if READ_PHONE_STATE is granted, so a refused
        // permission leaves the current screen in place. The intent carries a true flag under the
        // code_task_finish key.
        if (!SdkVersion.isSdkAbove22() || ((context != null)
                && (ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))) {

            final Context ctx = contextRef.get();
            if (ctx != null) {
                final Intent intent = new Intent(ctx, DeviceActivity.class);
                intent.putExtra(ctx.getString(R.string.code_task_finish), true);
                ctx.startActivity(intent);
            }
        }

        // This instance exists only to read its simple class name. The callback fires only when
        // AppState.currentActivityName records that screen. The cast requires manager.activity to
        // implement ResultCallback, or a ClassCastException is thrown.
        final DeviceActivity activity = new DeviceActivity();
        if ((AppState.currentActivityName != null)
                && (AppState.currentActivityName.equals(activity.getClass().getSimpleName()))) {
            if (manager.activity != null) {
                final ResultCallback callback = (ResultCallback) manager.activity;
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }
    }

    /**
     * Class initialiser.
     */
    public DeviceInfoTask2(final Context context, final ExpandableListView view,
                           final SparseArray<String> titles, final HashMap<String, SparseArray<String>> details) {
        // Only weak references to the context and view are kept. The maps are stored as given, so
        // the caller sees every change this task makes to them.
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.titles = titles;
        this.details = details;
    }

    /**
     * Add a line to the list.
     */
    private static void addLine(final String line) {
        // Null lines are dropped so the report list never holds null. An empty string would still
        // be added.
        if (line != null) {
            AppState.networkLines.add(line);
        }
    }

    /**
     * Collect device related information.
     */
    private void collectInfo() {

        final Context ctx = contextRef.get();

        if (ctx != null) {

            // Each run opens its part of the report with a separator line followed by the title.
            addLine(AppState.lineSeparator);

            addLine(title);

            // Created before the connectivity check so the not-connected branch can also store its
            // single row.
            items = new SparseArray<>();

            // Is mobile network in use?
            if (TelephonyNetworkUtils.isMobileNetworkConnected(ctx)) {

                // index counts only the rows actually appended, so keys stay dense from 0. If the
                // device id is empty, the software version row takes key 0.
                int index = 0;

                // Device id
                final String deviceId = TelephonyNetworkUtils.getDeviceIdentifier(ctx);
                // Every telephony value follows the same pattern. It is skipped when null or
                // empty; otherwise the plain line goes to the report and a localized copy goes to
                // items at the next key.
                if (isNotEmpty(deviceId)) {
                    line = TelephonyNetworkUtils.getDeviceIdLabel(ctx) + ": " + deviceId;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM software version
                final String swVersion = TelephonyNetworkUtils.getDeviceSoftwareVersion2(ctx);
                if (isNotEmpty(swVersion)) {
                    // This label joins two strings and puts a "v" before the version. The other
                    // rows use a single label.
                    line = ctx.getString(R.string.imei) + " " + ctx.getString(R.string.software_version) + ": v" + swVersion;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM phone number
                final String phoneNumber = TelephonyNetworkUtils.getPhoneNumber(ctx);
                if (isNotEmpty(phoneNumber)) {
                    line = ctx.getString(R.string.phone_no) + ": " + phoneNumber;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM voicemail number
                final String vmNumber = TelephonyNetworkUtils.getVoicemailNumber(ctx);
                if (isNotEmpty(vmNumber)) {
                    line = ctx.getString(R.string.voicemail_no) + ": " + vmNumber;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM phone radio
                final String radio = TelephonyNetworkUtils.getPhoneTypeText(ctx);
                if (isNotEmpty(radio)) {
                    line = ctx.getString(R.string.phone_radio) + ": " + radio;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // Sim country
                final String simCountry = TelephonyNetworkUtils.getSimCountry(ctx);
                if (isNotEmpty(simCountry)) {
                    line = ctx.getString(R.string.sim_iso_country) + ": " + simCountry;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // Sim operator
                final String simOpName = TelephonyNetworkUtils.getSimOperatorName2(ctx);
                if (isNotEmpty(simOpName)) {
                    line = ctx.getString(R.string.sim_operator) + ": " + simOpName;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // Sim serial number
                final String simSn = TelephonyNetworkUtils.getSimSerialNumber2(ctx);
                if (isNotEmpty(simSn)) {
                    line = ctx.getString(R.string.sim_serial_no) + ": " + simSn;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // Subscriber ID
                final String subscriberId = TelephonyNetworkUtils.getSubscriberId2(ctx);
                if (isNotEmpty(subscriberId)) {
                    line = ctx.getString(R.string.subscriber) + ": " + subscriberId;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM RIL version
                final String rilVersion = TelephonyNetworkUtils.getRilVersion();
                // The RIL values are read without the Context, unlike the rows above.
                if (isNotEmpty(rilVersion)) {
                    line = ctx.getString(R.string.gsm_ril_version) + ": " + rilVersion;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // GSM RIL SN
                final String rilSn = TelephonyNetworkUtils.getRilSerialNumber();
                if (isNotEmpty(rilSn)) {
                    line = ctx.getString(R.string.gsm_ril_serial_no) + ": " + rilSn;
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;
                }

                // --------------------
                //  TCP buffer sizes
                // --------------------
                if (RootChecker.isDeviceRooted(ctx)) {

                    // TCP Buffer Sizes
                    line = ctx.getString(R.string.tcp_buffer_size);
                    addLine(line);
                    items.append(index, FormatUtils.localizeWithPrefix(ctx, line));
                    index++;

                    // Default...
                    line = ctx.getString(R.string.defaults);
                    addLine(line);
                    // Network type labels go through localizeText, while the heading and the data
                    // rows go through localizeWithPrefix.
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    // appendList writes its summary at the current key and does not advance index.
                    // The index++ after each call moves past that key.
                    appendList(items, index, TelephonyNetworkUtils.getDefaultTcpBufferSizes());
                    index++;

                    // EDGE...
                    line = ctx.getString(R.string.network_type_edge);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getEdgeTcpBufferSizes());
                    index++;

                    // EVDO_0...
                    line = ctx.getString(R.string.network_type_evdo_0);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getEvdoTcpBufferSizes());
                    index++;

                    // GPRS...
                    line = ctx.getString(R.string.network_type_gprs);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getGprsTcpBufferSizes());
                    index++;

                    // HSDPA...
                    line = ctx.getString(R.string.network_type_hsdpa);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getHsdpaTcpBufferSizes());
                    index++;

                    // HSPA...
                    line = ctx.getString(R.string.network_type_hspa);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getHspaTcpBufferSizes());
                    index++;

                    // HSPAP...
                    line = ctx.getString(R.string.network_type_hspap);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getHspapTcpBufferSizes());
                    index++;

                    // HSUPA...
                    line = ctx.getString(R.string.network_type_hsupa);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getHsupaTcpBufferSizes());
                    index++;

                    // LTE...
                    line = ctx.getString(R.string.network_type_lte);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    appendList(items, index, TelephonyNetworkUtils.getLteTcpBufferSizes());
                    index++;

                    // UMTS...
                    line = ctx.getString(R.string.network_type_umts);
                    addLine(line);
                    items.append(index, FormatUtils.localizeText(ctx, line));
                    index++;
                    // No index++ follows, because no row comes after the last list.
                    appendList(items, index, TelephonyNetworkUtils.getUmtsTcpBufferSizes());
                }

            } else {

                // Not connected.
                line = ctx.getString(R.string.not_available);
                addLine(line);
                items.append(0, FormatUtils.localizeWithPrefix(ctx, line));
            }

        }
    }

    /**
     * Append lists of TCP buffer sizes.
     */
    private SparseArray<String> appendList(SparseArray<String> items, int index, final List<String> sizes) {

        final Context ctx = contextRef.get();

        if (ctx != null) {

            // A null or empty list becomes a single not_available row, both in the report and in
            // items.
            if ((sizes == null) || (sizes.isEmpty())) {

                line = ctx.getString(R.string.not_available);
                addLine(line);
                items.append(index, FormatUtils.localizeWithPrefix(ctx, line));

            } else {

                Double size = 0.0;
                String detail = "";
                int section = 0;

                // Builds one multi-line row. The position of each value selects its label: read
                // min, initial and max, then write min, initial and max. Values past the sixth get
                // no label. For three values the row reads label: number bytes three times, joined
                // by <br>, with none after the last.
                for (int i = 0; i < sizes.size(); i++) {

                    // Each entry must parse as a double. Double.valueOf throws
                    // NumberFormatException otherwise, and nothing in this task catches it.
                    size = Double.valueOf(sizes.get(i));

                    if (section == 0) {
                        // Section 0 assigns rather than appends, so each call starts its row
                        // afresh.
                        detail = FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_read_min)) + ": ";
                    } else if (section == 1) {
                        detail += FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_read_initial)) + ": ";
                    } else if (section == 2) {
                        detail += FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_read_max)) + ": ";
                    } else if (section == 3) {
                        detail += FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_write_min)) + ": ";
                    } else if (section == 4) {
                        detail += FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_write_initial)) + ": ";
                    } else if (section == 5) {
                        detail += FormatUtils.localizeWithPrefix(ctx, ctx.getString(R.string.tcp_write_max)) + ": ";
                    }
                    detail += FormatUtils.formatNumber(size) + " " + ctx.getString(R.string.unit_bytes);

                    if (i < (sizes.size() - 1)) {
                        detail += "<br>";
                    }

                    section++;
                }

                // The same trimmed text goes to both outputs, and the <br> markers stay in the
                // report line.
                addLine(trimOrNull(detail));
                items.append(index, trimOrNull(detail));
            }

        }

        // Returns the same array it was given, now holding the new row at index.
        return items;
    }

    /**
     * Trim a string if it exists.
     */
    private static String trimOrNull(final String s) {
        String trimmed = null;
        if (s != null) {
            trimmed = s.trim();
        }
        return trimmed;
    }

    /**
     * Is data present?
     *
     * @param data the data to inspect
     * @return true if it has data, or false if not
     */
    private static boolean isNotEmpty(final String data) {
        // Strings of only whitespace count as present. Only null and zero-length strings are
        // rejected.
        boolean res = false;
        if ((data != null) && (data.length() > 0)) {
            res = true;
        }
        return res;
    }

    @Override
    protected final Void doInBackground(Void... params) {

        // Cleared first so that a repeated run replaces the earlier network lines instead of
        // adding to them.
        AppState.networkLines.clear();

        final Context ctx = contextRef.get();

        if (ctx != null) {
            // The title and the group's items join the shared maps in onPostExecute, on the UI
            // thread that reads them.
            title = ctx.getString(R.string.mobile_network);
        }

        // A runtime READ_PHONE_STATE grant is required only when isSdkAbove22 is true. Without it
        // collectInfo is skipped, items stays null, and the group shows only its title.
        if (SdkVersion.isSdkAbove22()) {

            final Context ctxx = contextRef.get();
            if ((ctxx != null) && (ActivityCompat.checkSelfPermission(ctxx,
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {

                this.collectInfo();
            }
        } else {
            this.collectInfo();
        }
        return null;
    }

}
