/*
 * Shows four help categories in an expandable list that acts like an accordion, with a toolbar
 * toggle that expands or collapses every group. The whole list state is one int saved through
 * PrefAccessor: 0 to 3 means that single group is open, -1 means all are expanded and -2 means all
 * are collapsed. onCreate restores it, the menu and the click handler rewrite it, onStop saves it
 * again, and onPrepareOptionsMenu reads it back to set checkmarks.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AppState;
import tree.DrawableUtils;
import tree.HelpCategoryAdapter;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.PrefAccessor;
import tree.ThemeHelper;
import tree.ToolbarActivity;

/**
 * Activity for displaying help topics in a grouped expandable list.<br>
 * Provides expand/collapse controls, remembers the user's last-viewed categories, and supports
 * programmatic category selection via the overflow menu.
 */
public class HelpActivity extends ToolbarActivity {
	private HelpCategoryAdapter adapter;
	private final ActivityGuard controller = ActivityGuard.getInstance();
	private final ActivityReloader lifecycleHelper = new ActivityReloader();
	/** Expandable list group anchors */
	private SparseArray<String> topicTitles = new SparseArray<String>();
	/**
	 * True while the toggle is in its expand-all state; it picks the toggle's icon and title and
	 * is reset by any single-group tap.
	 */
	private boolean allExpanded = false;
	/**
	 * Uses the same encoding as the saved preference, and onStop writes it back.
	 */
	private int expandedGroup = 0;
	/** The master expandable list of categories and sub-items */
	private ExpandableListView topicList;

	@Override
	public final int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.activity = this;
		lifecycleHelper.reload(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		AppState.currentActivityName = getClass().getSimpleName();
		controller.activity = this;

		// Read before the list exists so onStop keeps the stored state even if the user never
		// touches the list.
		expandedGroup = PrefAccessor.getHelpDefault(this);
		setToolbarTitle(getString(R.string.menu_help));

		TextView siteLink = (TextView) findViewById(R.id.tvMore);
		Spanned idMoreSite = LinkOpener.formatHtml(getString(R.string.h_site),
				getString(R.string.html_product_web_link), getString(R.string.html_a_end_tag),
				getString(R.string.html_product_faq_web_link), getString(R.string.html_a_end_tag));

		if (siteLink != null && idMoreSite != null) {
			siteLink.setText(idMoreSite);
			siteLink.setMovementMethod(new LinkOpener());
		}

		bindTopicList();

		// Keys 0 to 3 must match the indices passed to selectGroup in onOptionsItemSelected.
		topicTitles.append(0, getString(R.string.menu_profile));
		topicTitles.append(1, getString(R.string.general));
		topicTitles.append(2, getString(R.string.navigation));
		topicTitles.append(3, getString(R.string.log));
		createAdapter();
		topicList.setAdapter(adapter);

		// Restores the saved state: -1 expands all, -2 collapses all, and any other value is a
		// group index, e.g. 2 opens and scrolls to the navigation group.
		if (getGroupCount() > 0) {
			// restore the last state of the list
			if (PrefAccessor.getHelpDefault(this) == -1 || PrefAccessor.getHelpDefault(this) == -2) {
				allExpanded = PrefAccessor.getHelpDefault(this) == -1;
				applyExpandState();
			} else {
				topicList.expandGroup(PrefAccessor.getHelpDefault(this));
				topicList.setSelection(PrefAccessor.getHelpDefault(this));
			}
		}

		topicList.setOnGroupClickListener(groupClickListener);
	}

	@Override
	public void onBackPressed() {
		releaseResources();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.group_menu_profile:
				selectGroup(item, 0);
				break;
			case R.id.group_menu_general:
				selectGroup(item, 1);
				break;
			case R.id.group_menu_navigation:
				selectGroup(item, 2);
				break;
			case R.id.group_menu_logging:
				selectGroup(item, 3);
				break;
			case R.id.menu_expand_collapse:
				// Flips between expand-all and collapse-all, then stores -1 or -2 so the next
				// launch restores the same view.
				allExpanded = !allExpanded;
				updateToggleItem(item);

				applyExpandState();

				expandedGroup = allExpanded ? -1 : -2;
				PrefAccessor.setHelpDefault(this, expandedGroup);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		for (int th = 0; th < menu.size(); th++) {
			menu.getItem(th).setChecked(false);
		}

		// Shifting by one maps the saved value to a menu index with the toggle at index 0: saved 0
		// checks item 1 and saved 3 checks item 4, while -1 and -2 become 0 and -1 and check
		// nothing.
		int position = PrefAccessor.getHelpDefault(this);
		position++;
		if (position > 0) {
			menu.getItem(position).setChecked(true);
		}

		// Refreshes the toggle from allExpanded each time the menu is prepared, including after
		// invalidateOptionsMenu in the group click handler.
		updateToggleItem(menu.getItem(0));

		return true;
	}

	@Override
	public void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		PrefAccessor.setHelpDefault(this, expandedGroup);
		super.onStop();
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

	/**
	 * Utility method to clear references to stored objects
	 */
	private void releaseResources() {
		// After this, adapter and topicList are null; getGroupCount and selectAndExpand recreate
		// or rebind them if still called.
		controller.clear();
		AppState.currentActivityName = null;
		adapter = null;
		topicList = null;
	}

	private void selectGroup(MenuItem item, int position) {
		item.setChecked(true);
		PrefAccessor.setHelpDefault(this, position);
		expandedGroup = position;

		selectAndExpand(position);
	}

	private void updateToggleItem(MenuItem item) {
		Drawable ic = buildToggleIcon();
		item.setIcon(ic);

		String title = buildToggleTitle();
		item.setTitle(title);
	}

	// topic stuff

	/**
	 * Sets up the main expandable list control.
	 */
	private void bindTopicList() {
		topicList = (ExpandableListView) findViewById(R.id.elvTopic);
	}

	/**
	 * Initialises the adapter.
	 */
	private void createAdapter() {
		adapter = new HelpCategoryAdapter(this, topicTitles);
	}

	private Drawable buildToggleIcon() {
		Drawable ic;
		if (allExpanded) {
			ic = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_collapse);
		} else {
			ic = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_expand);
		}

		// Theme values 0 and 2 get a white tint and 1 gets applyColorMatrix(ic, 0, 0, 0); any
		// other value leaves the drawable as loaded.
		int theme = PrefAccessor.getTheme(this);
		if (theme == 0 || theme == 2) {
			ic = DrawableUtils.tintWhite(ic);
		} else if (theme == 1) {
			ic = DrawableUtils.applyColorMatrix(ic, 0, 0, 0);
		}

		return ic;
	}

	private String buildToggleTitle() {
		String title;
		if (allExpanded) {
			title = getString(R.string.collapse_all);
		} else {
			title = getString(R.string.expand_all);
		}

		return title;
	}

	/**
	 * Expand or collapse all major help topic groups
	 */
	private void applyExpandState() {
		if (topicList != null) {
			int count = getGroupCount();

			for (int g = 0; g < count; g++) {
				if (allExpanded) {
					topicList.expandGroup(g);
					// select the top of the expanded topic
					topicList.setSelectedGroup(expandedGroup);
				} else {
					topicList.collapseGroup(g);
				}
			}
		}
	}

	private void selectAndExpand(int position) {
		if (topicList == null) {
			bindTopicList();
		}

		// collapse all groups
		int count = getGroupCount();
		// Only groups currently open are collapsed; the chosen one is then expanded and scrolled
		// to, leaving a single open group.
		for (int g = 0; g < count; g++) {
			if (topicList.isGroupExpanded(g)) {
				topicList.collapseGroup(g);
			}
		}

		// expand one group and make it the position
		topicList.expandGroup(position);
		topicList.setSelection(position);
	}

	/**
	 * Returns the number of groups in the list.
	 */
	private int getGroupCount() {
		// Creates the adapter lazily so callers never meet a null adapter, even after
		// releaseResources.
		if (adapter == null) {
			createAdapter();
		}

		return adapter.getGroupCount();
	}

	//////////
	// event handlers
	//////////

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		@SuppressLint("NewApi")
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
			// Walks every group, handling the tapped one and collapsing all others, so at most one
			// group stays open.
			if (topicList != null) {
				int count = parent.getCount();

				for (int groupPos = 0; groupPos < count; groupPos++) {
					if (groupPos == groupPosition) {
						// reset
						allExpanded = false;
						// A second tap on the group that is both open and recorded as current
						// closes it and records -2; otherwise the group opens, scrolls into view
						// and becomes current.
						if (topicList.isGroupExpanded(groupPos) && expandedGroup == groupPosition) {
							// allow collapse
							topicList.collapseGroup(groupPos);
							expandedGroup = -2;
						} else {
							topicList.expandGroup(groupPos);
							topicList.setSelection(groupPos);
							expandedGroup = groupPosition;
						}
					} else {
						topicList.collapseGroup(groupPos);
					}
				}

				// Saves the new state at once and rebuilds the menu so its checkmarks and toggle
				// match.
				PrefAccessor.setHelpDefault(HelpActivity.this, expandedGroup);

				invalidateOptionsMenu();
			}

			// Returning true consumes the click, so the list's own expand or collapse does not run
			// on top of the handling above.
			return true;
		}
	};
}
