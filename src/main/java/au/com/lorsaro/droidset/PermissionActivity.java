/*
 * Shows a dialog-style prompt naming one permission. On OK it requests that permission with the
 * delivered request code and closes. onCreate passes the starting intent through onNewIntent,
 * which fills permission, requestCode and the message text only when the boolean marker extra is
 * true. onResume closes the screen when nothing has been delivered.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.DialogLayout;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.PermissionHelper;
import tree.SdkVersion;
import tree.ThemeHelper;

/**
 * Dialog-style prompt that explains one permission and requests it on OK. The permission and
 * request code come with the starting intent (onCreate) or a later one (onNewIntent).
 */
public class PermissionActivity extends LocaleActivity
{

	private final ActivityTracker settingsStore = ActivityTracker.getInstance();
	private final ActivityReloader layoutHelper = new ActivityReloader();

	private TextView messageView;
	private Button okButton;

	/**
	 * Null until an intent carrying the marker extra arrives.
	 */
	private String permission;
	private int requestCode;

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		updateLayout();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this, 1);

		super.onCreate(savedInstanceState);

		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.currentActivityName = this.getClass().getSimpleName();

		setContentView(R.layout.activity_permission);

		if (SdkVersion.isSdkAbove10())
		{
			setFinishOnTouchOutside(false);
		}

		messageView = (TextView) findViewById(R.id.tvMessage);
		okButton = (Button) findViewById(R.id.btnOK);

		okButton.setOnClickListener(okClickListener);
		// Routing the starting intent through onNewIntent lets both entry paths share one parser.
		onNewIntent(getIntent());

		DialogLayout.setDialogScreenWidth(this);
	}

	private void releaseState()
	{
		settingsStore.clear();
		AppState.currentActivityName = null;
	}

	@Override
	public void onBackPressed()
	{
		releaseState();

		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// State is released on pause here, while onStop only calls through.
		releaseState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (AppState.reloadRequested)
		{
			AppState.reloadRequested = false;

			updateLayout();
		}

		// Request code 0 counts as no request. With nothing delivered there is nothing to ask, so
		// the screen closes. onCreate and onNewIntent run before onResume, so a delivered request
		// is already in place here.
		if (permission == null && requestCode == 0)
		{
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Re-registers this instance with the shared tracker whenever focus changes.
		settingsStore.activity = this;
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		// Intents without the marker extra leave the earlier permission, code and message
		// unchanged.
		if (intent.getBooleanExtra(getString(R.string.code_intent_extra_permission_activity), false))
		{
			permission = intent.getStringExtra(getString(R.string.code_intent_extra_permission_parcel_1));
			requestCode = intent.getIntExtra(getString(R.string.code_intent_extra_permission_parcel_2), 0);

			// The message fills perm_require_desc with the permission's display text wrapped in
			// bold-italic tags.
			messageView.setText(LinkOpener.formatHtml(getString(R.string.perm_require_desc), LinkOpener.getBoldItalicStartTag(this), PermissionHelper.buildPermissionMessage(this, new String[] { permission }), LinkOpener.getBoldItalicEndTag(this)));
		}
	}

	private final View.OnClickListener okClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == okButton)
			{
				// With nothing delivered, OK only closes the screen.
				if (permission != null && requestCode != 0)
				{
					ActivityCompat.requestPermissions(PermissionActivity.this, new String[] { permission }, requestCode);
				}

				// The screen finishes right after the request call, whether or not a request was
				// made.
				finish();
			}
		}
	};

	private void updateLayout()
	{
		layoutHelper.reload(this);
	}
}
