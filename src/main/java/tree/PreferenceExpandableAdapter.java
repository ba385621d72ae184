/*
 * Drives an expandable preferences list in which each group expands to a single panel of controls,
 * and writes every control change straight to stored preferences. getGroupView builds the header
 * row with a theme-tinted expand or collapse icon. getChildView inflates a fresh panel for each
 * group position (0 notifications, 1 theme, 2 language, anything else tips), fills it from
 * PrefAccessor and Preferences, and only then attaches the three shared listeners. Those listeners
 * tell controls apart by comparing view ids against the widget fields, which point at the most
 * recently inflated panel and stay null until their group has been built. Language and theme
 * changes, and a language switch from the auto-change box, end in refresher.reload.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for the preference expandable ListView
 */
public final class PreferenceExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Widget fields are reassigned every time getChildView builds a panel, so each one refers to
     * the control in the most recently inflated panel for its group. They stay null until that
     * group has been expanded once, which is why every listener branch checks for null before
     * comparing ids.
     */
    private CheckBox appIconBox;
    /**
     * Row holding the persistent-collapse box; it is hidden together with its heading row when
     * SdkVersion.isSdkAbove15 is false.
     */
    private TableRow persistentCollapseRow;
    private CustomSpinner langSpinner;
    private CheckBox localeAutoBox;
    private TableRow persistentCollapseHeadingRow;
    /**
     * Its position is stored unchanged as the normal auto-cancel preference: 0 is the prompt
     * entry, and 1 to 3 are the 10, 15 and 30 second entries.
     */
    private CustomSpinner autoCancelSpinner;
    /**
     * When checked, the eighteen per-feature boxes handled by uncheckNotifyItems and
     * setNotifyItemsEnabled are cleared and disabled.
     */
    private CheckBox notifyAllBox;
    private CustomSpinner themeSpinner;
    private CheckBox autoSyncBox;
    private CheckBox batteryBox;
    private CheckBox bluetoothBox;
    private CheckBox deviceAdminBox;
    private CheckBox flightModeBox;
    private CheckBox gpsBox;
    private CheckBox langBox;
    private CheckBox networkBox;
    private CheckBox persistentCollapseBox;
    private CheckBox powerBox;
    private CheckBox processorBox;
    private CheckBox profileBox;
    private CheckBox ringModeBox;
    private CheckBox screenBrightnessBox;
    private CheckBox screenRotationBox;
    private CheckBox screenTimeoutBox;
    private CheckBox securityBox;
    private CheckBox volumeBox;
    private CheckBox usbTetherBox;
    private CheckBox wifiBox;
    /**
     * Tip boxes in the last group; toggling either also resets AppState.tipsVisible and
     * AppState.tipIndex.
     */
    private CheckBox tipMainBox;
    private CheckBox tipProfileBox;

    /**
     * Shared by the three reload points: language selection, theme selection, and the auto-change
     * box when it switches language.
     */
    private final ActivityReloader refresher;

    /**
     * The {@link Context} from the Activity that holds this collection
     */
    private Context context;

    /**
     * List of group titles for this adapter
     */
    private SparseArray<String> groupTitles;

    /**
     * The children by group collection
     */
    private SparseArray<List<String>> childrenByGroup;
    
    /**
     * Constructs a new PreferenceExpandableAdapter which manages the {@link View}(s) of the
     * Preference expandable list
     *
     * @param context the {@link Context} of the {@link Activity} that hosts this
     * {@link ExpandableListView}
     */
    public PreferenceExpandableAdapter(Context context, SparseArray<String> groupTitles) {
        // One reloader per adapter instance; the context is kept for inflation, string lookups and
        // every preference read and write done by the listeners.
        this.refresher = new ActivityReloader();
        this.context = context;
        this.groupTitles = groupTitles;
    }

    /**
     * Each group has a single child, so the list only ever asks for position 0; with hasStableIds
     * returning true, ids are simply positions.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Converts the position to the key stored at that index of the sparse array, then takes
        // the child list for that key.
        int groupKey = groupTitles.keyAt(groupPosition);
        return childrenByGroup.get(groupKey).get(childPosition);
    }

    /**
     * Every group expands to exactly one child, the whole settings panel built by getChildView.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The position is used directly as the sparse-array key, so titles must be stored under keys
     * 0, 1, 2 and so on in display order; a missing key yields null.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    /**
     * Ids come straight from positions in getGroupId and getChildId.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * InflateParams is suppressed because the header is inflated with a null parent.
     */
    @SuppressLint({"InflateParams", "NewApi"})
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final String groupName = (String)getGroup(groupPosition);
        
        // Header rows are recycled: a non-null convertView was built here earlier and already
        // contains the tvListHeader text view.
        if (convertView == null) {
            convertView = SystemServices.getLayoutInflater(context).inflate(
                    R.layout.activity_expandable_listview_header, null);
        }

        TextView tvItem = (TextView)convertView.findViewById(R.id.tvListHeader);
        tvItem.setText(groupName);
        
        // Both icons are loaded on every call, and which one is shown depends only on isExpanded.
        Drawable collapse = DrawableUtils.getDrawable2(context, R.drawable.ic_collapse);
        Drawable expand = DrawableUtils.getDrawable2(context, R.drawable.ic_expand);
        
        // Theme 0 gets white-tinted icons, themes 1 and 2 get applyColorMatrix with all three
        // arguments 0, and any other theme id leaves the drawables as loaded. tintWhite's result
        // replaces the drawable, while applyColorMatrix is called on the drawable that was passed
        // in.
        int themeId = PrefAccessor.getTheme(context);
        if(themeId == 0) {
            collapse = DrawableUtils.tintWhite(collapse);
            expand = DrawableUtils.tintWhite(expand);
        } else if(themeId == 1 || themeId == 2) {
            DrawableUtils.applyColorMatrix(collapse, 0, 0, 0);
            DrawableUtils.applyColorMatrix(expand, 0, 0, 0);
        }
        
        // The icon sits to the right of the title; for example, an expanded group shows ic_expand
        // and a collapsed one shows ic_collapse.
        tvItem.setCompoundDrawablesWithIntrinsicBounds(null, null, (isExpanded) ? expand : collapse, null);
        
        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // convertView is ignored: a new panel is inflated on every call, which re-points the
        // widget fields at the new panel's controls and reloads their values from storage. Every
        // group position above 2 gets the help panel.
        View view = null;

        switch (groupPosition) {
            case 0:
                view = SystemServices.getLayoutInflater(context)
                        .inflate(R.layout.activity_pref_cat_notify, null);
                appIconBox = (CheckBox)view.findViewById(R.id.cbPrefAppIcon);
                profileBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyProfile);
                notifyAllBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyAll);
                autoSyncBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyAutoSync);
                batteryBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyBattery);
                bluetoothBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyBluetooth);
                deviceAdminBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyDeviceAdmin);
                flightModeBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyFlightMode);
                gpsBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyGps);
                langBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyLang);
                networkBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyNetwork);
                persistentCollapseBox = (CheckBox)view.findViewById(
                        R.id.cbPrefNotifyPersistentCollapse);
                powerBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyPower);
                processorBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyProcessor);
                ringModeBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyRingMode);
                screenBrightnessBox = (CheckBox)view.findViewById(
                        R.id.cbPrefNotifyScreenBrightness);
                screenRotationBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyScreenRotation);
                screenTimeoutBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyScreenTimeout);
                securityBox = (CheckBox)view.findViewById(R.id.cbPrefNotifySecurity);
                volumeBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyVolume);
                usbTetherBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyUsbTether);
                wifiBox = (CheckBox)view.findViewById(R.id.cbPrefNotifyWifi);
                autoCancelSpinner = (CustomSpinner)view.findViewById(R.id.spPrefNotifyAutoCancel);
                persistentCollapseRow = (TableRow)view.findViewById(
                        R.id.trNotifyPersistentCollapse);
                persistentCollapseHeadingRow = (TableRow)view.findViewById(
                        R.id.trNotifyPersistentCollapseHeading);

                // Each box gets its label and stored state before any listener is attached, so
                // these setChecked calls write nothing back.
                appIconBox.setText(R.string.pref_app_icon_desc);
                appIconBox.setChecked(PrefAccessor.isNotifyIcon(context));
                profileBox.setText(R.string.menu_profile);
                profileBox.setChecked(PrefAccessor.isNotifyProfile(context));
                notifyAllBox.setText(R.string.pref_notify_all);
                notifyAllBox.setChecked(PrefAccessor.isNotifyAll(context));
                autoSyncBox.setText(R.string.autosync);
                autoSyncBox.setChecked(PrefAccessor.isNotifyAutosync(context));
                batteryBox.setText(R.string.battery);
                batteryBox.setChecked(PrefAccessor.isNotifyBattery(context));
                bluetoothBox.setText(R.string.bluetooth);
                bluetoothBox.setChecked(PrefAccessor.isNotifyBluetooth(context));
                deviceAdminBox.setText(R.string.device_admin);
                deviceAdminBox.setChecked(PrefAccessor.isNotifyDeviceAdmin(context));
                flightModeBox.setText(R.string.plane);
                flightModeBox.setChecked(PrefAccessor.isNotifyFlightMode(context));
                gpsBox.setText(R.string.gps);
                gpsBox.setChecked(PrefAccessor.isNotifyGps(context));
                langBox.setText(R.string.pref_lang);
                langBox.setChecked(PrefAccessor.isNotifyLang(context));
                networkBox.setText(R.string.mobile_network);
                networkBox.setChecked(PrefAccessor.isNotifyMobileNetwork(context));

                // When isSdkAbove15 is false, the persistent-collapse row and its heading are
                // hidden and the box keeps its layout defaults, though its listener is still
                // attached below.
                if (SdkVersion.isSdkAbove15()) {
                    persistentCollapseBox.setText(R.string.pref_notify_persistent_collapse);
                    persistentCollapseBox.setChecked(PrefAccessor.isNotifyPersistentCollapse(
                            context));
                } else {
                    persistentCollapseRow.setVisibility(View.GONE);
                    persistentCollapseHeadingRow.setVisibility(View.GONE);
                }

                powerBox.setText(R.string.power);
                powerBox.setChecked(PrefAccessor.isNotifyPower(context));
                processorBox.setText(R.string.cpu);
                processorBox.setChecked(PrefAccessor.isNotifyProcessor(context));
                ringModeBox.setText(R.string.view_ringer_mode);
                ringModeBox.setChecked(PrefAccessor.isNotifyRingerMode(context));
                screenBrightnessBox.setText(R.string.view_screen_brightness);
                screenBrightnessBox.setChecked(PrefAccessor.isNotifyScreenBrightness(context));
                screenRotationBox.setText(R.string.screen_orientation);
                screenRotationBox.setChecked(PrefAccessor.isNotifyScreenOrientation(context));
                screenTimeoutBox.setText(R.string.view_screen_timeout);
                screenTimeoutBox.setChecked(PrefAccessor.isNotifyScreenTimeout(context));
                securityBox.setText(R.string.security);
                securityBox.setChecked(PrefAccessor.isNotifySecurity(context));
                usbTetherBox.setText(R.string.usb_tether);
                usbTetherBox.setChecked(PrefAccessor.isNotifyUsbTether(context));
                volumeBox.setText(R.string.view_volume);
                volumeBox.setChecked(PrefAccessor.isNotifyVolume(context));
                wifiBox.setText(R.string.wifi);
                wifiBox.setChecked(PrefAccessor.isNotifyWifi(context));

                // Entry order defines the stored value: index 0 is the please-select prompt and
                // indices 1, 2 and 3 are 10, 15 and 30 seconds. Each label joins the after string,
                // the number and the seconds string.
                List<String> autoCancelArray = new ArrayList<>();
                autoCancelArray.add(context.getString(R.string.please_select));
                autoCancelArray.add(context.getString(R.string.after) + " 10 " +
                        context.getString(R.string.time_seconds));
                autoCancelArray.add(context.getString(R.string.after) + " 15 " +
                        context.getString(R.string.time_seconds));
                autoCancelArray.add(context.getString(R.string.after) + " 30 " +
                        context.getString(R.string.time_seconds));

                ArrayAdapter<String> autoCancelAdapter = new ArrayAdapter<>(context,
                        R.layout.custom_spinner_item, autoCancelArray);
                autoCancelAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

                autoCancelSpinner.setAdapter(autoCancelAdapter);
                // The stored int is used directly as the spinner position, so it has to lie
                // between 0 and 3.
                int normalAutoCancelPos = PrefAccessor.getNormalAutoCancel(context);
                autoCancelSpinner.setSelection(normalAutoCancelPos);

                // Runs before the listeners are attached, so with notify-all on the eighteen
                // sub-boxes are unchecked and disabled without their false states being stored.
                updateNotifySubItems(PrefAccessor.isNotifyAll(context));

                // Because listeners are attached after population, only user changes and later
                // programmatic ones reach checkedChangeListener; updateNotifySubItems from the
                // notify-all branch is one such programmatic change.
                appIconBox.setOnCheckedChangeListener(checkedChangeListener);
                notifyAllBox.setOnCheckedChangeListener(checkedChangeListener);
                autoSyncBox.setOnCheckedChangeListener(checkedChangeListener);
                batteryBox.setOnCheckedChangeListener(checkedChangeListener);
                bluetoothBox.setOnCheckedChangeListener(checkedChangeListener);
                deviceAdminBox.setOnCheckedChangeListener(checkedChangeListener);
                flightModeBox.setOnCheckedChangeListener(checkedChangeListener);
                gpsBox.setOnCheckedChangeListener(checkedChangeListener);
                langBox.setOnCheckedChangeListener(checkedChangeListener);
                networkBox.setOnCheckedChangeListener(checkedChangeListener);
                persistentCollapseBox.setOnCheckedChangeListener(checkedChangeListener);
                powerBox.setOnCheckedChangeListener(checkedChangeListener);
                processorBox.setOnCheckedChangeListener(checkedChangeListener);
                profileBox.setOnCheckedChangeListener(checkedChangeListener);
                ringModeBox.setOnCheckedChangeListener(checkedChangeListener);
                screenBrightnessBox.setOnCheckedChangeListener(checkedChangeListener);
                screenRotationBox.setOnCheckedChangeListener(checkedChangeListener);
                screenTimeoutBox.setOnCheckedChangeListener(checkedChangeListener);
                securityBox.setOnCheckedChangeListener(checkedChangeListener);
                usbTetherBox.setOnCheckedChangeListener(checkedChangeListener);
                volumeBox.setOnCheckedChangeListener(checkedChangeListener);
                wifiBox.setOnCheckedChangeListener(checkedChangeListener);

                // Registering spinner events routes opening and closing through
                // spinnerEventsListener, whose branches react only to the language spinner, so for
                // this spinner they do nothing.
                autoCancelSpinner.setOnItemSelectedListener(itemSelectedListener);
                autoCancelSpinner.setSpinnerEventsListener(spinnerEventsListener);
                break;
            case 1:
                view = SystemServices.getLayoutInflater(context)
                        .inflate(R.layout.activity_pref_cat_theme, null);
                themeSpinner = (CustomSpinner)view.findViewById(R.id.spPrefTheme);

                ArrayList<String> themeArray;

                // The theme label array depends on the SDK level, and the spinner position doubles
                // as the theme id used by PrefAccessor, so both arrays have to list themes in id
                // order.
                if (SdkVersion.isSdkAbove20()) {
                    themeArray =
                        new ArrayList<>(
                            Arrays.asList(context.getResources().getStringArray(
                                R.array.themes_material)));
                } else {
                    themeArray =
                        new ArrayList<>(
                            Arrays.asList(context.getResources().getStringArray(
                                R.array.themes_holo)));
                }

                ArrayAdapter<CharSequence> themeAdapter = new SpinnerAdapter(context, themeArray);
                themeAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
                themeSpinner.setAdapter(themeAdapter);
                // Selected before the listener is attached; the theme branch of
                // itemSelectedListener also ignores a position equal to the stored theme, so
                // restoring it never triggers a reload.
                themeSpinner.setSelection(PrefAccessor.getTheme(context));
                themeSpinner.setOnItemSelectedListener(itemSelectedListener);
                themeSpinner.setSpinnerEventsListener(spinnerEventsListener);
                break;
            case 2:
                view = SystemServices.getLayoutInflater(context)
                        .inflate(R.layout.activity_pref_cat_lang, null);
                localeAutoBox = (CheckBox)view.findViewById(R.id.cbPrefLocaleService);
                langSpinner = (CustomSpinner)view.findViewById(R.id.spPrefLang);
                localeAutoBox.setText(R.string.pref_lang_auto_change);
                localeAutoBox.setChecked(PrefAccessor.isLangAutoChange(context));
                // Fills the spinner with AppState.languageNames and selects the stored language;
                // this relies on langSpinner being assigned just above.
                loadLanguageSpinner();
                localeAutoBox.setOnCheckedChangeListener(checkedChangeListener);
                langSpinner.setOnItemSelectedListener(itemSelectedListener);
                langSpinner.setSpinnerEventsListener(spinnerEventsListener);
                break;
            default:
                view = SystemServices.getLayoutInflater(context)
                        .inflate(R.layout.activity_pref_cat_help, null);
                tipMainBox = (CheckBox)view.findViewById(R.id.cbPrefTipMain);
                tipProfileBox = (CheckBox)view.findViewById(R.id.cbPrefTipProfile);

                tipMainBox.setText(R.string.pref_tip_main);
                // Tip states are read with Preferences.getBoolean2 under the same keys that
                // checkedChangeListener writes.
                tipMainBox.setChecked(Preferences.getBoolean2(context,
                    context.getString(R.string.code_pref_tip_main)));
                tipProfileBox.setText(R.string.pref_tip_profile);
                tipProfileBox.setChecked(Preferences.getBoolean2(context,
                    context.getString(R.string.code_pref_tip_profile)));

                tipMainBox.setOnCheckedChangeListener(checkedChangeListener);
                tipProfileBox.setOnCheckedChangeListener(checkedChangeListener);
                break;
        }

        return view;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * The panel is never selectable as a list item; all interaction goes through the controls
     * inside it.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Only the language spinner reacts to opening and closing; every other spinner passes through
     * both methods unchanged.
     */
    private CustomSpinner.SpinnerEventsListener spinnerEventsListener =
            new CustomSpinner.SpinnerEventsListener() {

                @Override
                public void onSpinnerOpened(Spinner spinner) {
                    // Reloading on open rebuilds the adapter from AppState.languageNames and
                    // reselects the stored language, so the dropdown reflects any change made
                    // since the panel was built.
                    if (langSpinner != null && spinner.getId() == langSpinner.getId()) {
                        loadLanguageSpinner();
                    }
                }

                @Override
                public void onSpinnerClosed(Spinner spinner) {
                    if (langSpinner != null && spinner.getId() == langSpinner.getId()) {
                        // The refresh runs 100 ms later on the thread that created the Handler,
                        // the one delivering the close event. notifyDataSetChanged makes the list
                        // call getChildView again, which inflates new panels and re-points the
                        // widget fields.
                        new Handler().postDelayed(this::notifyAdapterChanged, 100);
                    }
                }

                /**
                 * Notify the parent's Adapter that the underlying data has changed so that any
                 * attached {@link android.widget.AdapterView View's} can refresh themselves.
                 */
                private void notifyAdapterChanged() {
                    notifyDataSetChanged();
                }
            };

    /**
     * Selection listener for the language, notification auto cancel and theme spinners
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id) {
                    // Acts only when the chosen position differs from the index of the stored
                    // code, so re-reporting the current selection changes nothing; setSelection in
                    // loadLanguageSpinner is one source of such a report. Example: with two codes
                    // and the first one stored, picking position 1 stores the second code, while
                    // picking position 0 does nothing.
                    if (langSpinner != null && adapterView.getId() == langSpinner.getId()) {
                        if (indexOfLanguage(PrefAccessor.getLang(context)) != position) {
                            AppState.languageChanged = true;
                            String selLang = null;
                            // A position outside AppState.languageCodes leaves selLang null, and
                            // that null is what gets stored and applied.
                            if (position >= 0 && position < AppState.languageCodes.length) {
                                selLang = AppState.languageCodes[position];
                            }

                            PrefAccessor.setLang(context, selLang);
                            LocaleHelper.setLocaleByName(context, selLang);

                            // The normal notification is shown only when notify-all is on, and it
                            // uses AppState.languageMessage as it stands before the message is
                            // rebuilt below.
                            if(PrefAccessor.isNotifyAll(context)) {
                                NotificationHelper.showNormalNotification(context,
                                        AppState.languageMessage);
                            }

                            NotificationHelper.updateIconNotification(context);
                            NotificationHelper.updatePersistentNotification(context);
                            NotificationHelper.cancelNormalNotification(context);

                            // The display name comes from the spinner's selected item. The
                            // confirmation text is formatted with it only if pref_lang_change has
                            // format characters; otherwise AppState.languageMessage keeps its
                            // previous value.
                            AppState.selectedLanguage =
                                    String.valueOf(adapterView.getSelectedItem());

                            String languageMsg = context.getString(R.string.pref_lang_change);

                            if (StringChecks.hasFormatChars(languageMsg)) {
                                AppState.languageMessage =
                                        String.format(languageMsg, AppState.selectedLanguage);
                            }

                            // The reload comes last, so every preference and AppState field is
                            // already updated when it runs.
                            refresher.reload(context);
                        }
                    } else if (autoCancelSpinner != null &&
                            adapterView.getId() == autoCancelSpinner.getId()) {
                        // The raw position is stored without a change check, so re-reporting
                        // position 2 simply writes 2 again. Notification service handling runs
                        // only when isSdkAtMost25 is true: compact mode starts the notification
                        // service, and otherwise a notification action is sent.
                        Preferences.putInt2(context,
                                context.getString(R.string.code_pref_notify_normal_auto_cancel),
                                position);
                        if (SdkVersion.isSdkAtMost25()) {
                            if (ModeCheckUtils.isCompactMode(context)) {
                                ServiceLauncher.startNotificationService(context);
                            } else {
                                ServiceLauncher.sendNotificationAction(context);
                            }

                            NotificationHelper.updateIconNotification(context);
                            NotificationHelper.updatePersistentNotification(context);
                        }
                    } else if (themeSpinner != null &&
                            adapterView.getId() == themeSpinner.getId()) {
                        // A negative position such as AdapterView.INVALID_POSITION is skipped. A
                        // real change sets AppState.themeChanged, stores the position as the theme
                        // id and reloads. Example: with 0 stored, picking 2 stores theme 2 and
                        // reloads, while picking 0 does nothing.
                        int p = PrefAccessor.getTheme(context);
                        if (position >= 0 && p != position) {
                            AppState.themeChanged = true;
                            PrefAccessor.setTheme(context, position);
                            refresher.reload(context);
                        }
                    }
                }

                // Clearing the selection leaves every stored value as it was.
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };

    /**
     * Checked change listener for the preference check boxes
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Dispatches on view id against the widget fields, checked in a fixed order
                    // with the first match winning, so each box in these layouts needs a distinct
                    // id. A branch whose field is still null is skipped.
                    if (appIconBox != null && compoundButton.getId() == appIconBox.getId()) {
                        // App-icon and persistent-collapse changes affect the notifications
                        // already shown, so both are refreshed after the write.
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_icon),
                                compoundButton.isChecked());
                        NotificationHelper.updateIconNotification(context);
                        NotificationHelper.updatePersistentNotification(context);
                    } else if (persistentCollapseBox != null && compoundButton.getId() ==
                            persistentCollapseBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_persistent_collapse),
                                compoundButton.isChecked());
                        NotificationHelper.updateIconNotification(context);
                        NotificationHelper.updatePersistentNotification(context);
                    } else if (localeAutoBox != null && compoundButton.getId() ==
                            localeAutoBox.getId()) {
                        // Turning auto-change on starts the locale service and adopts the system
                        // locale when its string form differs, ignoring case, from the stored
                        // language. Turning it off only stops the service and leaves the stored
                        // language alone. Example: stored "X" with system "x" counts as equal, so
                        // nothing changes and there is no reload.
                        boolean b = compoundButton.isChecked();
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_lang_auto_change), b);

                        boolean langChanged = false;

                        if (b) {
                            ServiceLauncher.startLocaleService(context);

                            String sysLang = String.valueOf(LocaleHelper.getSystemLocale());
                            String curLanguage = PrefAccessor.getLang(context);
                            if (!sysLang.equalsIgnoreCase(curLanguage)) {
                                PrefAccessor.setLang(context, sysLang);
                                LocaleHelper.setLocaleByName(context, sysLang);
                                langChanged = true;
                            }

                        } else {
                            ServiceLauncher.stopLocaleService(context);
                        }

                        NotificationHelper.updateIconNotification(context);
                        NotificationHelper.updatePersistentNotification(context);

                        // The reload happens only when the language actually changed, and only
                        // after the notifications have been refreshed.
                        if (langChanged) {
                            refresher.reload(context);
                        }
                    } else if (profileBox != null && compoundButton.getId() == profileBox.getId()) {
                        // The profile box only stores its state; updateNotifySubItems never
                        // touches it.
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_profile),
                                compoundButton.isChecked());
                    } else if (notifyAllBox != null && compoundButton.getId() ==
                            notifyAllBox.getId()) {
                        // Turning notify-all on clears and disables the eighteen sub-boxes. Their
                        // listener is attached by then, so each box that was checked also stores
                        // false through its own branch. Turning it off re-enables them and leaves
                        // their states as they are.
                        boolean b = compoundButton.isChecked();
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_all), b);
                        updateNotifySubItems(b);
                    } else if (autoSyncBox != null && compoundButton.getId() ==
                            autoSyncBox.getId()) {
                        // From here down to the wifi branch, each per-feature branch only stores
                        // the box's checked state under its own key, with no notification refresh.
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_autosync),
                                compoundButton.isChecked());
                    } else if (batteryBox != null && compoundButton.getId() == batteryBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_battery),
                                compoundButton.isChecked());
                    } else if (bluetoothBox != null && compoundButton.getId() ==
                            bluetoothBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_bluetooth),
                                compoundButton.isChecked());
                    } else if (deviceAdminBox != null && compoundButton.getId() ==
                            deviceAdminBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_device_admin),
                                compoundButton.isChecked());
                    } else if (flightModeBox != null && compoundButton.getId() ==
                            flightModeBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_flight_mode),
                                compoundButton.isChecked());
                    } else if (gpsBox != null && compoundButton.getId() == gpsBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_gps),
                                compoundButton.isChecked());
                    } else if (langBox != null && compoundButton.getId() == langBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_lang),
                                compoundButton.isChecked());
                    } else if (networkBox != null && compoundButton.getId() ==
                            networkBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_mobile_network),
                                compoundButton.isChecked());
                    } else if (powerBox != null && compoundButton.getId() == powerBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_power),
                                compoundButton.isChecked());
                    } else if (processorBox != null && compoundButton.getId() ==
                            processorBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_processor),
                                compoundButton.isChecked());
                    } else if (ringModeBox != null && compoundButton.getId() ==
                            ringModeBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_ringer_mode),
                                compoundButton.isChecked());
                    } else if (screenBrightnessBox != null && compoundButton.getId() ==
                            screenBrightnessBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_screen_brightness),
                                compoundButton.isChecked());
                    } else if (screenRotationBox != null && compoundButton.getId() ==
                            screenRotationBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_screen_orientation),
                                compoundButton.isChecked());
                    } else if (screenTimeoutBox != null && compoundButton.getId() ==
                            screenTimeoutBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_screen_timeout),
                                compoundButton.isChecked());
                    } else if (securityBox != null && compoundButton.getId() ==
                            securityBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_security),
                                compoundButton.isChecked());
                    } else if (usbTetherBox != null && compoundButton.getId() ==
                            usbTetherBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_usb_tether),
                                compoundButton.isChecked());
                    } else if (volumeBox != null && compoundButton.getId() == volumeBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_volume),
                                compoundButton.isChecked());
                    } else if (wifiBox != null && compoundButton.getId() == wifiBox.getId()) {
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_notify_wifi),
                                compoundButton.isChecked());
                    } else if (tipMainBox != null && compoundButton.getId() ==
                            tipMainBox.getId()) {
                        // Toggling either tip box resets AppState.tipsVisible to false and
                        // AppState.tipIndex to 0 before the new state is stored.
                        AppState.tipsVisible = false;
                        AppState.tipIndex = 0;
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_tip_main),
                                compoundButton.isChecked());
                    } else if (tipProfileBox != null && compoundButton.getId() ==
                            tipProfileBox.getId()) {
                        AppState.tipsVisible = false;
                        AppState.tipIndex = 0;
                        Preferences.putBoolean2(context,
                                context.getString(R.string.code_pref_tip_profile),
                                compoundButton.isChecked());
                    }
                }
            };

    /**
     * When value is true the sub-boxes are unchecked first and then disabled; when it is false
     * they are only enabled. This needs the notifications panel to have been built, because every
     * field is used without a null check.
     */
    private void updateNotifySubItems(boolean value) {
        if (value) {
            uncheckNotifyItems();
        }

        setNotifyItemsEnabled(!value);
    }

    /**
     * Returns the index of the first language code matching the given code, or 0 if none matches
     */
    private static int indexOfLanguage(String code) {
        // Each entry of AppState.languageCodes is tested with String.matches, which treats code as
        // a regular expression that must match the whole entry. Null, empty or blank input and no
        // match all give 0, so index 0 doubles as the fallback. Example: a code equal to the third
        // entry gives 2.
        int idx = 0;

        if (code != null && code.trim().length() > 0) {
            for (String iso : AppState.languageCodes) {
                if (iso.matches(code)) {
                    return idx;
                } else {
                    idx++;
                }
            }
        }

        return 0;
    }

    private void loadLanguageSpinner() {
        // A new SpinnerAdapter is built from a copy of AppState.languageNames on each call. The
        // names must follow the same order as AppState.languageCodes, because the selected index
        // comes from indexOfLanguage over the codes.
        ArrayList<String> lanArray = new ArrayList<>(Arrays.asList(AppState.languageNames));

        ArrayAdapter<CharSequence> langAdapter = new SpinnerAdapter(context, lanArray);
        langAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        langSpinner.setAdapter(langAdapter);
        langSpinner.setSelection(indexOfLanguage(PrefAccessor.getLang(context)));
    }

    private void uncheckNotifyItems() {
        // Covers only the eighteen per-feature boxes, so app-icon, profile, notify-all and
        // persistent-collapse keep their states. Once listeners are attached, each box that goes
        // from checked to unchecked writes false.
        autoSyncBox.setChecked(false);
        batteryBox.setChecked(false);
        bluetoothBox.setChecked(false);
        deviceAdminBox.setChecked(false);
        flightModeBox.setChecked(false);
        gpsBox.setChecked(false);
        langBox.setChecked(false);
        networkBox.setChecked(false);
        powerBox.setChecked(false);
        processorBox.setChecked(false);
        ringModeBox.setChecked(false);
        screenBrightnessBox.setChecked(false);
        screenRotationBox.setChecked(false);
        screenTimeoutBox.setChecked(false);
        securityBox.setChecked(false);
        usbTetherBox.setChecked(false);
        volumeBox.setChecked(false);
        wifiBox.setChecked(false);
    }

    private void setNotifyItemsEnabled(boolean enable) {
        // Covers the same eighteen boxes as uncheckNotifyItems; app-icon, profile, notify-all and
        // persistent-collapse are never enabled or disabled here.
        autoSyncBox.setEnabled(enable);
        batteryBox.setEnabled(enable);
        bluetoothBox.setEnabled(enable);
        deviceAdminBox.setEnabled(enable);
        flightModeBox.setEnabled(enable);
        gpsBox.setEnabled(enable);
        langBox.setEnabled(enable);
        networkBox.setEnabled(enable);
        powerBox.setEnabled(enable);
        processorBox.setEnabled(enable);
        ringModeBox.setEnabled(enable);
        screenBrightnessBox.setEnabled(enable);
        screenRotationBox.setEnabled(enable);
        screenTimeoutBox.setEnabled(enable);
        securityBox.setEnabled(enable);
        volumeBox.setEnabled(enable);
        usbTetherBox.setEnabled(enable);
        wifiBox.setEnabled(enable);
    }
}
