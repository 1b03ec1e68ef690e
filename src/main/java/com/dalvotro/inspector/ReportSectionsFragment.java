/*
 * Hosts the expandable list of report sections and turns its clicks into selection changes. Each
 * group click, child click or long press records the selection in the ReportSectionAdapter, then
 * tells every registered OnSectionNavSelectedSectionListener, with -1 as the child for a group.
 * The hosting activity must implement that listener: onAttach registers it and onDetach removes
 * it. The adapter may be set before or after the view exists, since both setListAdapter and
 * onCreateView attach it when both are present. Editing commands go to the adapter; delete and
 * duplicate run inside an AsyncTask that holds a partial wake lock and shows a progress dialog.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.dalvotro.android.ListViewClearFocusScrollListener;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;

import java.util.ArrayList;

public class ReportSectionsFragment extends Fragment implements OnChildClickListener, OnGroupClickListener,OnItemLongClickListener {
	/**
	 * v is the list view itself, not the clicked row; positions use the adapter's numbering, with
	 * child -1 for a group.
	 */
	public interface OnSectionNavSelectedSectionListener{
		void onSelectedSection(View v, boolean longClick,int groupPosition, int childPosition);
	}
	ArrayList<OnSectionNavSelectedSectionListener> listeners=new ArrayList<OnSectionNavSelectedSectionListener>();
	public void addOnSectionNavSelectedListener(OnSectionNavSelectedSectionListener l){
		listeners.add(l);
	}
	public void removeOnSectionNavSelectedListener(OnSectionNavSelectedSectionListener l){
		listeners.remove(l);
	}
	/**
	 * Iterates over an array copy, so a listener can add or remove listeners during its callback
	 * without a ConcurrentModificationException.
	 */
	void fireOnSectionNavSelectedSectionListener(boolean longClick,int groupPosition,int childPosition){
		OnSectionNavSelectedSectionListener[] arrayListener=new OnSectionNavSelectedSectionListener[0];
		arrayListener=listeners.toArray(arrayListener);
		for(OnSectionNavSelectedSectionListener l:arrayListener){
			l.onSelectedSection(list,longClick,groupPosition,childPosition);
		}
	}
	
	View view;
	private ReportSectionAdapter adapter=null;
	/**
	 * Null until onCreateView runs; setListAdapter only stores the adapter until then.
	 */
	ExpandableListView list=null;
	
	public ReportSectionsFragment(){
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_sections, container, false);
		if (view!=null){
			list= (ExpandableListView) view.findViewById(android.R.id.list);
			list.setOnChildClickListener(this);
			list.setOnGroupClickListener(this);
			list.setOnItemLongClickListener(this);
			// Widens the list's existing divider by 3 pixels.
			list.setDividerHeight(list.getDividerHeight()+3);
			list.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			// One listener object handles scrolling as well as group collapse and expand.
			ListViewClearFocusScrollListener cL=new ListViewClearFocusScrollListener(getActivity());
			list.setOnScrollListener(cL);
			list.setOnGroupCollapseListener(cL);
			list.setOnGroupExpandListener(cL);
			// Attaches an adapter given through setListAdapter before the view existed.
			if (adapter!=null) list.setAdapter(adapter);
		}
		return view;
	}
	OnSectionNavSelectedSectionListener listener=null;
	void setListAdapter(ReportSectionAdapter adapter){
		this.adapter=adapter;
		if (list!=null) {
			list.setAdapter(adapter);
			list.setSelectionAfterHeaderView();
		}
	}
	/**
	 * Needs both the list and the adapter set. The group is expanded first so the child has a flat
	 * position; that position comes from the packed child or group position, and if it throws a
	 * NullPointerException, i stays -1 and no scroll happens. The adapter then records the
	 * selection with no view and refreshes.
	 */
	public void setSelection(int groupPos, int childPos) {
		list.expandGroup(groupPos);
		list.setSelectedChild(groupPos, childPos,true);
		int i=-1;
		try{
			if (-1!=childPos){
				long packedPosition=ExpandableListView.getPackedPositionForChild(groupPos, childPos);
				i=list.getFlatListPosition(packedPosition);
			}
			else{
				i=list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));
				list.setSelectedGroup(groupPos);
			}
		}
		catch(NullPointerException ex){
		}
		if (i!=-1)list.setSelection(i);
		adapter.setSelection(null, groupPos, childPos);
	}
	/**
	 * Returns false so the list still expands or collapses the group after the selection is
	 * recorded.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
		adapter.setSelection(v, groupPosition, -1);
		fireOnSectionNavSelectedSectionListener(false,groupPosition,-1);
		return false;
	}
	/**
	 * Checks the child's flat index for single-choice mode; returning true consumes the click.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		int index = parent.getFlatListPosition(
		        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		parent.setItemChecked(index, true);
		adapter.setSelection(v,groupPosition, childPosition);
		fireOnSectionNavSelectedSectionListener(false,groupPosition, childPosition);
		return true;
	}
	/**
	 * Reads id as a packed position; long presses on other position types return false, so they
	 * are not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int positionType=ExpandableListView.getPackedPositionType(id);
		boolean ret=true;
		if (positionType==ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			 int childPosition=ExpandableListView.getPackedPositionChild(id);
			 int groupPosition= ExpandableListView.getPackedPositionGroup(id);
			 adapter.setSelection(view, groupPosition, childPosition);
			 fireOnSectionNavSelectedSectionListener(true,groupPosition, childPosition);

		}
		else if (positionType==ExpandableListView.PACKED_POSITION_TYPE_GROUP){
			 int groupPosition= ExpandableListView.getPackedPositionGroup(id);
			 adapter.setSelection(view,groupPosition, -1);
			 fireOnSectionNavSelectedSectionListener(true,groupPosition, -1);
		}
		else
			ret=false;
		return ret;
	}
	/**
	 * Refuses, with a ClassCastException, any activity that does not implement the listener,
	 * before the base class is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof OnSectionNavSelectedSectionListener)){
            throw new ClassCastException(activity.toString()+" must implemenet ReportSectionFragment.OnSectionNavSelectedSectionListener");
		}
        listener=(OnSectionNavSelectedSectionListener)activity;
        addOnSectionNavSelectedListener(listener);
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		removeOnSectionNavSelectedListener(listener);
        listener=null;
		super.onDetach();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * onPreExecute takes a partial wake lock and shows an indeterminate, non-cancelable dialog.
	 * doInBackground does nothing, and onPostExecute runs on the UI thread, where the delete, lock
	 * release, dialog dismissal and refresh happen in that order. Call it on the UI thread with
	 * the fragment attached, as getActivity is used in onPreExecute.
	 */
	public void deleteSelected() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;
			private PowerManager.WakeLock mWakeLock;
			@Override
			protected void onPreExecute () {
				PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
				// The wake lock is tagged with the anonymous task's class name.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				mWakeLock.acquire();
				progressDialog=ProgressDialog.show(getActivity(),getText(R.string.app_name) , getText(R.string.delete_section), true,false);
			}
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute (Void result){
				// The list's data changes on the UI thread only, with notify=false: the refresh
				// follows below.
				adapter.deleteSelected(false);
				mWakeLock.release();
				// A failing dismiss, e.g. after the activity is gone, is ignored so the refresh
				// still runs.
				try{progressDialog.dismiss();}catch(Exception ex){}
				adapter.notifyDataSetChanged();
			}
		}.execute((Void[]) null);
	}
	/**
	 * Same task pattern as deleteSelected, but copies the selected item.
	 */
	public void duplicateSelected() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;
			private PowerManager.WakeLock mWakeLock;
			@Override
			protected void onPreExecute () {
				PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				mWakeLock.acquire();
				progressDialog=ProgressDialog.show(getActivity(),getText(R.string.app_name) , getText(R.string.duplicate_section), true,false);
			}
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute (Void result){
				// The adapter is not told to refresh here; the notifyDataSetChanged below does it
				// after the dialog closes.
				adapter.duplicateSelected(false);
				mWakeLock.release();
				try{progressDialog.dismiss();}catch(Exception ex){}
				adapter.notifyDataSetChanged();
			}
		}.execute((Void[]) null);		
	}
	/**
	 * The adapter refreshes the list itself after the move.
	 */
	public boolean moveUpSelected() {
		return adapter.moveUpSelected();

	}
	public boolean moveDownSelected() {
		return adapter.moveDownSelected();
	}
	Report.Section getSelectedSection() {
		return adapter.getSelectedSection();
	}
	/**
	 * Both positions are ignored; the whole list is refreshed.
	 */
	public void invalidateSectionView(int groupPosition, int childPosition){
		adapter.notifyDataSetChanged();
	}
}
