/*
 * Builds the device group of an expandable list on a background thread, then installs it on the UI
 * thread. doInBackground reads each property from DeviceInfo. For each non-empty value it writes a
 * plain line to the shared AppState.deviceLines list, and a localized, prefixed copy into
 * deviceItems under consecutive integer keys. onPostExecute then stores the title at slot 2 of the
 * caller's titles array and puts the items under that title in the caller's sections map. It then
 * rebuilds a GroupedListAdapter over both and starts DeviceActivity with a finish extra. The
 * context and list view are held only through weak references, so each step that needs them first
 * checks that they are still there.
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

/**
 * Raw AsyncTask type, so parameters and result are plain Object; the result is always null and is
 * cast to Void when passed to the superclass.
 */
public final class DeviceInfoTask extends AsyncTask {

    /**
     * Weak references let the activity and list view be reclaimed while the task runs; a null from
     * get() makes the task skip the list and intent steps.
     */
    protected final WeakReference<Context> contextRef;
    protected final WeakReference<ExpandableListView> listViewRef;
    /**
     * Scratch holder reused for every property, so after a run it holds only the last line built.
     */
    private String line;
    private String title;
    /**
     * Supplied by the caller; this task adds one entry to each and hands both whole to the
     * adapter, only from onPostExecute on the UI thread.
     */
    private SparseArray<String> titles;
    private HashMap<String, SparseArray<String>> sections;
    /**
     * Stays null until doInBackground sees a live context; onPostExecute adds no section while it
     * is null.
     */
    private SparseArray<String> deviceItems;

    @Override
    protected final void onPostExecute(Object res) {
        super.onPostExecute((Void) res);
        // Raised before any context check, so the flag is set even when the activity is gone and
        // nothing is redrawn.
        AppState.dirtyDevice = true;
        if (title != null) {
            // Slot 2 fixes where this group sits; SparseArray keeps keys sorted, so the order does
            // not depend on which task finishes first.
            titles.append(2, title);
        }
        if (deviceItems != null) {
            sections.put(title, deviceItems);
        }
        Context context = contextRef.get();
        ExpandableListView listView = listViewRef.get();

        // The new adapter covers every entry in titles and sections, so groups the caller added
        // earlier are shown alongside this one.
        if (context != null && listView != null) {
            GroupedListAdapter adapter = new GroupedListAdapter(context, titles, sections);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Fetched again and checked on its own, so the intent is still sent when the list view is
        // gone, as long as the context lives.
        Context passedContext = contextRef.get();
        if (passedContext != null) {
            final Intent intent = new Intent(passedContext, DeviceActivity.class);
            // The extra's key comes from a string resource, and its value is always true.
            intent.putExtra(passedContext.getString(R.string.code_task_finish), true);
            passedContext.startActivity(intent);
        }
    }

    public DeviceInfoTask(Context context, ExpandableListView listView,
        SparseArray<String> titles, HashMap<String, SparseArray<String>> sections) {
        this.contextRef = new WeakReference<Context>(context);
        this.listViewRef = new WeakReference<ExpandableListView>(listView);
        this.titles = titles;
        this.sections = sections;
    }

    /**
     * Null lines are dropped, so the plain list never holds null, for example when
     * AppState.headerText is unset.
     */
    private static void addLine(String line) {
        if (line != null) {
            AppState.deviceLines.add(line);
        }
    }

    /**
     * Null and "" count as empty; whitespace such as " " counts as non-empty.
     */
    private static boolean isNotEmpty(final String text) {
        return text != null && text.length() > 0;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // Cleared first so a rerun replaces the previous report instead of appending to it.
        AppState.deviceLines.clear();

        Context context = contextRef.get();
        if (context != null) {
            // The title and the group's items join the shared maps in onPostExecute, on the UI
            // thread that reads them.
            title = context.getString(R.string.device);
        }

        // Read again because the referent can be cleared between the two calls; if it is gone now,
        // title is set but deviceItems stays null, so onPostExecute adds the title without a
        // section.
        context = contextRef.get();

        if (context != null) {

            // The plain list opens with the shared header and the group title, then gets one line
            // per property in the same order as deviceItems.
            addLine(AppState.headerText);
            addLine(title);

            deviceItems = new SparseArray<>();
            // Keys run from 0 in append order, so a skipped property leaves no gap: if the
            // manufacturer is empty and the board is present, the board takes key 0.
            int deviceItemId = 0;

            String manufacturer = DeviceInfo.getManufacturer();
            if (isNotEmpty(manufacturer)) {
                // Each entry is "label: value"; the plain list gets this string as is, and
                // deviceItems gets it after FormatUtils.localizeWithPrefix.
                line = context.getString(R.string.manufacturer) + ": " + manufacturer;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String board = DeviceInfo.getBoard();
            if (isNotEmpty(board)) {
                line = context.getString(R.string.board) + ": " + board;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }

            final String boardPlatform = DeviceInfo.getPlatform(context);
            if (isNotEmpty(boardPlatform)) {
                line = context.getString(R.string.board_platform) + ": " + boardPlatform;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }

            // The bootloader, like the hardware entry further down, is read only when
            // SdkVersion.isSdkAbove7() is true; otherwise it is neither read nor listed.
            if (SdkVersion.isSdkAbove7()) {
                String bootloader = DeviceInfo.getBootloader();
                if (isNotEmpty(bootloader)) {
                    line = context.getString(R.string.bootloader) + ": " + bootloader;
                    addLine(line);
                    deviceItems.append(deviceItemId++,
                        FormatUtils.localizeWithPrefix(context, line));
                }
            }

            String brand = DeviceInfo.getBrand();
            if (isNotEmpty(brand)) {
                line = context.getString(R.string.brand) + ": " + brand;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }

            String androidId = DeviceInfo.getAndroidId(context);
            if (isNotEmpty(androidId)) {
                line = context.getString(R.string.device_id) + ": " + androidId;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String device = DeviceInfo.getDevice();
            if (isNotEmpty(device)) {
                line = context.getString(R.string.design) + ": " + device;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String googlePlayServicesVersion = DeviceInfo.getGmsVersion();
            if (isNotEmpty(googlePlayServicesVersion)) {
                // Version entries put "v" before the value, so a version of 12 shows as "label:
                // v12".
                line = context.getString(R.string.gms_version)
                    + ": v" + googlePlayServicesVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            if (SdkVersion.isSdkAbove7()) {
                String hardware = DeviceInfo.getHardware();
                if (isNotEmpty(hardware)) {
                    line = context.getString(R.string.hardware) + ": " + hardware;
                    addLine(line);
                    deviceItems.append(deviceItemId++,
                        FormatUtils.localizeWithPrefix(context, line));
                }
            }

            String cpuRevision = DeviceInfo.getRevision();
            if (isNotEmpty(cpuRevision)) {
                line = context.getString(R.string.hardware_revision) + ": " + cpuRevision;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            // This entry has no emptiness check, so whenever isSdkAbove8() is true it is listed
            // with whatever getSerialNumber returns.
            if (SdkVersion.isSdkAbove8()) {
                line = context.getString(R.string.hardware_serial) + ": "
                    + DeviceInfo.getSerialNumber();
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String model = DeviceInfo.getModel();
            if (isNotEmpty(model)) {
                line = context.getString(R.string.model) + ": " + model;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String product = DeviceInfo.getProduct();
            if (isNotEmpty(product)) {
                line = context.getString(R.string.product) + ": " + product;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String selinuxPolicyVersion = DeviceInfo.getSelinuxPolicyVersion();
            final String selinuxStatus = DeviceInfo.getSelinuxStatus(context);
            // Both values must be non-empty, and they are joined directly after the label with no
            // separator between them.
            if (isNotEmpty(selinuxPolicyVersion) && isNotEmpty(selinuxStatus)) {
                line = context.getString(R.string.selinux_policy)
                    + ": " + selinuxPolicyVersion + selinuxStatus;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String mdppVersion = DeviceInfo.getMdppVersion();
            final String mdppRelease = DeviceInfo.getMdppRelease();
            if (isNotEmpty(mdppVersion) && isNotEmpty(mdppRelease)) {
                // The format is "label: v<version> <release label> <release>", so version 3 and
                // release 1 give "label: v3 <release label> 1"; the WLAN, VPN and ASKS entries
                // below follow the same pattern.
                line = context.getString(R.string.security_mdf)
                    + ": v" + mdppVersion + " " + context.getString(R.string.release)
                    + " " + mdppRelease;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String wlanVersion = DeviceInfo.getWlanVersion();
            final String wlanRelease = DeviceInfo.getWlanRelease();
            if (isNotEmpty(wlanVersion) && isNotEmpty(wlanRelease)) {
                line = context.getString(R.string.security_wlan)
                    + ": v" + wlanVersion + " " + context.getString(R.string.release)
                    + " " + wlanRelease;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String vpnppVersion = DeviceInfo.getVpnppVersion();
            final String vpnppRelease = DeviceInfo.getVpnppRelease();
            if (isNotEmpty(vpnppVersion) && isNotEmpty(vpnppRelease)) {
                line = context.getString(R.string.security_vpn)
                    + ": v" + vpnppVersion + " " + context.getString(R.string.release)
                    + " " + vpnppRelease;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            // Only the label passes through localizeWithPrefix here, and the finished line goes
            // into deviceItems as is rather than being localized a second time.
            line = FormatUtils.localizeWithPrefix(context, context.getString(R.string.rooted))
                + ": " + (RootChecker.isDeviceRooted(context) ? context.getString(R.string.yes)
                : context.getString(R.string.no));
            addLine(line);
            // The rooted line is always added, whichever way the root check answers.
            deviceItems.append(deviceItemId++, line);

            // On this branch the Knox heading is listed alone, with no value, and the status
            // follows it only when non-empty; the status goes into deviceItems without
            // localizeWithPrefix.
            if (DeviceInfo.isSamsung()) {
                line = context.getString(R.string.samsung_knox);
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
                final String knoxStatus = DeviceInfo.getKnoxStatus(context);
                if (isNotEmpty(knoxStatus)) {
                    line = knoxStatus;
                    addLine(line);
                    deviceItems.append(deviceItemId++, line);
                }
            }
            // This Knox version check and those after it sit outside the isSamsung block, so they
            // run on every device and list any non-empty version returned.
            String knoxCepVersion = DeviceInfo.getKnoxScepVersion();
            if (isNotEmpty(knoxCepVersion)) {
                line = context.getString(R.string.knox_cep) + ": v" + knoxCepVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxEnterpriseBillingVersion = DeviceInfo.getKnoxBillingVersion();
            if (isNotEmpty(knoxEnterpriseBillingVersion)) {
                line = context.getString(R.string.knox_enterprise_billing)
                    + ": v" + knoxEnterpriseBillingVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxIslVersion = DeviceInfo.getKnoxIslVersion();
            if (isNotEmpty(knoxIslVersion)) {
                line = context.getString(R.string.knox_isl) + ": v" + knoxIslVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxOtpVersion = DeviceInfo.getKnoxOtpVersion();
            if (isNotEmpty(knoxOtpVersion)) {
                line = context.getString(R.string.knox_otp) + ": v" + knoxOtpVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxSharedDeviceVersion = DeviceInfo.getKnoxSharedDeviceVersion();
            if (isNotEmpty(knoxSharedDeviceVersion)) {
                line = context.getString(R.string.knox_shared_devices)
                    + ": v" + knoxSharedDeviceVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxSsoVersion = DeviceInfo.getKnoxSsoVersion();
            if (isNotEmpty(knoxSsoVersion)) {
                line = context.getString(R.string.knox_sso) + ": v" + knoxSsoVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxTimaVersion = DeviceInfo.getTimaVersion();
            if (isNotEmpty(knoxTimaVersion)) {
                line = context.getString(R.string.knox_tima) + ": v" + knoxTimaVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String knoxVpnVersion = DeviceInfo.getKnoxVpnVersion();
            if (isNotEmpty(knoxVpnVersion)) {
                line = context.getString(R.string.knox_vpn) + ": v" + knoxVpnVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String asksVersion = DeviceInfo.getAsksVersion();
            final String asksRelease = DeviceInfo.getAsksPolicyVersion();
            if (isNotEmpty(asksVersion) && isNotEmpty(asksRelease)) {
                line = context.getString(R.string.security_asks)
                    + ": v" + asksVersion + " " + context.getString(R.string.release)
                    + " " + asksRelease;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String boringSslVersion = DeviceInfo.getFipsBsslVersion();
            if (isNotEmpty(boringSslVersion)) {
                // FIPS entries join two labels with a space before the colon, giving "<fips label>
                // <component label>: v<version>".
                line = context.getString(R.string.security_fips) + " "
                    + context.getString(R.string.security_boringssl)
                    + ": v" + boringSslVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String fipsFmpVersion = DeviceInfo.getFipsFmpVersion();
            if (isNotEmpty(fipsFmpVersion)) {
                line = context.getString(R.string.security_fips) + " "
                    + context.getString(R.string.security_fmp) + ": v" + fipsFmpVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String samsungScryptoVersion = DeviceInfo.getFipsScryptoVersion();
            if (isNotEmpty(samsungScryptoVersion)) {
                line = context.getString(R.string.security_fips) + " "
                    + context.getString(R.string.samsung_scrypto)
                    + ": v" + samsungScryptoVersion;
                addLine(line);
                deviceItems.append(deviceItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            final String fipsSkcVersion = DeviceInfo.getFipsSkcVersion();
            if (isNotEmpty(fipsSkcVersion)) {
                line = context.getString(R.string.security_fips) + " "
                    + context.getString(R.string.security_skc) + ": v" + fipsSkcVersion;
                addLine(line);
                // This last append does not advance the counter, since no entry follows it.
                deviceItems.append(deviceItemId,
                    FormatUtils.localizeWithPrefix(context, line));
            }
        }

        // The result is always null; all output travels through the fields and AppState.
        return null;
    }

}
