package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import au.com.lorsaro.droidset.receiver.ProfileReceiver;
import au.com.lorsaro.droidset.service.AudioService;
import au.com.lorsaro.droidset.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tree.ToolbarActivity;
import tree.ProfileDatabase;
import tree.DialogHelper;
import tree.ProfileAlarms;
import tree.AudioHelper;
import tree.DeviceInfo;
import tree.TelephonyNetworkUtils;
import tree.DisplaySettings;
import tree.SettingsLauncher;
import tree.VibratorCheck;
import tree.AppState;
import tree.DrawableUtils;
import tree.ActivityGuard;
import tree.ResultCallback;
import tree.LogUtil;
import tree.ToastHolder;
import tree.NotificationHelper;
import tree.Preferences;
import tree.PrefAccessor;
import tree.PermissionHelper;
import tree.IntegrityChecker;
import tree.SystemServices;
import tree.ServiceLauncher;
import tree.TaskRunner2;
import tree.ProfileTask;
import tree.ThemeHelper;
import tree.FormatUtils;
import tree.LinkOpener;
import tree.SdkVersion;
import tree.StringChecks;
import tree.ActivityReloader;
import tree.SpinnerAdapter;

/**
 * This {@link Activity} is for user to save profiles with personal presets.
 */
public class ProfileActivity extends ToolbarActivity implements ResultCallback
{

    final private String TAG = "ProfileActivity";

    // Position of invalid selection to spinner
    private final int INVALID_POSITION = -1;

    /**
     * Returned by findProfileId when no row matches. ERROR_CODE shares the value -1 but is only
     * compared with action modes.
     */
    private final int INVALID_ID = -1;

    // Error code for identifying operation error
    private final int ERROR_CODE = -1;

    // Action code for profile confirmation
    private final int ACTION_NEW = 1;
    private final int ACTION_SAVE = 2;
    private final int ACTION_RENAME = 3;
    private final int ACTION_DELETE = 4;
    private final int ACTION_CANCEL = 5;

    // Activity execution tracking
    private ActivityGuard activityTracker = ActivityGuard.getInstance();

    // Database helper for the profile records
    private final ProfileDatabase database = new ProfileDatabase(this);

    // Permission checking for the network option
    private final PermissionHelper permissionHelper = new PermissionHelper();

    // Permissions required by the network option
    private final String[] permissionList = new String[]{"android.permission.READ_PHONE_STATE"};

    /**
     * Set in onCreate; the listeners and the sound adapter read it afterwards.
     */
    Context context;

    // Keys for passing saved instances
    private final String KEY_PROFILE = "profile";
    private final String KEY_1 = "field1";
    private final String KEY_2 = "field2";
    private final String KEY_3 = "field3";
    private final String KEY_4 = "field4";
    private final String KEY_5 = "field5";
    private final String KEY_6 = "field6";
    private final String KEY_7 = "field7";
    private final String KEY_8 = "field8";
    private final String KEY_9 = "field9";
    private final String KEY_10 = "field10";
    private final String KEY_11 = "field11";
    private final String KEY_12 = "field12";
    private final String KEY_13 = "field13";
    private final String KEY_14 = "field14";
    private final String KEY_15 = "field15";
    private final String KEY_16 = "field16";
    private final String KEY_17 = "field17";
    private final String KEY_18 = "field18";
    private final String KEY_19 = "field19";
    private final String KEY_20 = "field20";
    private final String KEY_21 = "field21";
    private final String KEY_22 = "field22";
    private final String KEY_23 = "field23";

    // Variables for dialogs, menus and layouts
    private AlertDialog  dialog;
    private Drawable     cancelIcon, deleteIcon, newIcon, editIcon, saveIcon;
    private String       selectedProfile = null;
    private TableLayout  mainTable;

    // Auto checkboxes
    private CheckBox autoBrightnessBox, autoSyncBox;

    // Checkboxes
    private CheckBox bluetoothBox, networkBox, orientationBox, planeBox, repeatBox, wifiBox;

    // Profile spinner
    private CustomSpinner profileSpinner;

    // Sound spinners
    private CustomSpinner ringModeSpinner, screenTimeoutSpinner, systemSpinner, themeSpinner;

    // Schedule text and time picker views
    private TextView      scheduleInfoText;
    private TimePicker    schedulePicker;

    // System volume SeekBar views
    private SeekBar alarmSeekBar, mediaSeekBar, notificationSeekBar, ringtoneSeekBar,
            systemSeekBar, voiceSeekBar;

    // Volume SeekBar enablers
    private TextView notificationLabel, systemLabel;

    // Volume SeekBar title views
    private TextView alarmProgressText, mediaProgressText, notificationProgressText,
            ringtoneProgressText, voiceProgressText, systemProgressText;

    // SeekBar views
    private SeekBar brightnessSeekBar;

    // SeekBar value text views
    private TextView brightnessProgressText;

    // Text views
    private TextView systemCommandText;

    // Saved flags for disabled auto-fields
    private boolean savedBluetooth = false;
    /**
     * Box states remembered when airplane is checked, so unchecking airplane can turn those boxes
     * back on.
     */
    private boolean savedNetwork = false;
    private boolean savedWifi = false;

    // Whether profileReceiver is currently registered
    private boolean receiverRegistered = false;

    // Layout re-draw tracking
    private final ActivityReloader configHelper = new ActivityReloader();

    /**
     * The tracker is pointed at this instance again before configHelper reloads the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        activityTracker.activity = this;
        configHelper.reload(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set Theme before calling onCreate and setContentView
        ThemeHelper.applyTheme(this, 0);
        // findViewById below returns the views only if super.onCreate has set the content view;
        // nothing in this method sets it.
        super.onCreate(savedInstanceState);

        // Run the integrity check
        IntegrityChecker.scheduleIntegrityCheck(this);

        // Save the name of the activity
        AppState.currentActivityName = getClass().getSimpleName();

        context = this;

        // Start activity tracking
        activityTracker.activity = this;
        // Reset the screen and tip state
        AppState.profileScreenActive = true;
        // Restarting the tips from step 0 on every creation of the screen.
        AppState.tipsDismissed = false;
        AppState.tipIndex = 0;

        // Assigns all of the views
        mainTable             = findViewById(R.id.tlMain);
        autoSyncBox           = findViewById(R.id.cbAutoSync);
        bluetoothBox          = findViewById(R.id.cbBluetooth);
        networkBox            = findViewById(R.id.cbNetwork);
        orientationBox        = findViewById(R.id.cbOrientation);
        planeBox              = findViewById(R.id.cbPlane);
        repeatBox             = findViewById(R.id.cbRepeat);
        wifiBox               = findViewById(R.id.cbWifi);
        profileSpinner         = findViewById(R.id.spProfile);
        ringModeSpinner       = findViewById(R.id.spRingmode);
        screenTimeoutSpinner  = findViewById(R.id.spScreenTimeout);
        systemCommandText     = findViewById(R.id.tvSystemCommand);
        systemSpinner         = findViewById(R.id.spSystem);
        themeSpinner          = findViewById(R.id.spTheme);
        scheduleInfoText      = findViewById(R.id.tvScheduleInfo);
        schedulePicker        = findViewById(R.id.tpSchedule);
        // The 24-hour view matches the HHmm time code used for clash checks.
        schedulePicker.setIs24HourView(true);
        alarmSeekBar          = findViewById(R.id.sbAlarm);
        mediaSeekBar          = findViewById(R.id.sbMedia);
        notificationSeekBar   = findViewById(R.id.sbNotification);
        ringtoneSeekBar       = findViewById(R.id.sbRingtone);
        systemSeekBar         = findViewById(R.id.sbSystem);
        voiceSeekBar          = findViewById(R.id.sbVoice);
        // Ringtone and voice volumes need a SIM; without one their sliders stay disabled.
        ringtoneSeekBar.setEnabled(!TelephonyNetworkUtils.isSimAbsent(this));
        voiceSeekBar.setEnabled(!TelephonyNetworkUtils.isSimAbsent(this));
        alarmProgressText        = findViewById(R.id.tvAlarmProgress);
        mediaProgressText        = findViewById(R.id.tvMediaProgress);
        notificationLabel        = findViewById(R.id.tvNotification);
        notificationProgressText = findViewById(R.id.tvNotificationProgress);
        ringtoneProgressText     = findViewById(R.id.tvRingtoneProgress);
        systemLabel              = findViewById(R.id.tvSystem);
        systemProgressText       = findViewById(R.id.tvSystemProgress);
        voiceProgressText        = findViewById(R.id.tvVoiceProgress);
        autoBrightnessBox        = findViewById(R.id.cbAutoBrightness);
        autoBrightnessBox.setChecked(DisplaySettings.isAutoBrightness(this));
        brightnessSeekBar        = findViewById(R.id.sbBrightness);
        brightnessProgressText   = findViewById(R.id.tvBrightnessProgress);

        // Populate the theme spinner
        final List<String> themeChoices = new ArrayList<>();
        // "Please select" sits at index 0, so theme position 0 means no theme was chosen.
        themeChoices.add(getString(R.string.please_select));
        if(SdkVersion.isSdkAbove20())
        {
            themeChoices.addAll(
                    Arrays.asList(getResources().getStringArray(R.array.themes_material)));
        }
        else
        {
            themeChoices.addAll(
                    Arrays.asList(getResources().getStringArray(R.array.themes_holo)));
        }

        final ArrayAdapter<CharSequence> themeAdapter = new SpinnerAdapter(context, themeChoices);
        themeAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);

        // Build the array of choices for sound option
        final List<String> soundChoices = new ArrayList<>();
        // Which ring mode list is used depends on the vibrator, so a stored ring mode position is
        // read against that list.
        if(hasVibrator())
        {
            soundChoices.addAll(
                    Arrays.asList(getResources().getStringArray(R.array.ringer_mode_with_vibrator)));
        }
        else
        {
            soundChoices.addAll(
                    Arrays.asList(
                            getResources().getStringArray(R.array.ringer_mode_without_vibrator)));
        }

        // Attach choices to the sound spinner
        final ArrayAdapter<CharSequence> soundAdapter = new SpinnerAdapter(this, soundChoices) {
            @Override
            public boolean isEnabled(int position)
            {
                // On API 23 without system access, positions 3 and 4 of the vibrator list cannot
                // be picked. applyRingModeFromSystem selects exactly those positions.
                if(SdkVersion.isSdkEquals23() && !AppState.isRooted && hasVibrator())
                {
                    return position != 3 && position != 4;
                }

                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                // Set the disabled item text color where the options are not allowed
                if(SdkVersion.isSdkEquals23() && !AppState.isRooted)
                {
                    // In the restricted case only positions 3 and 4 are tinted; the other rows
                    // keep the adapter's own colour.
                    if(hasVibrator())
                    {
                        if(position == 3 || position == 4)
                        {
                            // Set the disable item text color
                            DrawableUtils.tintText(context, tv, false);
                        }
                    }
                }
                else
                {
                    // Set the enabled item text color
                    DrawableUtils.tintText(context, tv, true);
                }
                return view;
            }
        };
        soundAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        ringModeSpinner.setAdapter(soundAdapter);

        // Build the array of screen timeout option choices
        final List<String> screenTimeoutChoices = new ArrayList<>();
        // Screen timeout is stored as a spinner position, so this order is part of the saved data,
        // and inserting or reordering entries changes what existing profiles mean. The listener
        // ignores position 0.
        screenTimeoutChoices.add(getString(R.string.please_select));
        screenTimeoutChoices.add(getString(R.string.screen_timeout_never_expire));
        screenTimeoutChoices.add("15 " + getString(R.string.time_seconds));
        screenTimeoutChoices.add("30 " + getString(R.string.time_seconds));
        screenTimeoutChoices.add("1 " + getString(R.string.time_minute));
        screenTimeoutChoices.add("2 " + getString(R.string.time_minutes));
        screenTimeoutChoices.add("5 " + getString(R.string.time_minutes));
        screenTimeoutChoices.add("10 " + getString(R.string.time_minutes));
        screenTimeoutChoices.add("30 " + getString(R.string.time_minutes));
        screenTimeoutChoices.add("1 " + getString(R.string.time_hour));

        // Attach choices to screen timeout options spinner
        final ArrayAdapter<CharSequence> screenTimeoutAdapter =
                new SpinnerAdapter(this, screenTimeoutChoices);
        screenTimeoutAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        screenTimeoutSpinner.setAdapter(screenTimeoutAdapter);

        // Attach choices to the system spinner
        final List<String> systemChoices = new ArrayList<>();
        if(AppState.isRooted)
        {
            systemChoices.addAll(
                    Arrays.asList(getResources().getStringArray(R.array.systems)));
        }
        else
        {
            systemChoices.addAll(
                    Arrays.asList(getResources().getStringArray(R.array.not_available)));
        }

        final ArrayAdapter<CharSequence> systemAdapter = new SpinnerAdapter(this, systemChoices);
        systemAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        systemSpinner.setAdapter(systemAdapter);

        // Make sure that system sounds is disabled without system access
        systemCommandText.setEnabled(AppState.isRooted);
        systemSpinner.setEnabled(AppState.isRooted);

        // Set up listeners for monitoring settings components
        autoBrightnessBox.setOnCheckedChangeListener(checkedListener);
        autoSyncBox.setOnCheckedChangeListener(checkedListener);
        bluetoothBox.setOnCheckedChangeListener(checkedListener);
        networkBox.setOnCheckedChangeListener(checkedListener);
        orientationBox.setOnCheckedChangeListener(checkedListener);
        planeBox.setOnCheckedChangeListener(checkedListener);
        repeatBox.setOnCheckedChangeListener(checkedListener);
        wifiBox.setOnCheckedChangeListener(checkedListener);
        alarmSeekBar.setOnSeekBarChangeListener(seekBarListener);
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        mediaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        notificationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        ringtoneSeekBar.setOnSeekBarChangeListener(seekBarListener);
        systemSeekBar.setOnSeekBarChangeListener(seekBarListener);
        voiceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        ringtoneSeekBar.setOnSeekBarChangeListener(seekBarListener);
        profileSpinner.setOnItemSelectedListener(itemSelectedListener);
        ringModeSpinner.setOnItemSelectedListener(itemSelectedListener);
        screenTimeoutSpinner.setOnItemSelectedListener(itemSelectedListener);
        systemSpinner.setOnItemSelectedListener(itemSelectedListener);
        themeSpinner.setOnItemSelectedListener(itemSelectedListener);
        schedulePicker.setOnTimeChangedListener(timeListener);

        // Set volume value receiver from the service
        final IntentFilter intentFilter = new IntentFilter(AudioService.class.getName());
        // Registered here, unregistered in onStop and registered again in onStart.
        registerReceiver(profileReceiver, intentFilter);
        receiverRegistered = true;

        // Fetch all existing profile names
        List<String> profiles = queryProfileNames();
        // Saved profiles are loaded only when no creation is in progress. Otherwise the table is
        // visible only while creating, and the spinner shows just the pending name.
        if(profiles.size() > 0 && !AppState.creatingProfile)
        {
            // Show the main table layout
            setVisible(mainTable, true);
            // Populate the spinner with saved profiles
            populateProfiles(profiles);
            // Set profile spinner to the selected position from preferences
            if(restoreSelectionPosition() >= 0 && restoreSelectionPosition() < profiles.size())
            {
                // The stored position defaults to -1 and is range-checked because the profile list
                // may have shrunk since it was saved.
                profileSpinner.setSelection(restoreSelectionPosition());
            }
            // Now load all the profile data
            loadProfile();
            // Save the selected profile state as per UI
            saveToState();
            // Save the currently loaded profile
            AppState.pendingProfileName = profiles.get(0);
        }
        else
        {
            // Show the main table layout only while a profile is being created
            setVisible(mainTable, AppState.creatingProfile);
            // Populate profile spinner with non-saved profile name
            if(AppState.pendingProfileName != null)
            {
                profiles = new ArrayList<>();
                profiles.add(AppState.pendingProfileName);
                populateProfiles(profiles);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(!savedInstanceState.isEmpty())
        {
            // Restore selected profile and selection position
            selectedProfile = savedInstanceState.getString(KEY_PROFILE);
            // selectProfile keeps a non-null selectedProfile, so the bundled name set just above
            // is kept; it is filled from the spinner only when the bundle held null.
            selectProfile(profileSpinner.getSelectedItemPosition());
            // Restore the states from the saved instance
            setScheduleHour(savedInstanceState.getInt(KEY_2));
            setScheduleMinute(savedInstanceState.getInt(KEY_3));
            repeatBox.setChecked(savedInstanceState.getBoolean(KEY_4));
            themeSpinner.setSelection(savedInstanceState.getInt(KEY_5));
            final boolean wifiChecked = savedInstanceState.getBoolean(KEY_6);
            wifiBox.setChecked(wifiChecked);
            final boolean networkChecked = savedInstanceState.getBoolean(KEY_7);
            networkBox.setChecked(networkChecked);
            final boolean bluetoothChecked = savedInstanceState.getBoolean(KEY_9);
            bluetoothBox.setChecked(bluetoothChecked);
            orientationBox.setChecked(savedInstanceState.getBoolean(KEY_10));
            ringModeSpinner.setSelection(savedInstanceState.getInt(KEY_11));
            alarmSeekBar.setProgress(savedInstanceState.getInt(KEY_12));
            mediaSeekBar.setProgress(savedInstanceState.getInt(KEY_13));
            ringtoneSeekBar.setProgress(savedInstanceState.getInt(KEY_14));
            voiceSeekBar.setProgress(savedInstanceState.getInt(KEY_15));
            notificationSeekBar.setProgress(savedInstanceState.getInt(KEY_16));
            systemSeekBar.setProgress(savedInstanceState.getInt(KEY_17));
            autoBrightnessBox.setChecked(savedInstanceState.getBoolean(KEY_18));
            brightnessSeekBar.setProgress(savedInstanceState.getInt(KEY_19));
            screenTimeoutSpinner.setSelection(savedInstanceState.getInt(KEY_20));
            systemSpinner.setSelection(savedInstanceState.getInt(KEY_21));
            autoSyncBox.setChecked(savedInstanceState.getBoolean(KEY_22));
            planeBox.setChecked(savedInstanceState.getBoolean(KEY_23));
            // Set after every box has been restored, so these flags hold the bundled states
            // whatever checkedListener recorded while planeBox was being restored.
            savedWifi = wifiChecked;
            savedNetwork = networkChecked;
            savedBluetooth = bluetoothChecked;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Store the selected profile, position and scheduled time to the instance state
        savedInstanceState.putString(KEY_PROFILE, selectedProfile);
        // Each key must pair with the same key and type in onRestoreInstanceState. The values come
        // from the AppState holders that the listeners keep, not from the views.
        savedInstanceState.putInt(KEY_2, AppState.scheduleHour);
        savedInstanceState.putInt(KEY_3, AppState.scheduleMinute);
        // Store the states of the profile layout widgets to the instance state
        savedInstanceState.putBoolean(KEY_4, AppState.repeat);
        savedInstanceState.putInt(KEY_5, AppState.theme);
        savedInstanceState.putBoolean(KEY_6, AppState.wifi);
        savedInstanceState.putBoolean(KEY_7, AppState.network);
        savedInstanceState.putBoolean(KEY_9, AppState.bluetooth);
        savedInstanceState.putBoolean(KEY_10, AppState.orientation);
        savedInstanceState.putInt(KEY_11, AppState.ringMode);
        savedInstanceState.putInt(KEY_12, AppState.alarmVolume);
        savedInstanceState.putInt(KEY_13, AppState.mediaVolume);
        savedInstanceState.putInt(KEY_14, AppState.ringtoneVolume);
        savedInstanceState.putInt(KEY_15, AppState.voiceVolume);
        savedInstanceState.putInt(KEY_16, AppState.notificationVolume);
        savedInstanceState.putInt(KEY_17, AppState.systemVolume);
        savedInstanceState.putBoolean(KEY_18, AppState.autoBrightness);
        savedInstanceState.putInt(KEY_19, AppState.brightness);
        savedInstanceState.putInt(KEY_20, AppState.screenTimeout);
        savedInstanceState.putInt(KEY_21, AppState.systemSound);
        savedInstanceState.putBoolean(KEY_22, AppState.autoSync);
        savedInstanceState.putBoolean(KEY_23, AppState.airplane);

        // Save the instance
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == R.id.menu_cancel)
        {
            confirmAction(getString(R.string.prof_cancel_confirm), ACTION_CANCEL);
            return true;
        }
        else if (id == R.id.menu_delete)
        {
            confirmAction(getString(R.string.prof_delete_confirm), ACTION_DELETE);
            return true;
        }
        else if (id == R.id.menu_new)
        {
            showProfileDialog(ACTION_NEW);
            return true;
        }
        else if (id == R.id.menu_rename)
        {
            showProfileDialog(ACTION_RENAME);
            return true;
        }
        else if (id == R.id.menu_save)
        {
            // This flag tracks whether a profile that has schedule is at the same time
            boolean hasConflictSchedule = false;
            // Verify that the scheduled time are not conflict with other profiles
            if(profileSpinner.getSelectedItem() != null)
            {
                // The time code is parsed as an int, which drops leading zeros: 09:05 gives "0905"
                // and then 905.
                hasConflictSchedule = isProfileAt(
                        String.valueOf(profileSpinner.getSelectedItem()),
                        Integer.parseInt(getScheduleTimeCode()));
            }
            // Indicate clashing time code to user and prompt an action
            if(hasConflictSchedule)
            {
                showPopupOfSchedule();
                // Returning false ends the save with nothing written; the popup reports the clash.
                return false;
            }
            // On API 23+ the save is abandoned until Do Not Disturb access is granted, and the
            // user has to press save again afterwards.
            if(SdkVersion.isSdkAbove22()
                    && !NotificationHelper.hasNotificationPolicyAccess(this))
            {
                // Open settings to allow do-not-disturb permission
                SettingsLauncher.openNotificationPolicySettings(this);
                return false;
            }

            try
            {
                // If profile exists, update the profile, else insert a new one
                final boolean profileExists = hasProfile(String.valueOf(getSelectedProfile()));
                // Existence is looked up by the spinner selection, the name stored first in the
                // JSON array that the UPDATE below matches.
                final JSONArray profileJson = buildProfileJson();
                SQLiteDatabase writableDatabase = null;
                try
                {
                    // An empty array means no profile was selected, and nothing is written.
                    if(profileJson.length() > 0)
                    {
                        writableDatabase = database.getWritableDatabase();
                        if(profileExists)
                        {
                            writableDatabase.update("Profiles",
                                    ProfileDatabase.contentValuesFromJson(profileJson), "Profile= ?",
                                    new String[]{ProfileDatabase.profileNameFromJson(profileJson)});
                        }
                        else
                        {
                            writableDatabase.insert("Profiles", "ID",
                                    ProfileDatabase.contentValuesFromJson(profileJson));
                        }
                    }
                }
                catch(SQLiteException e)
                {
                    // A failed write is only logged. The spinner refresh and alarm scheduling
                    // below still run, and findProfileId then decides whether an alarm is set.
                    LogUtil.log("SQLiteException: " + e.fillInStackTrace());
                }
                finally
                {
                    if(writableDatabase != null && writableDatabase.isOpen())
                    {
                        writableDatabase.close();
                    }
                }

                // Show the saved profile, first check if a profile is newly created
                int currentPos;
                // A new profile was appended last to the spinner list before saving, so its
                // remembered index is used. After repopulating from the database, the selection is
                // made both before and after loadProfile, because restoreProfileName may reset it
                // to 0 when only one profile exists.
                if (AppState.creatingProfile)
                {
                    currentPos = AppState.newProfilePosition;
                }
                else
                {
                    // Get the current selected profile spinner position
                    currentPos = profileSpinner.getSelectedItemPosition();
                }

                // Save the new profile after updating the profile
                AppState.creatingProfile = false;
                // Populate the profile list from database
                populateProfiles(queryProfileNames());
                // Select the profile
                selectProfile(currentPos);
                // Load the profile settings
                loadProfile();
                // Keep the previous selection
                selectProfile(currentPos);
                // Save the current state of the UI
                saveToState();
                // Result dialog of the operation
                showResultDialog(ACTION_SAVE);
                // Ensure that profile spinner is enabled
                profileSpinner.setEnabled(true);
                // Refresh the options menu
                supportInvalidateOptionsMenu();

                // Retrieve the profile id from the database
                final int profileId = findProfileId();
                // Update and attach a new alarm intent to the profile
                if (profileId != INVALID_ID)
                {
                    // 21 entries in the column order loadProfile reads: ID, name, schedule millis,
                    // repeat, theme, wifi, network, bluetooth, orientation, ring mode, the alarm,
                    // media, ringtone, voice, notification and system volumes, brightness, screen
                    // timeout, system sound, auto sync and airplane. Booleans are "-1" or "0", and
                    // brightness is "-1" when auto is checked. The schedule uses today's date at
                    // the picked hour and minute, so an earlier time yields a past instant.
                    final List<String> settings = new ArrayList<>();
                    // Save the selected profile ID
                    settings.add(String.valueOf(profileId));
                    // Save the profile name
                    settings.add(String.valueOf(getSelectedProfile()));
                    // Save the selected schedule time
                    settings.add(String.valueOf(getScheduleCalendar().getTime().getTime()));
                    // Save the repeat checkbox selection
                    settings.add(toSettingValue(repeatBox.isChecked()));
                    // Save the theme spinner selection
                    settings.add(String.valueOf(themeSpinner.getSelectedItemPosition()));
                    // Save the wifi checkbox selection
                    settings.add(toSettingValue(wifiBox.isChecked()));
                    // Save the network checkbox selection
                    settings.add(toSettingValue(networkBox.isChecked()));
                    // Save the bluetooth checkbox selection
                    settings.add(toSettingValue(bluetoothBox.isChecked()));
                    // Save the orientation checkbox selection
                    settings.add(toSettingValue(orientationBox.isChecked()));
                    // Save the ring mode spinner selection position
                    settings.add(String.valueOf(ringModeSpinner.getSelectedItemPosition()));
                    // Save the alarm volume progress
                    settings.add(String.valueOf(alarmSeekBar.getProgress()));
                    // Save the media volume progress
                    settings.add(String.valueOf(mediaSeekBar.getProgress()));
                    // Save the ringtone volume progress
                    settings.add(String.valueOf(ringtoneSeekBar.getProgress()));
                    // Save the voice volume progress
                    settings.add(String.valueOf(voiceSeekBar.getProgress()));
                    // Save the notification volume progress
                    settings.add(String.valueOf(notificationSeekBar.getProgress()));
                    // Save the system volume progress
                    settings.add(String.valueOf(systemSeekBar.getProgress()));
                    // Save the brightness progress
                    if(autoBrightnessBox.isChecked())
                    {
                        settings.add(toSettingValue(autoBrightnessBox.isChecked()));
                    }
                    else
                    {
                        settings.add(String.valueOf(brightnessSeekBar.getProgress()));
                    }
                    // Save the screen timeout spinner selection position
                    settings.add(String.valueOf(screenTimeoutSpinner.getSelectedItemPosition()));
                    // Save the system spinner selection position
                    settings.add(String.valueOf(systemSpinner.getSelectedItemPosition()));
                    // Save the auto sync checkbox selection
                    settings.add(toSettingValue(autoSyncBox.isChecked()));
                    // Save the airplane checkbox selection
                    settings.add(toSettingValue(planeBox.isChecked()));

                    // Now schedule the alarms with the saved settings
                    ProfileAlarms.scheduleProfile(this, settings);
                }

            }
            catch(Exception e)
            {
                // Reset the interactive flag
                AppState.creatingProfile = false;
                // Any failure skips the remaining refresh and alarm steps; the save item is still
                // disabled below.
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }

            // Disable save after selecting the option
            item.setEnabled(false);

            return true;
        }
        else if (id == R.id.menu_help)
        {
            // Display online User Manual site
            LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_profile));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Fetch options from the menu
        final MenuItem cancel = menu.findItem(R.id.menu_cancel);
        final MenuItem delete = menu.findItem(R.id.menu_delete);
        final MenuItem create = menu.findItem(R.id.menu_new);
        final MenuItem rename = menu.findItem(R.id.menu_rename);
        final MenuItem save = menu.findItem(R.id.menu_save);

        // Set enablers for the menu options
        create.setEnabled(!AppState.creatingProfile && !hasUnsavedChanges()
                || isProfileSaved() && !hasUnsavedChanges());
        // Save stays enabled while creating even without edits, because the new profile is not in
        // the database yet. The create condition above reduces to: no pending edits, and either
        // not creating or the selected profile is already saved.
        save.setEnabled(AppState.creatingProfile || hasUnsavedChanges());
        delete.setEnabled(isProfileSaved() && !hasUnsavedChanges());
        rename.setEnabled(isProfileSaved() && !hasUnsavedChanges());
        cancel.setEnabled(isProfileSaved() && !hasUnsavedChanges());

        // Get the menu icons
        cancelIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_cancel);
        deleteIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_delete);
        newIcon    = DrawableUtils.getDrawable2(this, R.drawable.ic_new);
        editIcon   = DrawableUtils.getDrawable2(this, R.drawable.ic_edit);
        saveIcon   = DrawableUtils.getDrawable2(this, R.drawable.ic_save);
        // Apply tint to menu icons
        if(PrefAccessor.getTheme(this) == 0
                || PrefAccessor.getTheme(this) == 2)
        {
            // Tint all Toolbar icons white
            DrawableUtils.tintWhite(cancelIcon);
            DrawableUtils.tintWhite(deleteIcon);
            DrawableUtils.tintWhite(newIcon);
            DrawableUtils.tintWhite(editIcon);
            DrawableUtils.tintWhite(saveIcon);
        }
        else if(PrefAccessor.getTheme(this) == 1)
        {
            // Darken all Toolbar icons
            DrawableUtils.applyColorMatrix(cancelIcon, 0, 0, 0);
            DrawableUtils.applyColorMatrix(deleteIcon, 0, 0, 0);
            DrawableUtils.applyColorMatrix(newIcon, 0, 0, 0);
            DrawableUtils.applyColorMatrix(editIcon, 0, 0, 0);
            DrawableUtils.applyColorMatrix(saveIcon, 0, 0, 0);
        }

        // Grey out the icons of disabled options
        if(!cancel.isEnabled())
        {
            // Disable the icon by half light
            DrawableUtils.applyColorMatrix(cancelIcon, 133, 133, 133);
        }
        // Greying runs after the theme tint, so the icon of a disabled item ends up grey.
        if(!delete.isEnabled())
        {
            // Disable the icon by half light
            DrawableUtils.applyColorMatrix(deleteIcon, 133, 133, 133);
        }
        if(!create.isEnabled())
        {
            // Disable the icon by half light
            DrawableUtils.applyColorMatrix(newIcon, 133, 133, 133);
        }
        if(!rename.isEnabled())
        {
            // Disable the icon by half light
            DrawableUtils.applyColorMatrix(editIcon, 133, 133, 133);
        }
        if(!save.isEnabled())
        {
            // Disable the icon by half light
            DrawableUtils.applyColorMatrix(saveIcon, 133, 133, 133);
        }
        // Set the icons to the menu items
        menu.getItem(0).setIcon(newIcon);
        // getItem indices assume the menu resource lists new, save, rename, delete and cancel in
        // that order.
        menu.getItem(1).setIcon(saveIcon);
        menu.getItem(2).setIcon(editIcon);
        menu.getItem(3).setIcon(deleteIcon);
        menu.getItem(4).setIcon(cancelIcon);
        return true;
    }

    /**
     * Clears the activity state information from memory.
     */
    private void resetState()
    {
        // Reset activity tracker
        activityTracker.clear();
        AppState.currentActivityName = null;
    }

    /**
     * super.onBackPressed is not called; leaving happens through finish inside exitWithConfirm.
     * exitWithConfirm must run before resetSettings, because it reads the holders that
     * resetSettings clears.
     */
    @Override
    public void onBackPressed()
    {
        // Clear the state of activity
        resetState();
        // Save the currently selected profile position
        saveSelectedPosition();
        // Exit the Profile Activity if the current profile is saved or will be saved
        exitWithConfirm();
        // Flag that new profile is done
        AppState.creatingProfile = false;
        // Reset UI settings
        resetSettings();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Register the volume listener again after onStop removed it
        if(!receiverRegistered)
        {
            registerReceiver(profileReceiver, new IntentFilter(AudioService.class.getName()));
            receiverRegistered = true;
        }
    }

    /**
     * The profile service is kept running only while at least one profile alarm exists.
     */
    @Override
    public void onStop()
    {
        // Start or stop the profile service based on an existing alarm
        if(ProfileAlarms.hasProfiles(this))
        {
            ServiceLauncher.startProfileService(this);
        }
        else
        {
            ServiceLauncher.stopProfileService(this);
        }
        // Refresh the notification area
        NotificationHelper.updatePersistentNotification(this);
        // Clear the state of activity
        resetState();
        // Remove volume listener
        if(profileReceiver != null && receiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // clearing the flag guards a later onStop.
            unregisterReceiver(profileReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onPause()
    {
        // Only the dialog held in the field is dismissed, so it does not outlive the window.
        super.onPause();
        // Hide the dialog
        if(dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each denied result shows the same message, built from all the requested permissions; a
        // later result replaces the dialog shown for an earlier one.
        if(grantResults.length > 0)
        {
            for(int result : grantResults)
            {
                // See if the permission is granted
                if(result == PackageManager.PERMISSION_GRANTED)
                {
                    // Request code of the network option
                    if(requestCode == 255)
                    {
                        // 255 must match the request code the network listener passes to
                        // checkPermissions and requestPermissions. Checking the box re-enters
                        // checkedListener, which now finds the permission granted.
                        networkBox.setChecked(true);
                    }
                    continue;
                }

                final String deniedPermission =
                        PermissionHelper.buildPermissionMessage(this, permissions);
                if(deniedPermission.length() > 0)
                {
                    // Get the permission dialog message
                    final String messageTemplate = this.getString(R.string.perm_msg);
                    // The denial dialog is shown only when the template has a placeholder for the
                    // permission text.
                    if(StringChecks.hasFormatChars(messageTemplate))
                    {
                        final String positiveText = this.getString(R.string.perm_deny);
                        // Replace format characters with the actual permission string
                        final Spanned denyMessage = LinkOpener.parseHtml(
                                String.format(messageTemplate, deniedPermission));
                        // Hide any existing dialog before showing it again
                        if(dialog != null && dialog.isShowing())
                        {
                            dialog.dismiss();
                        }
                        // Show the dialog
                        dialog = DialogHelper.showOkDialog(this, positiveText, denyMessage,
                                () -> doNothingAlso());
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onStop's resetState clears these and drops the tracker; take the new one and set them
        // again so the clash message reaches this screen
        AppState.currentActivityName = getClass().getSimpleName();
        activityTracker = ActivityGuard.getInstance();
        activityTracker.activity = this;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Save the currently selected profile position
        saveSelectedPosition();
        // Exit the Profile Activity if the current profile is saved
        exitWithConfirm();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // tipIndex 0 to 4 points a hint at new, save, rename, delete and cancel in turn. At 5 a
        // dialog asks whether to restart, and its positive action sets the index back to 0. At 6 a
        // last question is asked and the sequence stops. The hint popup is focusable, so
        // dismissing it returns focus here and moves to the next step.
        if(hasFocus)
        {
            // Apply the system ring mode when a new profile is created
            if(AppState.ringModeFromSystem && AppState.creatingProfile)
            {
                // Only while a new profile is being created, so a saved profile's ring mode is not
                // overwritten.
                applyRingModeFromSystem();
            }
            // Display the tip for profile screen if it is enabled
            if(Preferences.getBoolean2(this, getString(R.string.code_pref_tip_profile))
                    && !AppState.tipsDismissed)
            {
                // Show popup tooltip
                if(AppState.tipIndex == 0)
                {
                    // The menu item view may be absent, in which case the hint points at the
                    // toolbar.
                    showHint(orToolbar(findViewById(R.id.menu_new)),
                            this.getString(R.string.prof_new));
                }
                else if(AppState.tipIndex == 1)
                {
                    showHint(orToolbar(findViewById(R.id.menu_save)),
                            this.getString(R.string.prof_save));
                }
                else if(AppState.tipIndex == 2)
                {
                    showHint(orToolbar(findViewById(R.id.menu_rename)),
                            this.getString(R.string.prof_rename));
                }
                else if(AppState.tipIndex == 3)
                {
                    showHint(orToolbar(findViewById(R.id.menu_delete)),
                            this.getString(R.string.prof_delete));
                }
                else if(AppState.tipIndex == 4)
                {
                    showHint(orToolbar(findViewById(R.id.menu_cancel)),
                            this.getString(R.string.prof_cancel));
                }

                // Show the tip dialog
                if(AppState.tipIndex == 5)
                {
                    DialogHelper.showConfirmDialog(this,
                            getString(R.string.confirmation),
                            LinkOpener.parseHtml(getString(R.string.tip_ask_1)),
                            () -> resetTipIndex());
                }

                // Hide and disable the tips if user chooses not to see them again
                if(AppState.tipIndex == 6)
                {
                    // Fast forward to the end of saving notification on exit
                    AppState.tipsDismissed = true;
                    // Display prompt to show or ignore the hints again
                    DialogHelper.showConfirmDialog(this,
                            getString(R.string.confirmation),
                            LinkOpener.parseHtml(getString(R.string.tip_ask_2)),
                            new Runnable() {
                                // Runs only if the user confirms, which happens after the
                                // preference below has been set to false, so confirming turns the
                                // tips back on.
                                @Override
                                public void run()
                                {
                                    // Show the tips again if the user chooses yes
                                    Preferences.putBoolean2(context,
                                            context.getString(
                                                    R.string.code_pref_tip_profile),
                                            true);
                                }
                            });
                    // Put the preference to false
                    Preferences.putBoolean2(this,
                            getString(R.string.code_pref_tip_profile), false);
                    return;
                }

                // Not reached at step 6, which returns first; tipsDismissed then blocks any
                // further steps.
                AppState.tipIndex++;
            }
        }
    }

    /**
     * Shows a Toast about a clashing schedule, at the given offsets if any.
     */
    @Override
    public final void onResult(int[] constraints, Object... args)
    {
        // Format the result as HTML
        final Spanned notification = LinkOpener.formatHtml(
                getString(R.string.prof_schedule_error_desc), args[0], args[1]);

        // Remove existing Toast message
        if(ToastHolder.toast != null && ToastHolder.toast.getView().isShown())
        {
            ToastHolder.toast.cancel();
            ToastHolder.toast = null;
        }

        // A toast that was created but is not on screen counts as hidden, so a fresh one is built;
        // one still on screen was cancelled just above.
        boolean isWindowHidden = ToastHolder.toast == null
                || ToastHolder.toast.getView().getWindowVisibility() != View.VISIBLE;
        if(isWindowHidden)
        {
            // Display Toast message length for 3.5 seconds
            ToastHolder.toast = Toast.makeText(this, notification,
                    Toast.LENGTH_LONG);

            // Set Toast layout view
            final View toastView = getLayoutInflater()
                    .inflate(R.layout.custom_toast, findViewById(R.id.llCustomLayout));
            // Apply custom layout to the Toast
            ToastHolder.toast.setView(toastView);
            // Replace the text with the Toast message
            final TextView messageView = toastView.findViewById(R.id.tvMessage);
            messageView.setText(notification);

            // Set the position if offsets is given
            if(constraints.length == 2)
            {
                // Set position x and y of the Toast message
                ToastHolder.toast.setGravity(Gravity.TOP,
                        constraints[0], constraints[1]);
            }
            // Set a general position if no offsets are given
            else
            {
                // Set position x and y of the Toast message
                ToastHolder.toast.setGravity(Gravity.CENTER_VERTICAL,
                        (ToastHolder.toast.getXOffset() / 2),
                        ToastHolder.toast.getYOffset() / 2);
            }
            // Two constraints place the toast from the top at that x and y. Any other length
            // centres it vertically using half of the toast's default offsets.
            ToastHolder.toast.show();
        }
    }

    /**
     * Saves the profile screen layout settings to a holder class.
     */
    private void saveToState()
    {
        // Copies the views into the stored* snapshot, then copies the snapshot into the live
        // holders that the listeners update, so hasUnsavedChanges is false right after. Called
        // after a profile is loaded, saved or started.
        AppState.storedScheduleHour = getScheduleHour();
        AppState.storedScheduleMinute = getScheduleMinute();
        AppState.storedRepeat = repeatBox.isChecked();
        AppState.storedTheme = themeSpinner.getSelectedItemPosition();
        AppState.storedWifi = wifiBox.isChecked();
        AppState.storedNetwork = networkBox.isChecked();
        AppState.storedBluetooth = bluetoothBox.isChecked();
        AppState.storedOrientation = orientationBox.isChecked();
        AppState.storedRingMode = ringModeSpinner.getSelectedItemPosition();
        AppState.storedAlarmVolume = alarmSeekBar.getProgress();
        AppState.storedMediaVolume = mediaSeekBar.getProgress();
        AppState.storedRingtoneVolume = ringtoneSeekBar.getProgress();
        AppState.storedVoiceVolume = voiceSeekBar.getProgress();
        AppState.storedNotificationVolume = notificationSeekBar.getProgress();
        AppState.storedSystemVolume = systemSeekBar.getProgress();
        AppState.storedAutoBrightness = autoBrightnessBox.isChecked();
        AppState.storedBrightness = brightnessSeekBar.getProgress();
        AppState.storedScreenTimeout = screenTimeoutSpinner.getSelectedItemPosition();
        AppState.storedSystemSound = systemSpinner.getSelectedItemPosition();
        AppState.storedAutoSync = autoSyncBox.isChecked();
        AppState.storedAirplane = planeBox.isChecked();

        // Store the settings to profile holder
        AppState.scheduleHour = AppState.storedScheduleHour;
        AppState.scheduleMinute = AppState.storedScheduleMinute;
        AppState.repeat = AppState.storedRepeat;
        AppState.theme = AppState.storedTheme;
        AppState.wifi = AppState.storedWifi;
        AppState.network = AppState.storedNetwork;
        AppState.bluetooth = AppState.storedBluetooth;
        AppState.orientation = AppState.storedOrientation;
        AppState.ringMode = AppState.storedRingMode;
        AppState.alarmVolume = AppState.storedAlarmVolume;
        AppState.mediaVolume = AppState.storedMediaVolume;
        AppState.ringtoneVolume = AppState.storedRingtoneVolume;
        AppState.voiceVolume = AppState.storedVoiceVolume;
        AppState.notificationVolume = AppState.storedNotificationVolume;
        AppState.systemVolume = AppState.storedSystemVolume;
        AppState.autoBrightness = AppState.storedAutoBrightness;
        AppState.brightness = AppState.storedBrightness;
        AppState.screenTimeout = AppState.storedScreenTimeout;
        AppState.systemSound = AppState.storedSystemSound;
        AppState.autoSync = AppState.storedAutoSync;
        AppState.airplane = AppState.storedAirplane;
    }

    /**
     * Checks and returns whether the inputs differ from the stored profile state.
     * @return true if one or more inputs have changed
     */
    private static boolean hasUnsavedChanges()
    {
        // Compares every live holder with its snapshot; profilePosition is not part of it. The
        // result drives the menu states and locks the profile spinner while edits are pending.
        return AppState.storedRepeat != AppState.repeat || AppState.storedWifi != AppState.wifi
                || AppState.storedNetwork != AppState.network || AppState.storedBluetooth != AppState.bluetooth
                || AppState.storedOrientation != AppState.orientation
                || AppState.storedAutoBrightness != AppState.autoBrightness
                || AppState.storedAutoSync != AppState.autoSync || AppState.storedAirplane != AppState.airplane
                || AppState.storedTheme != AppState.theme || AppState.storedRingMode != AppState.ringMode
                || AppState.storedAlarmVolume != AppState.alarmVolume
                || AppState.storedMediaVolume != AppState.mediaVolume
                || AppState.storedRingtoneVolume != AppState.ringtoneVolume
                || AppState.storedVoiceVolume != AppState.voiceVolume
                || AppState.storedNotificationVolume != AppState.notificationVolume
                || AppState.storedSystemVolume != AppState.systemVolume
                || AppState.storedBrightness != AppState.brightness
                || AppState.storedScreenTimeout != AppState.screenTimeout
                || AppState.storedSystemSound != AppState.systemSound
                || AppState.storedScheduleHour != AppState.scheduleHour
                || AppState.storedScheduleMinute != AppState.scheduleMinute;
    }

    /**
     * Displays an exit prompt if a profile is saved or one is to be saved.
     */
    private void exitWithConfirm()
    {
        // The prompt is kept in the dialog field so onPause can dismiss it; finish runs only on
        // its positive action.
        if(!AppState.creatingProfile && !hasUnsavedChanges())
        {
            // Reset all settings when exiting
            resetSettings();
            // Exit the Profile Activity
            finish();
        }
        else
        {
            // Display an exit prompt if a profile is newly created
            dialog = DialogHelper.showConfirmDialog(this,
                    getString(R.string.confirmation),
                    LinkOpener.parseHtml(getString(R.string.prompt_discard)),
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            // Reset all settings when exiting
                            resetSettings();
                            finish();
                        }
                    });
        }
    }

    /**
     * Restores the selected position of profile from preferences.
     * @return last selected position
     */
    private int restoreSelectionPosition()
    {
        // -1 when no position has been saved yet.
        return Preferences.getInt2(this, getString(R.string.code_profile_position), -1);
    }

    /**
     * Saves the current profile selected position to preference.
     */
    private void saveSelectedPosition()
    {
        Preferences.putInt2(this, getString(R.string.code_profile_position),
                profileSpinner.getSelectedItemPosition());
    }

    /**
     * Sets up the profile spinner to display list of saved profiles.
     * @param profileSettings containing profile names in an ordered list
     */
    private void populateProfiles(List<String> profileSettings)
    {
        final CharSequence[] profiles = profileSettings.toArray(new CharSequence[0]);

        final ArrayAdapter<CharSequence> adapter =
                new SpinnerAdapter(this, profiles);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);
    }

    final boolean hasVibrator()
    {
        return new VibratorCheck(this).hasVibrator2();
    }

    //= option/menu helper methods =========================================================

    /**
     * Starts the profile popup task to be executed.
     */
    private void showPopupOfSchedule()
    {
        final int[] offsets = new int[2];
        final Point toolbarLocation = getViewLocation(findViewById(R.id.toolbar));
        // The y offset is twice the toolbar's screen y plus 50; a toolbar at y 63 gives 176. This
        // activity is passed to ProfileTask as a ResultCallback.
        offsets[0] = toolbarLocation.x;
        // Show the popup closer to the top
        offsets[1] = toolbarLocation.y * 2 + 50;

        // Show the popup
        TaskRunner2.execute(new ProfileTask(this, getScheduleDisplayTime(),
                Integer.parseInt(getScheduleTimeCode()), offsets));
    }

    /**
     * Checks whether a profile with the given name exists.
     */
    private boolean hasProfile(String profileName)
    {
        return database.profileExists(profileName);
    }

    /**
     * Returns a flag for displaying popup window on profile option.
     * @param profileName user-specified name
     * @param scheduledTime set by the user
     * @return true if a time code is found
     */
    private boolean isProfileAt(String profileName, int scheduledTime)
    {
        return database.hasConflictingSchedule(profileName, scheduledTime);
    }

    /**
     * Checks and enables the network option.
     */
    private void updateNetworkEnabled()
    {
        // Needs a connected mobile network and a SIM, and also system access when
        // SdkVersion.isSdkAbove20 holds.
        boolean networkStatus = TelephonyNetworkUtils.isMobileNetworkConnected(this)
                && !TelephonyNetworkUtils.isSimAbsent(this);

        if(SdkVersion.isSdkAbove20())
        {
            // Enable network only with system access
            networkBox.setEnabled(networkStatus && AppState.isRooted);
        }
        else
        {
            // Enable network for older APIs
            networkBox.setEnabled(networkStatus);
        }
    }

    /**
     * Checks and enables the airplane option.
     */
    private void updatePlaneEnabled()
    {
        // When SdkVersion.isSdkAbove16 holds, the airplane box depends on system access.
        if(SdkVersion.isSdkAbove16())
        {
            // Enable airplane mode only with system access
            planeBox.setEnabled(AppState.isRooted);
        }
        else
        {
            // Enable airplane mode for older APIs
            planeBox.setEnabled(true);
        }
    }

    /**
     * Resets the settings.
     */
    private static void resetSettings()
    {
        // Reset input state holders
        AppState.repeat = false;
        // -1 marks an int holder as unset. setScheduleHour and setScheduleMinute skip it, and
        // enableVolumeSliders reads the system volume instead. profilePosition -1 equals
        // INVALID_POSITION, so the next profile spinner callback only records its position. Stored
        // and live holders end up equal, so hasUnsavedChanges is false afterwards.
        AppState.wifi = false;
        AppState.network = false;
        AppState.bluetooth = false;
        AppState.orientation = false;
        AppState.autoBrightness = false;
        AppState.autoSync = false;
        AppState.airplane = false;
        // Reset stored input state holders
        AppState.storedRepeat = false;
        AppState.storedWifi = false;
        AppState.storedNetwork = false;
        AppState.storedBluetooth = false;
        AppState.storedOrientation = false;
        AppState.storedAutoBrightness = false;
        AppState.storedAutoSync = false;
        AppState.storedAirplane = false;
        // Reset stored spinner and volume state holders
        AppState.storedProfilePosition = -1;
        AppState.storedTheme = -1;
        AppState.storedRingMode = -1;
        AppState.storedAlarmVolume = -1;
        AppState.storedMediaVolume = -1;
        AppState.storedRingtoneVolume = -1;
        AppState.storedVoiceVolume = -1;
        AppState.storedNotificationVolume = -1;
        AppState.storedSystemVolume = -1;
        AppState.storedBrightness = -1;
        AppState.storedScreenTimeout = -1;
        AppState.storedSystemSound = -1;
        // Reset stored time state holders
        AppState.storedScheduleHour = -1;
        AppState.storedScheduleMinute = -1;
        // Reset profile selection
        AppState.profilePosition = -1;
        // Reset spinner and volume state holders
        AppState.theme = -1;
        AppState.ringMode = -1;
        AppState.alarmVolume = -1;
        AppState.mediaVolume = -1;
        AppState.ringtoneVolume = -1;
        AppState.voiceVolume = -1;
        AppState.notificationVolume = -1;
        AppState.systemVolume = -1;
        AppState.brightness = -1;
        AppState.screenTimeout = -1;
        AppState.systemSound = -1;
        // Reset schedule time state holders
        AppState.scheduleHour = -1;
        AppState.scheduleMinute = -1;
    }

    /**
     * Returns the selected item of the profile spinner.
     * @return the selected profile or null
     */
    private Object getSelectedProfile()
    {
        return profileSpinner.getSelectedItem() != null ? profileSpinner.getSelectedItem() : null;
    }

    /**
     * Assigns the profile text to the profile spinner.
     * @param position integer of selected spinner option
     */
    private void selectProfile(int position)
    {
        profileSpinner.setSelection(position);
        // selectedProfile is filled only once, by the first call made while it is null; later
        // calls just move the spinner.
        if(selectedProfile == null)
        {
            selectedProfile = getSelectedProfile() != null ? String.valueOf(getSelectedProfile()) : null;
        }
    }

    /**
     * Changes the visibility of a layout.
     * @param layout containing the view detail
     * @param isVisible true if it is supposed to be visible
     */
    private static void setVisible(View layout, boolean isVisible)
    {
        layout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the saved profile inputs and updates the layout views.
     */
    private void loadProfile()
    {
        // A non-numeric stored value makes Integer.parseInt throw NumberFormatException out of
        // this method. Null columns fall back to defaults.
        if(profileSpinner != null && getSelectedProfile() != null)
        {
            final List<String> profileValues = queryProfileSettings();
            if(profileValues != null && profileValues.size() > 0)
            {
                // Index 0 of the row is the ID and is not restored; indexes 1 to 20 follow the
                // table's column order.
                restoreProfileName(profileValues.get(1));
                restoreScheduleTime(profileValues.get(2));
                updateScheduleInfo();
                restoreRepeat(profileValues.get(3));
                restoreTheme(profileValues.get(4));
                restoreWifi(profileValues.get(5));
                restoreNetwork(profileValues.get(6));
                restoreBluetooth(profileValues.get(7));
                restoreOrientation(profileValues.get(8));
                restoreRingMode(profileValues.get(9));
                // Maxes are set before the volumes are restored because SeekBar clamps setProgress
                // to the current max. The restore methods also reject values above the system max.
                setSeekBarMaxes();
                restoreAlarm(profileValues.get(10));
                restoreMedia(profileValues.get(11));
                restoreRingtone(profileValues.get(12));
                restoreVoice(profileValues.get(13));
                restoreNotification(profileValues.get(14));
                restoreSystem(profileValues.get(15));
                restoreBrightness(profileValues.get(16));
                restoreScreenTimeout(profileValues.get(17));
                restoreSystemSpinner(profileValues.get(18));
                // Airplane is restored last. Checking it clears wifi, network and bluetooth
                // through checkedListener, so those restored above cannot stay on alongside it.
                // Silent, or vibrate on a device with a vibrator, then zeroes the ringtone, voice,
                // notification and system sliders, overriding the values just restored.
                restoreAutoSync(profileValues.get(19));
                // Check and set the airplane settings
                restorePlane(profileValues.get(20));

                // Lock the ringtone and system volume sliders if required
                if(ringModeSpinner.getSelectedItemPosition() == 1
                        || ringModeSpinner.getSelectedItemPosition() == 2 && hasVibrator())
                {
                    // Turn off the ringtone and system volumes
                    disableVolumeSliders();
                }
                // Refresh the labels for volume levels
                refreshVolumeLabels();
            }
        }
    }

    /**
     * Fetches all the profile names from database ordered by ID.
     * @return Profile names containing a list of profile names.
     */
    private List<String> queryProfileNames()
    {
        // Spinner positions, the saved preference position and newProfilePosition all index this
        // ID order.
        return database.queryColumnValues("SELECT Profile FROM Profiles ORDER BY ID ASC;",
                null);
    }

    /**
     * Fetches all the profile settings from database.
     * @return Profile settings containing a list of settings.
     */
    private List<String> queryProfileSettings()
    {
        if(getSelectedProfile() != null)
        {
            final String selectedObject = String.valueOf(getSelectedProfile());
            // SELECT * returns columns in table order, which loadProfile indexes by number.
            return database.queryColumnValues("SELECT * FROM Profiles WHERE Profile= ?;",
                    selectedObject);
        }

        return null;
    }

    /**
     * Returns the calendar instance set to the schedule time according to UI.
     * @return Calendar object with the set time
     */
    private Calendar getScheduleCalendar()
    {
        // Only hour, minute and second are set. The date is today and the milliseconds are those
        // of now, so two calls can differ in millis. Example: a picker at 23:30 gives today at
        // 23:30:00 plus the current millis.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getScheduleHour());
        calendar.set(Calendar.MINUTE, getScheduleMinute());
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Returns a time code as per the scheduled time from UI.
     * @return String code with the format HHmm, as in 2330
     */
    private String getScheduleTimeCode()
    {
        // HHmm keeps leading zeros: 07:05 gives "0705".
        return FormatUtils.formatDate(getScheduleCalendar().getTime(), "HHmm");
    }

    /**
     * Returns the default format '12:12 AM/PM' as per the scheduled time from UI.
     * @return String code with the default format
     */
    private String getScheduleDisplayTime()
    {
        return FormatUtils.formatDate(getScheduleCalendar().getTime(), "h:mm a");
    }

    /**
     * Creates a JSON array for the profile from current settings in the UI.
     * @return a JSON array regarding the fields of profile
     */
    private JSONArray buildProfileJson()
    {
        // Initialisation of local variables
        final JSONArray array = new JSONArray();

        // When a profile is selected this produces 21 entries: the name, the schedule millis,
        // repeat through airplane in the same order as the alarm settings list, and the HHmm time
        // code last. A checked box is -1 and an unchecked one 0, which isOn reads back; brightness
        // is -1 for auto. The array is empty when nothing is selected, and callers test for that.
        if(getSelectedProfile() != null)
        {
            // Save the profile name
            array.put(getSelectedProfile());
            // Save the selected schedule time
            array.put(getScheduleCalendar().getTimeInMillis());
            // Save the repeat checkbox selection
            array.put(repeatBox.isChecked() ? -1 : 0);
            // Save the theme spinner selection
            array.put(themeSpinner.getSelectedItemPosition());
            // Save the wifi checkbox selection
            array.put(wifiBox.isChecked() ? -1 : 0);
            // Save the network checkbox selection
            array.put(networkBox.isChecked() ? -1 : 0);
            // Save the bluetooth checkbox selection
            array.put(bluetoothBox.isChecked() ? -1 : 0);
            // Save the orientation checkbox selection
            array.put(orientationBox.isChecked() ? -1 : 0);
            // Save the ring mode spinner selection position
            array.put(ringModeSpinner.getSelectedItemPosition());
            // Save the alarm volume progress
            array.put(alarmSeekBar.getProgress());
            // Save the media volume progress
            array.put(mediaSeekBar.getProgress());
            // Save the ringtone volume progress
            array.put(ringtoneSeekBar.getProgress());
            // Save the voice volume progress
            array.put(voiceSeekBar.getProgress());
            // Save the notification volume progress
            array.put(notificationSeekBar.getProgress());
            // Save the system volume progress
            array.put(systemSeekBar.getProgress());
            // Save the auto brightness checkbox selection or the brightness value
            array.put(autoBrightnessBox.isChecked()
                    ? -1 : brightnessSeekBar.getProgress());
            // Save the screen timeout spinner selection position
            array.put(screenTimeoutSpinner.getSelectedItemPosition());
            // Save the system spinner selection position
            array.put(systemSpinner.getSelectedItemPosition());
            // Save the auto sync checkbox selection
            array.put(autoSyncBox.isChecked() ? -1 : 0);
            // Save the airplane checkbox selection
            array.put(planeBox.isChecked() ? -1 : 0);
            // Save the selected schedule time
            array.put(getScheduleTimeCode());
        }

        return array;
    }

    /**
     * Checks if a profile is saved in database.
     * @return true if a profile record is found
     */
    private boolean isProfileSaved()
    {
        // Runs a query on every call; onPrepareOptionsMenu calls it up to four times per refresh.
        return findProfileId() != INVALID_ID;
    }

    /**
     * Looks up the database id of the selected profile.
     * @return integer value of the id
     */
    private int findProfileId()
    {
        int profileId = INVALID_ID;

        if(profileSpinner.getSelectedItem() != null)
        {
            final List<String> results = database.queryColumnValues(
                    "SELECT ID FROM Profiles WHERE Profile = ?;",
                    String.valueOf(profileSpinner.getSelectedItem()));

            if(results.size() > 0)
            {
                // Uses the first matching row. handleDialogResult refuses an existing name when
                // creating a profile.
                profileId = Integer.parseInt(results.get(0));
            }
        }

        return profileId;
    }

    /**
     * Updates the schedule info text view with formatted time.
     */
    private void updateScheduleInfo()
    {
        String scheduleDate = null;
        try
        {
            scheduleDate = FormatUtils.formatDate(getScheduleCalendar().getTime(), "h:mm a");
        }
        catch (Exception e)
        {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }
        finally
        {
            // Clear the text if the time could not be formatted
            if (scheduleInfoText != null)
            {
                scheduleInfoText.setText(scheduleDate);
            }
        }
    }

    /**
     * Cancels the alarm of the selected profile.
     */
    private void cancelAlarm()
    {
        // Check if the alarm is set
        final int profileId = findProfileId();
        // Disable the audio service alarm if the profile is created
        if(profileId != INVALID_ID)
        {
            // To cancel the alarm, this PendingIntent must match the one used when scheduling: the
            // same request code (the profile ID), component and action. Extras are not part of the
            // match. FLAG_CANCEL_CURRENT also cancels any existing matching PendingIntent.
            final Intent receiverIntent = new Intent(this, ProfileReceiver.class);
            receiverIntent.setAction("au.com.lorsaro.droidset.action.PROFILE_RECEIVER");
            receiverIntent.putExtra("activate", false);
            final PendingIntent profileIntent =
                    PendingIntent.getBroadcast(this, profileId, receiverIntent,
                   PendingIntent.FLAG_CANCEL_CURRENT);

            // Now attempt to cancel the alarm
            ProfileAlarms.cancelAlarm(this, profileIntent);
        }
    }

    /**
     * Displays the dialog for new profile creation.
     * @param mode for adding or renaming a profile
     */
    private void showProfileDialog(int mode)
    {
        // Tracks the title and detail according to action
        String title = null, detail = null;

        // Build the dialog title/message
        if(mode == ACTION_NEW)
        {
            title = getString(R.string.prof_new);
            detail = getString(R.string.prof_new_desc);
            // Cleared for a new name; rename preloads the current name instead.
            AppState.pendingProfileName = null;
        }
        else if(mode == ACTION_RENAME)
        {
            title = getString(R.string.prof_rename);
            detail = getString(R.string.prof_new_desc);
            if(getSelectedProfile() != null)
            {
                AppState.pendingProfileName = String.valueOf(getSelectedProfile());
            }
        }

        // Show the dialog
        DialogHelper.showTextInputDialog(this, title, LinkOpener.parseHtml(detail),
                () -> handleDialogResult(mode));
    }

    /**
     * Displays an information dialog regarding the profile action.
     * @param mode representing the action that was done by a user
     */
    private void showResultDialog(int mode)
    {
        // Tracks the title and detail according to action
        String title = null, detail = null;

        // Build the dialog title/message
        if(mode == ACTION_CANCEL)
        {
            title = getString(R.string.prof_cancel);
            detail = getString(R.string.prof_cancel_success);
            // Format the message template
            if(StringChecks.hasFormatChars(detail))
            {
                detail = String.format(detail, getSelectedProfile());
            }
        }
        else if(mode == ACTION_DELETE)
        {
            title = getString(R.string.prof_delete);
            detail = getString(R.string.prof_delete_success);
            // Format the message template
            if(StringChecks.hasFormatChars(detail))
            {
                detail = String.format(detail, getSelectedProfile());
            }
        }
        else if(mode == ACTION_RENAME)
        {
            title = getString(R.string.prof_rename);
            detail = getString(R.string.prof_rename_success);
            // Format the message template
            if(StringChecks.hasFormatChars(detail))
            {
                detail = String.format(detail, getSelectedProfile(), AppState.pendingProfileName);
            }
        }
        else if(mode == ACTION_SAVE)
        {
            title = getString(R.string.prof_save);
            detail = getString(R.string.prof_save_success);
            // Format the message template
            if(StringChecks.hasFormatChars(detail))
            {
                detail = String.format(detail, getSelectedProfile());
            }
        }
        else if(mode == ERROR_CODE)
        {
            title = getString(R.string.prof_error);
            detail = getString(R.string.prof_error_desc);
            // Format the message template
            if(StringChecks.hasFormatChars(detail))
            {
                detail = String.format(detail, AppState.pendingProfileName);
            }
        }

        // An unknown mode leaves the title and detail null.
        DialogHelper.showOkDialog(this, title,
                LinkOpener.parseHtml(detail), () -> doNothing());
    }

    /**
     * Displays a confirmation message for alerting the user of an operation.
     * @param confirmationDesc Text of the message to be shown.
     * @param mode Action of the operation.
     */
    private void confirmAction(String confirmationDesc, int mode)
    {
        // With no selection, String.valueOf puts the text "null" in the placeholder.
        if(StringChecks.hasFormatChars(confirmationDesc))
        {
            // Replace the format character with profile name
            confirmationDesc = String.format(
                    confirmationDesc, String.valueOf(getSelectedProfile()));
        }

        // Show the dialog
        DialogHelper.showConfirmDialog(this,
                getString(R.string.confirmation),
                LinkOpener.parseHtml(confirmationDesc),
                () -> performAction(mode));
    }

    /**
     * Performs the operation according to the mode given and triggers a success prompt.
     * @param mode Action of the operation.
     */
    private void performAction(int mode)
    {
        // Initialisation of local variables
        List<String> profiles;
        int selection;
        if(mode == ACTION_CANCEL)
        {
            // Disable the audio service alarm if the profile is created
            cancelAlarm();
            // Show cancel success dialog
            showResultDialog(ACTION_CANCEL);
        }
        else if(mode == ACTION_DELETE)
        {
            // The alarm is cancelled while the row still exists, because cancelAlarm looks up the
            // ID by name. The row is then deleted by its ID (index 0 of the row), the list is
            // repopulated and the entry before the deleted one is selected. The finally block
            // reloads and refreshes the menu even after a failure.
            try
            {
                // Set the current profile selection
                selectProfile(profileSpinner.getSelectedItemPosition());
                // Disable the audio service alarm if the profile is created
                cancelAlarm();
                // Show cancel success dialog
                showResultDialog(ACTION_CANCEL);
                // Get the profile settings
                final List<String> oldProfile = queryProfileSettings();
                // Remove the old profile record from the database
                if(oldProfile != null)
                {
                    // An empty row list throws here; it is caught below and the finally block
                    // still reloads.
                    final int profileId = Integer.parseInt(oldProfile.get(0));
                    SQLiteDatabase writableDatabase = null;
                    try
                    {
                        writableDatabase = database.getWritableDatabase();
                        writableDatabase.delete("Profiles", "ID= ?",
                                new String[]{String.valueOf(profileId)});
                    }
                    catch (SQLiteException e)
                    {
                        LogUtil.log("SQLiteException: " + e.fillInStackTrace());
                    }
                    finally
                    {
                        if(writableDatabase != null && writableDatabase.isOpen())
                        {
                            writableDatabase.close();
                        }
                    }
                }
                // Fetch all the profile names from database
                profiles = queryProfileNames();
                // Save the currently selected position of the deleted profile
                selection = profileSpinner.getSelectedItemPosition();
                // Remove the selection
                selectProfile(selection);
                showResultDialog(ACTION_DELETE);
                populateProfiles(profiles);
                // With no profile left, resetSettings also puts profilePosition back to
                // INVALID_POSITION.
                if(profiles.isEmpty())
                {
                    // Hide the main table layout
                    setVisible(mainTable, false);
                    // Reset all settings when no profile is left
                    resetSettings();
                }
                else
                {
                    // Show the main table layout
                    setVisible(mainTable, true);
                    // Set the profile to the one before the deleted one
                    selectProfile(Math.max(0, selection - 1));
                    // Take the profile shown as the unchanged state, as no selection callback
                    // comes when the first profile was deleted
                    loadProfile();
                    saveToState();
                }
            }
            catch (Exception e)
            {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
            finally
            {
                loadProfile();
                supportInvalidateOptionsMenu();
            }
        }
    }

    @TargetApi(23)
    private int getScheduleHour()
    {
        int scheduleHour;

        if(SdkVersion.isSdkAbove22())
        {
            scheduleHour = schedulePicker.getHour();
        }
        else
        {
            scheduleHour = schedulePicker.getCurrentHour();
        }

        return scheduleHour;
    }

    @TargetApi(23)
    private int getScheduleMinute()
    {
        int scheduleMinute;

        if(SdkVersion.isSdkAbove22())
        {
            scheduleMinute = schedulePicker.getMinute();
        }
        else
        {
            scheduleMinute = schedulePicker.getCurrentMinute();
        }

        return scheduleMinute;
    }

    @TargetApi(23)
    private void setScheduleHour(int scheduleHour)
    {
        // -1 is the unset marker from resetSettings and leaves the picker as it is. Setting the
        // picker fires timeListener.
        if(scheduleHour != -1)
        {
            if(SdkVersion.isSdkAbove22())
            {
                schedulePicker.setHour(scheduleHour);
            }
            else
            {
                schedulePicker.setCurrentHour(scheduleHour);
            }
        }
    }

    @TargetApi(23)
    private void setScheduleMinute(int scheduleMinute)
    {
        if(scheduleMinute != -1)
        {
            if(SdkVersion.isSdkAbove22())
            {
                schedulePicker.setMinute(scheduleMinute);
            }
            else
            {
                schedulePicker.setCurrentMinute(scheduleMinute);
            }
        }
    }

    /**
     * The value is only tested for null. With more than one saved profile the current selection is
     * kept; otherwise position 0 is selected.
     */
    private void restoreProfileName(String value)
    {
        if(value != null)
        {
            List<String> existingProfiles = queryProfileNames();
            // Maintain the current position of the profile spinner
            if(existingProfiles.size() > 1)
            {
                int selection = profileSpinner.getSelectedItemPosition();
                profileSpinner.setSelection(selection);
            }
            // Always set the first profile if only exists
            else
            {
                profileSpinner.setSelection(0);
            }
        }
        else
        {
            // Always set the first profile while adding a new profile
            profileSpinner.setSelection(0);
        }
    }

    private void restoreScheduleTime(String value)
    {
        int hour, minute;
        // Restore the time value from the database
        final Calendar calendar = Calendar.getInstance();
        if(value != null)
        {
            // Only the hour and minute of the stored millis are used; the stored date is ignored.
            // A null value uses the current time.
            calendar.setTimeInMillis(Long.valueOf(value));
        }
        // Bring the current time from the system
        else
        {
            calendar.setTimeInMillis(calendar.getTimeInMillis());
        }

        // Update the time picker UI
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        setScheduleHour(hour);
        setScheduleMinute(minute);
    }

    private void restoreTheme(String value)
    {
        if(value != null)
        {
            themeSpinner.setSelection(Integer.parseInt(value));
        }
        else
        {
            themeSpinner.setSelection(0);
        }

        AppState.theme = themeSpinner.getSelectedItemPosition();
    }

    private void restoreAutoSync(String value)
    {
        if(value != null)
        {
            autoSyncBox.setChecked(isOn(Integer.parseInt(value)));
        }
        else
        {
            autoSyncBox.setChecked(false);
        }

        AppState.autoSync = autoSyncBox.isChecked();
    }

    private void restoreBluetooth(String value)
    {
        if(value != null)
        {
            bluetoothBox.setChecked(isOn(Integer.parseInt(value)));
        }
        else
        {
            bluetoothBox.setChecked(false);
        }

        AppState.bluetooth = bluetoothBox.isChecked();
    }

    private void restoreBrightness(String value)
    {
        if(value != null)
        {
            int brightnessValue = Integer.parseInt(value);
            // -1 means auto brightness, and the slider keeps its position. 0 to 100 is a manual
            // percentage. Any other number turns auto off and leaves the slider as it is.
            if(brightnessValue == -1)
            {
                // Enable or disable the auto brightness box
                autoBrightnessBox.setChecked(isOn(brightnessValue));
            }
            else
            {
                // Disable the auto brightness if saved brightness percent is not given
                autoBrightnessBox.setChecked(false);
                // Restore the saved brightness given the value is within 0 - 100 range
                if(brightnessValue >= 0 && brightnessValue <= 100)
                {
                    // Set the brightness value
                    brightnessSeekBar.setProgress(brightnessValue);
                    // Update the brightness label
                    updateBrightnessLabel(brightnessValue);
                }
            }
        }
        else
        {
            // With no stored value, the current system brightness is used.
            autoBrightnessBox.setChecked(false);
            brightnessSeekBar.setProgress(DisplaySettings.getBrightnessPercent(this));
            updateBrightnessLabel(DisplaySettings.getBrightnessPercent(this));
        }

        AppState.autoBrightness = autoBrightnessBox.isChecked();
        AppState.brightness = brightnessSeekBar.getProgress();
    }

    /**
     * When the box is disabled, its check state and AppState.network keep whatever they held
     * before.
     */
    private void restoreNetwork(String value)
    {
        // Check and enable mobile network access
        updateNetworkEnabled();
        // Check if the network is available
        if(networkBox.isEnabled())
        {
            // Set the network checkbox check based on saved settings
            if(value != null)
            {
                networkBox.setChecked(isOn(Integer.parseInt(value)));
            }
            else
            {
                networkBox.setChecked(false);
            }
            // Set the global state of mobile network checkbox check
            AppState.network = networkBox.isChecked();
        }
    }

    private void restoreOrientation(String value)
    {
        if(value != null)
        {
            orientationBox.setChecked(isOn(Integer.parseInt(value)));
        }
        else
        {
            orientationBox.setChecked(false);
        }

        AppState.orientation = orientationBox.isChecked();
    }
    /**
     * When the box is disabled, its check state and AppState.airplane keep whatever they held
     * before.
     */
    private void restorePlane(String value)
    {
        // Check whether airplane access is allowed
        updatePlaneEnabled();
        if(planeBox.isEnabled())
        {
            // Set the airplane checkbox check based on saved settings
            if(value != null)
            {
                planeBox.setChecked(isOn(Integer.parseInt(value)));
            }
            else
            {
                planeBox.setChecked(false);
            }

            // Set the global state of airplane mode checkbox check
            AppState.airplane = planeBox.isChecked();
        }
    }

    private void restoreRepeat(String value)
    {
        if(value != null)
        {
            repeatBox.setChecked(isOn(Integer.parseInt(value)));
        }
        else
        {
            repeatBox.setChecked(false);
        }

        AppState.repeat = repeatBox.isChecked();
    }

    private void restoreRingMode(String value)
    {
        if(value != null)
        {
            ringModeSpinner.setSelection(Integer.parseInt(value));
        }
        else
        {
            ringModeSpinner.setSelection(0);
        }

        AppState.ringMode = ringModeSpinner.getSelectedItemPosition();
    }

    private void restoreScreenTimeout(String value)
    {
        if(value != null)
        {
            screenTimeoutSpinner.setSelection(Integer.parseInt(value));
        }
        else
        {
            screenTimeoutSpinner.setSelection(0);
        }

        AppState.screenTimeout = screenTimeoutSpinner.getSelectedItemPosition();
    }

    private void restoreSystemSpinner(String value)
    {
        if(value != null)
        {
            systemSpinner.setSelection(Integer.parseInt(value));
        }
        else
        {
            systemSpinner.setSelection(0);
        }

        AppState.systemSound = systemSpinner.getSelectedItemPosition();
    }

    private void restoreAlarm(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Saved levels outside 0..max fall back to the current system volume, for example 9
            // when the max is 7. The other restore volume methods follow the same rule.
            progressValue = Integer.parseInt(value);
            // Restore the alarm value only if the max volume range is not met
            if(progressValue < 0 || progressValue > AudioHelper.getAlarmMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getAlarmVolume(this);
            }
        }
        else
        {
            // Get the alarm volume level if value is not given
            progressValue = AudioHelper.getAlarmVolume(this);
        }

        alarmSeekBar.setProgress(progressValue);
        AppState.alarmVolume = alarmSeekBar.getProgress();
    }

    private void restoreMedia(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Restore the media volume only if the max volume range is not met
            progressValue = Integer.parseInt(value);
            if(progressValue < 0 || progressValue > AudioHelper.getMusicMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getMusicVolume(this);
            }
        }
        else
        {
            // Get the media volume level if value is not given
            progressValue = AudioHelper.getMusicVolume(this);
        }

        mediaSeekBar.setProgress(progressValue);
        AppState.mediaVolume = mediaSeekBar.getProgress();
    }

    private void restoreNotification(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Restore the notification volume only if the max volume range is not met
            progressValue = Integer.parseInt(value);
            if(progressValue < 0 || progressValue > AudioHelper.getNotificationMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getNotificationVolume(this);
            }
        }
        else
        {
            // Get the notification volume level if value is not given
            progressValue = AudioHelper.getNotificationVolume(this);
        }

        notificationSeekBar.setProgress(progressValue);
        AppState.notificationVolume = notificationSeekBar.getProgress();
    }

    private void restoreRingtone(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Restore the ringtone volume only if the max volume range is not met
            progressValue = Integer.parseInt(value);
            if(progressValue < 0 || progressValue > AudioHelper.getRingMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getRingVolume(this);
            }
        }
        else
        {
            // Get the ringtone volume level if value is not given
            progressValue = AudioHelper.getRingVolume(this);
        }

        ringtoneSeekBar.setProgress(progressValue);
        AppState.ringtoneVolume = ringtoneSeekBar.getProgress();
    }

    private void restoreSystem(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Restore the system volume only if the max volume range is not met
            progressValue = Integer.parseInt(value);
            if(progressValue < 0 || progressValue > AudioHelper.getSystemMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getSystemVolume(this);
            }
        }
        else
        {
            // Get the system volume level if value is not given
            progressValue = AudioHelper.getSystemVolume(this);
        }

        systemSeekBar.setProgress(progressValue);
        AppState.systemVolume = systemSeekBar.getProgress();
    }

    private void restoreVoice(String value)
    {
        int progressValue;
        if(value != null)
        {
            // Restore the voice volume only if the max volume range is not met
            progressValue =Integer.parseInt(value);
            if(progressValue < 0 || progressValue > AudioHelper.getVoiceMaxVolume(this))
            {
                // Ignore the saved value and set current volume by default
                progressValue = AudioHelper.getVoiceVolume(this);
            }
        }
        else
        {
            // Get the voice volume level if value is not given
            progressValue = AudioHelper.getVoiceVolume(this);
        }

        voiceSeekBar.setProgress(progressValue);
        AppState.voiceVolume = voiceSeekBar.getProgress();
    }

    private void restoreWifi(String value)
    {
        if(value != null)
        {
            wifiBox.setChecked(isOn(Integer.parseInt(value)));
        }
        else
        {
            wifiBox.setChecked(false);
        }

        // Update the wifi state of the UI
        AppState.wifi = wifiBox.isChecked();
        // Unlike bluetooth and network, the wifi restore also refreshes savedWifi, which the
        // airplane box uses.
        savedWifi = wifiBox.isChecked();
    }

    /**
     * -1 clears the label; 42 shows 42 followed by the percent-sign string.
     */
    private void updateBrightnessLabel(int value)
    {
        // Prepare the brightness level label
        final String brightnessText = value != -1 ?
                String.valueOf(value) + context.getString(R.string.symbol_percent_sign)
                : "";

        // Update the brightness label
        brightnessProgressText.setText(brightnessText);
    }

    /**
     * Sets the max volume available for each seek bar.
     */
    private void setSeekBarMaxes()
    {
        // Fetch and set the max levels of the volumes
        alarmSeekBar.setMax(AudioHelper.getAlarmMaxVolume(this));
        mediaSeekBar.setMax(AudioHelper.getMusicMaxVolume(this));
        notificationSeekBar.setMax(AudioHelper.getNotificationMaxVolume(this));
        ringtoneSeekBar.setMax(AudioHelper.getRingMaxVolume(this));
        systemSeekBar.setMax(AudioHelper.getSystemMaxVolume(this));
        voiceSeekBar.setMax(AudioHelper.getVoiceMaxVolume(this));
    }

    /**
     * Updates the volume labels with the max value retrieved from the system.
     */
    private void refreshVolumeLabels()
    {
        // Fetch and set the max levels of the volumes
        alarmSeekBar.setMax(AudioHelper.getAlarmMaxVolume(this));
        mediaSeekBar.setMax(AudioHelper.getMusicMaxVolume(this));
        notificationSeekBar.setMax(AudioHelper.getNotificationMaxVolume(this));
        ringtoneSeekBar.setMax(AudioHelper.getRingMaxVolume(this));
        systemSeekBar.setMax(AudioHelper.getSystemMaxVolume(this));
        voiceSeekBar.setMax(AudioHelper.getVoiceMaxVolume(this));

        // Prepare volume level values
        final int alarmVolume = alarmSeekBar.getProgress();
        final int mediaVolume = mediaSeekBar.getProgress();
        int notificationVolume;
        int ringtoneVolume = 0;
        final int systemVolume;
        int voiceVolume = 0;

        // Without a SIM, the ringtone and voice labels read 0 over the max whatever their sliders
        // hold. Labels show level over max, for example 3/7.
        if(TelephonyNetworkUtils.isSimAbsent(this))
        {
            // Update volume levels without telephony volumes
            notificationVolume = notificationSeekBar.getProgress();
            systemVolume = systemSeekBar.getProgress();
        }
        else
        {
            // Apply the volume values to telephony seek bars
            notificationVolume = notificationSeekBar.getProgress();
            ringtoneVolume = ringtoneSeekBar.getProgress();
            systemVolume = systemSeekBar.getProgress();
            voiceVolume = voiceSeekBar.getProgress();
        }

        // Set the current volume levels on all the "Progress" views
        alarmProgressText.setText(new StringBuilder()
                .append(alarmVolume)
                .append("/")
                .append(AudioHelper.getAlarmMaxVolume(this))
                .toString());
        mediaProgressText.setText(new StringBuilder()
                .append(mediaVolume)
                .append("/")
                .append(AudioHelper.getMusicMaxVolume(this))
                .toString());
        notificationProgressText.setText(new StringBuilder()
                .append(notificationVolume)
                .append("/")
                .append(AudioHelper.getNotificationMaxVolume(this))
                .toString());
        ringtoneProgressText.setText(new StringBuilder()
                .append(ringtoneVolume)
                .append("/")
                .append(AudioHelper.getRingMaxVolume(this))
                .toString());
        systemProgressText.setText(new StringBuilder()
                .append(systemVolume)
                .append("/")
                .append(AudioHelper.getSystemMaxVolume(this))
                .toString());
        voiceProgressText.setText(new StringBuilder()
                .append(voiceVolume)
                .append("/")
                .append(AudioHelper.getVoiceMaxVolume(this))
                .toString());
    }

    /**
     * Sets the initial volume seek bar values to the respective system volume.
     */
    private void applyRingModeDefaults()
    {
        // Normal ringing enables the sliders, and silent or vibrate disables them; any other value
        // leaves them alone. Alarm and media are then set by restoreSeekBars in every case.
        if(AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_NORMAL)
        {
            enableVolumeSliders();
        }
        else if(AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_SILENT
                || AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_VIBRATE)
        {
            disableVolumeSliders();
        }

        restoreSeekBars();
    }

    /**
     * Changes the enabled and progress properties of ringtone and system seek bars.
     */
    private void enableVolumeSliders()
    {
        // A holder that is -1 (unset) or equal to its snapshot (not edited) takes the current
        // system volume; an edited value is kept. Ringtone and voice are touched only when a SIM
        // is present, and the ringtone slider's enabled state is never changed here.
        if(!TelephonyNetworkUtils.isSimAbsent(this))
        {
            // Update the ringtone volume value if it is ever changed and not from internal level
            ringtoneSeekBar.setProgress(AppState.ringtoneVolume == -1
                    || AppState.ringtoneVolume == AppState.storedRingtoneVolume
                    ? AudioHelper.getRingVolume(this) : AppState.ringtoneVolume);
            // Update the voice volume value if it is ever changed and not from internal level
            voiceSeekBar.setProgress(AppState.voiceVolume == -1
                    || AppState.voiceVolume == AppState.storedVoiceVolume
                    ? AudioHelper.getVoiceVolume(this) : AppState.voiceVolume);
            // Set the voice volume seek bar to enabled
            voiceSeekBar.setEnabled(true);
        }

        // Update the notification volume value if it is ever changed and not from internal level
        notificationSeekBar.setProgress(AppState.notificationVolume == -1
                || AppState.notificationVolume == AppState.storedNotificationVolume
                ? AudioHelper.getNotificationVolume(this) : AppState.notificationVolume);
        // Set the notification volume seek bar to enabled
        notificationSeekBar.setEnabled(true);
        // Update the system volume value if it is ever changed and not from internal level
        systemSeekBar.setProgress(AppState.systemVolume == -1
                || AppState.systemVolume == AppState.storedSystemVolume
                ? AudioHelper.getSystemVolume(this) : AppState.systemVolume);
        // Set the system volume seek bar to enabled
        systemSeekBar.setEnabled(true);
    }

    /**
     * Changes the enabled and progress properties of ringtone and system seek bars based on ring mode given.
     */
    private void disableVolumeSliders()
    {
        // Ringtone and voice drop to 0 but stay enabled; notification and system are zeroed and
        // disabled. Programmatic setProgress reaches seekBarListener with fromUser false, so the
        // AppState holders keep their values.
        ringtoneSeekBar.setProgress(0);
        voiceSeekBar.setProgress(0);
        notificationSeekBar.setProgress(0);
        notificationSeekBar.setEnabled(false);
        systemSeekBar.setProgress(0);
        systemSeekBar.setEnabled(false);
    }

    /**
     * Sets the alarm and media seek bar to the current system values.
     */
    private void restoreSeekBars()
    {
        // Change the seek bar values if not from the saved profile
        alarmSeekBar.setProgress(AppState.creatingProfile ? AudioHelper.getAlarmVolume(this)
                : AppState.alarmVolume);
        // While creating, alarm and media take the system volumes; otherwise they take the
        // holders, where SeekBar clamps -1 to 0.
        mediaSeekBar.setProgress(AppState.creatingProfile ? AudioHelper.getMusicVolume(this)
                : AppState.mediaVolume);
    }

    /**
     * Sets the ring mode state according to what is currently used.
     */
    private void applyRingModeFromSystem()
    {
        // Only a device with a vibrator has these positions. A silent or vibrate ringer leaves the
        // spinner alone. Otherwise position 4 is selected when vibrate-when-ringing reads 1, and
        // position 3 when it does not.
        if(AppState.ringModeFromSystem && hasVibrator())
        {
            if(AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_SILENT
                    || AudioHelper.getRingerMode2(this) == AudioManager.RINGER_MODE_VIBRATE)
            {
                // Nothing to set
                return;
            }

            if(AudioHelper.getVibrateWhenRinging(this) == 1)
            {
                // Sets the vibrate and ring mode
                ringModeSpinner.setSelection(4);
            }
            else
            {
                // Sets the ring mode by default
                ringModeSpinner.setSelection(3);
            }
        }
    }

    private void showHint(View v, String message)
    {
        if(v != null)
        {
            // Set the coordinates of the popup
            int[] location = new int[2];
            Point offset = new Point();
            // The popup is drawn at point plus offsets, and showHint passes offset as both, so
            // every value here is doubled on screen. Example: a focusable view at screen (600, 50)
            // on a non-tablet with SdkVersion.isSdkAbove17 gives offset (300, 95) and a popup at
            // (600, 190).
            if(!v.isFocusable())
            {
                View toolbar = findViewById(R.id.toolbar);
                if(toolbar != null)
                {
                    toolbar.getLocationOnScreen(location);
                }
                // Set x offset for the popup window
                offset.x = DisplaySettings.getWidthPixels(this);
                // Set y offset for the popup window
                if(SdkVersion.isSdkAbove17())
                {
                    offset.y = (DeviceInfo.isTablet(context) ? (location[1] / 2) : location[1]) + 30;
                }
                else
                {
                    offset.y = DeviceInfo.isTablet(context) ? (location[1] / 2) + 30 : location[1] + 15;
                }
            }
            else
            {
                v.getLocationOnScreen(location);
                // Set x offset for the hint popup
                offset.x = location[0] / 2;
                // Set y offset for the hint popup
                if(SdkVersion.isSdkAbove17())
                {
                    offset.y = DeviceInfo.isTablet(context) ?
                            (location[1] / 2) + 25 : (location[1] / 2) + 70;
                }
                else
                {
                    offset.y = DeviceInfo.isTablet(context) ? (location[1] / 2) + 25 : location[1] + 10;
                }
            }

            // Show the popup tip
            showPopup(offset, offset.x, offset.y, LinkOpener.parseHtml(message));
        }
    }

    private static void resetTipIndex()
    {
        AppState.tipIndex = 0;
    }

    /**
     * Returns the on-screen location of a view.
     */
    private static Point getViewLocation(View view)
    {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        final Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        return point;
    }

    /**
     * Shows a popup tip that is dismissed when tapped.
     */
    private void showPopup(Point point, int offsetX, int offsetY, Spanned message)
    {
        final View popupView = getLayoutInflater()
                .inflate(R.layout.activity_popup, (ViewGroup) findViewById(R.id.popup));
        final TextView popupText = popupView.findViewById(R.id.tvPopup);
        popupText.setGravity(Gravity.CENTER_VERTICAL);
        popupText.setText(message);
        final PopupWindow popup = new PopupWindow(this);
        popup.setContentView(popupView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so showing the popup takes window focus and dismissing it returns focus to
        // the activity, which advances the tip sequence in onWindowFocusChanged.
        popup.setFocusable(true);
        // Transparent background
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.showAtLocation(popupView, Gravity.NO_GRAVITY, point.x + offsetX, point.y + offsetY);
        popupText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                popup.dismiss();
            }
        });
    }

    private View orToolbar(View view)
    {
        if(view != null)
        {
            return view;
        }
        return findViewById(R.id.toolbar);
    }

    /**
     * Creates or renames a profile after the name dialog is confirmed.
     * @param mode for adding or renaming a profile
     */
    private void handleDialogResult(int mode)
    {
        if(mode == ACTION_NEW)
        {
            try
            {
                // A name that is already taken stops creation and shows the error dialog.
                if(hasProfile(AppState.pendingProfileName))
                {
                    // The name is already taken
                    AppState.creatingProfile = false;
                    showResultDialog(ERROR_CODE);
                }
                else
                {
                    // creatingProfile is set before the inputs are reset, so restoreSeekBars takes
                    // system volumes and profileReceiver starts updating the sliders.
                    AppState.creatingProfile = true;
                    final List<String> profiles = new ArrayList<>(new ArrayList<>(queryProfileNames()));
                    if(AppState.pendingProfileName != null)
                    {
                        profiles.add(AppState.pendingProfileName);
                    }
                    populateProfiles(profiles);
                    setVisible(mainTable, true);
                    // The snapshot is taken before the inputs are cleared below, and the resets
                    // reach the listeners that write the live holders.
                    saveToState();
                    // Start with the current time
                    final Calendar calendar = Calendar.getInstance();
                    setScheduleHour(calendar.get(Calendar.HOUR_OF_DAY));
                    setScheduleMinute(calendar.get(Calendar.MINUTE));
                    // Clear all the inputs
                    autoBrightnessBox.setChecked(false);
                    autoSyncBox.setChecked(false);
                    bluetoothBox.setChecked(false);
                    networkBox.setChecked(false);
                    updateNetworkEnabled();
                    orientationBox.setChecked(false);
                    planeBox.setChecked(false);
                    updatePlaneEnabled();
                    repeatBox.setChecked(false);
                    wifiBox.setChecked(false);
                    ringModeSpinner.setSelection(0);
                    screenTimeoutSpinner.setSelection(0);
                    systemSpinner.setSelection(0);
                    themeSpinner.setSelection(0);
                    refreshVolumeLabels();
                    applyRingModeDefaults();
                    final int brightness = DisplaySettings.getBrightnessPercent(this);
                    brightnessSeekBar.setProgress(brightness);
                    updateBrightnessLabel(brightness != 1 ? brightness : 0);
                    // Select the new profile
                    AppState.newProfilePosition = profiles.size() - 1;
                    // The new name was appended last, so its index is size - 1; for example, 3
                    // saved profiles plus the new one gives 3. The save path reuses this index.
                    selectProfile(AppState.newProfilePosition);
                }
            }
            catch (Exception e)
            {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
            finally
            {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        if(mode == ACTION_RENAME)
        {
            try
            {
                // A null new name makes names.getString(1) throw JSONException, which is logged
                // and leaves the row unchanged.
                final JSONArray names = new JSONArray();
                names.put(String.valueOf(getSelectedProfile()));
                names.put(AppState.pendingProfileName);
                SQLiteDatabase writableDatabase = null;
                try
                {
                    if(names.length() > 0)
                    {
                        writableDatabase = database.getWritableDatabase();
                        writableDatabase.update("Profiles",
                                ProfileDatabase.profileContentValues(names.getString(1)),
                                "Profile= ?", new String[]{names.getString(0)});
                    }
                }
                catch (SQLiteException e)
                {
                    LogUtil.log("SQLiteException: " + e.fillInStackTrace());
                }
                catch (JSONException e)
                {
                    LogUtil.log("JSONException: " + e.fillInStackTrace());
                }
                finally
                {
                    if(writableDatabase != null && writableDatabase.isOpen())
                    {
                        writableDatabase.close();
                    }
                }
                final int selection = profileSpinner.getSelectedItemPosition();
                selectProfile(selection);
                // Shown before repopulating, while the spinner still holds the old name, which the
                // message formats alongside the new one.
                showResultDialog(ACTION_RENAME);
                populateProfiles(queryProfileNames());
                selectProfile(selection);
            }
            catch (Exception e)
            {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
        }
    }

    //= listeners ==========================================================================

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @SuppressLint("NewApi")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Auto brightness check box
            if(buttonView == autoBrightnessBox)
            {
                AppState.autoBrightness = autoBrightnessBox.isChecked();
            }
            // Auto sync check box
            else if(buttonView == autoSyncBox)
            {
                AppState.autoSync = autoSyncBox.isChecked();
                // Auto sync drives the wifi box, which in turn unchecks airplane when it is
                // checked.
                wifiBox.setChecked(autoSyncBox.isChecked());
            }
            // Bluetooth check box
            else if(buttonView == bluetoothBox)
            {
                AppState.bluetooth = bluetoothBox.isChecked();
                if(bluetoothBox.isChecked())
                {
                    // Bluetooth, network and wifi each exclude airplane mode.
                    planeBox.setChecked(false);
                }
            }
            // Network check box
            else if(buttonView == networkBox)
            {
                // Check the phone state permission on newer APIs
                if(SdkVersion.isSdkAbove22())
                {
                    // Check if the permission is granted
                    if(permissionHelper.checkPermissions(ProfileActivity.this, context,
                            255, permissionList))
                    {
                        // The box may stay checked only once READ_PHONE_STATE is granted.
                        // Otherwise it is unchecked and the permission is requested with code 255,
                        // and onRequestPermissionsResult checks the box after a grant.
                        AppState.network = networkBox.isChecked();
                        if(networkBox.isChecked())
                        {
                            planeBox.setChecked(false);
                        }
                    }
                    else
                    {
                        // Disable network check if permission is not granted
                        networkBox.setChecked(false);
                        // Request the permission in order to use the settings
                        ActivityCompat.requestPermissions(ProfileActivity.this, permissionList,
                                255);
                    }
                }
                else
                {
                    // Set network action state for older APIs
                    AppState.network = networkBox.isChecked();
                    if(networkBox.isChecked())
                    {
                        planeBox.setChecked(false);
                    }
                }
            }
            // Orientation check box
            else if(buttonView == orientationBox)
            {
                AppState.orientation = orientationBox.isChecked();
            }
            // Airplane mode check box
            else if(buttonView == planeBox)
            {
                AppState.airplane = planeBox.isChecked();
                // Uncheck bluetooth, mobile data and Wi-Fi if airplane checkbox is checked
                if(planeBox.isChecked())
                {
                    // Remember the checkboxes before clearing them
                    savedBluetooth = bluetoothBox.isChecked();
                    // Remembered before clearing so that unchecking airplane can turn them back
                    // on. Clearing them re-enters this listener and updates their holders.
                    savedNetwork = networkBox.isChecked();
                    savedWifi = wifiBox.isChecked();
                    bluetoothBox.setChecked(false);
                    networkBox.setChecked(false);
                    wifiBox.setChecked(false);
                }
                else
                {
                    // Restore checkboxes to their earlier states
                    if(savedBluetooth)
                    {
                        // Boxes remembered as on are switched back on. All three were cleared when
                        // airplane was checked, so flipping them turns them on.
                        bluetoothBox.setChecked(!bluetoothBox.isChecked());
                    }
                    if(savedNetwork)
                    {
                        networkBox.setChecked(!networkBox.isChecked());
                    }
                    if(savedWifi)
                    {
                        wifiBox.setChecked(!planeBox.isChecked());
                    }
                }
            }
            // Repeat check box
            else if(buttonView == repeatBox)
            {
                // Store the selected profile scheduling repeat
                AppState.repeat = repeatBox.isChecked();
            }
            // Wi-Fi check box
            else if(buttonView == wifiBox)
            {
                AppState.wifi = wifiBox.isChecked();
                if(wifiBox.isChecked())
                {
                    planeBox.setChecked(false);
                }
            }

            // Prevent changing the profile spinner value if data has changed
            profileSpinner.setEnabled(!AppState.creatingProfile && !hasUnsavedChanges());

            // Refresh the options menu if there is change on views
            supportInvalidateOptionsMenu();
        }
    };

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @TargetApi(23)
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The first callback after INVALID_POSITION only records the position, so setting an
            // adapter or a selection at startup does not reload. A change from a known position
            // saves it, loads that profile and takes a fresh snapshot.
            if(parent == profileSpinner)
            {
                // Reload only if a different profile is selected
                if(AppState.profilePosition != INVALID_POSITION
                        && AppState.profilePosition != position)
                {
                    // Save currently selected position
                    saveSelectedPosition();
                    // Load the profile from spinner
                    loadProfile();
                    // Re-save the state of the profile spinner
                    saveToState();
                }
                // Save the global selected position for restoring later
                AppState.profilePosition = position;
            }
            else if(parent == ringModeSpinner)
            {
                // Update the volume sliders while creating a profile or if the ring mode changed
                if(AppState.creatingProfile || AppState.ringMode != position)
                {
                    // && binds tighter than ||, so position 1 always disables the sliders,
                    // position 2 disables them only on a device with a vibrator, and every other
                    // position enables them.
                    if(position == 1 || position == 2 && hasVibrator())
                    {
                        // Disable because of silent or vibrate mode
                        disableVolumeSliders();
                    }
                    else
                    {
                        // Enable because of normal mode
                        enableVolumeSliders();
                    }

                    // Set the alarm and media seek bar to current system values
                    restoreSeekBars();

                    // Tint the notification and system text views to disable notification
                    boolean notificationEnabled = notificationSeekBar.isEnabled();
                    DrawableUtils.tintText(ProfileActivity.this, notificationLabel, notificationEnabled);
                    DrawableUtils.tintText(ProfileActivity.this, notificationProgressText, notificationEnabled);
                    boolean systemEnabled = systemSeekBar.isEnabled();
                    DrawableUtils.tintText(ProfileActivity.this, systemLabel, systemEnabled);
                    DrawableUtils.tintText(ProfileActivity.this, systemProgressText, systemEnabled);

                    // Update the volume labels
                    refreshVolumeLabels();
                }
                // On API 23+ without Do Not Disturb access, the spinner is forced back to 0, which
                // fires this listener again with position 0.
                if(SdkVersion.isSdkAbove22())
                {
                    // Set the ring mode spinner if Do-Not-Disturb is allowed
                    if(NotificationHelper.hasNotificationPolicyAccess(context))
                    {
                        // Always set the selection if "Do-not-disturb" is allowed
                        AppState.ringMode = position;
                    }
                    else
                    {
                        // Set the ring mode spinner to first position if "Do-not-disturb" is denied
                        AppState.ringMode = 0;
                        ringModeSpinner.setSelection(0);
                    }
                }
                else
                {
                    // Store the selected global ring mode
                    AppState.ringMode = position;
                }
            }
            else if(parent == screenTimeoutSpinner)
            {
                // Skip any screen timeout operations if first item is selected
                if(position == 0)
                {
                    // Position 0 returns before the profile spinner lock and menu refresh at the
                    // end.
                    return;
                }
                // Without permission to write system settings, the selection is reset and the
                // system screen is opened; the user has to pick again afterwards.
                if(SdkVersion.isSdkAbove22())
                {
                    // Check if write settings is allowed
                    if(Settings.System.canWrite(context))
                    {
                        // Save the global selected screen timeout
                        AppState.screenTimeout = position;
                    }
                    else
                    {
                        // Reset the selection and the state holder if system write settings is not allowed
                        AppState.screenTimeout = 0;
                        screenTimeoutSpinner.setSelection(0);
                        // Open settings to allow system write settings permission
                        SettingsLauncher.openWriteSettings(context);
                    }
                }
                else
                {
                    // Set the selected screen timeout global state holder
                    AppState.screenTimeout = position;
                }
            }
            else if(parent == systemSpinner)
            {
                // Set the selected system sound
                AppState.systemSound = position;
            }
            else if(parent == themeSpinner)
            {
                // Set the selected theme
                AppState.theme = position;
            }

            // Prevent changing the profile spinner value if data has changed
            profileSpinner.setEnabled(!AppState.creatingProfile && !hasUnsavedChanges());

            // Refresh the options menu if there is change on views
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // Nothing to catch here
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user drags update the holders; programmatic setProgress calls leave them as
            // they are.
            if(fromUser)
            {
                if(seekBar == alarmSeekBar)
                {
                    AppState.alarmVolume = alarmSeekBar.getProgress();
                }
                else if(seekBar == brightnessSeekBar)
                {
                    AppState.brightness = brightnessSeekBar.getProgress();
                    // Disable auto brightness when there is a change on brightness value
                    if(autoBrightnessBox.isEnabled() && autoBrightnessBox.isChecked())
                    {
                        autoBrightnessBox.setChecked(false);
                    }
                    // Update the brightness label
                    updateBrightnessLabel(progress);
                }
                else if(seekBar == mediaSeekBar)
                {
                    AppState.mediaVolume = mediaSeekBar.getProgress();
                }
                else if(seekBar == notificationSeekBar)
                {
                    AppState.notificationVolume = notificationSeekBar.getProgress();
                }
                else if(seekBar == ringtoneSeekBar)
                {
                    AppState.ringtoneVolume = ringtoneSeekBar.getProgress();
                    // Switch the ring mode according to the ringtone volume
                    if(progress > 0)
                    {
                        // A ringtone level above 0 selects the ringing position (3 with a
                        // vibrator, 2 without); 0 selects position 1. setSelection also triggers
                        // itemSelectedListener for the ring mode spinner.
                        ringModeSpinner.setSelection(hasVibrator() ? 3 : 2);
                        // Update the volume sliders to enabled
                        enableVolumeSliders();
                    }
                    else
                    {
                        ringModeSpinner.setSelection(1);
                        // Update the volume sliders to disabled
                        disableVolumeSliders();
                    }

                    // Tint the notification and system text views to disable notification
                    boolean notificationEnabled = notificationSeekBar.isEnabled();
                    DrawableUtils.tintText(ProfileActivity.this, notificationLabel, notificationEnabled);
                    DrawableUtils.tintText(ProfileActivity.this, notificationProgressText, notificationEnabled);
                    boolean systemEnabled = systemSeekBar.isEnabled();
                    DrawableUtils.tintText(ProfileActivity.this, systemLabel, systemEnabled);
                    DrawableUtils.tintText(ProfileActivity.this, systemProgressText, systemEnabled);

                    // Save the internal level of the volume to global state holder
                    if(AppState.voiceVolume == -1)
                    {
                        // Holders that are still unset take the slider's current level, so
                        // enableVolumeSliders no longer treats them as unset.
                        AppState.voiceVolume = voiceSeekBar.getProgress();
                    }
                    if(AppState.notificationVolume == -1)
                    {
                        AppState.notificationVolume = notificationSeekBar.getProgress();
                    }
                    if(AppState.systemVolume == -1)
                    {
                        AppState.systemVolume = systemSeekBar.getProgress();
                    }
                }
                else if(seekBar == systemSeekBar)
                {
                    AppState.systemVolume = systemSeekBar.getProgress();
                }
                else if(seekBar == voiceSeekBar)
                {
                    AppState.voiceVolume = voiceSeekBar.getProgress();
                }

                // Set and update the current volume levels on all the seek bars
                refreshVolumeLabels();

                // Prevent changing the profile spinner value if data has changed
                profileSpinner.setEnabled(!AppState.creatingProfile&& !hasUnsavedChanges());

                // Refresh the options menu if there is change on views
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // Nothing to catch here
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Nothing to catch here
        }
    };

    private TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener()
    {
        // Also fires when the picker is set in code. The clash check runs only when the picker
        // differs from the holders, which are updated afterwards, so the same time does not show
        // the popup again.
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            if(view == schedulePicker)
            {
                // Verify the time was actually changed
                if(AppState.scheduleHour != getScheduleHour() || AppState.scheduleMinute != getScheduleMinute() )
                {
                    // Check if another profile is scheduled at the same time
                    if(profileSpinner.getSelectedItem() != null && isProfileAt(
                            String.valueOf(
                                    profileSpinner.getSelectedItem()), Integer.parseInt(getScheduleTimeCode())))
                    {
                        // Show the schedule clash popup
                        showPopupOfSchedule();
                    }

                    // Hide the soft keyboard
                    final View tPicker = getCurrentFocus();
                    if(tPicker != null)
                    {
                        final InputMethodManager imm = SystemServices.getInputMethodManager(
                                ProfileActivity.this);
                        imm.hideSoftInputFromWindow(tPicker.getWindowToken(), 0);
                    }
                }

                // Store the global state of schedule time
                AppState.scheduleHour = getScheduleHour();
                AppState.scheduleMinute = getScheduleMinute();

                // Update and display the time
                updateScheduleInfo();

                // Prevent changing the profile spinner value if data has changed
                profileSpinner.setEnabled(!AppState.creatingProfile && !hasUnsavedChanges());

                // Refresh the options menu if there is change on views
                supportInvalidateOptionsMenu();
            }
        }
    };

    /**
     * Obtains and displays the volume data sent by the AudioService.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver()
    {
        // AudioManager ringer modes are SILENT 0, VIBRATE 1 and NORMAL 2, so adding 1 selects
        // spinner position 1, 2 or 3. applyRingModeFromSystem may then move normal ringing to
        // position 4 when vibrate-when-ringing reads 1. Missing extras read as -1; a stream type
        // of -1 matches no branch below.
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // Retrieve the volume level as an integer
            final int activeVolume = intent.getIntExtra(
                    context.getString(R.string.code_intent_extra_audio_parcel_2), -1);

            // Get the retrieving information
            final int retrievedInfo = intent.getIntExtra(
                    context.getString(R.string.code_intent_extra_audio_parcel_3), -1);

            // Retrieve the stream type from intent as an integer
            final int streamType = intent.getIntExtra(
                    context.getString(R.string.code_intent_extra_audio_parcel_1), -1);

            // Execute only while a profile is being created
            if(!AppState.creatingProfile)
            {
                return;
            }

            // Set the calculated value to the corresponding seek bar
            if(retrievedInfo != -1)
            {
                // Refresh the volume labels
                refreshVolumeLabels();
                // Set the ring mode defaults as per the system
                applyRingModeDefaults();
                // Set the ringer mode as per the system after a volume change
                ringModeSpinner.setSelection(
                        AudioHelper.getRingerMode2(ProfileActivity.this.context) + 1);
                // Apply the ring mode settings from the system
                applyRingModeFromSystem();
            }

            // Retrieve all results depending on the stream type
            if(streamType == AudioManager.STREAM_VOICE_CALL)
            {
                // Update the voice call seek bar progress
                voiceSeekBar.setProgress(activeVolume);
                // Set voice call volume seek bar title views
                final String voiceVolume =  activeVolume + "/"
                        + AudioHelper.getVoiceMaxVolume(ProfileActivity.this);
                voiceProgressText.setText(voiceVolume);
            }
            if(streamType == AudioManager.STREAM_SYSTEM)
            {
                // Update the system seek bar progress
                systemSeekBar.setProgress(activeVolume);
                // Set system volume seek bar title views
                final String systemVolume = activeVolume + "/"
                        + AudioHelper.getSystemMaxVolume(ProfileActivity.this);
                systemProgressText.setText(systemVolume);
            }
            if(streamType == AudioManager.STREAM_RING)
            {
                // Update the ring seek bar progress
                ringtoneSeekBar.setProgress(activeVolume);
                // Set ring volume seek bar title views
                final String ringVolume = activeVolume + "/"
                        + AudioHelper.getRingMaxVolume(ProfileActivity.this);
                ringtoneProgressText.setText(ringVolume);
            }
            if(streamType == AudioManager.STREAM_MUSIC)
            {
                // Update the media seek bar progress
                mediaSeekBar.setProgress(activeVolume);
                // Set music volume seek bar title views
                final String mediaVolume = activeVolume + "/"
                        + AudioHelper.getMusicMaxVolume(ProfileActivity.this);
                mediaProgressText.setText(mediaVolume);
            }
            if(streamType == AudioManager.STREAM_ALARM)
            {
                // Update the alarm seek bar progress
                alarmSeekBar.setProgress(activeVolume);
                // Set alarm volume seek bar title views
                final String alarmVolume = activeVolume + "/"
                        + AudioHelper.getAlarmMaxVolume(ProfileActivity.this);
                alarmProgressText.setText(alarmVolume);
            }
            if(streamType == AudioManager.STREAM_NOTIFICATION)
            {
                // Update the notification seek bar progress
                notificationSeekBar.setProgress(activeVolume);
                // Set notification volume seek bar title views
                String notificationVolume = activeVolume + "/"
                        + AudioHelper.getNotificationMaxVolume(ProfileActivity.this);
                notificationProgressText.setText(notificationVolume);
            }
        }
    };

    /**
     * Converts a checkbox state to the stored setting value.
     */
    private static String toSettingValue(boolean isChecked)
    {
        if(isChecked)
        {
            // -1 means checked and 0 unchecked, the same encoding buildProfileJson writes and isOn
            // reads.
            return "-1";
        }
        return "0";
    }

    /**
     * Returns whether a stored setting value means checked.
     */
    private static boolean isOn(int value)
    {
        // Only -1 counts as on; 1 or any other value reads as off.
        return value == -1;
    }

    private static void doNothing() {}

    private static void doNothingAlso() {}

    @Override
    public final int getLayoutId()
    {
        return R.layout.activity_profile;
    }

    @Override
    public final void onComplete() {}
}
