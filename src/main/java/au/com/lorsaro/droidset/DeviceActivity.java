/*
 * Shows this device's hardware and system information as an expandable list of eleven groups,
 * indexed 0 to 10, matching the menu order from battery to wifi. onCreate restores the toolbar
 * toggles and the stored selection, then queues one info task per group through
 * TaskRunner2.executeSerial. Every task receives the same list view and the same shared
 * groupTitles and groupItems maps. The selection lives in selectedGroup and allExpanded and is
 * persisted through PrefAccessor's device default, where -1 means all groups are expanded and -2
 * means none. Groups 2 and 6 need READ_PHONE_STATE and group 9 needs READ_EXTERNAL_STORAGE on
 * newer SDKs; request codes 255 and 254 route a grant back to the matching loader.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.HashMap;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AppState;
import tree.BatteryInfoTask;
import tree.BluetoothInfoTask;
import tree.DeviceInfo;
import tree.DeviceInfoTask;
import tree.DeviceInfoTask2;
import tree.DialogHelper;
import tree.DisplayInfoTask;
import tree.DrawableUtils;
import tree.FirmwareInfoTask;
import tree.GroupedListAdapter;
import tree.InfraredInfoTask;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LogFileManager;
import tree.MemoryInfoTask;
import tree.NetworkInfoTask;
import tree.OsInfoTask;
import tree.PermissionHelper;
import tree.Preferences;
import tree.PrefAccessor;
import tree.ReportWriteTask;
import tree.ResultCallback;
import tree.SdkVersion;
import tree.SensorInfoTask;
import tree.StringChecks;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.ToolbarActivity;

/**
 * Display device info for this device
 */
public class DeviceActivity extends ToolbarActivity implements ResultCallback {

    /**
     * Set to this activity in onCreate and used by the listeners, permission checks and dialogs as
     * their Context.
     */
    private Context context;

    /**
     * Null when the layout has no such view, and set to null again by release(). Every loader
     * checks it, so after release() all loads and expand calls do nothing.
     */
    private ExpandableListView topicList;

    private TextView statusText;
    private ImageButton helpButton;

    private ToggleButton refreshToggle;
    private ToggleButton saveToggle;
    private ToggleButton hintToggle;

    /**
     * Holds either the progress spinner from ensureDialog or the permission-denied dialog.
     * ensureDialog creates a spinner only while this field is null, so any non-null dialog here
     * stops a new spinner from appearing.
     */
    private AlertDialog dialog;

    /**
     * Shared singleton whose activity field is pointed at this instance in onCreate and
     * onConfigurationChanged, and cleared by release().
     */
    private final ActivityGuard controller = ActivityGuard.getInstance();
    private final ActivityReloader configHelper = new ActivityReloader();
    private final PermissionHelper permissionHelper = new PermissionHelper();

    private GroupedListAdapter topicAdapter;

    /**
     * Filled by the info tasks rather than by this class. getGroupCount reads its size to bound
     * the expand and collapse loops.
     */
    private SparseArray<String> groupTitles = new SparseArray<>();
    /**
     * Shared by reference with every info task, alongside groupTitles.
     */
    private HashMap<String, SparseArray<String>> groupItems = new HashMap<>();
    /**
     * Chooses the expand or collapse icon and title in updateMenuItem, and what
     * expandOrCollapseAll does to each group.
     */
    private boolean allExpanded = false;
    // group index; -1 = all expanded, -2 = none
    private int selectedGroup = 0;

    /**
     * Passed to the permission checks and requests that use code 255, for groups 2 and 6.
     */
    private final String phoneStatePermission[] = {"android.permission.READ_PHONE_STATE"};
    /**
     * Passed to the permission checks and requests that use code 254, for group 9.
     */
    private final String storagePermission[] = {"android.permission.READ_EXTERNAL_STORAGE"};

    @Override
    public final int getLayoutId() {
        // Layout inflated by ToolbarActivity for this screen.
        return R.layout.activity_device;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-registers this instance with the guard before ActivityReloader.reload acts on the
        // activity.
        controller.activity = this;
        configHelper.reload(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that views inflated during creation use
        // it.
        ThemeHelper.applyTheme(this, 0);
        super.onCreate(savedInstanceState);

        // establish app integrity
        IntegrityChecker.scheduleIntegrityCheck(this);

        // Recorded in shared AppState and cleared again in release().
        AppState.currentActivityName = getClass().getSimpleName();
        context = this;

        // store this activity in controller
        controller.activity = this;

        // restore menu state
        selectedGroup = PrefAccessor.getDeviceDefault(this);

        setToolbarTitle(getString(R.string.device));

        helpButton = findViewById(R.id.ibHelp);

        refreshToggle = findViewById(R.id.btnRefresh);
        // Each toggle starts from its persisted preference. The click listener writes the new
        // state back under the same preference keys.
        refreshToggle.setChecked(PrefAccessor.isDeviceRefresh(this));

        saveToggle = findViewById(R.id.btnSave);
        saveToggle.setChecked(PrefAccessor.isDeviceSave(this));
        // Only the save and hint toggles are made non-focusable; the refresh toggle keeps its
        // default focus behaviour.
        saveToggle.setFocusable(false);

        hintToggle = findViewById(R.id.btnHint);
        hintToggle.setChecked(PrefAccessor.isDeviceHint(this));
        hintToggle.setFocusable(false);

        // assign drawables
        Drawable refreshDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_refresh);
        Drawable saveDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_save);
        Drawable colorDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_folder);
        Drawable helpDrawable = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_help);
        DrawableUtils.setToggleIcon(refreshToggle, refreshDrawable);
        DrawableUtils.setToggleIcon(saveToggle, saveDrawable);
        DrawableUtils.setToggleIcon(hintToggle, colorDrawable);
        DrawableUtils.setupButton(this, helpButton, helpDrawable);
        DrawableUtils.tintBlue(refreshDrawable);
        DrawableUtils.tintBlue(saveDrawable);
        DrawableUtils.tintBlue(colorDrawable);
        DrawableUtils.tintBlue(helpDrawable);

        statusText = findViewById(R.id.tvStatus);
        // Stays hidden unless updateSaveStatus runs and the hint preference is on.
        statusText.setVisibility(View.GONE);

        // The same groupTitles and groupItems instances go to every info task; each adapter keeps
        // its own copy of the titles.
        topicAdapter = new GroupedListAdapter(this, groupTitles, groupItems);
        topicList = findViewById(R.id.elvTopic);

        // show export location if hint is enabled
        if (PrefAccessor.isDeviceHint(this)) {
            // Only runs when hint mode is on; otherwise the status line stays hidden.
            updateSaveStatus();
        }

        // The spinner is shown before any task is queued. The later ensureDialog calls inside the
        // loaders then do nothing, because the field is already set.
        ensureDialog();

        // initialize data
        loadPrimaryTopics();
        // The loads are queued in group-index order: battery 0, bluetooth 1, device 2, display 3,
        // firmware 4, IR 5, network 6, OS 7, sensor 8, storage 9 and wifi 10. At startup the
        // device, network and storage loads run without the permission checks that the menu uses.
        loadSecondaryTopics();
        loadDeviceTopics();

        if (topicList != null) {
            // Display, firmware, IR, OS and sensor have no loader method, so they are queued only
            // here and are never reloaded later.
            TaskRunner2.executeSerial(new DisplayInfoTask(this, topicList, groupTitles, groupItems));
        }

        if (topicList != null) {
            TaskRunner2.executeSerial(new FirmwareInfoTask(this, topicList, groupTitles, groupItems));
        }

        if (topicList != null) {
            TaskRunner2.executeSerial(new InfraredInfoTask(this, topicList, groupTitles, groupItems));
        }

        loadNetworkTopics();

        if (topicList != null) {
            TaskRunner2.executeSerial(new OsInfoTask(this, topicList, groupTitles, groupItems));
        }

        if (topicList != null) {
            TaskRunner2.executeSerial(new SensorInfoTask(this, topicList, groupTitles, groupItems));
        }

        loadStorageTopics();

        loadWifiTopics();

        // dismiss progress dialog
        dismissDialog();

        // create report after tasks are started/dismissed
        if (PrefAccessor.isDeviceSave(this)) {
            // The report task is queued through executeSerial after all info tasks have been
            // queued.
            loadStatus();
        }

        // One shared listener serves all four buttons and tells them apart by view identity.
        hintToggle.setOnClickListener(clickListener);
        refreshToggle.setOnClickListener(clickListener);
        saveToggle.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);

        if (topicList != null) {
            // Group taps go through groupClickListener, which handles expanding and collapsing
            // itself.
            topicList.setOnGroupClickListener(groupClickListener);
        }
    }

    @Override
    public void onBackPressed() {
        // release resources
        release();
        // Releases resources and finishes without calling super.onBackPressed.
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the check marks every time the menu is prepared, for example after
        // invalidateOptionsMenu from a group tap.
        super.onPrepareOptionsMenu(menu);

        // clear all checked items
        for (int idx = 0; idx < menu.size(); idx++) {
            menu.getItem(idx).setChecked(false);
        }

        // set initial group default
        int childIdx = PrefAccessor.getDeviceDefault(this);
        // Menu item 0 is the expand/collapse action, so group index n maps to menu item n+1. A
        // stored 3 (display) checks item 4. A stored -1 (all expanded) becomes 0 and a stored -2
        // becomes -1, so neither checks any item.
        childIdx += 1;
        if (childIdx > 0) {
            menu.getItem(childIdx).setChecked(true);
        }

        // get menu item whose icon is dynamic
        MenuItem expandItem = menu.getItem(0);
        // update dynamic properties
        updateMenuItem(expandItem);

        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each group item maps to a fixed index from 0 to 10. Only device (2), network (6) and
        // storage (9) check a permission first. When the permission is missing, only selectedGroup
        // changes: the menu check and the stored default stay the same until a later selection.
        switch (item.getItemId())
        {
            case R.id.group_menu_battery:
                // select and expand group programmatically
                selectGroup(item, 0);
                break;
            case R.id.group_menu_bluetooth:
                // select and expand group programmatically
                selectGroup(item, 1);
                break;
            case R.id.group_menu_device:
                // Set before the permission check so that onRequestPermissionsResult knows to load
                // the device group once access is granted.
                selectedGroup = 2;
                // The device group is permission-gated only above SDK 25, while network and
                // storage are gated above SDK 22.
                if (SdkVersion.isSdkAbove25()) {
                    String[] phonePermission7 = {"android.permission.READ_PHONE_STATE"};
                    if (PermissionHelper.checkPermissions(this, context, 255, phonePermission7)) {
                        loadDeviceTopics();
                        selectGroup(item, selectedGroup);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_PHONE_STATE" }, 255);
                    }
                } else {
                    loadDeviceTopics();
                    selectGroup(item, 2);
                }
                break;
            case R.id.group_menu_display:
                // select and expand group programmatically
                selectGroup(item, 3);
                break;
            case R.id.group_menu_firmware:
                // select and expand group programmatically
                selectGroup(item, 4);
                break;
            case R.id.group_menu_ir:
                // select and expand group programmatically
                selectGroup(item, 5);
                break;
            case R.id.group_menu_network:
                // Uses the same request code 255 as the device group; selectedGroup tells the two
                // apart when the result arrives.
                selectedGroup = 6;
                if (SdkVersion.isSdkAbove22()) {
                    String[] phonePermission7 = {"android.permission.READ_PHONE_STATE"};
                    if (PermissionHelper.checkPermissions(this, context, 255, phonePermission7)) {
                        loadNetworkTopics();
                        selectGroup(item, selectedGroup);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{ "android.permission.READ_PHONE_STATE"}, 255);
                    }
                } else {
                    loadNetworkTopics();
                    selectGroup(item, 6);
                }
                break;
            case R.id.group_menu_os:
                // select and expand group programmatically
                selectGroup(item, 7);
                break;
            case R.id.group_menu_sensor:
                // select and expand group programmatically
                selectGroup(item, 8);
                break;
            case R.id.group_menu_storage:
                // Storage uses request code 254 and the storage permission array.
                selectedGroup = 9;
                if (SdkVersion.isSdkAbove22()) {
                    String[] storagePermission = {"android.permission.READ_EXTERNAL_STORAGE"};
                    if (PermissionHelper.checkPermissions(this, context, 254, storagePermission)) {
                        loadStorageTopics();
                        selectGroup(item, selectedGroup);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 254);
                    }
                } else {
                    loadStorageTopics();
                    selectGroup(item, 9);
                }
                break;
            case R.id.group_menu_wifi:
                // select and expand group programmatically
                selectGroup(item, 10);
                break;
            case R.id.menu_expand_collapse:
                // update dynamic properties
                allExpanded = !allExpanded;
                updateMenuItem(item);
                // expand or collapse all groups
                expandOrCollapseAll();

                // reset toggle state
                selectedGroup = allExpanded ? -1 : -2;
                // store setting
                PrefAccessor.setDeviceDefault(this, selectedGroup);
                break;
        }

        // Every item, including the handled ones, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // release resources
        release();
        // release() also runs from onBackPressed, so on a back press it runs before this destroy
        // call as well.
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // store this group setting
        PrefAccessor.setDeviceDefault(this, selectedGroup);

        super.onStop();
    }

    @Override
    public void onPause() {
        // Only delegates to the superclass.
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only delegates to the superclass.
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The focus state is published in shared AppState.
        AppState.windowFocused = hasFocus;

        if (hasFocus) {
            // Each pending flag is cleared before its reload starts, so each flag causes exactly
            // one reload when focus returns.
            if (AppState.primaryPending) {
                AppState.primaryPending = false;
                loadPrimaryTopics();
            }

            if (AppState.secondaryPending) {
                AppState.secondaryPending = false;
                loadSecondaryTopics();
            }

            if (AppState.wifiPending) {
                AppState.wifiPending = false;
                loadWifiTopics();
            }
        }
    }

    @Override
    public void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // Only intents that carry the task-finish extra are handled; any other intent is ignored
        // after the superclass call.
        if (data.getBooleanExtra(getString(R.string.code_task_finish), false)) {

            if (data.getBooleanExtra(getString(R.string.code_device_task_save), false)) {
                // update display info
                updateSaveStatus();
            }

            if (AppState.resultPending) {
                // Cleared first, so a second intent does not repeat the reload.
                AppState.resultPending = false;

                boolean permission1 = data.getBooleanExtra(getString(R.string.code_device_parcel_1), false);
                boolean load1 = data.getBooleanExtra(getString(R.string.code_device_parcel_2), false);
                boolean load2 = data.getBooleanExtra(getString(R.string.code_device_parcel_3), false);
                boolean permission2 = data.getBooleanExtra(getString(R.string.code_device_parcel_4), false);

                // reload pending lists
                if (load1 || permission1) {
                    loadPrimaryTopics();
                } else {
                    if (load2) {
                        loadSecondaryTopics();
                    } else if (permission2) {
                        loadWifiTopics();
                    }
                }
                // dismiss progress dialog
                dismissDialog();
                // Returns early, so an intent that consumes a pending result skips the expansion
                // restore below.
                return;
            }

            // restore orientation change toggle state
            int defaultGroup = PrefAccessor.getDeviceDefault(this);
            // The expand state comes from the stored default, not from the field. A stored -1 sets
            // allExpanded, and -2 or any group index clears it.
            allExpanded = defaultGroup == -1;

            // expand or collapse all groups when no single group is stored
            if (allExpanded || defaultGroup == -2) {

                // The dirty flags are reset only when all eleven are set; any single clear flag
                // leaves them all as they are. Both branches then expand or collapse every group
                // the same way.
                if (AppState.dirtyBattery &&
                        AppState.dirtyBluetooth &&
                        AppState.dirtyDevice &&
                        AppState.dirtyDisplay &&
                        AppState.dirtyFirmware &&
                        AppState.dirtyIR &&
                        AppState.dirtyNetwork &&
                        AppState.dirtyOs &&
                        AppState.dirtySensor &&
                        AppState.dirtyStorage &&
                        AppState.dirtyWifi) {
                    AppState.dirtyBattery = false;
                    AppState.dirtyBluetooth = false;
                    AppState.dirtyDevice = false;
                    AppState.dirtyDisplay = false;
                    AppState.dirtyFirmware = false;
                    AppState.dirtyIR = false;
                    AppState.dirtyNetwork = false;
                    AppState.dirtyOs = false;
                    AppState.dirtySensor = false;
                    AppState.dirtyStorage = false;
                    AppState.dirtyWifi = false;


                    // expand or collapse all groups
                    expandOrCollapseAll();
                }  else {
                    // expand or collapse all groups
                    expandOrCollapseAll();
                }

            } else if (topicList != null) {

                // Above SDK 25 only group 2 is checked before expanding. Between SDK 22 and 25,
                // groups 6 and 9 are checked. On older SDKs the stored group always expands. A
                // gated group without its permission is collapsed instead.
                if (SdkVersion.isSdkAbove25()) {

                    if (selectedGroup == 2) {
                        if (PermissionHelper.checkPermissions(this, context, 255, phoneStatePermission)) {
                            // setSelection scrolls the list so that the restored group is shown.
                            topicList.expandGroup(selectedGroup);
                            topicList.setSelection(selectedGroup);
                        } else {
                            topicList.collapseGroup(selectedGroup);
                        }
                    } else {
                        topicList.expandGroup(selectedGroup);
                        topicList.setSelection(selectedGroup);
                    }

                } else if (SdkVersion.isSdkAbove22()) {

                    if (selectedGroup == 6 || selectedGroup == 9) {
                        if ((selectedGroup == 6 && PermissionHelper.checkPermissions(this, context, 255, phoneStatePermission)) ||
                                (selectedGroup == 9 && PermissionHelper.checkPermissions(this, context, 254, storagePermission))) {

                            topicList.expandGroup(selectedGroup);
                            topicList.setSelection(selectedGroup);
                        } else {
                            topicList.collapseGroup(selectedGroup);
                        }
                    } else {
                        topicList.expandGroup(selectedGroup);
                        topicList.setSelection(selectedGroup);
                    }
                } else {
                    topicList.expandGroup(selectedGroup);
                    topicList.setSelection(selectedGroup);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each entry in grantResults is handled separately. One result can trigger a reload while
        // another shows the denial dialog.
        if (grantResults.length > 0) {
            for (int index : grantResults) {
                if (index == PackageManager.PERMISSION_GRANTED) {

                    // Code 255 serves both phone-state groups, and selectedGroup picks the loader.
                    // For example, code 255 with selectedGroup 6 reloads the network topics, while
                    // code 255 with selectedGroup 3 reloads nothing.
                    if (requestCode == 255) {
                        if (selectedGroup == 2) {
                            loadDeviceTopics();
                        } else if (selectedGroup == 6) {
                            loadNetworkTopics();
                        }
                    } else if (requestCode == 254) {
                        if (selectedGroup == 9) {
                            loadStorageTopics();
                        }
                    }
                } else {
                    // user denied permission(s)
                    String missingPermission = PermissionHelper.buildPermissionMessage(this, permissions);
                    if (missingPermission.length() > 0) {
                        String permissionMsg = getString(R.string.perm_msg);
                        // The message is formatted and shown only when the resource string
                        // contains format characters; otherwise the denial produces no dialog.
                        if (StringChecks.hasFormatChars(permissionMsg)) {
                            String msg = String.format(permissionMsg, missingPermission);
                            String title = getString(R.string.perm_deny);

                            Spanned rule = LinkOpener.parseHtml(msg);

                            // Any dialog still showing, including the spinner, is dismissed before
                            // the denial dialog takes over the field.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // The OK action is the no-op doNothing, so closing the dialog triggers
                            // nothing further.
                            dialog = DialogHelper.showOkDialog(this, title, rule, DeviceActivity::doNothing);
                        }
                    }

                }
            }
        }
    }

    @Override
    public final void onComplete() {
        // A finished callback queues a new report write.
        loadStatus();
    }

    @Override
    public final void onResult(int[] results, Object... data) {
    }

    private void release() {
        // Undoes the controller and AppState registration made in onCreate.
        controller.clear();
        AppState.currentActivityName = null;

        // destroy references for gc
        topicAdapter = null;
        // Setting both to null makes all loaders, expand helpers and group taps do nothing, and
        // makes getGroupCount return 0.
        topicList =  null;
    }

    /**
     * Each branch first persists its toggle's new checked state, then acts on it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == refreshToggle) {
                boolean state = refreshToggle.isChecked();
                Preferences.putBoolean2(context, context.getString(R.string.code_device_refresh), state);

                if(refreshToggle.isChecked()) {
                    // The reload target comes from the stored default rather than selectedGroup,
                    // so it can differ after a permission request that was not granted. Only
                    // groups 1, 2, 6 and 9 reload. Groups 2, 6 and 9 reload only above SDK 22, and
                    // only with permission; otherwise a request is made. For example, stored 9
                    // without storage access requests code 254.
                    int selected = PrefAccessor.getDeviceDefault(DeviceActivity.this);
                    // reload bluetooth topic
                    if (selected == 1) {
                        loadSecondaryTopics();
                    } else if (selected == 2 || selected == 6 || selected == 9) {
                        if (SdkVersion.isSdkAbove22()) {
                            if (selected == 2 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 255, phoneStatePermission)) {
                                loadDeviceTopics();
                            } else if (selected == 6 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 255, phoneStatePermission)) {
                                loadNetworkTopics();
                            } else if (selected == 9 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 254, storagePermission)) {
                                loadStorageTopics();
                            } else {
                                if (selected == 2 || selected == 6) {
                                    ActivityCompat.requestPermissions(DeviceActivity.this, phoneStatePermission, 255);
                                } else {
                                    ActivityCompat.requestPermissions(DeviceActivity.this, storagePermission, 254);
                                }
                            }
                        }
                    }
                }

            } else if (v == saveToggle) {
                boolean state = saveToggle.isChecked();
                Preferences.putBoolean2(context, context.getString(R.string.code_device_save), state);

                // Any press clears the existing export directory, whether the toggle turns on or
                // off. A fresh report is then queued only when saving is now on.
                File[] externalLogDirs = LogFileManager.getExternalLogDirs(DeviceActivity.this);

                if (externalLogDirs != null && externalLogDirs[0].length() > 0) {
                    // external log directory
                    File exportDir = new File(externalLogDirs[0].toString() + "/" + LogFileManager.getDeviceSuffix());

                    if (exportDir.length() > 0 && exportDir.canWrite()) {
                        // delete any existing log files
                        LogFileManager.deleteDirectory(exportDir);
                    }
                }

                if (saveToggle.isChecked()) {
                    loadStatus();
                }
            } else if (v == hintToggle) {
                boolean state = hintToggle.isChecked();
                Preferences.putBoolean2(context, context.getString(R.string.code_device_hint), state);

                // reload footer text
                updateSaveStatus();

            } else if (v == helpButton) {
                // Opens the help prompt for the device page, from a string resource.
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_device));
            }
        }
    };

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @SuppressLint("NewApi")
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            // The loop runs to parent.getCount(). Every index other than the tapped one is
            // collapsed, so at most the tapped group stays open.
            if (topicList != null) {
                int count = parent.getCount();
                for (int idx = 0; idx < count; idx++) {
                    if (idx == groupPosition) {
                        // user has expanded individual group
                        allExpanded = false;

                        if (topicList.isGroupExpanded(idx)
                                && (selectedGroup == groupPosition)) {

                            // Tapping the group that is already open and selected collapses it and
                            // stores -2, meaning no group is expanded.
                            topicList.collapseGroup(idx);
                            selectedGroup = -2;
                            PrefAccessor.setDeviceDefault(DeviceActivity.this, selectedGroup);

                        } else {
                            // reload topic groups as needed
                            if (idx == 1) {
                                // Bluetooth (1) and wifi (10) are reloaded on every tap that opens
                                // them, with no permission needed.
                                loadSecondaryTopics();
                            }

                            if (idx == 10) {
                                loadWifiTopics();
                            }

                            // Above SDK 22, tapping group 2, 6 or 9 only loads its data or
                            // requests permission; this branch does not expand those groups. All
                            // other groups expand and scroll here.
                            if (SdkVersion.isSdkAbove22()) {
                                if (idx == 2
                                        || idx == 6
                                        || idx == 9) {

                                    // check permission before loading group data
                                    if (idx == 2 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 255, phoneStatePermission)) {
                                        // load group data
                                        loadDeviceTopics();
                                    } else if (idx == 6 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 255, phoneStatePermission)) {
                                        // load group data
                                        loadNetworkTopics();
                                    } else if (idx == 9 && PermissionHelper.checkPermissions(DeviceActivity.this, DeviceActivity.this, 254, storagePermission)) {
                                        // load group data
                                        loadStorageTopics();
                                    } else {
                                        // Groups 2 and 6 share the phone-state request and code
                                        // 255, while group 9 uses code 254.
                                        if (idx == 2 || idx == 6) {
                                            ActivityCompat.requestPermissions(DeviceActivity.this, phoneStatePermission, 255);
                                        } else {
                                            ActivityCompat.requestPermissions(DeviceActivity.this, storagePermission, 254);
                                        }
                                    }

                                } else {
                                    // expand selected group
                                    topicList.expandGroup(idx);
                                    topicList.setSelection(idx);
                                }
                            } else {
                                // reload topic groups as needed
                                if (idx == 6) {
                                    // At SDK 22 and below, network and storage load without
                                    // checks, and then the tapped group expands.
                                    loadNetworkTopics();

                                } else if (idx == 9) {
                                    loadStorageTopics();
                                }

                                // expand selected group
                                topicList.expandGroup(idx);
                                topicList.setSelection(idx);
                            }

                            // Stored even when the tap only requested a permission, so the grant
                            // handler and later restores target this group.
                            selectedGroup = groupPosition;
                            PrefAccessor.setDeviceDefault(DeviceActivity.this, selectedGroup);
                        }

                    } else {
                        topicList.collapseGroup(idx);
                    }
                }

                // update dynamic toggle state
                invalidateOptionsMenu();
            }

            // Returning true tells ExpandableListView the click is handled, so it does not toggle
            // the group itself.
            return true;
        }
    };

    private void updateSaveStatus() {
        // Falls back to the not-available string when getExportFile returns null. getExportFile is
        // called twice here.
        String storage = (getExportFile() != null) ?
                getExportFile().toString() + "/" + LogFileManager.getDeviceSuffix() : getString(R.string.not_available);
        // The path is made bold by LinkOpener.boldText, inserted into the h_save format, and
        // rendered as HTML.
        String bold = LinkOpener.boldText(context, storage);

        String html = String.format(getString(R.string.h_save), bold);

        // hide or show text on device hint mode
        int visibility = (PrefAccessor.isDeviceHint(this)) ? View.VISIBLE : View.GONE;
        // Visibility is re-read from the hint preference each time, so calling this while the hint
        // is off hides the line.
        statusText.setVisibility(visibility);
        statusText.setText(LinkOpener.parseHtml(html));
    }

    /**
     * Gets folder for exported device log
     *
     * @return File
     */
    private File getExportFile() {
        // Returns null when there are no external log directories or external storage is not
        // mounted. Only the first directory is used.
        File exportFile = null;

        File[] externalLogDirs = LogFileManager.getExternalLogDirs(this);

        if (externalLogDirs != null) {
            // external log directory
            if (DeviceInfo.isExternalStorageMounted()) {
                exportFile = new File(externalLogDirs[0].toString());
            }
        }

        return exportFile;
    }

    private void selectGroup(MenuItem item, int key) {
        // select this menu item
        item.setChecked(true);
        // store group selection
        PrefAccessor.setDeviceDefault(DeviceActivity.this, key);
        selectedGroup = key;
        // expand only this group
        expandGroupExclusive(key);
    }

    private void ensureDialog() {
        // show progress spinner
        if (dialog == null) {
            // Creates a spinner only while the field is null.
            dialog = DialogHelper.showProgressDialog(context);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            // The field is not set to null afterwards, so later ensureDialog calls do not create a
            // new spinner while this dialog is still referenced.
            DialogHelper.dismissAfterDelay(dialog);
        }
    }

    private void loadPrimaryTopics() {
        if (topicList != null) {
            ensureDialog();
            // Loads group 0 (battery). It is reloaded from onNewIntent and when focus returns with
            // the primary flag set.
            TaskRunner2.executeSerial(new BatteryInfoTask(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadSecondaryTopics() {
        if (topicList != null) {
            ensureDialog();
            // Loads group 1 (bluetooth). It is reloaded on refresh, on tap, and from the pending
            // flags.
            TaskRunner2.executeSerial(new BluetoothInfoTask(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadDeviceTopics() {
        if (topicList != null) {
            // Loads group 2 through DeviceInfoTask. Unlike most loaders, it does not ensure a
            // spinner.
            TaskRunner2.executeSerial(new DeviceInfoTask(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadNetworkTopics() {
        if (topicList != null) {
            ensureDialog();
            // Loads group 6, network, through DeviceInfoTask2.
            TaskRunner2.executeSerial(new DeviceInfoTask2(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadStorageTopics() {
        if (topicList != null) {
            ensureDialog();
            // Loads group 9, storage, through MemoryInfoTask.
            TaskRunner2.executeSerial(new MemoryInfoTask(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadWifiTopics() {
        if (topicList != null) {
            // Loads group 10, wifi, through NetworkInfoTask, without ensuring a spinner.
            TaskRunner2.executeSerial(new NetworkInfoTask(this, topicList, groupTitles, groupItems));
        }
    }

    private void loadStatus() {
        // Runs whether or not topicList is null, since the report task receives only the activity.
        TaskRunner2.executeSerial(new ReportWriteTask(this));
    }

    private void updateMenuItem(MenuItem item) {
        // Icon and title both follow allExpanded, so this must run after that field changes.
        item.setIcon(getExpandIcon());
        item.setTitle(getExpandTitle());
    }

    private Drawable getExpandIcon() {
        Drawable d;
        // dynamic menu icon / text
        if (allExpanded) {
            d = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_collapse);
        } else {
            d = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_expand);
        }

        // dynamic icon colour
        int theme = PrefAccessor.getTheme(this);
        // Themes 0 and 2 tint the icon white, and theme 1 passes it through applyColorMatrix with
        // three zero arguments. Any other theme value leaves the drawable untinted.
        if (theme == 0 || theme == 2) {
            d = DrawableUtils.tintWhite(d);
        } else if (theme == 1) {
            d = DrawableUtils.applyColorMatrix(d, 0f, 0f, 0f);
        }
        return d;
    }

    private String getExpandTitle() {
        if (allExpanded) {
            return getString(R.string.collapse_all);
        }
        return getString(R.string.expand_all);
    }

    private void expandOrCollapseAll() {
        if (topicList != null) {
            // The count is 0 when the adapter is null, which makes this a no-op.
            int size = getGroupCount();

            for (int idx = 0; idx < size; idx++) {
                if (allExpanded) {

                    if (SdkVersion.isSdkAbove22()) {
                        // groups needing a permission stay collapsed until it is granted
                        if (((idx != 2 && idx != 6)
                                || PermissionHelper.checkPermissions(this, context, 255, phoneStatePermission))
                                && (idx != 9 || PermissionHelper.checkPermissions(this, context, 254, storagePermission))) {

                            topicList.expandGroup(idx);
                            // scroll to selected group
                            topicList.setSelectedGroup(selectedGroup);
                        } else {
                            topicList.collapseGroup(idx);
                        }
                    } else {
                        topicList.expandGroup(idx);
                        // scroll to selected group
                        topicList.setSelectedGroup(selectedGroup);
                    }

                } else {
                    // Collapsing needs no permission check.
                    topicList.collapseGroup(idx);
                }
            }
        }
    }

    private void expandGroupExclusive(int group) {
        if (topicList != null) {
            int size = getGroupCount();

            for (int idx = 0; idx < size; idx++) {
                // Collapses every open group before expanding the target, so exactly one group
                // stays open.
                if (topicList.isGroupExpanded(idx)) {
                    topicList.collapseGroup(idx);
                }
            }

            // expand group
            topicList.expandGroup(group);
            // scroll to selected group
            topicList.setSelection(group);
        }
    }

    /**
     * Used as the OK action of the permission-denied dialog.
     */
    private static void doNothing() { }

    private int getGroupCount() {
        if (topicAdapter != null) {
            // The count comes from the shared titles map, not from the adapter, and reads 0 once
            // release() has set the adapter to null.
            return groupTitles.size();
        }
        return 0;
    }
}
