/*
 * Shows a small menu of log actions and runs the chosen one as a background LogActionTask. On
 * creation it reads two log preferences. If automatic saving is on, or an auto-delete period above
 * zero is set, it shows only an OK dialog that closes the activity; otherwise it fills a list of
 * actions. A tap stores an action code in AppState.logAction and then starts the task, sometimes
 * after a confirmation dialog. The activity registers itself in the shared ActivityGuard on create
 * and on configuration change, and clears that guard on stop and on back press.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AppState;
import tree.DialogHelper;
import tree.DialogLayout;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LogActionTask;
import tree.PrefAccessor;
import tree.Preferences;
import tree.SdkVersion;
import tree.TaskRunner2;
import tree.ThemeHelper;

public class LogMenuActivity extends Activity {
	private final ActivityGuard session = ActivityGuard.getInstance();
	private Context context;
	private AlertDialog dialog;
	private ListView listView;
	private final ActivityReloader menuRefresher = new ActivityReloader();
	@SuppressLint("NewApi")
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			String message = null;
			boolean confirmDelete = Preferences.getBoolean2(context, context.getString(R.string.code_key_pref_log_confirm_delete));

			if (position == 0) {
				message = context.getString(R.string.context_menu_save_log);
				// Saving never asks for confirmation, whatever the delete-confirmation preference
				// says.
				confirmDelete = false;
				AppState.logAction = 1;
			}
			else if (position == 1) {
				message = context.getString(R.string.context_menu_delete_log);
				AppState.logAction = 2;
			}
			else if (position == 2) {
				message = context.getString(R.string.context_menu_delete_all_log);
				AppState.logAction = 3;
			}

			// With confirmation on, the task is handed to the dialog as its Runnable instead of
			// being started here.
			if (confirmDelete)
				DialogHelper.showConfirmDialog(context, context.getString(R.string.confirmation), LinkOpener.parseHtml(message), new Runnable() {
					@Override
					public void run() {
						TaskRunner2.execute(new LogActionTask(LogMenuActivity.this));
					}
				});
			else
				TaskRunner2.execute(new LogActionTask(LogMenuActivity.this));
		}
	};

	public LogMenuActivity() {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		session.activity = this;
		// Reloads the menu through ActivityReloader so the layout matches the new configuration.
		refreshMenu();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 2);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.sessionHash = session.hashCode();

		context = this;
		session.activity = this;
		setContentView(R.layout.activity_log_menu);

		// On SDK versions above 10 a touch outside the dialog-styled window does not close it.
		if (SdkVersion.isSdkAbove10())
			setFinishOnTouchOutside(false);

		boolean logDisabled = PrefAccessor.isLogAutoSave(this);
		String logRetentionPeriod = String.valueOf(PrefAccessor.getLogAutoDelete(this));
		boolean autoRentention = false;

		// String.valueOf never returns null here, and isDigitsOnly rejects a sign. A value of -1
		// leaves auto retention off, 0 leaves it off and 7 turns it on.
		if (logRetentionPeriod != null && TextUtils.isDigitsOnly(logRetentionPeriod))
			autoRentention = Integer.parseInt(logRetentionPeriod) > 0;

		if (logDisabled || autoRentention) {
			String title = getString(R.string.pref_log);
			Spanned msg = LinkOpener.formatHtml(getString(R.string.log_auto_enabled), getString(R.string.html_bold_italic_start_tag), getString(R.string.html_bold_italic_end_tag));

			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			// Any earlier dialog was dismissed just above, so only one is showing; pressing OK
			// finishes the activity.
			dialog = DialogHelper.showOkDialog(this, title, msg, new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
		else {
			setContentView(R.layout.activity_log_menu);

			listView = (ListView)findViewById(R.id.lvFunctions);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			ArrayList<String> functionList = new ArrayList<String>();

			// This branch only runs when logDisabled is false, so the save row is always added and
			// the three rows line up with positions 0 to 2 in the click handler.
			if (!logDisabled)
				functionList.add(getString(R.string.context_menu_save_log));

			functionList.add(getString(R.string.context_menu_delete_log));
			functionList.add(getString(R.string.context_menu_delete_all_log));

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.custom_listview_item, functionList);
			listView.setAdapter(arrayAdapter);
		}

		// listView is only assigned in the list branch, so the dialog branch attaches no listener.
		if (listView != null)
			listView.setOnItemClickListener(itemClickListener);

		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onBackPressed() {
		session.clear();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the shared guard whenever the activity stops, not only on back press.
		session.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppState.reloadRequested) {
			// This should only occur if the value is true
			AppState.reloadRequested = false;
			// The flag is reset before refreshing, so each request causes a single reload.
			refreshMenu();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only an intent carrying this extra set to true closes the menu; when the extra is absent
		// it defaults to false and the menu stays open.
		if (intent.getBooleanExtra(getString(R.string.code_intent_extra_log_parcel_1), false))
			finish();
	}

	private void refreshMenu() {
		menuRefresher.refresh(this);
	}
}
