/*
 * Supplies the company and inspector details, logo, colour scheme and default summary texts a
 * report is branded with; the report base falls back to getSummaryText when the configured summary
 * text is empty.
 */
package com.dalvotro.reporter.document;

import java.io.InputStream;
import java.util.Properties;

public interface CompanyInfo {

	static final int COMPANY_LOGO_MAX = 150;
	
	String getName();
	String getAddress();
	String getPhone();
	String getInspector();
	String getCompanyName();
	InputStream getLogo();
	
	public String getCompanyEmail();
	public String getInspectorEmail();		
		
	String getProductName();
	Properties getReportColourScheme();
        boolean isSummaryAtBegining();
		
	String getSummaryText();
	String getSummaryOnlyText();
}
