/*
 * Builds the home maintenance PDF as a full report into the given folder, named after the current
 * report. It offers no selectable styles and keeps the renderer it starts in style1 so cancel can
 * reach it.
 */
package com.dalvotro.reporter.document;

import com.dalvotro.reporter.report.ReportServiceHandler;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PDFReportMakerCustom extends PDFReportMakerBase {

    PDFHomeMaintReportStyle1 style1;

    CompanyInfo companyInfo;
    String pdfFilePath;
    
    Style[] styles;

    public PDFReportMakerCustom(CompanyInfo companyInfo, String pdfFilePath) {
        super();
        this.companyInfo = companyInfo;
        this.pdfFilePath = pdfFilePath;
        styles = new Style[0];        
    }

    @Override
    public Style[] getStyles() {
         return styles;
    }
    
    /**
     * Lets a caller choose summary mode, maxPageNumber and output path directly instead of
     * deriving them as doReport does.
     */
    public void doReportStyle1(boolean summaryOnly, CompanyInfo companyInfo, float maxPageNumber, String fileName) {
        style1 = new PDFHomeMaintReportStyle1(ReportServiceHandler.getInstance().getReport(), companyInfo, maxPageNumber);
        style1.setSummaryOnlyReport(summaryOnly);
        style1.makeReport(fileName);
    }
    
    @Override
    public void cancel() {
        if (null != style1) {
            style1.cancel();
        }
    }

    @Override
    public void doReport() {
        try {
            // summary stays false here, so the name gets no "_sum" suffix and the full report is
            // produced.
            boolean summary = false;
            // The report name is cut at its first dot, so "house.rpt" becomes "house.pdf" inside
            // pdfFilePath.
            String rptFileName = StringUtils.substringBefore(ReportServiceHandler.getInstance().getReport().getName(), ".");
            if (summary) {
                rptFileName += "_sum";
            }

            String fileName = pdfFilePath + File.separator + rptFileName + ".pdf";

            // Trial mode passes a different maxPageNumber to the renderer; errors are printed and
            // not rethrown.
            style1 = new PDFHomeMaintReportStyle1(ReportServiceHandler.getInstance().getReport(), companyInfo, isTrial ? 0.59f : 1.0f);
            style1.setSummaryOnlyReport(summary);
            style1.makeReport(fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
        
}
