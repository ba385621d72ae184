/*
 * Shows the release notes in a screen with a toolbar. onCreate sets the toolbar title, adds a link
 * line that points to the release web page, and loads text from the "whatsnew" asset into a text
 * view. The ActivityGuard singleton holds this instance from onCreate and after configuration
 * changes, and it is cleared on back press and in onStop. getLayoutId supplies the layout resource
 * to the ToolbarActivity base.
 */
package au.com.lorsaro.droidset;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AssetTextReader;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.ThemeHelper;
import tree.ToolbarActivity;

/**
 * Activity for showing what's new in droidset release notes.
 */
public class WhatsNewActivity extends ToolbarActivity {
	private final ActivityGuard releaseNotesHolder = ActivityGuard.getInstance();
	private final ActivityReloader layoutRefresher = new ActivityReloader();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		releaseNotesHolder.activity = this;
		layoutRefresher.refresh(this);
	}

	/**
	 * Used for creating the release notes.
	 *
	 * @param savedInstanceState Default Bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the base class builds its views with it.
		ThemeHelper.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		releaseNotesHolder.activity = this;
		setToolbarTitle(getString(R.string.menu_whatsnew));
		TextView more = (TextView) findViewById(R.id.tvMore);

		// Null checks let a layout without these views skip that content instead of failing.
		if (more != null) {
			more.setText(LinkOpener.formatHtml(getString(R.string.h_whatsnew),
					getString(R.string.html_product_release_web_link),
					getString(R.string.html_a_end_tag)));
			more.setMovementMethod(new LinkOpener());
		}

		// When the asset text is null, the view keeps whatever text the layout gives it.
		String whatsnew = AssetTextReader.readAssetText(this, "whatsnew", true);

		if (whatsnew != null) {
			TextView whatsnewView = (TextView) findViewById(R.id.tvWhatsnew);
			if (whatsnewView != null) {
				whatsnewView.setText(whatsnew);
			}
		}
	}

	@Override
	public void onBackPressed() {
		releaseNotesHolder.clear();
		WhatsNewActivity.this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing in onStop leaves the guard empty while this screen is in the background, even
		// though the activity has not finished.
		releaseNotesHolder.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/*ToolbarActivity*/
	@Override
	public final int getLayoutId() {
		return R.layout.activity_whatsnew;
	}
}
