/*
 * Lists the subsections and items of one report section in an expandable list and reports taps on
 * items to registered listeners. setReportPath may run before or after onCreateView: the section
 * is stored, given to the adapter if one exists, and applied by onCreateView otherwise. All groups
 * present when the view is created are expanded. This fragment does nothing when saving or
 * loading.
 */
package com.dalvotro.inspector;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report.Section;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.util.ArrayList;

public class ReportItemGroupsFragment extends ReportFragment implements OnChildClickListener, OnGroupClickListener {
	/**
	 * Receives the list view, the section position, the subsection index and the item index within
	 * it.
	 */
	public interface OnSelectedGroupsItemListener {
		void onSelectedSection(View control, int sectionPos, int subsection, int item);
	}

	Section section;
	ArrayList<OnSelectedGroupsItemListener> listeners = new ArrayList<OnSelectedGroupsItemListener>();

	/**
	 * Adds to the list rather than replacing it, so each registered listener is called on every
	 * tap, duplicates included.
	 */
	public void setOnSelectedGroupsItemListener(final OnSelectedGroupsItemListener listener) {
		listeners.add(listener);
	}

	void fireOnSelectedGroupsItemListener(int subsection, int item) {
		for (OnSelectedGroupsItemListener l : listeners)
			l.onSelectedSection(list, this.sectionPos, subsection, item);
	}

	int sectionPos;
	View view = null;
	ReportItemGroupsAdapter adapter = null;
	ExpandableListView list = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_report_item_groups, container, false);
		if (view != null) {
			adapter = new ReportItemGroupsAdapter(inflater.getContext());
			if (section != null)
				adapter.setSection(section);
			list = (ExpandableListView) view.findViewById(R.id.expandableListView1);
			list.setOnChildClickListener(this);
			list.setOnGroupClickListener(this);
			list.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			if (adapter != null) {
				list.setAdapter(adapter);
				final int count = adapter.getGroupCount();
				// Expands groups 0 to count-1; for a count of 3 this calls expandGroup(0), (1) and
				// (2). Groups added later are not expanded here.
				int position = 1;
				while (position <= count)
					list.expandGroup(position++ - 1);
			}
		}
		return this.view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setReportPath(int sectionPos) {
		this.sectionPos = sectionPos;
		try {
			// If the lookup throws, the position is updated but the previous section stays.
			this.section = ReportServiceHandler.getInstance().getReport().getSection(sectionPos);
			if (adapter != null)
				adapter.setSection(this.section);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean saveItem() {
		return false;
	}

	@Override
	public void loadItem() {
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves expanding and collapsing to the list.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		fireOnSelectedGroupsItemListener(groupPosition, childPosition);
		// Returning false lets the list go on with its normal click handling after the listeners
		// run.
		return false;
	}
}
