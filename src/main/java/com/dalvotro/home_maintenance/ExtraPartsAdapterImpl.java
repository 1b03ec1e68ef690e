package com.dalvotro.home_maintenance;

import com.dalvotro.inspector.ExtraPartsAdapter;
import com.dalvotro.reporter.report.Report;

public class ExtraPartsAdapterImpl extends ExtraPartsAdapter {

	public ExtraPartsAdapterImpl(Report report) {
		super();
	}

}
