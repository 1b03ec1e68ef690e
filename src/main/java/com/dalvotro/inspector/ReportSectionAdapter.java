/*
 * Turns a Report into a two-level expandable list. Groups are the fixed extraParts first, then the
 * report's sections. Children are each section's subsections, led by an extra Overview row when
 * showOverview is set. Group position p maps to extraParts[p] while p is below extraParts.length,
 * and otherwise to sections.get(p - extraParts.length); under showOverview, child positions sit
 * one above subsection indices, and the getActual* helpers convert between the two schemes. The
 * selected group and child positions are shared state: the row builders highlight the matching
 * row, and the delete, duplicate, move and getSelectedSection operations act on it, with a child
 * of -1 meaning the whole group. The cached sections list is re-read from the report on every
 * notifyDataSetChanged or notifyDataSetInvalidated, so report edits appear after a refresh.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.Report.Client_details;
import com.dalvotro.reporter.report.Report.Report_details;
import com.dalvotro.reporter.report.Report.Report_part;
import com.dalvotro.reporter.report.Report.Report_value_part;
import com.dalvotro.reporter.report.Report.Section;
import com.dalvotro.reporter.report.Report.Sections;

public class ReportSectionAdapter  extends BaseExpandableListAdapter {
	Context context;
	Report report=null;
	Sections sections=null;
	/**
	 * Background for leaf groups that are not extra parts, resolved from R.color.RowNotImportant
	 * in the constructor.
	 */
	int notimportantcolor;
	/**
	 * Group in adapter numbering, so extra parts included; starts at 0 until a selection is made.
	 */
	int selectedGroupPosition;
	/**
	 * Child in adapter numbering, Overview row included; -1 means the group itself is selected.
	 */
	int selectedChildPosition;
	View lastSelected=null;
	Drawable lastBkgrnd=null;
	/**
	 * Its length is the offset between group positions and section indices: with 2 extra parts,
	 * group 3 is section 1.
	 */
	Report_part[] extraParts;
	private boolean showOverview;
	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
	    /**
	     * Indexed by isExpanded ? 1 : 0 in getGroupView, so the indicator drawable draws its
	     * expanded or collapsed state.
	     */
	    private static final int[][] GROUP_STATE_SETS = {
	        EMPTY_STATE_SET, // 0
	        GROUP_EXPANDED_STATE_SET // 1
	    };
	    public boolean showOverview()
	    {
	    	return showOverview;
	    }
	/**
	 * Varargs: a caller passing no extra parts gets an empty array, so every offset below is 0.
	 */
	ReportSectionAdapter(Context context,boolean showOverview,Report r,Report_part... extraParts){
		super();
		this.context=context;
		this.extraParts=extraParts;
		this.showOverview=showOverview;
		setReport(r);
		Resources res=context.getResources();
		notimportantcolor=res.getColor(R.color.RowNotImportant);
	}
	class ViewHolder {
		TextView tt;
		View ind;
		TextView tvp;
		ImageView iv_checkmark;
		LinearLayout ll;
		int groupPosition;
		int childPosition;
	}
	/**
	 * A throwing getSections, including on a null report, is caught and leaves sections unchanged,
	 * which is null on the first call; the adapter then shows no groups.
	 */
	private void setReport(Report r){
		this.report=r;
		try{
			sections=r.getSections();
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Counts sections only, not extra parts; if sections is null the exception is caught and the
	 * result stays true.
	 */
	public boolean isEmpty() {
		boolean ret=true;
		try{
			ret=(sections.size()==0);
		}
		catch(Exception ex){ex.printStackTrace();}
		return ret;
	}
	/**
	 * With 2 extra parts, position 1 gives extraParts[1] and position 4 gives sections.get(2). An
	 * out-of-range index throws, is caught, and gives null, and everything gives null while
	 * sections is null.
	 */
	public Report_part getPart(int groupPosition){
		Report_part ret=null;
		try{
			if (sections!=null){
				if (extraParts.length>groupPosition)
					ret=extraParts[groupPosition];
				else
					ret=sections.get(groupPosition-extraParts.length);
				}
		}
		catch(Exception ex){ex.printStackTrace();}
		return ret;
	}
	/**
	 * Reloads sections before the base class tells observers, so their follow-up calls see the new
	 * list.
	 */
	@Override
	public void notifyDataSetInvalidated(){
		try{
			sections=report.getSections();
		}
		catch(Exception ex){ex.printStackTrace();}
		super.notifyDataSetInvalidated();
	}
	/**
	 * Same reload as notifyDataSetInvalidated, so edits made through the report show up on
	 * refresh.
	 */
	@Override
	public void notifyDataSetChanged(){
		try{
			sections=report.getSections();
		}
		catch(Exception ex){ex.printStackTrace();}
		super.notifyDataSetChanged();
	}
	public int getSelectedGroupPosition() {
		return selectedGroupPosition;
	}

	public void setSelectedGroupPosition(int selectedGroupPosition) {
		this.setSelectedPositions(selectedGroupPosition, selectedChildPosition);
	}

	public int getSelectedChildPosition() {
		return selectedChildPosition;
	}

	public void setSelectedChildPosition(int selectedChildPosition) {
		this.setSelectedPositions(this.selectedGroupPosition, selectedChildPosition);
	}

	/**
	 * Stores both positions and then refreshes, so the highlight moves at once; the two single
	 * setters above keep the other value.
	 */
	public void setSelectedPositions(int selectedGroupPosition,
			int selectedChildPosition) {
		this.selectedGroupPosition = selectedGroupPosition;
		this.selectedChildPosition = selectedChildPosition;
		this.notifyDataSetChanged();
	}
	/**
	 * Section index of the selection; negative when an extra part is selected.
	 */
	public int getSelectedSectionPosition(){
		return selectedGroupPosition-extraParts.length;
	}
	public int getSelectedSubSectionPosition(){
		// Under showOverview, the Overview row (child 0) gives -1.
		return (showOverview()?selectedChildPosition-1:selectedChildPosition);
	}
	/**
	 * Group position to section index, e.g. group 5 with 2 extras gives section 3;
	 * getActualGroupPosition is its inverse.
	 */
	public int getActualSectionPosition(int sectionPos){
		return sectionPos-extraParts.length;
	}
	public int getActualSubSectionPosition(int subSectionPos){
		// Child position to subsection index; getActualChildPosition adds the one back.
		return (showOverview?subSectionPos-1:subSectionPos);
	}
	public int getActualGroupPosition(int sectionPos){
		return extraParts.length+sectionPos;
	}
	public int getActualChildPosition(int subSectionPos){
		return (showOverview?subSectionPos+1:subSectionPos);
	}
	/**
	 * Takes section and subsection indices rather than adapter positions, and does not refresh the
	 * list.
	 */
	public void setSelectedPosition(int pos,int subpos){
		selectedGroupPosition=extraParts.length+pos;
		selectedChildPosition=(showOverview?subpos+1:subpos);
	}
	/**
	 * Also keeps the clicked view, which may be null, then refreshes so the new selection is
	 * drawn.
	 */
	void setSelection(View v,int groupPosition, int childPosition) {
		this.selectedGroupPosition=groupPosition;
		this.selectedChildPosition=childPosition;
		this.lastSelected=v;
		notifyDataSetChanged();
	}
	/**
	 * A Report_value_part has no children and gives null, as do a null sections list and a failed
	 * lookup.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Report_part ret=null;
	    try{
			if (sections==null)
				ret=null;
			else{
				Report_part part=getPart(groupPosition);
				if (part instanceof Report_value_part){
				}
				else{
					Section sec=(Section)part;
					// With showOverview, child 0 is the Overview row; it has no subsection and gives null.
					ret=sec.getSubSections().get(showOverview?childPosition-1:childPosition);
				}
			}
		}
		catch(Exception ex){ex.printStackTrace();}
		return ret;
	}

	/**
	 * Ids are child positions, -1 before sections load.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		if (sections==null)
			return -1;
		else
			return 	childPosition;	
	}

	/**
	 * Reuses convertView and caches its sub-views in a ViewHolder under the tag section_key_id, so
	 * findViewById runs once per inflated row.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		View v = convertView;
	      if (v == null) {
	        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.row_report_subsection, null);
	      }
	      ViewHolder vH=(ViewHolder)v.getTag(R.id.section_key_id);
	      if (vH==null){
	    	  vH=new ViewHolder();
	    	  v.setTag(R.id.section_key_id,vH);
		      vH.tt=(TextView)v.findViewById(android.R.id.text1);
		      vH.ind=v.findViewById(R.id.explist_indicator);
		      vH.tvp=(TextView)v.findViewById(R.id.textView1);
		      vH.iv_checkmark= (ImageView) v.findViewById(R.id.checkmark_indicator);
	      }
	      vH.groupPosition=groupPosition;
	      vH.childPosition=childPosition;
	      // A recycled row keeps the previous row's background and checkmark, so both are reset
	      // before being set for this child.
	      v.setBackgroundColor(Color.WHITE);
	      vH.iv_checkmark.setVisibility(View.GONE);
	      // The Overview row takes the not-important colour and no checkmark.
	      if (showOverview&&childPosition==0){
	    	  vH.tt.setText("Overview");
	    	  v.setBackgroundColor(context.getResources().getColor(R.color.RowNotImportant));
	      }
	      else{
	    	  Section section=(Section)getPart(groupPosition);
	    	  if (section!=null){
	    		  try{
		    		  Section subsec=section.getSubSections().get(showOverview?childPosition-1:childPosition);
		    		  if (subsec!=null){
		    			  if (vH.tt!=null) vH.tt.setText(subsec.getName());
		    			  // The checkmark shows only for subsections flagged COMPLETED.
		    			  if (subsec.getFlag()==Report.SECTION_FLAG_TYPE.COMPLETED) {
		    				  vH.iv_checkmark.setVisibility(View.VISIBLE);
		    			  }
		    			  else {
		    				  vH.iv_checkmark.setVisibility(View.GONE);
		    			  }
		    		  }
	    		  }
	    		  catch(Exception ex){ex.printStackTrace();}
	    	  }
	      }
	      // Applied last so the selection drawable replaces the white or Overview background.
	      if (groupPosition==selectedGroupPosition&&childPosition==selectedChildPosition){
	    	  v.setBackgroundResource(R.drawable.apptheme_list_activated_holo);
	      }
	      return v;
	}

	/**
	 * Value parts have no children. A section with 3 subsections under showOverview gives 4, but
	 * one with no subsections gives 0, so it gets no Overview row and draws as a leaf.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int ret=0;
		if (sections==null)
			ret=0;
		else{
			Report_part part=getPart(groupPosition);
			if (part instanceof Report_value_part){
			}
			else{
				try{
					ret=((Section)part).getSubSections().size();
					if (ret>0 && showOverview) ret++;
				}
				catch(Exception ex){ex.printStackTrace();}
			}
		}
		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (sections==null)
		return null;
		else
			return getPart(groupPosition);
	}

	/**
	 * 0 until sections load, then sections plus extra parts; the UI lists nothing while sections
	 * is null, extra parts included.
	 */
	@Override
	public int getGroupCount() {
		int ret=0;
		try{
			if (sections!=null)
				ret= sections.size()+extraParts.length;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public long getGroupId(int groupPosition) {
		if (sections==null)
			return -1;
		else
			return groupPosition;
	}
	/**
	 * Matches by UUID, not by reference, so a section that shares an extra part's UUID also
	 * counts.
	 */
	boolean isExtraPart(Report_part p){
		boolean ret=false;
		for (Report_part pp:extraParts){
			if (pp.getUUID().equals(p.getUUID())){
				ret=true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Returns null while sections or report is null; otherwise builds one group row from a
	 * recycled or new view.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v;
		if (sections==null)
			return null;
		else{
			if (report==null) return null;
			// Whether the group has children decides the indicator, the background and the
			// progress text.
			boolean isGroup=(getChildrenCount(groupPosition)!=0);
				v=convertView;
			      if (v == null) {
			        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        v = vi.inflate(R.layout.row_report_section, null);
			      }
			      v.setBackgroundColor(Color.WHITE);
			      ViewHolder vH=(ViewHolder)v.getTag(R.id.section_key_id);
			      if (vH==null){
			    	  vH=new ViewHolder();
			    	  v.setTag(R.id.section_key_id,vH);
				      vH.tt=(TextView)v.findViewById(android.R.id.text1);
				      vH.ind=v.findViewById(R.id.explist_indicator);
				      vH.tvp=(TextView)v.findViewById(R.id.textView1);
				      vH.iv_checkmark=(ImageView)v.findViewById(R.id.checkmark_indicator);
			      }
			      vH.groupPosition=groupPosition;
			      // Marks the holder as a group row.
			      vH.childPosition=-1;
			      // Progress text and checkmark are cleared first because the view may be recycled
			      // from another group.
			      vH.tvp.setText("");
			      vH.tvp.setVisibility(View.GONE);
			      vH.iv_checkmark.setVisibility(View.GONE);
			      Report_part section=getPart(groupPosition);
			      ImageView iv= (ImageView) vH.ind;
			      int showind=(isGroup?View.VISIBLE:View.INVISIBLE);
			      iv.setVisibility(showind);
			      // Leaf groups get the not-important colour, except extra parts, which stay
			      // white.
			      if (!isGroup) {
			    	  if (!isExtraPart(section)) v.setBackgroundColor(notimportantcolor);
			      }
			      else{
			    	  final int stateSetIndex = (isExpanded ? 1 : 0);
			          Drawable drawable = iv.getDrawable();
			          drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
			          try{
			        	  if (section instanceof Section){
			        		  int done=0;
			        		  // Counts COMPLETED subsections. If all are done, a checkmark shows;
			        		  // otherwise the text reads, e.g., "2 of 5". Since isGroup means at
			        		  // least one subsection, done equal to size means every one is
			        		  // completed.
			        		  if (isGroup){
			        			  Sections s= ((Section)section).getSubSections();
			        			  for(Section sub:s){
			        				  if (sub.getFlag()==Report.SECTION_FLAG_TYPE.COMPLETED) done++;	        				  
			        			  }
			        			  if (done==s.size()){
			        				  vH.tvp.setVisibility(View.GONE);
			        				  vH.iv_checkmark.setVisibility(View.VISIBLE);
			        			  }
			        			  else{
			        				  vH.tvp.setText(String.format("%d of %d",done,s.size()));
			        				  vH.tvp.setVisibility(View.VISIBLE);
			        				  vH.iv_checkmark.setVisibility(View.GONE);
			        			  }
			        		  }
			        	  }
			          }
			          catch(Exception ex){ex.printStackTrace();}
			      }
			      // Client and report details take fixed string resources; other parts show their
			      // name parsed as HTML.
			      if (vH.tt!=null) {
			    	  if (section instanceof Client_details)
			    		  vH.tt.setText(context.getString(R.string.client_details));
			    	  else if (section instanceof Report_details)
			    		  vH.tt.setText(context.getString(R.string.report_details));
			    	  else{
				    	  try{
				    		  vH.tt.setText(HtmlUtils.fromHtml(section.getName()));
				    	  }
				    	  catch(Exception ex){ex.printStackTrace();}
			    	  }
			      }
	      return v;
		}
	}

	/**
	 * Ids are stable only once sections have loaded.
	 */
	@Override
	public boolean hasStableIds() {
		return ((sections)!=null);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return (sections!=null);
	}
	/**
	 * With a child selected in a section group, removes that subsection from its parent; with
	 * child -1, removes the whole section. Extra parts are never deleted, as both branches require
	 * a group index past them.
	 */
	public void deleteSelected(boolean notify){
		try{
			if (-1!=selectedGroupPosition&&-1!=selectedChildPosition){
				if (selectedGroupPosition>(extraParts.length-1)){
					Section section=(Section)getPart(selectedGroupPosition);
					if (section!=null){
						Section subsection=section.getSubSections().get(showOverview?selectedChildPosition-1:selectedChildPosition);
						Sections subsections=section.getSubSections();
						subsections.delete(subsection);
					}
				}
			}
				else{
				if (-1!=selectedGroupPosition) {
					if (selectedGroupPosition>(extraParts.length-1)){
						Section section=(Section)getPart(selectedGroupPosition);
						sections.delete(section);
					}
					}
				}
			// Callers passing notify=false refresh the list themselves afterwards, on the UI thread.
			if (notify) notifyDataSetChanged();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Passes a copy() of the selected subsection, or of the whole section when child is -1, to
	 * paste with the item's own index; extra parts are never duplicated.
	 */
	public void duplicateSelected(boolean notify){
		try{
			if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)&&-1!=selectedChildPosition){
				Section section=(Section)getPart(selectedGroupPosition);
				if (section!=null){
					Section subsection=section.getSubSections().get(showOverview?selectedChildPosition-1:selectedChildPosition);
					Sections subsections=section.getSubSections();
					subsections.paste(showOverview?selectedChildPosition-1:selectedChildPosition, subsection.copy());
				}
			}
			else{
				if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)) {
					Section section=(Section)getPart(selectedGroupPosition);
					sections.paste(selectedGroupPosition-extraParts.length,section.copy());
					}
				}
			if (notify) notifyDataSetChanged();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Returns moveUp's result, or false when nothing valid is selected or an exception is caught;
	 * the list refreshes in every case but an exception.
	 */
	public boolean moveUpSelected(){
		boolean ret=false;
		try{
			if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)&&-1!=selectedChildPosition){
				Section section=(Section)getPart(selectedGroupPosition);
				if (section!=null){
					Sections subSections=section.getSubSections();
					ret=subSections.moveUp(showOverview?selectedChildPosition-1:selectedChildPosition);
				}
			}
				else{
				if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)) {
					ret=sections.moveUp(selectedGroupPosition-extraParts.length);
					}
				}
			notifyDataSetChanged();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
	/**
	 * Mirrors moveUpSelected with moveDown on the same list.
	 */
	public boolean moveDownSelected(){
		boolean ret=false;
		try{
			if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)&&-1!=selectedChildPosition){
				Section section=(Section)getPart(selectedGroupPosition);
				if (section!=null){
					Sections subSections=section.getSubSections();
					ret=subSections.moveDown(showOverview?selectedChildPosition-1:selectedChildPosition);
				}
			}
				else{
				if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)) {
					ret=sections.moveDown(selectedGroupPosition-extraParts.length);
					}
				}
			notifyDataSetChanged();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return ret;
	}
	/**
	 * Gives the selected subsection, or the section when child is -1, else null; under
	 * showOverview the Overview row asks for index -1, which is caught and gives null.
	 */
	public Section getSelectedSection() {
		try{
			if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)&&-1!=selectedChildPosition){
				Section section=(Section)getPart(selectedGroupPosition);
				if (section!=null){
					return section.getSubSections().get(showOverview?selectedChildPosition-1:selectedChildPosition);
				}
			}
				else{
				if (-1!=selectedGroupPosition&&selectedGroupPosition>(extraParts.length-1)) {
					return (Section)getPart(selectedGroupPosition);
					}
				}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;

	}
}
