/*
 * Supplies an expandable list with group headers and their child rows. A group position is used as
 * a key into the copied title array, and the title found there is the key into the map of child
 * arrays, so every child lookup goes through the group's title. Child rows show their text parsed
 * as HTML, or a not-available string when the value is null. Headers show the title with an expand
 * or collapse icon tinted for the current theme, and expanding a group triggers a data change.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.com.lorsaro.droidset.R;

import java.util.HashMap;

public final class GroupedListAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Looked up with get(position), so the keys must run from 0 to size minus one; with other keys
     * a position maps to no title.
     */
    private SparseArray<String> groupTitles;
    /**
     * Maps each group title to its children, which are also looked up with the child position as
     * key.
     */
    private HashMap<String, SparseArray<String>> childrenByGroup;

    public GroupedListAdapter(Context context, SparseArray<String> groupTitles, HashMap<String, SparseArray<String>> childrenByGroup) {
        this.context = context;
        // A copy, so a title that the next task appends does not change the groups of a list
        // already shown.
        this.groupTitles = groupTitles.clone();
        this.childrenByGroup = childrenByGroup;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.childrenByGroup.get(this.groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = (String) this.getChild(groupPosition, childPosition);

        // Reuses a recycled row when the list passes one; inflating with the parent but
        // attachToRoot false gives the row the parent's layout params without adding it.
        if (convertView == null) {
            convertView = SystemServices.getLayoutInflater(context).inflate(R.layout.activity_expandable_listview_item, parent, false);
        }

        TextView txtListChild = convertView.findViewById(R.id.tvListItem);

        // A null child value shows the not-available string, which is also run through the HTML
        // parser.
        txtListChild.setText(childText != null ? LinkOpener.parseHtml(childText) : LinkOpener.parseHtml(context.getString(R.string.not_available)));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int listItems = 0;

        // A missing map and a title with no entry both count as zero children.
        if (this.childrenByGroup == null) {
            return listItems;
        }

        SparseArray<String> itemArray = this.childrenByGroup.get(this.groupTitles.get(groupPosition));

        if (itemArray != null) {
            listItems = itemArray.size();
        }
        return listItems;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        if (this.groupTitles == null) {
            return 0;
        } else {
            return this.groupTitles.size();
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    @SuppressLint({"InflateParams", "NewApi"})
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) this.getGroup(groupPosition);

        if (convertView == null) {
            // Header rows are inflated with no parent, which is why InflateParams is suppressed.
            convertView = SystemServices.getLayoutInflater(context).inflate(R.layout.activity_expandable_listview_header, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.tvListHeader);
        lblListHeader.setText(headerTitle);

        Drawable collapseDrawable = DrawableUtils.getDrawable2(context, R.drawable.ic_collapse);
        Drawable expandDrawable = DrawableUtils.getDrawable2(context, R.drawable.ic_expand);

        // Theme 0 tints both icons white, themes 1 and 2 run them through a colour matrix with all
        // zero arguments, and any other value leaves them as loaded.
        switch (PrefAccessor.getTheme(context)) {
            case 0:
                DrawableUtils.tintWhite(collapseDrawable);
                DrawableUtils.tintWhite(expandDrawable);
                break;
            case 1:
            case 2:
                DrawableUtils.applyColorMatrix(collapseDrawable, 0.0F, 0.0F, 0.0F);
                DrawableUtils.applyColorMatrix(expandDrawable, 0.0F, 0.0F, 0.0F);
                break;
        }

        // set the new drawable
        lblListHeader.setCompoundDrawablesWithIntrinsicBounds(null, null, isExpanded ? expandDrawable : collapseDrawable, null);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Notifies observers after expansion so the list asks for its views again, and
        // getGroupView picks the expand icon.
        this.notifyDataSetChanged();
    }
}
