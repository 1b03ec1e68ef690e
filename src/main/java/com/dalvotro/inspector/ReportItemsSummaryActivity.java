/*
 * Lists the current report's summary items under an inflated header, and opens a tapped item in
 * ReportItemActivity with its UUID. The adapter is recreated in every onResume, so the list picks
 * up report changes made while another screen, such as the item screen, was in front. onCreate
 * only sets the theme, the header and the click listener. onResume runs after it and relies on lv
 * already being set.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ReportItemsSummaryActivity extends SherlockListActivity implements AdapterView.OnItemClickListener
{
	ListView lv;
	ReportItemsArrayAdapter adapter = null;

	@Override
	protected void onResume()
	{
		//Create Listview and assign Listview Adapter
		lv.setAdapter(adapter = new ReportItemsArrayAdapter(this, ReportServiceHandler.getInstance().getReport().findSummaryItems()));
		
		super.onResume();
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lv = getListView();

		//Create Listview Header
		LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.header_report_summary, null);
		// The header is added here, before onResume attaches the adapter, since ListView takes
		// header views into account when the adapter is set.
		lv.addHeaderView(v);
		
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		if ( position < lv.getHeaderViewsCount() ) return;
		
		// The clicked position is shifted by the header count, so it indexes the adapter built in
		// the latest onResume.
		Report.Item item = (Report.Item) adapter.getItem(position - lv.getHeaderViewsCount());
		
		Intent i = new Intent(Intent.ACTION_VIEW, null, ReportItemsSummaryActivity.this, ReportItemActivity.class);
        i.putExtra("UUID", new ParcelUuid(item.getUUID()));
        startActivity(i);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			// app icon in action bar clicked; go home
			NavUtils.navigateUpFromSameTask(this);

			break;
		default:
			// Items other than Up return false and are left to other handlers.
			result = false;
			break;
		}

		return result;
	}
}
