/*
 * Overlay screen that shows the help articles for the UUIDs passed in the HELP_UUIDS extra. On
 * each resume it asks the current report held by ReportServiceHandler for the matching articles.
 * It joins their texts with blank lines and renders the result as HTML, with images resolved by
 * DataHtmlImageGetter.
 */
package com.dalvotro.inspector;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.dalvotro.android.DataHtmlImageGetter;
import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Library;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import dalvotro.protocol.data.DataStreamHandlerFactory;

public class HelpfulHintActivity extends SherlockActivity {

    DataStreamHandlerFactory dataFactory = new DataStreamHandlerFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay feature has to be requested before super.onCreate and setContentView; a
        // window feature cannot be added once content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_help);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
    }

    @Override
    protected void onResume() {

        Intent intent = getIntent();
        // Requires the intent to carry extras holding HELP_UUIDS as an Object array.
        Object[] uuids = (Object[]) intent.getExtras().get("HELP_UUIDS");

        StringBuilder builder = new StringBuilder();
        Report report = ReportServiceHandler.getInstance().getReport();
        Library.Article[] articles = report.getHelpfulHints(uuids);
        for (Library.Article article : articles) {
            String s = article.getText();
            byte[] bytes = s.getBytes();
            // Echoes each article's raw text to standard output, encoded with the platform default
            // charset.
            System.out.write(bytes, 0, bytes.length);
            System.out.flush();

            builder.append(s).append("\n\n");
        }

        TextView bunchOfText = (TextView) findViewById(R.id.bunch_of_text);
        bunchOfText.setText(Html.fromHtml(builder.toString(), new DataHtmlImageGetter(this), null));

        super.onResume();
    }
}
