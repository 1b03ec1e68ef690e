/*
 * Registers two extra report sections, each pairing a part of the given report with the activity
 * and fragment that edit it. If reading the report throws, the exception is printed, and the
 * adapter keeps only what was registered before the failure.
 */
package com.dalvotro.home_maintenance;

import com.dalvotro.inspector.ExtraPartsAdapter;
import com.dalvotro.inspector.ReportClientActivity;
import com.dalvotro.inspector.ReportClientFragment;
import com.dalvotro.inspector.ReportDetailsActivity;
import com.dalvotro.inspector.ReportDetailsFragment;
import com.dalvotro.main.Exceptions;
import com.dalvotro.reporter.report.Report;

public class ExtraPartsAdapterImpl extends ExtraPartsAdapter {

	public ExtraPartsAdapterImpl(Report report) {
		super();
		try {
			put(report.getReport_Details(), ReportDetailsActivity.class, ReportDetailsFragment.class);
			put(report.getClient_Details(), ReportClientActivity.class, ReportClientFragment.class);
		} catch (Exception ex) {
			Exceptions.printStackTrace(ex);
		}
	}

}
