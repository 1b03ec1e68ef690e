/*
 * Binds the items of one report subsection to rows of a ListView and keeps the user's unsaved
 * edits (comment text, summary checkbox, flag) in a map keyed by row position instead of writing
 * them into the items. setReportPath must run before the list is used, because it creates the edit
 * map and loads the subsection from ReportServiceHandler. Each row's widgets report back to this
 * adapter: the text watcher stores comment text, onClick handles the checkbox and image button,
 * and onItemSelected handles the flag spinner. Deleting, duplicating and moving items shift or
 * swap the stored edits so that each edit stays with its item.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvotro.android.widget.ComboBox;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportItemsAdapter extends BaseAdapter implements View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener 
{
/**
 * Parallel arrays indexed by spinner position; entry 0 has no icon, and positions 0 to 4 stand for
 * UNFLAGGED, FOLLOWUP, PICTURE, COMMENT and REQUIRED in both setItem and onItemSelected.
 */
static int flagIcons[] = {0, R.drawable.ic_flag16, R.drawable.ic_photo16, R.drawable.ic_comment16, R.drawable.ic_required_glyph};
static String flagStrings[] = {"No Flag", "Follow-up", "Add Picture", "Add Comment", "Required"};
	
/**
 * Holds the pending edit for one row; a null text means the comment is untouched, and summary_set
 * and flag_set tell "not changed" apart from a change to false or UNFLAGGED.
 */
public class ItemChanges
	{
		private String text;
		/**
		 * Always equal to this entry's key in changes; shiftChanges and swapChanges update both
		 * together.
		 */
		private int row;
		private boolean summary;
		private Report.FLAG_TYPE flag;
		boolean summary_set;
		boolean flag_set;
		
		ItemChanges(int row_)
		{
			text = null;
			summary = false;
			flag = Report.FLAG_TYPE.UNFLAGGED;
			summary_set = false;
			flag_set = false;
			row = row_;
		}
		
		public int getRow()
		{
			return row;
		}
		
		public void setRow(int row_)
		{
			row = row_;
		}
		
		public boolean isTextSet()
		{
			// Only null counts as unset, so an empty string is a pending edit that clears the
			// comment.
			return null != text;
		}
		
		public String getText()
		{
			return text; 
		}

		public void setText(String text_)
		{
			text = text_;
		}
		
		public boolean isSummarySet()
		{
			return summary_set;
		}
		
		public boolean isFlagSet()
		{
			return flag_set;
		}

		public boolean isSummary()
		{
			return summary;
		}

		public void setSummary(boolean summary_)
		{
			// Once this is called, setItem shows this value rather than the item's stored one,
			// even when it is false.
			summary_set = true;
			summary = summary_;
		}

		public Report.FLAG_TYPE getFlag()
		{
			return flag;
		}

		public void setFlag(Report.FLAG_TYPE flag_)
		{
			flag_set = true;
			flag = flag_;
		}
	}

	Context context;
	ListView listview;
	Report.Items items;
	Report.Section subSection;
	int sectionPos = 0;
	int subsectionPos = 0;
	/**
	 * Pending edits keyed by row position; this is null until setReportPath runs, so hasChanges
	 * and the row callbacks need that call first.
	 */
	HashMap<Integer, ItemChanges> changes;
	/**
	 * When true, deleteItem and duplicateItem skip their refresh so several edits can be made;
	 * setNoNotify(false) then refreshes once.
	 */
	boolean noNotify = false;
	HashMap<Integer, View> viewCheck;
	boolean bCalled;
	ArrayList<OnItemListener> listeners = new ArrayList<OnItemListener>();
	/**
	 * Position of the last clicked or selected row, or -1 for none.
	 */
	int selected = -1;
	Drawable picture;
	
	boolean hasChanges()
	{
		return changes.size() > 0;
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
		
		try
		{
			// Re-reads the item list from the subsection so inserts and deletes show before the
			// list redraws; before setReportPath the subsection is null and the old list is kept.
			if(null != subSection)
				items = subSection.getItems();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() 
	{

		try {
			// Does the same reload as notifyDataSetChanged before invalidating the list.
			items = subSection.getItems();		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		

		super.notifyDataSetInvalidated();
	}
	
	Report.Section getSection()
	{
		return subSection;
	}
	
	public void setNoNotify(boolean cancel)
	{
		noNotify = cancel;
		if(!noNotify)
			notifyDataSetChanged(); 
	}
	
	public void deleteItem(int pos)
	{
		try 
		{
			items.delete(pos);
			// The pending edits of the rows below move up with their items.
			changes.remove(pos);
			// Example: with edits on rows 1, 2 and 4, deleting row 2 drops its edit, moves 4 to 3
			// and leaves 1 where it is.
			shiftChanges(pos + 1, -1);
		} 
		catch (Exception e) 
		{
			Exceptions.printStackTrace(e);
		}
		if(!noNotify)
			notifyDataSetChanged();	
	}
	
	public void duplicateItem(int pos)
	{
		try 
		{
			Report.Item o = items.get(pos);
			Report.Item dup = o.copy();
			items.paste(pos, dup);
			// Edits from pos on move down one row, so an edit on row 3 moves to row 4 and row 3
			// starts with no pending edit.
			shiftChanges(pos, 1);

		} 
		catch (Exception e) 
		{
			Exceptions.printStackTrace(e);
		}
		if(!noNotify)
			notifyDataSetChanged();	
	}
	
	public boolean moveUpItem(int pos)
	{
		boolean moved = false;
		try
		{
			moved = items.moveUp(pos);
			// Swaps edits only when the item actually moved; this refresh runs even when noNotify
			// is set.
			if(moved)
				swapChanges(pos);
			notifyDataSetChanged();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return moved;
	}
	
	public boolean moveDownItem(int pos)
	{
		boolean moved = false;
		try
		{
			moved = items.moveDown(pos);
			// Moving row pos down swaps it with pos + 1, and swapChanges takes the lower of the
			// two rows.
			if(moved)
				swapChanges(pos + 1);
			notifyDataSetChanged();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return moved;
	}

	/**
	 * Moves the pending edits of the rows from pos on by delta, so that they stay with their items
	 * when a row is inserted or removed above them.
	 */
	void shiftChanges(int pos, int delta)
	{
		// Fills a new map because keys change; shifting 3 to 4 in place would overwrite the entry
		// still stored at 4.
		HashMap<Integer, ItemChanges> shifted = new HashMap<Integer, ItemChanges>();
		for(ItemChanges ic : changes.values())
		{
			if(ic.getRow() >= pos)
				ic.setRow(ic.getRow() + delta);
			shifted.put(ic.getRow(), ic);
		}
		changes = shifted;
	}
	
	/**
	 * Swaps the pending edits of the rows pos - 1 and pos, whose items have swapped places.
	 */
	void swapChanges(int pos)
	{
		// Both entries are removed before either is put back so one can't overwrite the other; a
		// missing entry stays missing, so a lone edit at pos - 1 moves to pos.
		ItemChanges above = changes.remove(pos - 1);
		ItemChanges below = changes.remove(pos);
		if(null != below)
		{
			below.setRow(pos - 1);
			changes.put(pos - 1, below);
		}
		if(null != above)
		{
			above.setRow(pos);
			changes.put(pos, above);
		}
	}
	
	HashMap<Integer, ItemChanges> getChanges()
	{
		// Returns the field itself; shiftChanges replaces the field with a new map, so a reference
		// held across a delete or duplicate no longer reflects the adapter.
		return changes;
	}
	
    /**
     * The adapter attaches itself to the list and tracks the list's own click and selection
     * position in selected; ReportItemsFragment then replaces the click listener with its own.
     */
    ReportItemsAdapter(Context con, ListView parent)
    {
    	context = con;
    	listview = parent;
    	
        parent.setAdapter(this);
        
        parent.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) 
			{
				selected = position;
			}
        });
        parent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,	int position, long arg3) 
			{
				selected = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
        	
        });
        
        Resources res = con.getResources();
   
        // One drawable instance is shared by the picture glyph of every row.
        picture = res.getDrawable(R.drawable.ic_picture_glyph);
    }


    @Override
	public boolean hasStableIds() 
    {
		// Ids are positions (see getItemId), so after a move an id follows the row and not the
		// item.
		return true;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return 0;
	}	

	@Override
	public int getViewTypeCount() 
	{
		// There is only one row layout, so getView can cast any recycled view to ListRow.
		return 1;
	}
	
    /**
     * The listener interface for receiving item click and item selection events.
     */
    public interface OnItemListener
    {
	    /**
	     * Event handler fired when item is clicked
	     *
	     * @param listView the list view
	     * @param sectionPos the section pos
	     * @param subSectionPos the sub section pos
	     * @param itemPos the item pos
	     */
	    public void onClickedItem(View listView, int sectionPos, int subSectionPos, int itemPos);
	    		
	    /**
	     * Event handler fired when item is selected
	     *
	     * @param listView the list view
	     * @param sectionPos the section pos
	     * @param subSectionPos the sub section pos
	     * @param itemPos the item pos
	     */
	    public void onSelectedItem(View listView, int sectionPos, int subSectionPos, int itemPos);
    }

    /**
     * Add the given item listener.
     *
     * @param l the listener
     */
    public void setOnSelectedGroupsItemListener(OnItemListener l)
    {
    	// Listeners are only appended; adding the same listener twice delivers each event to it
    	// twice.
    	listeners.add(l);
    }
	
	void fireOnSelectedItemListener(int item)
	{
		OnItemListener[] ls; 
	    // Dispatches over a copy so a listener can add listeners while being notified.
	    ls = listeners.toArray(new OnItemListener[0]);
	    for(OnItemListener l: ls)
	    {
	    	l.onSelectedItem(listview, sectionPos, subsectionPos, item);
	    }	
	}
	
	void fireOnClickedItemListener(int item)
	{

		OnItemListener[] ls; 
	    ls = listeners.toArray(new OnItemListener[0]);
	    for(OnItemListener l: ls)
	    {
	    	l.onClickedItem(listview, sectionPos, subsectionPos, item);
	    }	
	}	
	
	void setOnItemSelectedListener(OnItemListener l)
	{
		// Adds to the same list as setOnSelectedGroupsItemListener.
		listeners.add(l);
	}
    
	Report.Items getItems()
	{
		return items;
	}
	
	void setReportPath(int sectionPos_, int subSectionPos_)
	{
		View tmp = listview.findFocus();
		if(null != tmp)
		{
			tmp.clearFocus();
			Log.w("Inspector Core", "focus Cleard");
		}
		
		bCalled = false;
		// Fresh maps discard the pending edits of the previous subsection, so callers must read
		// getChanges before switching.
		changes = new HashMap<Integer,ItemChanges>();
		viewCheck = new HashMap<Integer,View>();
		sectionPos = sectionPos_;
		subsectionPos = subSectionPos_;

		try 
		{
			// If the lookup throws, the previous subsection and items stay loaded, but their
			// pending edits have already been cleared.
			subSection = ReportServiceHandler.getInstance().getReport().getSection(sectionPos).getSubSections().get(subsectionPos);
			items = subSection.getItems();
		} 
		catch (Exception e) 
		{
			Exceptions.printStackTrace(e);
		}
		notifyDataSetChanged();
		// Scrolls the list back to its first row for the new subsection.
		listview.setSelectionAfterHeaderView();
		
	}
    
	public int getSelectedPosition()
	{
		return selected;
	}
	
	public void setSelectedPostion(int position)
	{
		selected = position;
	}
	
	public Report.Item getSelectedItem()
	{
		Report.Item item = null;
		try
		{
			// An index beyond the list throws, is logged, and null is returned as for no
			// selection.
			if(-1 == selected)
				return item;
			item = getItems().get(selected);
		}
		catch(Exception e)
		{
			Exceptions.printStackTrace(e);
		}
		
		return item;
	}
	
	@Override
	public int getCount() 
	{
		int count = 0;
		try
		{
			// Reports 0 rows until setReportPath has loaded items or when reading the size fails.
			if(null != items)
				count = items.size();
		}
		catch(Exception e)
		{
			Exceptions.printStackTrace(e);
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		Object retVal = null;
		try
		{
			if(null != items)
			{
				retVal = items.get(position);
			}
		}
		catch(Exception e)
		{
			Exceptions.printStackTrace(e);
		}
		
		return retVal;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * One list row; its position is kept in the tags of the row and of each widget, so the
	 * adapter's shared listeners can tell which row raised an event.
	 */
	class ListRow extends android.widget.LinearLayout implements TextWatcher
	{
	
		TextView tt;
		LinearLayout ll;
		ComboBox cb;
		CheckBox chkb;
		Spinner sp;
		ImageButton ib;
	
		public ListRow(int _position,Context context, AttributeSet attrs)
		{
			super(context, attrs);
				        
		    LayoutInflater li = LayoutInflater.from(context);
		    li.inflate(R.layout.row_report_item, this);
	
		    setId(R.layout.row_report_item);
		    
		    setLongClickable(true);
	
		    cb = (ComboBox) findViewById(R.id.comboBox1);
	        chkb = (CheckBox) findViewById(R.id.checkBox1);
	        sp = (Spinner) findViewById(R.id.spinner1);
	        tt = (TextView)findViewById(R.id.textView1);
	        ll = (LinearLayout)findViewById(R.id.glyphlayout);
	        ib = (ImageButton)findViewById(R.id.imageButton1);
	        
	        updatePosition(_position);
	        
	        // The spinner and checkbox may be missing from the layout and are always null-checked,
	        // while the combo box and image button are used unchecked.
	        if(null != sp)
	        {
		        // Create the flag adapter from the flag names and icons
		        FlagSpinnerAdapter adapter = new FlagSpinnerAdapter(context, flagStrings, flagIcons);
		        
		        // Apply the adapter to the spinner
		        sp.setAdapter(adapter);
		        sp.setOnItemSelectedListener(ReportItemsAdapter.this);		        
	        }
	        
	        cb.addComboBoxOnSelectedListener(new ComboBox.ComboBoxOnSelectedListener(){

				@Override
				public void onSelected(View thisControl, View childControl,
						boolean isSelected) 
				{
					// Reads the row's position at event time, so a recycled row reports its
					// current position; listeners are notified on deselection too.
					Integer selected =  (Integer) ListRow.this.getTag();
					if(isSelected)
						ReportItemsAdapter.this.selected = selected;
					fireOnSelectedItemListener(selected);
				}});
	        
	        
	        if(null != chkb)
	        	chkb.setOnClickListener(ReportItemsAdapter.this);
	        ib.setOnClickListener(ReportItemsAdapter.this);
		}
		
		void updatePosition(int position)
		{
			setTag(position);
			cb.setTag(position);
			if(null != chkb)
				chkb.setTag(position);
			if(null != sp)
				sp.setTag(position);
			ib.setTag(position);
		}
		
		void setItem(Report.Item item)
		{
			try
			{
				  ItemChanges ic = changes.get((Integer)getTag());
				  // The watcher is detached while text is loaded so that filling the row doesn't
				  // record a pending edit, and it is reattached once the text is set.
				  cb.setTextChangedListener(null);
	              Report.Comment comment = item.getComment();
	              String sCmt = null;
	              
	              // Pending text wins over the stored comment, including an empty string.
	              if(null != ic && ic.getText() != null)
	              {
	                  sCmt = ic.getText();
	              }
	              else
	              {
	                  sCmt = comment.getComment();
	              }
	              cb.setTextfromHtml(sCmt);
	              cb.setTextChangedListener(this);
	              
	              QuickCommentsCBAdapter qca = new QuickCommentsCBAdapter(cb, item.getQuickComments());
	              cb.setAdapter(qca);
	              
	              tt.setText(HtmlUtils.fromHtml(HtmlUtils.androidClean(item.getName())));

	              boolean bClear = false;
	              // Clears the glyphs left by the previous item in a recycled row, then adds at
	              // most one picture glyph, found at the first comment that has pictures.
	              int last = ll.getChildCount() - 1;
	              for(int i = last; i >= 0; i--)
	              {
	            	  ll.removeViewAt(i);
	            	  bClear = true;
	              }
	              
	              for(Report.Comment cmnt : item.getComments())
	              {
	            	  if(cmnt.getPictures().size() > 0)
	            	  {
	            		  ImageView iv = new ImageView(context);
	            		  iv.setImageDrawable(picture);
	            		  ll.addView(iv);
	            		  bClear = true;
	            		  break;
	            	  }
	              }
	              
	              if(bClear)
	              {
                      ll.invalidate();
                      ll.requestLayout();
	              }
	              
                  if(null != chkb)
                  {
					  // Uses the pending summary only if the checkbox was changed; otherwise the
					  // item's stored value is shown.
					  boolean summary = ic != null && ic.isSummarySet() ? ic.isSummary() : item.getSummarize();
					  chkb.setChecked(summary);
                  }
                  
                  if(null != sp)
                  {
					  Report.FLAG_TYPE flag = ic !=null && ic.isFlagSet() ? ic.getFlag() : item.getFlag();
					  // Spinner positions follow flagStrings; any other flag leaves the spinner
					  // where it is.
					  switch(flag)
					  {
					  case UNFLAGGED:		sp.setSelection(0);		break;
					  case FOLLOWUP:		sp.setSelection(1);		break;
					  case PICTURE:			sp.setSelection(2);		break;
					  case COMMENT:			sp.setSelection(3);		break;
					  case REQUIRED:		sp.setSelection(4);		break;
					  default:										break;
					  }
	              }
			}
			catch(Exception e)
			{
				Exceptions.printStackTrace(e);
			}

		}
		
		ComboBox getComboBox()
		{
			return cb;
		}
		
		Spinner getSpinner()
		{
			return sp;
		}
		
		CheckBox getCheckBox()
		{
			return chkb;
		}
		
		
		ImageButton getImageButton()
		{
			return ib;
		}
		
		TextView getTextView()
		{
			return tt;
		}
		
		LinearLayout getLinerarLayout()
		{
			return ll;
		}

		@Override
		public void afterTextChanged(Editable s)
		{	 
			// Creates the row's edit entry on the first change and stores the combo box's HTML
			// text, not the plain Editable.
			int position = (Integer)ListRow.this.getTag();
			
			ItemChanges ic = changes.get(position);
			if(null == ic)
			{
				ic = new ItemChanges(position);
				changes.put(position, ic);
			}
			ic.setText(ListRow.this.getComboBox().getHtmlText());		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
		{
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
		}

	}




	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ListRow view = null;
		
		Report.Item item = (Report.Item) getItem(position);
		
		// An item that can't be loaded yields no row view.
		if (item == null)
			return null;
	    
		item.setCaching(true);
		
		if (convertView == null)
	       view  = new ListRow(position, context, null);
		else
		   view = (ListRow) convertView;
	
	   //set the report data
	   view.updatePosition(position);
	   // updatePosition must come first, because setItem finds the row's pending edits through the
	   // tag it sets.
	   view.setItem(item);
	   
	   return view;
	}


	@Override
	public void onClick(View v) 
	{
		// Every widget that uses this listener carries its row position as tag.
		selected = (Integer)v.getTag();
		int id = v.getId();
		if(id == R.id.imageButton1)
		{
			// Marks that the image button was used; setReportPath resets it.
			bCalled = true;
			fireOnClickedItemListener(selected);
		}
		else if(id == R.id.checkBox1)
		{
		      try
		      {

		    	  ItemChanges ic = changes.get(selected);		    	
		    	  if(null == ic)
		    	  {
		    		  changes.put(selected, ic = new ItemChanges(selected));
		    	  } 
		    	  // Records the checked state as a pending summary even when it equals the item's
		    	  // stored value.
		    	  ic.setSummary(((CheckBox)v).isChecked());
		
		      }
		      catch(Exception e)
		      {
		    	  Exceptions.printStackTrace(e);
		      }
		}		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position,	long id) 
	{	
		Report.FLAG_TYPE flag;
		
		if(parent.getId() == R.id.spinner1)
		{
			try
			{
				selected = (Integer)parent.getTag();
                // Maps spinner ids 0 to 4 to flags in the order of flagStrings; any other id
                // becomes UNFLAGGED.
                switch((int)id)
                {
                case  0: flag = Report.FLAG_TYPE.UNFLAGGED; break;
                case  1: flag = Report.FLAG_TYPE.FOLLOWUP;  break;
                case  2: flag = Report.FLAG_TYPE.PICTURE; 	break;
                case  3: flag = Report.FLAG_TYPE.COMMENT; 	break;
                case  4: flag = Report.FLAG_TYPE.REQUIRED; 	break;
                default: flag = Report.FLAG_TYPE.UNFLAGGED; break;
                }
				
				Report.Item item = items.get(selected);
				// A pick equal to the item's stored flag records nothing, so the setSelection
				// calls in setItem add no edit for an unchanged flag.
				if(flag != item.getFlag())
				{
					ItemChanges ic = changes.get(selected);		    	
		    	  	if(null == ic)
		    	  	{
		    	  		changes.put(selected, ic = new ItemChanges(selected));
		    	  	}
		    	  	ic.setFlag(flag);
				}
			}
			catch(Exception e)
			{
				Exceptions.printStackTrace(e);
			}
		}	
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
		
	}

	
	
}
