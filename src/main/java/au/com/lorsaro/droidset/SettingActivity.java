/*
 * Shows a two-item list for a setting code passed in the launching intent. The first item opens
 * this app's own screen for that code, and the second opens the matching system settings page;
 * both close the list. The code is read in onResume, before any click can use it. Codes 1 to 4
 * lead to the GPS, network, auto sync and battery screens, and any other value, including the
 * default -1, only closes the list.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tree.ActivityReference;
import tree.ActivityReloader;
import tree.AppState;
import tree.DialogLayout;
import tree.IntegrityChecker;
import tree.SdkVersion;
import tree.SettingsLauncher;
import tree.ThemeHelper;
import tree.LocaleActivity;

public class SettingActivity extends LocaleActivity {

	/**
	 * Shared holder for the current instance. It is set on create and on configuration change, and
	 * cleared on back and on stop.
	 */
	private final ActivityReference settingController = ActivityReference.getInstance();
	private ListView functionList;

	private final ActivityReloader reloader = new ActivityReloader();
	/**
	 * Code from the intent extra, read in onResume; it is -1 when the extra is absent.
	 */
	private int requestedSetting = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		settingController.activity = this;
		reload();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);

		settingController.activity = this;

		setContentView(R.layout.activity_setting);

		if (SdkVersion.isSdkAbove10()) {
			setFinishOnTouchOutside(false);
		}

		functionList = (ListView) findViewById(R.id.lvFunctions);
		functionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ArrayList<String> functions = new ArrayList<String>();
		functions.add(getString(R.string.open_setting_1));
		functions.add(getString(R.string.open_setting_2));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.custom_listview_item, functions);
		functionList.setAdapter(adapter);
		functionList.setOnItemClickListener(itemClickListener);
		DialogLayout.setDialogScreenWidth(this);
	}

	// -----------------------
	// Return button handling
	// -----------------------

	private void clearController() {
		// Drops both the static instance and this activity's reference.
		ActivityReference.instance = null;
		settingController.activity = null;
	}

	@Override
	public void onBackPressed() {
		clearController();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing on stop also releases it when the list is left by an item click or moved to the
		// background.
		clearController();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending reload returns before the extra is read.
		if (AppState.reloadRequested) {
			AppState.reloadRequested = false;
			reload();
			return;
		}
		Intent intent = getIntent();
		requestedSetting = intent.getIntExtra(
				getString(R.string.code_intent_extra_setting), -1);
	}

	// -------

	@SuppressLint("NewApi")
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 0) {
				// The list finishes before the next screen starts, and the new screen gets
				// FLAG_ACTIVITY_NEW_TASK.
				finish();
				Intent createdIntent = null;

				if (requestedSetting == 4) {
					createdIntent = new Intent(SettingActivity.this,
							BatteryActivity.class);

				} else if (requestedSetting == 1) {
					createdIntent = new Intent(SettingActivity.this,
							GpsActivity.class);
				} else if (requestedSetting == 2) {
					createdIntent = new Intent(SettingActivity.this,
							NetworkActivity.class);
				} else if (requestedSetting == 3) {
					createdIntent = new Intent(SettingActivity.this,
							AutoSyncActivity.class);
				}

				if (createdIntent != null) {
					createdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(createdIntent);
				}
			}
			// The second item opens the system settings page for the same code.
			if (position == 1) {
				finish();

				if (requestedSetting == 4) {
					SettingsLauncher.openBatteryUsageSettings(SettingActivity.this);

				} else if (requestedSetting == 1) {
					SettingsLauncher.openLocationSettings(SettingActivity.this);

				} else if (requestedSetting == 2) {
					SettingsLauncher.openDataRoamingSettings(SettingActivity.this);

				} else if (requestedSetting == 3) {
					SettingsLauncher.openSyncSettings(SettingActivity.this);
				}
			}
		}
	};

	// ----------
	// Functions
	// ----------

	private void reload() {
		reloader.reload(this);
	}

}
