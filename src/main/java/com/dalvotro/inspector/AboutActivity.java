/*
 * Shows the about screen: HTML content with tappable links, plus the app version. Taps on the
 * version line are counted, and from the seventh tap onward each tap opens a dialog inflated from
 * a separate layout. Closing that dialog with its button resets the count.
 */
package com.dalvotro.inspector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.dalvotro.inspector_core.R;

public class AboutActivity extends SherlockActivity {

	/**
	 * Counts taps on the version line. If the dialog is dismissed any way other than the Close
	 * button, the count stays above 6, so each further tap opens the dialog again.
	 */
	int easteregg_count=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and the overlay action bar feature are set before super.onCreate and
		// setContentView, because window features must be requested before content is set.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView tv = (TextView) findViewById(R.id.textview1);
	    tv.setText(Html.fromHtml(getResources().getString(R.string.about_app_content)));
		// LinkMovementMethod is what makes the links in the HTML string respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		TextView tv2= (TextView) findViewById(R.id.textview2);
		tv2.setText("Version: "+InspectorUtils.getVersionName());
		tv2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				easteregg_count++;
				// A count of 7 is the first value that passes this check, so the seventh tap is
				// the first to open the dialog.
				if(easteregg_count > 6) {
					Context contextThemeWrapper = new ContextThemeWrapper(AboutActivity.this, R.style.DialogBaseTheme);
					View dialogView = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.about_me, null);
					AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(contextThemeWrapper);
					aboutBuilder.setTitle("About Me");
					aboutBuilder.setIcon(android.R.drawable.ic_dialog_info);
					aboutBuilder.setView(dialogView);
					aboutBuilder.setPositiveButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									easteregg_count=0;
								}
							});
					AlertDialog alertDialog = aboutBuilder.create();
					alertDialog.show();
				}
			}
		});
	}
}
