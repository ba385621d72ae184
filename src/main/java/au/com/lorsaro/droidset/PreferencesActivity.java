/*
 * Shows preference topics in an expandable list built from titles for four groups. It keeps one
 * remembered view state through PrefAccessor's pref default: a group index from 0 to 3, -1 for all
 * expanded, or -2 for all collapsed. onCreate restores that state, the options menu jumps to a
 * group or toggles expand and collapse for all groups, and group taps keep at most the tapped
 * group open. Each of these paths updates expandedGroup and writes it back, and onStop writes it
 * again.
 */
package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import tree.ActivityGuard;
import tree.ActivityReloader;
import tree.AppState;
import tree.DrawableUtils;
import tree.IntegrityChecker;
import tree.LinkOpener;
import tree.PrefAccessor;
import tree.PreferenceExpandableAdapter;
import tree.ThemeHelper;
import tree.ToolbarActivity;

public class PreferencesActivity extends ToolbarActivity
{
	private ExpandableListView topicList;
	private PreferenceExpandableAdapter adapter;

	private final ActivityGuard settingsStore = ActivityGuard.getInstance();
	private final ActivityReloader layoutHelper = new ActivityReloader();

	/**
	 * Keyed by group index; these indexes match the ones the menu items select.
	 */
	private SparseArray<String> groupTitles = new SparseArray<String>();

	/**
	 * Drives the toggle's icon and title and decides whether applyExpandState expands or
	 * collapses.
	 */
	private boolean allExpanded = false;
	/**
	 * Uses the same encoding as the stored preference: 0 to 3 for one group, -1 for all expanded,
	 * -2 for all collapsed.
	 */
	private int expandedGroup = 0;

	@Override
	public final int getLayoutId()
	{
		return R.layout.activity_preferences;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		settingsStore.activity = this;

		layoutHelper.reload(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this, 0);

		super.onCreate(savedInstanceState);

		IntegrityChecker.scheduleIntegrityCheck(this);

		AppState.currentActivityName = this.getClass().getSimpleName();
		settingsStore.activity = this;
		expandedGroup = PrefAccessor.getPrefDefault(this);

		setToolbarTitle(getString(R.string.menu_preferences));

		final TextView moreText = (TextView) findViewById(R.id.tvMore);
		final Spanned moreLink = LinkOpener.formatHtml(getString(R.string.h_pref), getString(R.string.html_pref_web_link), getString(R.string.html_a_end_tag));

		// The link is set only when both the view and the formatted text exist.
		if (moreText != null && moreLink != null)
		{
			moreText.setText(moreLink);
			moreText.setMovementMethod(new LinkOpener());
		}

		findTopicList();

		groupTitles.append(0, getString(R.string.pref_notify));
		groupTitles.append(1, getString(R.string.pref_theme));
		groupTitles.append(2, getString(R.string.pref_lang));
		groupTitles.append(3, getString(R.string.menu_help));

		createAdapter();

		topicList.setAdapter(adapter);

		if (getGroupCount() > 0)
		{
			// -1 means all groups expanded, -2 all collapsed
			if (PrefAccessor.getPrefDefault(this) == -1 || PrefAccessor.getPrefDefault(this) == -2)
			{
				allExpanded = PrefAccessor.getPrefDefault(this) == -1 ? true : false;
				applyExpandState();
			} else
			{
				// A single remembered group is expanded and scrolled into view.
				topicList.expandGroup(PrefAccessor.getPrefDefault(this));
				topicList.setSelection(PrefAccessor.getPrefDefault(this));
			}
		}

		adapter.notifyDataSetChanged();

		// Group taps are handled by groupClickListener rather than the list's default toggle.
		topicList.setOnGroupClickListener(groupClickListener);
	}

	@Override
	public void onBackPressed()
	{
		releaseState();

		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		for (int i = 0; i < menu.size(); i++)
		{
			menu.getItem(i).setChecked(false);
		}

		// Shifts the stored state by one to reach a menu position. For example, stored 2 checks
		// item 3, while -1 (p 0) and -2 (p -1) check nothing. Item 0 takes the expand/collapse
		// icon and title.
		final int p = PrefAccessor.getPrefDefault(this) + 1;

		if (p > 0)
		{
			menu.getItem(p).setChecked(true);
		}

		updateMenuItem(menu.getItem(0));

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_preferences, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Each group item maps to the same index its title has in groupTitles.
		switch (item.getItemId())
		{
			case R.id.group_menu_app:
				selectGroup(item, 0);
			break;
			case R.id.group_menu_help:
				selectGroup(item, 3);
			break;
			case R.id.group_menu_lang:
				selectGroup(item, 2);
			break;
			case R.id.group_menu_theme:
				selectGroup(item, 1);
			break;
			case R.id.menu_expand_collapse:
				allExpanded = !allExpanded;
				updateMenuItem(item);
				applyExpandState();
				// The toggle records -1 or -2 and persists it right away.
				expandedGroup = allExpanded ? -1 : -2;
				PrefAccessor.setPrefDefault(this, expandedGroup);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		releaseState();

		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		// Persists the latest state each time the screen stops.
		PrefAccessor.setPrefDefault(this, expandedGroup);

		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	private void releaseState()
	{
		settingsStore.clear();
		AppState.currentActivityName = null;
		// After this, getGroupCount and expandGroupAt rebuild the adapter or re-find the list on
		// demand.
		adapter = null;
		topicList = null;
	}

	private void selectGroup(final MenuItem item, final int groupId)
	{
		item.setChecked(true);
		PrefAccessor.setPrefDefault(this, groupId);
		expandedGroup = groupId;
		expandGroupAt(groupId);
	}

	private void updateMenuItem(final MenuItem item)
	{
		item.setIcon(getExpandIcon());
		item.setTitle(getExpandTitle());
	}

	private void findTopicList()
	{
		topicList = (ExpandableListView) findViewById(R.id.elvTopic);
	}

	private void createAdapter()
	{
		adapter = new PreferenceExpandableAdapter(this, groupTitles);
	}

	private Drawable getExpandIcon()
	{
		Drawable icon;

		if (allExpanded)
		{
			icon = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_collapse);
		} else
		{
			icon = DrawableUtils.getDrawable2(this, R.drawable.ic_toolbar_expand);
		}

		// Themes 0 and 2 get a white tint and theme 1 a colour matrix; any other theme keeps the
		// icon as loaded.
		switch (PrefAccessor.getTheme(this))
		{
			case 0:
			case 2:
				icon = DrawableUtils.tintWhite(icon);
			break;
			case 1:
				icon = DrawableUtils.applyColorMatrix(icon, 0f, 0f, 0f);
			break;
		}

		return icon;
	}

	private String getExpandTitle()
	{
		String title;

		if (allExpanded)
		{
			title = getString(R.string.collapse_all);
		} else
		{
			title = getString(R.string.expand_all);
		}

		return title;
	}

	private void applyExpandState()
	{
		if (topicList != null)
		{
			final int elements = getGroupCount();

			for (int index = 0; index < elements; index++)
			{
				// While expanding, the selection is set to expandedGroup on every pass.
				if (allExpanded)
				{
					topicList.expandGroup(index);
					topicList.setSelectedGroup(expandedGroup);
				} else
				{
					topicList.collapseGroup(index);
				}
			}
		}
	}

	private void expandGroupAt(final int position)
	{
		if (topicList == null)
		{
			findTopicList();
		}

		final int count = getGroupCount();

		// Collapses every open group before expanding the target, so only that group stays open.
		for (int index = 0; index < count; index++)
		{
			if (topicList.isGroupExpanded(index))
			{
				topicList.collapseGroup(index);
			}
		}

		topicList.expandGroup(position);
		topicList.setSelection(position);
	}

	private int getGroupCount()
	{
		// Recreates the adapter when releaseState has cleared it.
		if (adapter == null)
		{
			createAdapter();
		}

		return adapter.getGroupCount();
	}

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
	{
		@Override
		@SuppressLint("NewApi")
		public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id)
		{
			if (topicList != null)
			{
				final int count = parent.getCount();

				for (int index = 0; index < count; index++)
				{
					if (index == groupPosition)
					{
						allExpanded = false;

						// For example, with group 1 open and recorded, tapping 1 collapses it and
						// records -2. Tapping 2 instead opens 2, collapses the rest and records 2.
						if (!topicList.isGroupExpanded(index) || expandedGroup != groupPosition)
						{
							topicList.expandGroup(index);
							topicList.setSelection(index);
							expandedGroup = groupPosition;
						} else
						{
							topicList.collapseGroup(index);
							expandedGroup = -2;
						}
					} else
					{
						topicList.collapseGroup(index);
					}
				}

				// Persists the state, and invalidateOptionsMenu reruns onPrepareOptionsMenu so the
				// checked menu item follows.
				PrefAccessor.setPrefDefault(PreferencesActivity.this, expandedGroup);
				invalidateOptionsMenu();
			}

			// Returning true stops the list from running its own expand or collapse for the tap.
			return true;
		}
	};
}
