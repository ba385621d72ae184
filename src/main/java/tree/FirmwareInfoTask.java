/*
 * Builds the firmware group of an expandable list in the background, then installs it on the UI
 * thread. doInBackground writes each non-empty build property as a plain "label: value" line to
 * AppState.firmwareLines. It also writes a localized, prefixed copy into sectionItems under
 * consecutive keys. onPostExecute puts the title at slot 4 of the caller's titles and the items
 * under that title in sections. It then rebuilds a GroupedListAdapter over both and starts
 * DeviceActivity with the finish extra. The context and list view are weak references, checked
 * before each use.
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

public final class FirmwareInfoTask extends AsyncTask {

    /**
     * Weak references let the activity and view be reclaimed mid-run; a null from get() skips the
     * list and intent steps.
     */
    protected final WeakReference<Context> contextRef;
    protected final WeakReference<ExpandableListView> listViewRef;
    private String line;
    private String title;
    private SparseArray<String> titles;
    private HashMap<String, SparseArray<String>> sections;
    private SparseArray<String> sectionItems;

    @Override
    protected final void onPostExecute(Object res) {
        super.onPostExecute((Void) res);
        // Raised before the null checks, so it is set even when nothing is redrawn.
        AppState.dirtyFirmware = true;
        if (title != null) {
            // Slot 4 fixes this group's position in the sorted titles array, whatever order the
            // tasks finish in.
            titles.append(4, title);
        }
        // Null when doInBackground found no live context on its second check; no section is added
        // then.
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

        // Checked separately from the list view, so the intent is sent whenever the context still
        // lives.
        Context passedContext = contextRef.get();
        if (passedContext != null) {
            final Intent intent = new Intent(passedContext, DeviceActivity.class);
            intent.putExtra(passedContext.getString(R.string.code_task_finish), true);
            passedContext.startActivity(intent);
        }
    }

    public FirmwareInfoTask(Context context, ExpandableListView listView,
        SparseArray<String> titles, HashMap<String, SparseArray<String>> sections) {
        this.contextRef = new WeakReference<Context>(context);
        this.listViewRef = new WeakReference<ExpandableListView>(listView);
        this.titles = titles;
        this.sections = sections;
    }

    /**
     * Drops null, so an unset AppState.headerText adds nothing to the plain list.
     */
    private static void addLine(String line) {
        if (line != null) {
            AppState.firmwareLines.add(line);
        }
    }

    private static boolean isNotEmpty(final String text) {
        return text != null && text.length() > 0;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // Cleared first so each run replaces the previous firmware report.
        AppState.firmwareLines.clear();

        Context context = contextRef.get();
        if (context != null) {
            // The title and the group's items join the shared maps in onPostExecute, on the UI
            // thread that reads them.
            title = context.getString(R.string.firmware);
        }

        // Read again because the context can be cleared after the title is set; if it is gone,
        // sectionItems stays null.
        context = contextRef.get();

        if (context != null) {
            addLine(AppState.headerText);
            addLine(title);

            // Keys are consecutive from 0 in append order: if the patch date is empty and the
            // client ID is present, the client ID takes key 0.
            sectionItems = new SparseArray<>();
            int sectionItemId = 0;

            String securityPatch = DeviceInfo.getSecurityPatchDate();
            if (isNotEmpty(securityPatch)) {
                line = context.getString(R.string.security_patch_level) + ": " + securityPatch;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String clientIdBase = DeviceInfo.getClientIdBase(context);
            if (isNotEmpty(clientIdBase)) {
                line = context.getString(R.string.client_id) + ": " + clientIdBase;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            // Unlike its neighbours, this entry has no emptiness check, so it is always listed.
            String firmwareVersion = DeviceInfo.getFirmwareRelease(context);
            line = context.getString(R.string.firmware_version) + ": " + firmwareVersion;
            addLine(line);
            sectionItems.append(sectionItemId++, FormatUtils.localizeWithPrefix(context, line));

            String buildVersionSdk = DeviceInfo.getSdkVersion();
            if (isNotEmpty(buildVersionSdk)) {
                line = context.getString(R.string.firmware_build_version_sdk)
                    + ": " + buildVersionSdk;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String kernelVersion = DeviceInfo.getOsVersion();
            if (isNotEmpty(kernelVersion)) {
                line = context.getString(R.string.firmware_kernel_version)
                    + ": " + kernelVersion;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String radioVersion = DeviceInfo.getRadioVersion();
            if (isNotEmpty(radioVersion)) {
                line = context.getString(R.string.firmware_baseband_version)
                    + ": " + radioVersion;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }

            // The three CSC and PDA entries are read only when isSamsung() is true, and each still
            // needs a non-empty value.
            if (DeviceInfo.isSamsung()) {
                String cscOfficialVersion = DeviceInfo.getOfficialCscVersion();
                if (isNotEmpty(cscOfficialVersion)) {
                    line = context.getString(R.string.firmware_csc_version)
                        + ": " + cscOfficialVersion;
                    addLine(line);
                    sectionItems.append(sectionItemId++,
                        FormatUtils.localizeWithPrefix(context, line));
                }
                String cscInfo = DeviceInfo.getCscInfo();
                if (isNotEmpty(cscInfo)) {
                    line = context.getString(R.string.firmware_country_code) + ": " + cscInfo;
                    addLine(line);
                    sectionItems.append(sectionItemId++,
                        FormatUtils.localizeWithPrefix(context, line));
                }
                String pdaVersion = DeviceInfo.getPda();
                if (isNotEmpty(pdaVersion)) {
                    line = context.getString(R.string.firmware_pda_version) + ": " + pdaVersion;
                    addLine(line);
                    sectionItems.append(sectionItemId++,
                        FormatUtils.localizeWithPrefix(context, line));
                }
            }

            // Entries keep this fixed order in both the plain list and sectionItems, since both
            // are written in the same step.
            String incrementalVersion = DeviceInfo.getIncrementalVersion();
            if (isNotEmpty(incrementalVersion)) {
                line = context.getString(R.string.firmware_build_version_counter)
                    + ": " + incrementalVersion;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String display = DeviceInfo.getDisplay();
            if (isNotEmpty(display)) {
                line = context.getString(R.string.firmware_build_no) + ": " + display;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String fingerprint = DeviceInfo.getFingerprint();
            if (isNotEmpty(fingerprint)) {
                line = context.getString(R.string.firmware_fingerprint) + ": " + fingerprint;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String buildTime = DeviceInfo.getBuildDate();
            if (isNotEmpty(buildTime)) {
                line = context.getString(R.string.firmware_build_time)
                    + ": " + buildTime;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String buildType = DeviceInfo.getBuildType();
            if (isNotEmpty(buildType)) {
                line = context.getString(R.string.firmware_build_type) + ": " + buildType;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String buildHost = DeviceInfo.getHost();
            if (isNotEmpty(buildHost)) {
                line = context.getString(R.string.firmware_host) + ": " + buildHost;
                addLine(line);
                sectionItems.append(sectionItemId++,
                    FormatUtils.localizeWithPrefix(context, line));
            }
            String buildUser = DeviceInfo.getUser();
            if (isNotEmpty(buildUser)) {
                line = context.getString(R.string.firmware_user) + ": " + buildUser;
                addLine(line);
                // The final append leaves the counter unchanged, as nothing follows it.
                sectionItems.append(sectionItemId,
                    FormatUtils.localizeWithPrefix(context, line));
            }
        }

        // Always returns null; the results live in the fields and AppState.firmwareLines.
        return null;
    }

}
