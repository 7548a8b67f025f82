/*
 * Adapts a SparseArray of DepartmentGroup for an ExpandableListView. Group positions map to slots
 * through valueAt, so groups appear in ascending key order, and a child position picks the same
 * index in a group's orderNames, uploadDates and links. The constructor also sets the child-click
 * listener on the list it receives, and that listener reads the link back through this adapter's
 * getGroup.
 */
package nic.hp.etransfers;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

/**
 * A group per department, a child per order showing its name and upload date. A click on an
 * order opens its hyperlink.
 */
public class NotificationGroupAdapter extends BaseExpandableListAdapter {
	private final BaseActivity activity;
	private final SparseArray<DepartmentGroup> groups;

	public NotificationGroupAdapter(BaseActivity activity, SparseArray<DepartmentGroup> groups, ExpandableListView listView) {
		this.activity = activity;
		this.groups = groups;
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Resolves the same group and child positions as getChildView, so the link that
				// opens belongs to the tapped row; returning true marks the click as handled.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getGroup(groupPosition).links.get(childPosition)));
				activity.startActivity(i);
				return true;
			}
		});
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).orderNames.size();
	}

	@Override
	public DepartmentGroup getGroup(int groupPosition) {
		return groups.valueAt(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).orderNames.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are plain positions, which shift when the data changes, so they are reported as not
	 * stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// The list hands back a recycled row when it has one, and a new row is inflated only
		// without it; the text is reset either way.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(getGroup(groupPosition).uploadDates.get(childPosition));
		return convertView;
	}

	/**
	 * Returning true keeps child rows enabled, so taps on them reach the child-click listener.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
