/*
 * Edits the single body page of a report section in one text field. setReportPath finds the
 * section in the shared report and loads it into the view if one exists. The text watcher marks
 * the fragment dirty on any edit. saveItem stores the field as HTML in the section's PAGE entry
 * and then calls section.save(). Exceptions are printed and swallowed at each of these steps.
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

public class ReportPageFragment extends ReportFragment implements TextWatcher
{
	Report.Section section;
	View view = null;
	/**
	 * Set by onTextChanged; saveItem writes only while it is true.
	 */
	boolean dirty = false;
	
	@Override
	public void setReportPath(int sectionPos, int subsectionPos, int itemPos)
	{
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_report_page, container, false);

		//Set Edittext change listener
		EditText ev = (EditText) view.findViewById(R.id.editText1);
		ev.addTextChangedListener(this);
		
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

				section.getPages().set(Report.PAGE_TYPE.PAGE, Html.toHtml(ev.getText()));
				
				// save runs only after the page text has been replaced, so it sees the edited
				// content.
				section.save();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Always false, whether or not anything was saved.
		return false;
	}
	
	@Override
	public void loadItem()
	{
		try 
		{
			// Before onCreateView has run, view is null and nothing is loaded, so a setReportPath
			// call made at that point only records the section.
			if ( section != null && view != null )
			{
				//Set Screen Title
				TextView tv = (TextView) view.findViewById(R.id.textView1);
				tv.setText(section.getName());
				
				//Set content
				EditText ev = (EditText) view.findViewById(R.id.editText1);
				Report.Page pg = section.getPages().get(Report.PAGE_TYPE.PAGE);
				ev.setText(HtmlUtils.fromHtml(pg.getText()));					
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
		// Any change, including one made by setText in loadItem, marks the page for saving.
		dirty = true;
	}
}
