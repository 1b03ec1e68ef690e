package com.dalvotro.inspector;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class ReportClientActivity extends SherlockFragmentActivity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ReportClientFragment reportClientFragment=new ReportClientFragment(); 

        // Add the fragment as the activity's content; a recreated activity has it back already
        if (savedInstanceState == null)
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, reportClientFragment).commit();
	}

    /**
     * Handle item selection before sending to fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only Up is handled here. Other items return false so the fragment can handle them.
        switch (item.getItemId()) {
        case android.R.id.home:

			// This needs a parent activity declared for this activity.
			NavUtils.navigateUpFromSameTask(this);

            return true;
        }
        return false;
    }

}
