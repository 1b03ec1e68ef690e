/*
 * Read-only list adapter over a fixed array of report items. Each row shows the item's name,
 * comment text, section breadcrumb and glyphs for pictures, summary, flag and requirement. It
 * keeps no edits and attaches no listeners.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;

public class ReportItemsArrayAdapter extends BaseAdapter 
{

	Context context;
	Report.Item items[];
	
    ReportItemsArrayAdapter(Context con, Report.Item items[])
    {
    	context = con;
    	this.items = items;
    	
    }

	
	@Override
	public int getCount() 
	{
		// The array must be non-null; its length is the row count.
		return items.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return items[position];
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are array positions.
		return position;
	}

	class ListRow extends android.widget.LinearLayout
	{
	
		TextView tt;
		TextView t2;
		TextView t3;
		LinearLayout ll;

	
		public ListRow(int _position,Context context, AttributeSet attrs)
		{
			super(context, attrs);
				        
		    LayoutInflater li = LayoutInflater.from(context);
		    li.inflate(R.layout.row_report_array_item, this);
	
		    // The row's id is the editable row's layout id, even though a different layout is
		    // inflated.
		    setId(R.layout.row_report_item);

	        tt = (TextView)findViewById(R.id.textView1);
	        t2 = (TextView)findViewById(R.id.textView2);
	        t3 = (TextView)findViewById(R.id.textView3);
	        ll = (LinearLayout)findViewById(R.id.glyphlayout);
	        
	        updatePosition(_position);
		}
		
		void updatePosition(int position)
		{
			// Only the row itself is tagged, because no widget here sends events.
			setTag(position);
		}
		
		void setItem(final Report.Item item)
		{
			try
			{
				tt.setText(HtmlUtils.fromHtml(item.getName()));
				t2.setText(HtmlUtils.fromHtml(item.getComment().getComment()));
				t3.setText(InspectorUtils.buildSectionBreadcrumb(item));
				
				ImageView iv;
	              boolean bClear = false;
	              // Removes the previous item's glyphs before adding the new ones in a fixed
	              // order: picture, summary, flag, requirement.
	              int last = ll.getChildCount() - 1;
	              for(int i = last; i >= 0; i--)
	              {
	            	  ll.removeViewAt(i);
	            	  bClear = true;
	              }
	              
	              // One picture glyph at most, however many comments have pictures.
	              for(Report.Comment cmnt : item.getComments())
	              {
	            	  if(cmnt.getPictures().size() > 0)
	            	  {
	            		  iv = new ImageView(context);
	            		  iv.setImageResource(R.drawable.ic_picture_glyph);
	            		  ll.addView(iv);
	            		  bClear = true;
	            		  break;
	            	  }
	              }
	              
	              if(item.getSummarize())
	              {
  	            	  iv = new ImageView(context);
  	            	  iv.setImageResource(R.drawable.ic_summary_glyph);
  	            	  ll.addView(iv);
  	            	  bClear = true;
	              }
	              
	              if(item.getFlag() != Report.FLAG_TYPE.UNFLAGGED)
	              {
  	            	  iv = new ImageView(context);
  	            	  iv.setImageResource(R.drawable.ic_flag_glph);
  	            	  ll.addView(iv);
  	            	  bClear = true;
	              }
	              
	              if(item.getRequirement() != Report.REQUIREMENT_FLAG_TYPE.NOTREQUIRED)
	              {
	            	  iv = new ImageView(context);
	            	  // A requirement other than the three listed still adds an ImageView, but
	            	  // with no image.
	            	  switch(item.getRequirement())
	            	  {
	            	  case REQUIRED: iv.setImageResource(R.drawable.ic_required_glyph); break;
	            	  case RECOMMENDED: iv.setImageResource(R.drawable.ic_recommended_glyph); break;
	            	  case SUGGESTED: iv.setImageResource(R.drawable.ic_suggested_glyph);    break;
	            	  default: break;
	            	  }
	            	  ll.addView(iv);
	            	  bClear = true;
	              }
	              
	              
	              if(bClear)
	              {
                      ll.invalidate();
                      ll.requestLayout();
	              }
	              
			}
			catch(Exception e)
			{
				// A failure leaves the row partly filled with the new item and partly with the old
				// one.
				e.printStackTrace();
			}

		}

	}




	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ListRow view = null;
		
		Report.Item item = (Report.Item) getItem(position);
		
		// A null array element yields no row view.
		if (item == null)
			return null;
	    
		
		if (convertView == null)
	       view  = new ListRow(position, context, null);
		else
		   view = (ListRow) convertView;
	
	   //set the report data
	   view.updatePosition(position);
	   view.setItem(item);
	   
	   return view;
	}

}
