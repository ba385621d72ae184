/*
 * Lets the user edit log settings. Check boxes and spinners are filled from stored preferences in
 * onCreate, and two shared listeners write each change back by matching the view that fired. The
 * date-format spinners are combined by updateDateFormat into a date pattern, which formats the
 * current time for the preview text and is stored when formatting succeeds. Menu items and the
 * auto-save box first set AppState.logAction (1 save, 2 delete, 3 delete all) and then go through
 * confirmAndRun or executeLogAction, which queues a LogActionTask on TaskRunner2. Auto-delete
 * changes, onStop and the back key all pass through refreshLogState, which either starts the
 * auto-delete service or sends it an action.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import au.com.lorsaro.droidset.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AppState;
import tree.ClassNames;
import tree.DialogHelper;
import tree.DrawableUtils;
import tree.FormatUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LogActionTask;
import tree.LogAutoDeleteUtils;
import tree.LogUtil;
import tree.NotificationHelper;
import tree.Preferences;
import tree.PrefAccessor;
import tree.ServiceLauncher;
import tree.SpinnerAdapter;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.ToolbarActivity;

/**
 * The entry point for the log activity
 */
public class LogActivity extends ToolbarActivity {

    // The layout
    @Override
    public final int getLayoutId() {
        return R.layout.activity_log;
    }

    // The tag name of the class
    private static final String tag = ClassNames.getSimpleClassName(FormatUtils.class);
    // Context used by the listeners
    private Context context;
    // Used for screen change
    private final ActivityGuard activityGuard = ActivityGuard.getInstance();
    /**
     * Used only in onConfigurationChanged, where it reloads this activity after the guard has been
     * pointed back at it.
     */
    private final ActivityReloader layoutHelper = new ActivityReloader();
    // UI components
    private CheckBox autoScrollCheckBox;
    private CheckBox autoSaveCheckBox;
    /**
     * The manual-delete box stores whether deletes ask for confirmation; it is disabled whenever
     * auto-delete is on, both at start-up and after each auto-delete selection.
     */
    private CheckBox manualDeleteCheckBox;
    private TextView dateFormatView;
    /**
     * Its position, 0 to 7, is stored as the auto-delete preference and also kept in
     * autoDeletePosition until resetLogState sets that back to -1.
     */
    private CustomSpinner autoDeleteSpinner;
    /**
     * The date-format spinners are read live through getSelectedItemPosition by the get...Format
     * methods, so the preview follows the views rather than the stored preferences.
     */
    private CustomSpinner ampmSpinner;
    private CustomSpinner daySpinner;
    private CustomSpinner monthSpinner;
    private CustomSpinner yearSpinner;
    private CustomSpinner hourSpinner;
    private CustomSpinner minuteSpinner;
    private CustomSpinner secondSpinner;
    private CustomSpinner timezoneSpinner;
    /**
     * The separator spinner is read two ways: getSeparatorSymbol uses its live position for the
     * pattern, while getDateSeparator uses the stored preference for the order labels.
     */
    private CustomSpinner dateSeparatorSpinner;
    private CustomSpinner dateOrderSpinner;
    /**
     * Fetched again and tinted on every onPrepareOptionsMenu, then attached to the first three
     * menu items.
     */
    private Drawable saveIcon;
    private Drawable deleteIcon;
    private Drawable deleteAllIcon;
    // Auto-delete spinner selected position
    private int autoDeletePosition = -1;

    @Override
    public void onNewIntent(Intent intent) {
        // If the new intent carries the boolean extra named by code_intent_extra_log_parcel_1 set
        // to true, the running instance finishes; without the extra the default false keeps it
        // open.
        super.onNewIntent(intent);
        // Finish the activity if the extra flag is set
        if (intent.getBooleanExtra(getString(R.string.code_intent_extra_log_parcel_1), false)) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The guard is pointed back at this instance before the reload, so it refers to the
        // activity that handled the configuration change.
        activityGuard.activity = this;
        layoutHelper.reload(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate, since an Android theme has to be set before views are
        // inflated to affect them.
        ThemeHelper.applyTheme(this, 0);
        super.onCreate(savedInstanceState);
        IntegrityChecker.scheduleIntegrityCheck(this);
        // Recorded here and cleared to null in resetLogState.
        AppState.currentActivityName = getClass().getSimpleName();
        context = this;
        activityGuard.activity = this;
        setToolbarTitle(getString(R.string.log));
        // Check boxes
        autoScrollCheckBox = findViewById(R.id.cbLogAutoScroll);
        autoSaveCheckBox = findViewById(R.id.cbLogAutoSave);
        manualDeleteCheckBox = findViewById(R.id.cbLogManualDelete);
        // Auto-delete spinner
        autoDeleteSpinner = findViewById(R.id.spLogAutoDelete);
        // The list order is the meaning of the stored value: the selected position, 0 for never up
        // to 7 for every eight weeks, is saved as is, so reordering or inserting entries changes
        // what saved positions mean.
        List<String> autoDeleteValues = new ArrayList<>();
        autoDeleteValues.add(getString(R.string.never));
        autoDeleteValues.add(getString(R.string.every) + " " + getString(R.string.time_day));
        autoDeleteValues.add(getString(R.string.every) + " 2 " + getString(R.string.time_days));
        autoDeleteValues.add(getString(R.string.every) + " 3 " + getString(R.string.time_days));
        autoDeleteValues.add(getString(R.string.every) + " " + getString(R.string.time_week));
        autoDeleteValues.add(getString(R.string.every) + " 2 " + getString(R.string.time_weeks));
        autoDeleteValues.add(getString(R.string.every) + " 4 " + getString(R.string.time_weeks));
        autoDeleteValues.add(getString(R.string.every) + " 8 " + getString(R.string.time_weeks));
        ArrayAdapter<String> autoDeleteAdapter = new ArrayAdapter<>
                (this, R.layout.custom_spinner_item, autoDeleteValues);
        autoDeleteAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        autoDeleteSpinner.setAdapter(autoDeleteAdapter);
        // Date format view
        dateFormatView = findViewById(R.id.tvLogDateFormat);
        // Date format spinners
        ampmSpinner = findViewById(R.id.spAmpm);
        daySpinner = findViewById(R.id.spDay);
        monthSpinner = findViewById(R.id.spMonth);
        yearSpinner = findViewById(R.id.spYear);
        hourSpinner = findViewById(R.id.spHour);
        minuteSpinner = findViewById(R.id.spMinute);
        secondSpinner = findViewById(R.id.spSecond);
        timezoneSpinner = findViewById(R.id.spTimezone);
        // Day, year, hour, minute, second
        List<String> dateFormats = new ArrayList<>(Arrays.asList
                (getResources().getStringArray(R.array.log_date_format)));
        // One adapter serves day, year, hour, minute and second; their getters give patterns only
        // for positions 1 and 2, so position 0 or any other leaves that field out of the pattern.
        ArrayAdapter<CharSequence> dateFormatAdapter = new SpinnerAdapter(this, dateFormats);
        // Month, timezone
        List<String> dateFormatsFull = new ArrayList<>
                (Arrays.asList(getResources().getStringArray(R.array.log_date_format_full)));
        // Shared by month and timezone, whose getters accept positions 1 to 3.
        ArrayAdapter<CharSequence> dateFormatFullAdapter = new SpinnerAdapter(this, dateFormatsFull);
        // AM/PM
        List<String> timeFormats = new ArrayList<>
                (Arrays.asList(getResources().getStringArray(R.array.log_time_format)));
        // Only position 2 of the AM/PM spinner adds the pattern letter a; positions 0 and 1 both
        // leave it out.
        ArrayAdapter<CharSequence> timeFormatAdapter = new SpinnerAdapter(this, timeFormats);
        dateFormatAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        dateFormatFullAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        timeFormatAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        daySpinner.setAdapter(dateFormatAdapter);
        monthSpinner.setAdapter(dateFormatFullAdapter);
        yearSpinner.setAdapter(dateFormatAdapter);
        hourSpinner.setAdapter(dateFormatAdapter);
        minuteSpinner.setAdapter(dateFormatAdapter);
        secondSpinner.setAdapter(dateFormatAdapter);
        ampmSpinner.setAdapter(timeFormatAdapter);
        timezoneSpinner.setAdapter(dateFormatFullAdapter);
        // Date format separator spinner
        dateSeparatorSpinner = findViewById(R.id.spDateSeparator);
        List<String> dateSeparatorValues = new ArrayList<>
                (Arrays.asList(getResources().getStringArray(R.array.log_date_separator)));
        ArrayAdapter<CharSequence> dateSeparatorAdapter =
                new SpinnerAdapter(this, dateSeparatorValues);
        dateSeparatorAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        dateSeparatorSpinner.setAdapter(dateSeparatorAdapter);
        // Date format order spinner
        dateOrderSpinner = findViewById(R.id.spDateOrder);
        // The labels are built from the separator preference, not the spinner, and the adapter has
        // to be set here before the saved order position is restored below.
        populateDateOrder();
        // Apply labels
        autoScrollCheckBox.setText(getString(R.string.log_scroll));
        autoSaveCheckBox.setText(getString(R.string.log_auto_save));
        manualDeleteCheckBox.setText(getString(R.string.log_manual_delete));
        // Default values
        autoScrollCheckBox.setChecked(Preferences.getBoolean2(this, getString(R.string.code_log_scroll)));
        autoSaveCheckBox.setChecked(PrefAccessor.isLogAutoSave(this));
        manualDeleteCheckBox.setChecked(Preferences.getBoolean2(this, getString(R.string.code_log_confirm_delete)));
        // Manual delete can only be toggled while auto-delete is off; the item listener repeats
        // this check after each auto-delete change.
        manualDeleteCheckBox.setEnabled(!LogAutoDeleteUtils.isLogAutoDeleteEnabled(this));
        autoDeleteSpinner.setSelection(PrefAccessor.getLogAutoDelete(this));
        dateSeparatorSpinner.setSelection(PrefAccessor.getLogDateSeparator(this));
        dateOrderSpinner.setSelection(PrefAccessor.getLogDateOrder(this));
        // -1 is the default passed to getInt2 for each format part when no value is stored.
        daySpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_day), -1));
        monthSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_month), -1));
        yearSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_year), -1));
        hourSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_hour), -1));
        minuteSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_minute), -1));
        secondSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_second), -1));
        ampmSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_ampm), -1));
        timezoneSpinner.setSelection(Preferences.getInt2(this, getString(R.string.code_log_date_timezone), -1));
        // Events
        autoScrollCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        autoSaveCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        manualDeleteCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        autoDeleteSpinner.setOnItemSelectedListener(itemSelectedListener);
        dateSeparatorSpinner.setOnItemSelectedListener(itemSelectedListener);
        dateOrderSpinner.setOnItemSelectedListener(itemSelectedListener);
        daySpinner.setOnItemSelectedListener(itemSelectedListener);
        monthSpinner.setOnItemSelectedListener(itemSelectedListener);
        yearSpinner.setOnItemSelectedListener(itemSelectedListener);
        hourSpinner.setOnItemSelectedListener(itemSelectedListener);
        minuteSpinner.setOnItemSelectedListener(itemSelectedListener);
        secondSpinner.setOnItemSelectedListener(itemSelectedListener);
        ampmSpinner.setOnItemSelectedListener(itemSelectedListener);
        timezoneSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * Shared by all three check boxes; it picks the branch by comparing the sender with each field
     * and stores that box's current checked state under its preference key.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView == autoScrollCheckBox) {
                        Preferences.putBoolean2(context, context.getString(R.string.code_log_scroll),
                                autoScrollCheckBox.isChecked());
                    } else if (buttonView == autoSaveCheckBox) {
                        Preferences.putBoolean2(context, context.getString(R.string.code_log_auto_save),
                                autoSaveCheckBox.isChecked());
                        // Save the log if auto-save was checked
                        if (autoSaveCheckBox.isChecked()) {
                            // Turning auto-save on saves straight away: the action code 1 is set
                            // before the task is queued, with no dialog; turning it off saves
                            // nothing.
                            AppState.logAction = 1;
                            executeLogAction();
                        }
                        // Re-runs onPrepareOptionsMenu so the Save item is enabled or disabled to
                        // match the new auto-save value.
                        supportInvalidateOptionsMenu();
                    } else if (buttonView == manualDeleteCheckBox) {
                        Preferences.putBoolean2(context, context.getString(R.string.code_log_confirm_delete),
                                manualDeleteCheckBox.isChecked());
                    }
                }
            };

    /**
     * Shared by all spinners; the auto-delete spinner updates delete settings, while every
     * date-format spinner refreshes the preview and stores its own position.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view,
                                                 int position, long id) {
                    if (parent == autoDeleteSpinner) {
                        Preferences.putInt2(LogActivity.this,
                                getString(R.string.code_log_auto_delete), position);
                        // Re-evaluated after the new position is stored, so manual delete is
                        // enabled only when that stored value leaves auto-delete off.
                        manualDeleteCheckBox.setEnabled(!LogAutoDeleteUtils
                                .isLogAutoDeleteEnabled(LogActivity.this));
                        autoDeletePosition = position;
                        // The menu is rebuilt so the two delete items follow the new setting, then
                        // refreshLogState starts or signals the auto-delete service.
                        supportInvalidateOptionsMenu();
                        refreshLogState();
                    } else if (parent == dateSeparatorSpinner || parent == dateOrderSpinner ||
                            parent == daySpinner || parent == monthSpinner || parent == yearSpinner ||
                            parent == hourSpinner || parent == minuteSpinner || parent == secondSpinner ||
                            parent == ampmSpinner || parent == timezoneSpinner) {
                        // The preview reads spinner positions directly, so it can run before the
                        // new position is stored.
                        updateDateFormat();
                        // Save the changed value to preferences
                        if (parent == dateOrderSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_order), position);
                        } else if (parent == dateSeparatorSpinner) {
                            // The separator must be stored before populateDateOrder, because the
                            // order labels read it from preferences; setting a new adapter drops
                            // the order selection, which is then restored from its preference.
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_separator), position);
                            // Date order labels depend on the separator, rebuild them and restore the selection
                            populateDateOrder();
                            dateOrderSpinner.setSelection(PrefAccessor.getLogDateOrder(LogActivity.this));
                        } else if (parent == daySpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_day), position);
                        } else if (parent == monthSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_month), position);
                        } else if (parent == yearSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_year), position);
                        } else if (parent == hourSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_hour), position);
                        } else if (parent == minuteSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_minute), position);
                        } else if (parent == secondSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_second), position);
                        } else if (parent == ampmSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_ampm), position);
                        } else if (parent == timezoneSpinner) {
                            Preferences.putInt2(context, context.getString(R.string.code_log_date_timezone), position);
                        }
                    }
                }

                // Clearing a selection stores nothing, so the last stored values remain.
                @Override
                public final void onNothingSelected(AdapterView<?> parent) {
                    // Nothing to do here
                }
            };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each time the screen stops, the notification and the auto-delete service are refreshed
        // and the shared guard and activity name are cleared.
        resetLogState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also runs from onBackPressed; after that, finish leads to onStop, which calls it again.
     */
    private void resetLogState() {
        NotificationHelper.updatePersistentNotification(this);
        refreshLogState();
        // Reset the activity guard
        activityGuard.clear();
        AppState.currentActivityName = null;
        autoDeletePosition = -1;
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it clears state itself and then finishes.
        resetLogState();
        finish();
    }

    // Log activity options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are found by id for enabling, but icons are later set by index, so save, delete
        // and delete all must stay menu items 0, 1 and 2 in that order.
        MenuItem saveAction = menu.findItem(R.id.menu_save_log);
        MenuItem deleteAction = menu.findItem(R.id.menu_delete_log);
        MenuItem deleteAllAction = menu.findItem(R.id.menu_delete_all_log);
        // Disabled while auto-save or auto-delete is on
        saveAction.setEnabled(!PrefAccessor.isLogAutoSave(this));
        deleteAction.setEnabled(!LogAutoDeleteUtils.isLogAutoDeleteEnabled(this));
        deleteAllAction.setEnabled(!LogAutoDeleteUtils.isLogAutoDeleteEnabled(this));
        saveIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_save);
        deleteIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_delete);
        deleteAllIcon = DrawableUtils.getDrawable2(this, R.drawable.ic_delete_all);
        // Coloring
        if (PrefAccessor.getTheme(this) == 0 ||
                PrefAccessor.getTheme(this) == 2) {
            DrawableUtils.tintWhite(saveIcon);
            DrawableUtils.tintWhite(deleteIcon);
            DrawableUtils.tintWhite(deleteAllIcon);
        } else if (PrefAccessor.getTheme(this) == 1) {
            DrawableUtils.applyColorMatrix(saveIcon, 0.0f, 0.0f, 0.0f);
            DrawableUtils.applyColorMatrix(deleteIcon, 0.0f, 0.0f, 0.0f);
            DrawableUtils.applyColorMatrix(deleteAllIcon, 0.0f, 0.0f, 0.0f);
        }
        // Each disabled item's icon then gets the matrix with 133 for each value, applied after
        // the theme step.
        if (!saveAction.isEnabled()) {
            DrawableUtils.applyColorMatrix(saveIcon, 133.0f, 133.0f, 133.0f);
        }
        if (!deleteAction.isEnabled()) {
            DrawableUtils.applyColorMatrix(deleteIcon, 133.0f, 133.0f, 133.0f);
        }
        if (!deleteAllAction.isEnabled()) {
            DrawableUtils.applyColorMatrix(deleteAllIcon, 133.0f, 133.0f, 133.0f);
        }
        // Assign them
        menu.getItem(0).setIcon(saveIcon);
        menu.getItem(1).setIcon(deleteIcon);
        menu.getItem(2).setIcon(deleteAllIcon);
        return true;
    }

    // Log menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The confirm preference is read on every menu tap, so a change of the manual-delete box
        // takes effect on the next delete.
        boolean shouldConfirm = Preferences.getBoolean2(context,
                context.getString(R.string.code_log_confirm_delete));
        switch (item.getItemId()) {
            case R.id.menu_delete_log:
                // The action code is stored before any dialog opens, so it is already set when a
                // confirmed delete queues the task.
                AppState.logAction = 2;
                confirmAndRun(shouldConfirm, context.getString(R.string.context_menu_delete_log));
                break;
            case R.id.menu_delete_all_log:
                AppState.logAction = 3;
                confirmAndRun(shouldConfirm, context.getString(R.string.context_menu_delete_all_log));
                break;
            case R.id.menu_save_log:
                AppState.logAction = 1;
                // Always save, no confirmation dialog
                confirmAndRun(false, context.getString(R.string.context_menu_save_log));
                break;
            case R.id.menu_help:
                // Help sets no action code and queues no task.
                LinkOpener.showHelpPrompt(context, context.getString(R.string.html_site_logging));
                break;
        }
        // The parent's result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    private void refreshLogState() {
        // With auto-delete on the service is started; otherwise it is sent an action instead of
        // being started.
        if (LogAutoDeleteUtils.isLogAutoDeleteEnabled(this)) {
            ServiceLauncher.startLogAutoDeleteService(this);
        } else {
            ServiceLauncher.sendLogAutoDeleteAction(this);
        }
    }

    // Called from onCreate() and when separator spinner value is changed
    private void populateDateOrder() {
        // Position 0 is a placeholder; updateDateFormat reads 2, 3 and 4 as month-day-year,
        // year-month-day and year-day-month, and treats 0, 1 and any other position as
        // day-month-year.
        List<String> dateOrder = new ArrayList<>();
        dateOrder.add(getString(R.string.please_select));
        dateOrder.add(dayMonthYearFormat()); // e.g. DD-MM-YYYY
        dateOrder.add(monthDayYearFormat()); // e.g. MM-DD-YYYY
        dateOrder.add(yearMonthDayFormat()); // e.g. YYYY-MM-DD
        dateOrder.add(yearDayMonthFormat()); // e.g. YYYY-DD-MM
        ArrayAdapter<String> dateOrderAdapter =
                new ArrayAdapter<>(this, R.layout.custom_spinner_item, dateOrder);
        dateOrderAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        dateOrderSpinner.setAdapter(dateOrderAdapter);
    }

    private String dayMonthYearFormat() {
        // Each label joins the localized unit names with the separator from getDateSeparator,
        // which reads the preference on each call.
        return getString(R.string.time_day) + getDateSeparator()
                + getString(R.string.time_month) + getDateSeparator()
                + getString(R.string.time_year);
    }

    private String monthDayYearFormat() {
        return getString(R.string.time_month) + getDateSeparator()
                + getString(R.string.time_day) + getDateSeparator()
                + getString(R.string.time_year);
    }

    private String yearMonthDayFormat() {
        return getString(R.string.time_year) + getDateSeparator()
                + getString(R.string.time_month) + getDateSeparator()
                + getString(R.string.time_day);
    }

    private String yearDayMonthFormat() {
        return getString(R.string.time_year) + getDateSeparator()
                + getString(R.string.time_day) + getDateSeparator()
                + getString(R.string.time_month);
    }

    // Used by above methods
    private String getDateSeparator() {
        // Stored separator 1 gives the hyphen resource, 2 the full stop, and any other value,
        // including 0, the solidus.
        String separator = getString(R.string.symbol_solidus);
        if (PrefAccessor.getLogDateSeparator(this) == 1) {
            separator = getString(R.string.symbol_hyphen);
        } else if (PrefAccessor.getLogDateSeparator(this) == 2) {
            separator = getString(R.string.symbol_fullstop);
        }
        return separator;
    }

    // Separator used appropriately in between components
    private String getSeparatorSymbol() {
        // Unlike getDateSeparator this uses the spinner's live position: 0 solidus, 1 hyphen, 2
        // full stop, and otherwise null.
        return dateSeparatorSpinner.getSelectedItemPosition() ==
                0 ? getString(R.string.symbol_solidus) :
                (dateSeparatorSpinner.getSelectedItemPosition() ==
                        1 ? getString(R.string.symbol_hyphen) :
                        (dateSeparatorSpinner.getSelectedItemPosition() ==
                                2 ?
                                getString(R.string.symbol_fullstop) : null));
    }

    // Day format as per user preference
    private String getDayFormat() {
        // Day position 1 gives d and 2 gives dd; other positions give null, which updateDateFormat
        // treats as leaving the day out.
        return daySpinner.getSelectedItemPosition() ==
                1 ? "d" :
                (daySpinner.getSelectedItemPosition() ==
                        2 ? "dd" : null);
    }

    // Month format as per user preference
    private String getMonthFormat() {
        // Month position 1 gives MM, 2 MMM and 3 MMMM; other positions give null.
        return monthSpinner.getSelectedItemPosition() ==
                1 ? "MM" :
                (monthSpinner.getSelectedItemPosition() ==
                        2 ? "MMM" : monthSpinner.getSelectedItemPosition() ==
                        3 ? "MMMM" : null);
    }

    // Year format as per user preference
    private String getYearFormat() {
        // Year position 1 gives yy and 2 yyyy; other positions give null.
        return yearSpinner.getSelectedItemPosition() ==
                1 ? "yy" :
                (yearSpinner.getSelectedItemPosition() ==
                        2 ? "yyyy" : null);
    }

    // Hour format as per user preference
    private String getHourFormat() {
        // Hour position 1 gives h and 2 hh; other positions give null.
        return hourSpinner.getSelectedItemPosition() ==
                1 ? "h" :
                (hourSpinner.getSelectedItemPosition() ==
                        2 ? "hh" : null);
    }

    // Minute format as per user preference
    private String getMinuteFormat() {
        // Minute position 1 gives m and 2 mm; other positions give null.
        return minuteSpinner.getSelectedItemPosition() ==
                1 ? "m" :
                (minuteSpinner.getSelectedItemPosition() ==
                        2 ? "mm" : null);
    }

    // Second format as per user preference
    private String getSecondFormat() {
        // Second position 1 gives s and 2 ss; other positions give null.
        return secondSpinner.getSelectedItemPosition() ==
                1 ? "s" :
                (secondSpinner.getSelectedItemPosition() ==
                        2 ? "ss" : null);
    }

    // AM/PM format as per user preference
    private String getAmPmFormat() {
        return ampmSpinner.getSelectedItemPosition() ==
                2 ? "a" : null;
    }

    // Timezone format as per user preference
    private String getTimezoneFormat() {
        // Timezone position 1 gives z, 2 zzzz and 3 the pattern zzzz (zZZZZZ); other positions
        // give null.
        return timezoneSpinner.getSelectedItemPosition() ==
                1 ? "z" :
                (timezoneSpinner.getSelectedItemPosition() ==
                        2 ? "zzzz" :
                        (timezoneSpinner.getSelectedItemPosition() ==
                                3 ? "zzzz (zZZZZZ)" : null));
    }

    // Saves 'date' strings to user preference
    private void saveDateFormat(String dateFormat) {
        // A null pattern leaves the stored value unchanged.
        if (dateFormat != null) {
            PrefAccessor.setLogDate(this, dateFormat);
        }
    }

    // Common confirmation dialog invoker
    private void confirmAndRun(boolean shouldConfirm, String message) {
        // Without confirmation the task is queued at once; otherwise it is queued only from the
        // Runnable passed to the dialog.
        if (!shouldConfirm) {
            // Either save action or confirm delete preference is disabled
            executeLogAction();
            return;
        }
        final LogActivity activity = this;
        DialogHelper.showConfirmDialog(this,
                getString(R.string.confirmation),
                LinkOpener.parseHtml(message),
                new Runnable() {
                    @Override
                    public final void run() {
                        activity.executeLogAction();
                    }
                });
    }

    // Delete or save log
    private void executeLogAction() {
        // Each call creates a new LogActionTask bound to this activity and hands it to
        // TaskRunner2; callers set AppState.logAction first.
        TaskRunner2.execute(new LogActionTask(this));
    }

    /**
     * The pattern is built in order: date parts by the chosen order, a space if any date part
     * exists, hour, minute and second joined by colons, a space if any of those exists, then a and
     * a space for AM/PM, then the timezone. With order 1, the solidus separator, day 2, month 1,
     * year 2, hour 2, minute 2, second 0, AM/PM 2 and timezone 1 it yields dd/MM/yyyy hh:mm a z.
     */
    private void updateDateFormat() {
        String dateString;
        Date currentDate = new Date();
        String dateFormat = "";
        // Date format as per order
        if (dateOrderSpinner.getSelectedItemPosition() == 2) {
            // MM-dd-yyyy
            if (getMonthFormat() != null) {
                dateFormat = getMonthFormat();
            }
            if (getDayFormat() != null) {
                dateFormat += getSeparatorSymbol() + getDayFormat();
            }
            if (getYearFormat() != null) {
                dateFormat += getSeparatorSymbol() + getYearFormat();
            }
        } else if (dateOrderSpinner.getSelectedItemPosition() == 3) {
            // yyyy-MM-dd
            if (getYearFormat() != null) {
                dateFormat = getYearFormat();
            }
            if (getMonthFormat() != null) {
                dateFormat += getSeparatorSymbol() + getMonthFormat();
            }
            if (getDayFormat() != null) {
                dateFormat += getSeparatorSymbol() + getDayFormat();
            }
        } else if (dateOrderSpinner.getSelectedItemPosition() == 4) {
            // yyyy-dd-MM
            if (getYearFormat() != null) {
                dateFormat = getYearFormat();
            }
            if (getDayFormat() != null) {
                dateFormat += getSeparatorSymbol() + getDayFormat();
            }
            if (getMonthFormat() != null) {
                dateFormat += getSeparatorSymbol() + getMonthFormat();
            }
        } else {
            // dd-MM-yyyy
            if (getDayFormat() != null) {
                // Here a separator is added only after an earlier part, so with day off, month 2
                // and year 1 the date part is MMM/yy with the solidus.
                dateFormat = getDayFormat();
            }
            if (getMonthFormat() != null) {
                dateFormat += (dateFormat.isEmpty() ? "" : getSeparatorSymbol()) + getMonthFormat();
            }
            if (getYearFormat() != null) {
                dateFormat += (dateFormat.isEmpty() ? "" : getSeparatorSymbol()) + getYearFormat();
            }
        }
        // The space after the date is added only when at least one date part was chosen.
        if (getDayFormat() != null || getMonthFormat() != null || getYearFormat() != null) {
            dateFormat += " ";
        }
        // Format as per time (hour, minute, second) user preference
        if (getHourFormat() != null) {
            // hh
            dateFormat += getHourFormat();
        }
        // hh:mm, hh:mm:ss
        if (getMinuteFormat() != null) {
            dateFormat += ":" + getMinuteFormat();
        }
        if (getSecondFormat() != null) {
            dateFormat += ":" + getSecondFormat();
        }
        if (getHourFormat() != null || getMinuteFormat() != null || getSecondFormat() != null) {
            dateFormat += " ";
        }
        // The AM/PM letter carries its own trailing space, so a following timezone stays apart
        // from it.
        if (getAmPmFormat() != null) {
            dateFormat += getAmPmFormat() + " ";
        }
        // Timezone
        if (getTimezoneFormat() != null) {
            // z, zzzz, zzzz (zZZZZZ)
            dateFormat += getTimezoneFormat();
        }
        // The chosen pattern is stored only after formatDate returns without throwing; any
        // exception is logged and the fixed default pattern is shown and stored instead.
        try {
            // Option 1: User's choice
            dateString = FormatUtils.formatDate(currentDate, dateFormat);
            // Text may be visible in view but if parsing exception occurs,
            // properly formatted date value can not be stored in preference
            saveDateFormat(dateFormat);
        } catch (Exception e) {
            try {
                // Exception occurred, choice couldn't be applied
                LogUtil.log("Exception: " + e.fillInStackTrace());
            } finally {
                // Option 2: Default, applied even if logging fails
                dateString = FormatUtils.formatDate(currentDate,
                        "dd/MM/yyyy hh:mm:ss a z");
                saveDateFormat("dd/MM/yyyy hh:mm:ss a z");
            }
        }
        // If formatDate returns null the view keeps its previous text.
        if (dateString != null) {
            dateFormatView.setText(dateString);
        }
    }
}
