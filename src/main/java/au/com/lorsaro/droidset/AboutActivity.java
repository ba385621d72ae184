package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.lorsaro.droidset.util.ApplicationUtil;

import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.DialogLayout;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.LocaleActivity;
import tree.SdkVersion;
import tree.StringChecks;
import tree.ThemeHelper;

/**
 * Activity responsible for managing the about dialog.
 */
public class AboutActivity extends LocaleActivity {

	/**
	 * Shared singleton: its activity field is set to this instance in onCreate and
	 * onConfigurationChanged, and clear() is called when OK closes the dialog.
	 */
	private final ActivityTracker activityTracker = ActivityTracker.getInstance();
	private final ActivityReloader themeHelper = new ActivityReloader();

	private final View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View view) {
			// The identity check means clicks from any view other than the OK button are ignored.
			if (view == okButton) {
				activityTracker.clear();
				finish();
			}
		}
	};

	private Button okButton;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		activityTracker.activity = this;
		applyTheme();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so whatever it applies is already in
		// place when the layout is inflated.
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		activityTracker.activity = this;

		setContentView(R.layout.activity_about);
		// setFinishOnTouchOutside only exists from API 11, hence the version check and the NewApi
		// suppression; with false, a touch outside the dialog does not close it.
		if (SdkVersion.isSdkAbove10()) {
			this.setFinishOnTouchOutside(false);
		}
		((TextView) findViewById(R.id.tvAppTitle)).setText(ApplicationUtil.getAppTitle(this));

		final TextView tvCopyright = (TextView) findViewById(R.id.tvCopyright);
		String copyright = "" + getString(R.string.copyright);
		// The text is replaced only when it holds format specifiers; otherwise tvCopyright keeps
		// whatever the layout gives it.
		if (StringChecks.hasFormatChars(copyright)) {
			copyright = String.format(copyright, getString(R.string.copyright2));
			tvCopyright.setText(copyright);
		}

		final TextView tvAgreement = (TextView) findViewById(R.id.tvAgreement);

		// Non-breaking spaces keep the link labels on one line
		final String privacyPolicyHtml = getString(R.string.privacy_policy).replaceAll(" ", "\u00a0");
		// agreement_desc takes six arguments in order: the start tag, label and end tag of the
		// privacy-policy link, then the same three for the terms of use.
		final String termsOfUseHtml = getString(R.string.terms_of_use).replaceAll(" ", "\u00a0");

		// @formatter:off
        String agreement =
                String.format(
                        getString(R.string.agreement_desc),
                        getString(R.string.html_privacy_policy_web_link), privacyPolicyHtml, getString(R.string.html_a_end_tag),
                        getString(R.string.html_tou_web_link), termsOfUseHtml, getString(R.string.html_a_end_tag));

        // @formatter:on

		tvAgreement.setText(LinkOpener.parseHtml(agreement));
		// LinkOpener serves as the movement method, so taps on the link spans from parseHtml are
		// handled instead of only displayed.
		tvAgreement.setMovementMethod(new LinkOpener());

		final TextView tvLgpl = (TextView) findViewById(R.id.tvLgpl);

		final CharSequence lgplText = LinkOpener.formatHtml(
				getString(R.string.icon_licence),
				getString(R.string.html_lgpl_start_tag),
				getString(R.string.html_a_end_tag));

		tvLgpl.setText(lgplText);
		tvLgpl.setMovementMethod(new LinkOpener());

		okButton = (Button) findViewById(R.id.btnOK);
		okButton.setOnClickListener(okClickListener);

		DialogLayout.setDialogScreenWidth(this);
	}

	@Override
	public void onBackPressed() {
		// Back only finishes; unlike OK it leaves the ActivityTracker as it is.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so one request causes one reload.
		if (AppState.reloadRequested) {
			AppState.reloadRequested = false;
			applyTheme();
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private void applyTheme() {
		themeHelper.reload(this);
	}
}
