/*
 * Edits a report section's header, footer and sidebar pages in three text fields and keeps their
 * text as HTML. setReportPath looks up the section in the shared report and calls loadItem, which
 * fills the title and fields only once both the section and the inflated view exist. One
 * TextWatcher on all three fields sets a single dirty flag. saveItem writes back all three pages
 * only while that flag is set, then clears it. Errors in lookup, loading and saving are caught and
 * printed, not rethrown.
 */
package com.dalvotro.inspector;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ReportOverviewFragment extends ReportFragment implements TextWatcher
{
	Report.Section section;
	/**
	 * Shared by all three fields, so an edit in any one of them causes all three pages to be
	 * written.
	 */
	boolean dirty = false;
	View view = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// view is kept so that loadItem and saveItem can find the fields later; until this runs it
		// stays null and loadItem does nothing.
		view = inflater.inflate(R.layout.fragment_report_overview, container, false);

		//edittext header change listener
		EditText ev = (EditText) view.findViewById(R.id.editText1);
		ev.addTextChangedListener(this);
		
		EditText footerEdit = (EditText)view.findViewById(R.id.editText2);
		footerEdit.addTextChangedListener(this);
		
		EditText sidebarEdit = (EditText)view.findViewById(R.id.editText3);
		sidebarEdit.addTextChangedListener(this);
		
		return (view);
	}
	
	@Override
	public boolean saveItem() 
	{
		try 
		{
			if ( dirty )
			{
				EditText ev = (EditText) view.findViewById(R.id.editText1);
	
				if ( ev != null )
				{
					// Html.toHtml stores the field's styled text as HTML, which loadItem turns
					// back into text through HtmlUtils.fromHtml.
					section.getPages().set(Report.PAGE_TYPE.HEADER, Html.toHtml(ev.getText()));
				}
				
				EditText footerEdit = (EditText)view.findViewById(R.id.editText2);
				if ( footerEdit != null ) section.getPages().set(Report.PAGE_TYPE.FOOTER, Html.toHtml(footerEdit.getText()));
				
				EditText sidebarEdit = (EditText)view.findViewById(R.id.editText3);
				if ( sidebarEdit != null ) section.getPages().set(Report.PAGE_TYPE.SIDEBAR, Html.toHtml(sidebarEdit.getText()));
				
				//Reset dirty flag
				dirty = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Returns false in every path, including after a successful write.
		return false;
	}
	
	public void setReportPath(int sectionPos, int subsectionPos, int itemPos) 
	{
		// The base class receives the full path first; only the section position is used here.
		super.setReportPath(sectionPos, subsectionPos, itemPos);

		try
		{
			section = ReportServiceHandler.getInstance().getReport().getSection(sectionPos);
			
			loadItem();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
 	}
	
	@Override
	public void loadItem()
	{
		try 
		{
			dirty = false;
			
			if ( section != null && view != null )
			{
				//Set Screen Title
				TextView tv = (TextView) view.findViewById(R.id.textView1);
				tv.setText(section.getName());
				
				//Set header text
				EditText ev = (EditText) view.findViewById(R.id.editText1);
				Report.Page pg = section.getPages().get(Report.PAGE_TYPE.HEADER);
				// If a page is missing or any other step throws, the fields after it stay unfilled
				// and the exception is only printed.
				ev.setText(HtmlUtils.fromHtml(pg.getText()));
				
				//Set footer text
				EditText footerEdit = (EditText)view.findViewById(R.id.editText2);
				footerEdit.setText(HtmlUtils.fromHtml(section.getPages().get(Report.PAGE_TYPE.FOOTER).getText()));
				
				//Set sidebar text
				EditText sidebarEdit = (EditText)view.findViewById(R.id.editText3);
				sidebarEdit.setText(HtmlUtils.fromHtml(section.getPages().get(Report.PAGE_TYPE.SIDEBAR).getText()));
			}
		} 
		catch ( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		//Do nothing here
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		//Do nothing here
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Fires for any change in any of the three fields, including text set by loadItem.
		dirty = true;
	}
}
