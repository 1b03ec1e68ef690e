/*
 * Offers two report styles, full and summary only, and builds the chosen one as a PDF in a fixed
 * folder. doReport reads the selected style, derives the file name from the current report's name
 * and runs a home inspection style renderer, keeping it in style1 so cancel can reach it.
 */
package com.dalvotro.reporter.document;

import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PDFReportMaker extends PDFReportMakerBase {

    PDFHomeInspectionReportStyle1 style1;

    CompanyInfo companyInfo;
    String pdfFilePath;

    Style[] styles;

    public PDFReportMaker(CompanyInfo companyInfo, String pdfFilePath) {
        super();
        this.companyInfo = companyInfo;
        this.pdfFilePath = pdfFilePath;
        styles = new Style[2];
        styles[0] = new Style("Full Report", "Full Report");
        styles[1] = new Style("Summary Only", "Summary Only");
    }

    @Override
    public Style[] getStyles() {
        return styles;
    }

    public void doReportStyle1(boolean summaryOnly, CompanyInfo companyInfo, float maxPageNumber, String fileName) {
        style1 = new PDFHomeInspectionReportStyle1(ReportServiceHandler.getInstance().getReport(), companyInfo, maxPageNumber);
        style1.setSummaryOnlyReport(summaryOnly);
        style1.makeReport(fileName);
    }
    
    @Override
    public void cancel() {
        // Does nothing until a report has been started.
        if (null != style1) {
            style1.cancel();
        }
    }

    @Override
    public void doReport() {
        boolean summary = false;
        // The style must be set through setStyle before doReport; this line runs outside the try,
        // so a missing style is not caught there.
        boolean summaryStyle = style.menuItem.contentEquals(styles[1].menuItem);
        try {
            if (summaryStyle) {
                summary = true;
            }
            // The name is cut at its first dot: "house.rpt" gives "house", and in summary mode
            // "house_sum.pdf"; a name with no dot is kept whole.
            String rptFileName = StringUtils.substringBefore(ReportServiceHandler.getInstance().getReport().getName(), ".");
            if (summary) {
                rptFileName += "_sum";
            }

            String fileName = pdfFilePath + File.separator + rptFileName + ".pdf";

            style1 = new PDFHomeInspectionReportStyle1(ReportServiceHandler.getInstance().getReport(), companyInfo, isTrial ? 0.59f : 1.0f);
            style1.setSummaryOnlyReport(summary);
            style1.makeReport(fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
}
