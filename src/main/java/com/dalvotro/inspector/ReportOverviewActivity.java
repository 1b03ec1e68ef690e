package com.dalvotro.inspector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class ReportOverviewActivity extends SherlockFragmentActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		intent.getAction();
		
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//Detail action
		int sectionPos = intent.getExtras().getInt("SECTION_POSITION");

		//Instantiate the fragment, or take the one restored with the activity
		ReportOverviewFragment f = savedInstanceState == null ? new ReportOverviewFragment() : (ReportOverviewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		f.setReportPath(sectionPos, -1, -1);
		
		//Add the fragment to the layout, once
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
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
			result = false;
			break;
		}

		return result;
	}
}
