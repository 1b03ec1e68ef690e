/*
 * Builds its screen in code with no layout resource: the HTML help string is rendered into a
 * padded TextView inside a ScrollView.
 */
package com.dalvotro.inspector;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvotro.inspector_core.R;

/** The app's general help: one text, as AboutActivity shows its own. */
public class HelpActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setPadding(16, 16, 16, 16);
		tv.setText(Html.fromHtml(getString(R.string.help_content)));
		// Without this movement method, links in the rendered help text are shown but do not
		// respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(tv);
		setContentView(scroll);
	}
}
