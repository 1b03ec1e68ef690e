/*
 * Shows the subsections of one report section as expandable groups, with each subsection's items
 * as children. setSection calls notifyDataSetChanged, which caches the subsection list and its
 * count, and every getter reads that cache. While nothing is cached there are no groups, ids are 0
 * and nothing is selectable. Lookup errors are logged and give null or 0.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report.Item;
import com.dalvotro.reporter.report.Report.Report_part;
import com.dalvotro.reporter.report.Report.Section;
import com.dalvotro.reporter.report.Report.Sections;

public class ReportItemGroupsAdapter extends BaseExpandableListAdapter {
	Context context;
	/**
	 * Drawable state sets for the group indicator: index 0 is collapsed (no state) and index 1 is
	 * expanded.
	 */
	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
	private static final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, // 0
			GROUP_EXPANDED_STATE_SET // 1
	};

	ReportItemGroupsAdapter(Context context) {
		this.context = context;
	}

	Section section = null;
	Sections subsections;
	/**
	 * Updated only in notifyDataSetChanged; isEmpty reads this instead of calling getGroupCount.
	 */
	int subsectionCount = 0;

	void setSection(final Section section) {
		this.section = section;
		notifyDataSetChanged();
	}

	public boolean isEmpty() {
		return subsectionCount == 0;
	}

	/**
	 * Refreshes the cache before telling observers. With no section, the exception is logged, the
	 * old cache is kept and observers are still notified.
	 */
	@Override
	public void notifyDataSetChanged() {
		try {
			this.subsections = this.section
					.getSubSections();
			this.subsectionCount = this.subsections.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Returns null when nothing is cached or when the lookup throws; the exception is logged.
	 */
	public Section getSubSection(int position) {
		Section section = null;
		if (subsections == null)
			;
		else
			try {
				section = subsections.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return section;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Report_part item = null;
		if (subsections != null) {
			final Section s = getSubSection(groupPosition);
			try {
				// A null subsection throws here, which is caught, so null is returned.
				item = s.getItems().get(childPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids combine the group and child positions; group ids pass -1 as the child
		// position.
		return subsections == null ? 0L : RConstants.MakeLong(groupPosition, childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(android.R.layout.simple_expandable_list_item_1, null);
		}
		Section subsection = getSubSection(groupPosition);
		// Runs once; each break stops filling the row when the subsection, item or text view is
		// missing.
		do {
			if (subsection == null)
				break;
			try {
				final Item item = subsection.getItems().get(childPosition);
				if (item == null)
					break;
				TextView tt = (TextView) v.findViewById(android.R.id.text1);
				if (tt == null)
					break;
				tt.setText(item.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (false);
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int i = 0;
		do {
			if (subsections == null)
				break;
			final Section ss = getSubSection(groupPosition);
			try {
				i = ss.getItems().size();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (false);
		return i;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return subsections == null ? null : getSubSection(groupPosition);
	}

	@Override
	public int getGroupCount() {
		int i = 0;
		if (subsections != null)
			try {
				i = subsections.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return i;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return subsections == null ? 0L : RConstants.MakeLong(groupPosition, -1);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Returns null when no section has been set.
		View v = null;
		if (this.section != null) {
			boolean isExpandable = false;
			if (getChildrenCount(groupPosition) != 0)
				isExpandable = true;
			v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_report_item_group, null);
			}
			View ind = v.findViewById(R.id.explist_indicator);
			if (ind != null) {
				ImageView indicator = (ImageView) ind;
				// Groups without items hide the indicator; otherwise its drawable state switches
				// between the collapsed and expanded sets.
				if (getChildrenCount(groupPosition) == 0) {
					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);
					int stateSetIndex = isExpanded ? 1 : 0;
					Drawable drawable = indicator.getDrawable();
					drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
				}
			}
			TextView tt = (TextView) v.findViewById(android.R.id.text1);
			Report_part section = getSubSection(groupPosition);
			if (tt != null)
				try {
					tt.setText(section.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are reported stable only once a subsection list has been cached.
		return subsections != null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return subsections != null;
	}
}
