/*
 * Lists the current report's flagged items under a "Flagged Items" header and opens a tapped item
 * in ReportItemActivity, passing its UUID. onCreate builds the list and header once. onResume
 * refills the list from the report each time the screen returns. The action bar's home button goes
 * up to the parent activity.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ReportItemsFlaggedActivity extends SherlockListActivity implements OnItemClickListener {
	/**
	 * Replaced on every onResume; onItemClick reads rows from whichever adapter is current at the
	 * time.
	 */
	ReportItemsArrayAdapter adapter = null;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window and action bar are built with it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lv = getListView();

		// add header
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView v = (TextView) vi.inflate(R.layout.header_report_summary, null);
		v.setText("Flagged Items");

		lv.addHeaderView(v);

		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume, so an item whose flag changed in ReportItemActivity appears or
		// drops out when the user comes back.
		lv.setAdapter(adapter = new ReportItemsArrayAdapter(this,
				ReportServiceHandler.getInstance().getReport().findFlaggedItems()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// the header occupies position 0
		if (pos < lv.getHeaderViewsCount())
			return;
		// With the single header, list position 1 is adapter row 0.
		Report.Item item = (Report.Item) adapter.getItem(pos - 1);
		Intent i = new Intent(Intent.ACTION_VIEW, null, this, ReportItemActivity.class);

		i.putExtra("UUID", new ParcelUuid(item.getUUID()));
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case android.R.id.home:

			NavUtils.navigateUpFromSameTask(this);

			handled = true;
			break;
		}

		return handled;
	}
}
