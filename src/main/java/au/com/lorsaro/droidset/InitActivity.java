package au.com.lorsaro.droidset;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import au.com.lorsaro.droidset.util.ApplicationUtil;

import tree.ActivityReloader;
import tree.AppState;
import tree.DeviceInfo;
import tree.IntegrityChecker;
import tree.LicenseChecker;
import tree.LicenseListener;
import tree.LicenseParams;
import tree.ObfuscatedSettings;
import tree.ThemeHelper;
import tree.ToolbarActivity;
import tree.Preferences;
import tree.StringChecks;
import tree.TelephonyNetworkUtils;
import tree.WifiDetails;

/**
 * Splash activity that validates the user's license and routes the user to the main screen.
 */
public class InitActivity extends ToolbarActivity {
	private Context context;
	private LicenseChecker licenseChecker;
	private LicenseListener licenseCallback;
	private final ActivityReloader lifecycleHelper = new ActivityReloader();
	TextView statusView;
	/**
	 * Created with the activity on the main thread, so runnables posted from the license callbacks
	 * run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set in onCreate from network state; onLicenseError shows dialogs only when it is true.
	 */
	private boolean unlicensed = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		return buildDialog(id);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.activity_init;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lifecycleHelper.reload(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 2);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);

		context = this;

		// && binds tighter than ||, so this is true when mobile network info exists and is
		// connected, or when Wi-Fi info exists and Wi-Fi is enabled.
		unlicensed = TelephonyNetworkUtils.getActiveNetworkInfo(context) != null
				&& TelephonyNetworkUtils.isNetworkConnected(context)
				|| WifiDetails.getWifiNetworkInfo(context) != null && WifiDetails.isWifiEnabled2(context);

		TextView txtApp = (TextView) findViewById(R.id.tvAppTitle);

		if (txtApp != null) {
			txtApp.setText(ApplicationUtil.getAppTitle(this));
		}

		TextView txtCopy = (TextView) findViewById(R.id.tvCopyright);

		if (txtCopy != null) {
			String copyright = getString(R.string.copyright);
			if (StringChecks.hasFormatChars(copyright)) {
				copyright = String.format(copyright, getString(R.string.copyright2));
				txtCopy.setText(copyright);
			}
		}

		statusView = (TextView) findViewById(R.id.tvStatusInit);

		if (statusView != null) {
			statusView.setText("");
		}

		statusView.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Concatenates the store link, app name, Android ID, device and firmware release into one
		// identifier for LicenseParams.
		String deviceId = getString(R.string.market_link) + getString(R.string.app_name)
				+ DeviceInfo.getAndroidId(context) + DeviceInfo.getDevice() + DeviceInfo.getFirmwareRelease(context);

		// A new callback and checker are made on every resume, so returning to the screen repeats
		// the check.
		licenseCallback = new LicenseCallback();

		// set up the license checker
		licenseChecker = new LicenseChecker(this,
				new ObfuscatedSettings(this, new LicenseParams(AppState.appKey, getPackageName(), deviceId)),
				"YOUR_LICENSE_PUBLIC_KEY");

		// kick off the license check
		startLicenseCheck();
	}

	@Override
	public void onDestroy() {
		if (licenseChecker != null) {
			licenseChecker.stop();
		}

		context = null;
		licenseCallback = null;
		licenseChecker = null;
		handler = null;
		statusView = null;

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Utility method to trigger the license checking process and update the screen.
	 */
	private void startLicenseCheck() {
		String check = getString(R.string.lic_checking) + "\u2026";
		statusView.setText(check);

		licenseChecker.check(licenseCallback);
	}

	/**
	 * Helper method to build various error dialogs to enable the user to react to the license verification process.
	 */
	protected final AlertDialog buildDialog(int dialogId) {
		final boolean retry;
		// Only id 1 yields the retry dialog; every other id, including the 0 used by
		// onRetryableError, yields the buy dialog.
		if (dialogId == 1) {
			retry = true;
		} else {
			// not licensed so no option to retry
			retry = false;
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this, ThemeHelper.getDialogStyle(this)).setTitle(getString(R.string.unlic_dialog_title));

		String msgText;
		if (retry) {
			msgText = getString(R.string.unlic_dialog_retry_body);
		} else {
			msgText = String.format(getString(R.string.unlic_dialog_body), getString(R.string.market_name));
		}

		builder.setMessage(msgText);

		String buttonText;
		if (retry) {
			buttonText = getString(R.string.btn_retry);
		} else {
			buttonText = getString(R.string.btn_buy);
		}

		// An anonymous listener cannot take constructor arguments, so passOption copies the retry
		// flag into its own field and returns the listener itself.
		return builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			boolean retry;

			public DialogInterface.OnClickListener passOption(boolean bRetry) {
				this.retry = bRetry;
				return this;
			}

			// Retry runs the check again with the same checker; otherwise the store page for this
			// package opens and the splash closes.
			public void onClick(DialogInterface dialog, int which) {
				if (retry) {
					startLicenseCheck();
				} else {
					// buy
					Intent marketIntent =
							new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.market_link)
									+ getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			}

		}.passOption(retry)).setNegativeButton(getString(R.string.btn_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		}).create();
	}

	/**
	 * Class to implement the callback method to respond to the success or failure of the license validation.
	 */
	final class LicenseCallback implements LicenseListener {

		@Override
		public void onLicensed() {
			// Callbacks arriving after the activity has begun finishing are ignored, so no screen
			// is started or dialog shown twice.
			if (isFinishing()) {
				return;
			}

			finish();

			// The next screen is MainActivity when the agreement preference is true, otherwise
			// AgreementActivity.
			Intent intent =
					Preferences.getBoolean2(InitActivity.this, getString(R.string.code_accept_agreement)) ? new Intent(
							InitActivity.this, MainActivity.class) : new Intent(InitActivity.this, AgreementActivity.class);
			startActivity(intent);
		}

		@Override
		public void onRetryableError(int errorCode) {
			if (isFinishing()) {
				return;
			}

			// Only codes 1, 2 and 3 show a dialog, always the buy variant; any other code leaves
			// the checking message on screen.
			if (errorCode == 1 || errorCode == 2 || errorCode == 3) {
				handler.post(new Runnable() {
					public void run() {
						buildDialog(0).show();
					}
				});
			}
		}

		@Override
		public void onLicenseError(int errorCode) {
			if (isFinishing()) {
				return;
			}

			// When no network was found in onCreate, the error is skipped and the user is routed
			// the same way as in onLicensed.
			if (unlicensed) {
				final String msg = context.getString(R.string.lic_not_allow);

				handler.post(new Runnable() {
					public void run() {
						statusView.setText(msg);
					}
				});

				// Only code 291 offers retry; any other code shows the buy dialog.
				final boolean retry = errorCode == 291;

				handler.post(new Runnable() {
					public void run() {
						buildDialog(retry ? 1 : 0).show();
					}
				});
			} else {
				finish();

				Intent intent =
						Preferences.getBoolean2(InitActivity.this, getString(R.string.code_accept_agreement)) ? new Intent(
								InitActivity.this, MainActivity.class) : new Intent(InitActivity.this, AgreementActivity.class);
				startActivity(intent);
			}
		}
	}
}
