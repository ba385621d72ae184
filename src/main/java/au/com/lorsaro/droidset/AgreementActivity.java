package au.com.lorsaro.droidset;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.lorsaro.droidset.util.ApplicationUtil;

import tree.ActivityReloader;
import tree.DialogHelper;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.Preferences;
import tree.StringChecks;
import tree.ThemeHelper;
import tree.ToolbarActivity;

/**
 * Activity responsible for managing the agreement dialog.
 */
public class AgreementActivity extends ToolbarActivity {

	private final ActivityReloader themeHelper = new ActivityReloader();

	private Button acceptButton;
	private Button declineButton;
	private TextView agreementText;
	private Context context;
	private AlertDialog dialog;

	/**
	 * ToolbarActivity uses this layout id, so onCreate never calls setContentView itself.
	 */
	@Override
	public final int getLayoutId() {
		return R.layout.activity_agreement;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		themeHelper.reload(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Called before super.onCreate, as in the other dialogs, but with 2 instead of 1.
		ThemeHelper.applyTheme(this, 2);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		this.context = this;

		TextView tv = (TextView) findViewById(R.id.tvAppTitle);
		if (tv != null) {
			tv.setText(ApplicationUtil.getAppTitle(this));
		}

		tv = (TextView) findViewById(R.id.tvCopyright);
		if (tv != null) {
			String copyright = "" + getString(R.string.copyright);
			if (StringChecks.hasFormatChars(copyright)) {
				copyright = String.format(copyright, getString(R.string.copyright2));
				tv.setText(copyright);
			}
		}
		agreementText = (TextView) findViewById(R.id.tvAgreement);

		// Non-breaking spaces keep the link labels on one line
		final String privacyPolicyHtml = getString(R.string.privacy_policy).replaceAll(" ", "\u00a0");
		final String termsOfUseHtml = getString(R.string.terms_of_use).replaceAll(" ", "\u00a0");

		// Same six-argument format as in the about dialog: the start tag, label and end tag for
		// each of the two links.
		String agreement =
				String.format(
						getString(R.string.agreement_desc),
						getString(R.string.html_privacy_policy_web_link), privacyPolicyHtml, getString(R.string.html_a_end_tag),
						getString(R.string.html_tou_web_link), termsOfUseHtml, getString(R.string.html_a_end_tag));

		agreementText.setText(LinkOpener.parseHtml(agreement));
		agreementText.setMovementMethod(new LinkOpener());

		acceptButton = (Button) findViewById(R.id.btnAccept);
		declineButton = (Button) findViewById(R.id.btnDecline);
		acceptButton.setOnClickListener(clickListener);
		declineButton.setOnClickListener(clickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps an open decline prompt from outliving this activity's window, and
		// clearing the field drops the reference.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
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
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private void onDeclined() {
		finish();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View view) {
			if (view == acceptButton) {
				final Context ctx = context;
				// Stores true under the code_accept_agreement key before MainActivity is started.
				Preferences.putBoolean2(ctx, ctx.getString(R.string.code_accept_agreement), true);
				// finish only marks this activity to close, so the startActivity call below still
				// launches MainActivity.
				finish();
				startActivity(new Intent(AgreementActivity.this, MainActivity.class));
			}
			else if (view == declineButton) {
				// The returned dialog is kept for onDestroy; its runnable calls onDeclined, which
				// closes this activity only once the user confirms.
				dialog = DialogHelper.showConfirmDialog(
						context,
						context.getString(R.string.btn_decline),
						LinkOpener.parseHtml(context.getString(R.string.agreement_prompt)),
						() -> onDeclined());
			}
		}
	};
}
