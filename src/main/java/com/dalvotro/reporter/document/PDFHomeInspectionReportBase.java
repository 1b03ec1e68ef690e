/*
 * Builds a paged PDF inspection report from a Report model and leaves the look of every block to
 * subclasses, through abstract make* factories. The constructor reads page flags from the report
 * configuration. makeReport then writes the title page, table of contents, summary (at the start
 * or end, through doSummary), one page run per section and an end page. It prints each finished
 * chunk to the shared SimplePDF and starts a fresh pdf_report for the next. A percentLimit below
 * 1.0 caps the comments and summary items drawn and puts the red trialText banner in place of the
 * first item past the cap. cancel() sets a flag that every loop polls through isCanceled(), which
 * also closes the PDF.
 */
package com.dalvotro.reporter.document;

import com.dalvotro.main.Exceptions;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.pdfrpt.report.PGroup;
import com.dalvotro.pdfrpt.report.PageCount;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.dalvotro.pdfrpt.report.item.PRect;
import com.dalvotro.reporter.report.Report;

import harmony.java.awt.Color;

import java.io.IOException;
import java.util.Properties;

public abstract class PDFHomeInspectionReportBase extends PDFReportBase {

    /**
     * Colours set by initializeColours from the company colour scheme; public so subclass
     * factories can draw with them.
     */
    public Color address_color;
    public Color body_color;
    public Color footer_color;
    public Color h1_color;
    public Color h2_color;
    public Color h3_color;
    public Color h4_color;
    public Color header_color;
    public Color section_footer_background_color;
    public Color section_footer_font_color;
    public Color section_h1_background_color;
    public Color section_h1_color;
    public Color section_header_background_color;
    public Color section_header_border_color;
    public Color section_header_font_color;
    /**
     * These three default to true and are overwritten from the report configuration in the
     * constructor.
     */
    protected boolean hasSummary = true;
    protected boolean hasTOC = true;
    protected boolean hasTitle = true;
    /**
     * Countdown of non-empty items the body may still draw; it stays at Long.MAX_VALUE unless
     * percentLimit differs from 1.0.
     */
    long commentLimit = Long.MAX_VALUE;
    /**
     * Fraction of comments and summary items to draw, where 1.0 means no cap.
     */
    float percentLimit = 1.0f; //100%
    /**
     * Countdown of summarized items doSummary may still draw, derived from percentLimit the same
     * way as commentLimit.
     */
    long summaryLimit = Long.MAX_VALUE;
    /**
     * Set through setSummaryOnlyReport before makeReport; when true, the TOC and section body are
     * skipped and only the title and summary are written.
     */
    boolean summaryOnly = false;
    /**
     * Cancel the report as soon as possible
     */
    Boolean cancel = false;
    /**
     * Assigned at the start of makeReport; isCanceled and the finishing steps close it.
     */
    public SimplePDF pdf = null;

    Properties styleScheme = null;

    /**
     * HTML drawn inside a red rectangle wherever commentLimit or summaryLimit runs out.
     */
    public static String trialText = "<html><center>You are currently using the trial mode of ExampleSoft Suite.<br>To purchase a license or request a full version evaluation, please visit:<br><a href=\"http://vendor.example\">http://vendor.example</a><br><font color='red'>Trial mode will only produce the first 60 percent of the report.</font></center></html>";
    protected CompanyInfo companyInfo;
    protected Report report;
    protected Report.Report_configuration config;
    protected boolean summaryAtBegining;

    /**
     * If reading the configuration throws, the exception is printed and the flags keep their field
     * defaults, so summaryAtBegining stays false (summary at the end).
     */
    PDFHomeInspectionReportBase(Report report, CompanyInfo companyInfo, float percentLimit) {
        this.percentLimit = percentLimit;
        this.companyInfo = companyInfo;
        this.report = report;

        try {
            this.config = report.getReport_Configuration();
            this.summaryAtBegining = !this.config.isSummaryAtEnd();
            this.hasSummary = this.config.hasSummaryPage();
            this.hasTOC = this.config.hasTOCPage();
            this.hasTitle = this.config.hasTitlePage();
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        // A summary page is kept only when the report really has summary items, so neither an
        // empty summary nor its TOC entry is produced.
        if (this.hasSummary) {
            this.hasSummary = report.hasSummaryItems();//check if summary items exist
        }
    }

    /**
     * @return the companyInfo
     */
    CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    public void cancel() {
        synchronized (cancel) {
            cancel = true;
        }
    }

    /**
     * When cancellation was requested, closes the PDF before returning true; every caller in
     * makeReport then returns false at once.
     */
    boolean isCanceled() {
        synchronized (cancel) {

            if (cancel) {
                try {
                    pdf.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }

    public void setSummaryOnlyReport(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    /**
     * Keeps the scheme and resolves each colour through Color.decode. Each default is the decimal
     * getRGB() string of a named colour, so missing keys go through the same decode as configured
     * values.
     */
    public void initializeColours(Properties styleScheme) {
        this.styleScheme = styleScheme;

        this.section_h1_background_color = Color.decode(styleScheme.getProperty("section.h1.background-color", Integer.toString(Color.LIGHT_GRAY.getRGB())));
        this.section_h1_color = Color.decode(styleScheme.getProperty("section.h1.color", Integer.toString(Color.BLACK.getRGB())));
        this.section_header_border_color = Color.decode(styleScheme.getProperty("section.header.border-color", Integer.toString(Color.DARK_GRAY.getRGB())));
        this.section_header_font_color = Color.decode(styleScheme.getProperty("section.header.font-color", Integer.toString(Color.DARK_GRAY.getRGB())));
        this.section_footer_font_color = Color.decode(styleScheme.getProperty("section.footer.font-color", Integer.toString(Color.DARK_GRAY.getRGB())));
        this.h1_color = Color.decode(styleScheme.getProperty("h1.color", Integer.toString(Color.BLACK.getRGB())));
        this.h2_color = Color.decode(styleScheme.getProperty("h2.color", Integer.toString(Color.BLACK.getRGB())));
        this.h3_color = Color.decode(styleScheme.getProperty("h3.color", Integer.toString(Color.DARK_GRAY.getRGB())));
        this.h4_color = Color.decode(styleScheme.getProperty("h4.color", Integer.toString(Color.DARK_GRAY.getRGB())));
        this.address_color = Color.decode(styleScheme.getProperty("address.color", Integer.toString(Color.BLACK.getRGB())));
        this.header_color = Color.decode(styleScheme.getProperty("header.color", Integer.toString(Color.BLACK.getRGB())));
        this.footer_color = Color.decode(styleScheme.getProperty("footer.color", Integer.toString(Color.BLACK.getRGB())));
        this.body_color = Color.decode(styleScheme.getProperty("body.color", Integer.toString(Color.BLACK.getRGB())));
        this.section_header_background_color = Color.decode(styleScheme.getProperty("section.header.background-color", Integer.toString(Color.WHITE.getRGB())));
        this.section_footer_background_color = Color.decode(styleScheme.getProperty("section.footer.background-color", Integer.toString(Color.LIGHT_GRAY.getRGB())));
    }

    boolean isSummaryAtBegining() {
        return summaryAtBegining;
    }

    /**
     * Writes the header, the summary heading and the intro, then every item flagged summarize. The
     * entries for its section and subsection are emitted only before the first summarized item of
     * each. Section, subsection and item numbers follow the same counting as the TOC and body, so
     * summary entries refer to the same numbers.
     */
    void doSummary(com.dalvotro.pdfrpt.report.Report pdf_report, PageCount pageCount, Report.Sections sections, ReportItem header, ReportItem footer, String summaryText, CompanyInfo company) throws Exception {
        pdf_report.add(header);
        pdf_report.addVerticalCenter(makeSummaryHeader());
        pdf_report.addVertical(makeSummaryIntro(summaryText, company));

        // Starts at 1 and advances only for printed page sections and sections with a non-empty
        // item, the same rule the TOC and body use.
        int secCount = 1;
        for (Report.Section section : sections) {
            if (this.isCanceled()) {
                return;
            }
            if (this.summaryLimit <= 0) {
                break;
            }
            // A printed page section takes a section number but contributes nothing to the
            // summary.
            if (section.getType().equals(Report.SECTION_TYPE.PAGE)) {
                Report.Page pg = section.getPages().get(Report.PAGE_TYPE.PAGE);
                if (pg.getToPrint()) {
                    secCount++;
                    continue;//do not report in the summary
                }
            }
            boolean sectionheader = true;
            int itemCount;
            boolean sectionHasData = false;
            int subsectionCount = 1;

            for (Report.Section subsection : section.getSubSections()) {
                if (this.summaryLimit <= 0) {
                    break;
                }

                boolean subsectionHasData = false;
                boolean subsectionheader = true;

                itemCount = 1;
                for (Report.Item item : subsection.getItems()) {

                    if (item.getSummarize()) {
                        // Decremented before drawing, so with summaryLimit 3 the first two
                        // summarized items are drawn and the banner replaces the third; the outer
                        // checks then stop both loops.
                        this.summaryLimit--;
                        if (this.summaryLimit <= 0) {
                            PRect rect = new PRect();
                            rect.setColor(Color.RED);
                            pdf_report.addVertical(rect.enclose(6, 6, 6, 6, this.convertHTMLStringtoPGroup(pdf, pdf.getWidth(), trialText)), pageCount, footer, header);
                            break;
                        }
                        // The section and subsection entries go into one group and are added as a
                        // single block just ahead of the item they introduce.
                        PGroup grpP = new PGroup();
                        if (sectionheader) {
                            grpP.addVertical(makeSummarySectionEntry(section, secCount));
                            sectionheader = false;
                        }
                        if (subsectionheader) {

                            grpP.addVertical(makeSummarySubSectionEntry(subsection, secCount, subsectionCount));
                            subsectionheader = false;
                        }

                        pdf_report.addVertical(grpP, pageCount, footer, header);

                        // The name and comment groups are broken into their ReportItems and added
                        // one at a time, each with its top cleared to 0 and the group's left
                        // offset applied.
                        PGroup name = makeReportItem(item, itemCount);
                        for (ReportItem citem : name.getItems()) {
                            citem.setLeft(name.getLeft());
                            citem.setTop(0);
                            pdf_report.addVertical(citem, pageCount, footer, header);
                        }

                        PGroup comment = makeReportItemComment(item, itemCount);
                        for (ReportItem citem : comment.getItems()) {
                            citem.setTop(0);
                            citem.setLeft(comment.getLeft());
                            pdf_report.addVertical(citem, pageCount, footer, header);
                        }
                    }

                    // Counts every non-empty item, summarized or not, so an item keeps the number
                    // it has in the body.
                    if (!item.isEmpty()) {
                        itemCount++;
                        subsectionHasData = true;
                    }
                }
                if (subsectionHasData) {
                    subsectionCount++;
                    sectionHasData = true;
                }
                // Subsections and sections are freed after each pass; each pass in makeReport asks
                // report.getSections() again.
                subsection.free();
            }
            if (sectionHasData) {
                secCount++;//increment after the subsection  
            }
            section.free();
        }
        pdf_report.addFooter(footer);

        // Only a summary that more content follows needs its page closed here; in summary-only
        // mode the trailing page is printed as a partial page.
        if (!this.summaryOnly) {
            pdf_report.newPage(pageCount);
        }
        pdf_report.print(pdf);//print partial page
    }

    /**
     * Default hooks that return the group unchanged and a height of zero; subclasses may override
     * them.
     */
    public ReportItem wrapSubSection(ReportItem sectionGroup) {
        return sectionGroup;
    }

    public float wrapSubSectionHeight() {
        return 0;
    }

    /**
     * Returns true once the PDF has been written and closed, including the early stop at
     * commentLimit; returns false on cancellation or on any exception.
     */
    public boolean makeReport(SimplePDF pdf) {
        Report.Sections sections;

        try {
            this.initializeColours(this.getCompanyInfo().getReportColourScheme());

            String summaryText = config.getSummaryText();
            // An empty configured summary text falls back to the company default.
            if (summaryText.length() == 0) {
                summaryText = this.getCompanyInfo().getSummaryText();// use the company default
            }
            //use percentLimit to see how many loops to run through
            if (this.percentLimit != 1.0f) {//percent applies...
                this.commentLimit = (long) (report.countComments() * this.percentLimit);
                Report.Item[] summarys = report.findSummaryItems();
                this.summaryLimit = (long) (summarys.length * this.percentLimit);
            }

            // Assigned before the first isCanceled call, which closes it.
            this.pdf = pdf;
            com.dalvotro.pdfrpt.report.Report pdf_report = new com.dalvotro.pdfrpt.report.Report(pdf);
            PageCount pageCount = new PageCount();
            CompanyInfo company = getCompanyInfo();
            // The header, footer and pageCount are built once and shared by every chunk, so page
            // numbering continues across the title, TOC, summary and body.
            PGroup footer = makeFooter(company, pageCount);

            PGroup header = makeHeader(company, pageCount);

            // The title page is printed as its own page; pdf_report is then replaced so that later
            // content starts on a fresh report.
            if (this.hasTitle) {

                PGroup titlePage = makeTitlePage(company);
                pdf_report.add(titlePage);

                pdf_report.newPage(pageCount);
                pdf_report.print(pdf);
            }

            pdf_report = new com.dalvotro.pdfrpt.report.Report(pdf);
            // A collection is requested after each printed chunk, alongside the free() calls on
            // sections and items.
            System.gc();
            int secCount = 1;
            if (!this.summaryOnly) {//skip toc section when summary only
                if (this.hasTOC) {
                    pdf_report.addVerticalCenter(makeTOCHeader());
                    // The Summary entry goes first or last in the TOC, matching where doSummary
                    // will be called.
                    if (this.isSummaryAtBegining() && this.hasSummary) {

                        pdf_report.addVertical(makeTOCEntry("Summary", "Summary"));
                    }
                    sections = this.report.getSections();
                    for (Report.Section section : sections) {
                        if (this.isCanceled()) {
                            return false;
                        }
                        // A page section gets an entry and a number only when it is to be printed;
                        // otherwise it is skipped without consuming a number.
                        if (section.getType().equals(Report.SECTION_TYPE.PAGE)) {
                            Report.Page pg = section.getPages().get(Report.PAGE_TYPE.PAGE);
                            if (pg.getToPrint()) {
                                ReportItem makeTOCEntry = makeTOCEntry(Integer.toString(secCount) + ": " + section.getName(), Integer.toString(secCount));
                                pdf_report.addVertical(makeTOCEntry, pageCount, footer, header);
                                secCount++;
                                section.free();
                            }
                            continue;
                        }
                        boolean sectionheader = true;
                        for (Report.Section subsection : section.getSubSections()) {

                            for (Report.Item item : subsection.getItems()) {

                                if (!item.isEmpty()) {
                                    // A content section gets its entry, and its number, only at
                                    // its first non-empty item, so sections holding only empty
                                    // items are left out of the TOC and out of the numbering.
                                    if (sectionheader) {
                                        sectionheader = false;
                                        ReportItem makeTOCEntry = makeTOCEntry(Integer.toString(secCount) + ": " + section.getName(), Integer.toString(secCount));
                                        pdf_report.addVertical(makeTOCEntry, pageCount, footer, header);
                                        secCount++;

                                    }
                                }
                            }
                            subsection.free();
                        }
                        section.free();
                    }

                    if (!this.isSummaryAtBegining() && this.hasSummary) {

                        pdf_report.addVertical(makeTOCEntry("Summary", "Summary"));
                    }
                    pdf_report.newPage(pageCount);

                    pdf_report.print(pdf);
                    pdf_report = new com.dalvotro.pdfrpt.report.Report(pdf);
                    System.gc();
                }//end TOC
            }

            // Summary-only mode writes the summary here even if the configuration places it at the
            // end; doSummary is still skipped when hasSummary is false unless summary-only mode is
            // on.
            if (this.isSummaryAtBegining() || this.summaryOnly) {
                //Do Summary
                if (this.summaryOnly || this.hasSummary) {
                    doSummary(pdf_report, pageCount, this.report.getSections(), header, footer, summaryText, company);
                }
            }
            if (this.isCanceled()) {
                return false;
            }
            if (!this.summaryOnly) {
                pdf_report = new com.dalvotro.pdfrpt.report.Report(pdf);

                System.gc();
                secCount = 1;
                sections = this.report.getSections();
                for (Report.Section section : sections) {
                    if (this.isCanceled()) {
                        return false;
                    }
                    boolean hasContent = false;
                    // A printed page section draws the header, its heading and its HTML text,
                    // adding each converted item separately with its top cleared to 0.
                    if (section.getType().equals(Report.SECTION_TYPE.PAGE)) {
                        Report.Page pg = section.getPages().get(Report.PAGE_TYPE.PAGE);
                        if (pg.getToPrint()) {
                            hasContent = true;
                            pdf_report.add(header);
                            pdf_report.addVertical(makeSectionHeading(section, secCount));
                            String body = pg.getText();
                            if (body.length() > 0) {
                                PGroup pageBody = this.convertHTMLStringtoPGroup(pdf, pdf.getWidth(), body);
                                for (ReportItem item : pageBody.getItems()) {
                                    item.setTop(0);
                                    pdf_report.addVertical(item, pageCount, footer, header);
                                }
                            }

                        }
                    }
                    boolean sectionfooter = false;
                    // A page section already drew its heading above, so its items are not preceded
                    // by a second section heading.
                    boolean sectionheader = section.getType().equals(Report.SECTION_TYPE.PAGE) ? false : true;//don't draw a header if the section is a page

                    int itemCount;
                    // Starts at 0 and is incremented before use, giving the same numbers as
                    // doSummary's count, which starts at 1 and is incremented after use.
                    int subsectionCount = 0;
                    for (Report.Section subsection : section.getSubSections()) {
                        if (this.isCanceled()) {
                            return false;
                        }

                        boolean subsectionheader = true;

                        itemCount = 0;
                        for (Report.Item item : subsection.getItems()) {
                            if (this.isCanceled()) {
                                return false;
                            }

                            if (!item.isEmpty()) {

                                itemCount++;
                                hasContent = true;
                                // On reaching zero, the banner is drawn in place of this item, the
                                // partial page is printed and the PDF is closed. No later
                                // sections, end-of-report summary or end page are written.
                                this.commentLimit--;
                                if (this.commentLimit <= 0) {//reached limit, add HTML and stop

                                    PRect rect = new PRect();
                                    rect.setColor(Color.RED);
                                    pdf_report.addVerticalCenter(rect.enclose(6, 6, 6, 6, this.convertHTMLStringtoPGroup(pdf, pdf.getWidth(), trialText)));
                                    pdf_report.print(pdf);//print partial page
                                    pdf.close();
                                    return true;
                                }

                                // The section heading is drawn lazily at the first non-empty item,
                                // so a section whose items are all empty produces no heading and
                                // no page.
                                if (sectionheader) {
                                    sectionfooter = true;
                                    pdf_report.add(header);
                                    pdf_report.addVertical(makeSectionHeading(section, secCount));
                                    pdf_report.addVertical(makeSectionHeaderEntry(section));
                                    sectionheader = false;
                                }
                                if (subsectionheader) {
                                    subsectionCount++;

                                    pdf_report.addVertical(makeSubSectionHeader(subsection, secCount, subsectionCount), pageCount, footer, header);
                                    subsectionheader = false;
                                }

                                PGroup name = this.makeReportItem(item, itemCount);
                                for (ReportItem citem : name.getItems()) {
                                    citem.setLeft(name.getLeft());
                                    citem.setTop(0);
                                    pdf_report.addVertical(citem, pageCount, footer, header);
                                }

                                PGroup comment = this.makeReportItemComment(item, itemCount);//potentially multiple items
                                for (ReportItem citem : comment.getItems()) {
                                    citem.setTop(0);
                                    citem.setLeft(comment.getLeft());

                                    pdf_report.addVertical(citem, pageCount, footer, header);
                                }

                            }

                            item.free();
                        }
                        subsection.free();
                    }

                    // The section footer text is added only when the section heading was drawn.
                    if (sectionfooter) {
                        //Add the footer
                        Report.Page pg = section.getPages().get(Report.PAGE_TYPE.FOOTER);

                        pdf_report.addVertical(this.makeSectionFooterText(pg), pageCount, footer, header);
                    }
                    // Each section with content ends its page, is printed, and takes the next
                    // section number, matching the TOC entry it received.
                    if (hasContent) {
                        pdf_report.addFooter(footer);
                        pdf_report.newPage(pageCount);
                        pdf_report.print(pdf);//print page
                        pdf_report = new com.dalvotro.pdfrpt.report.Report(pdf);
                        secCount++;//increment after the subsection  
                    }
                    System.gc();
                    section.free();
                }

                if (this.isCanceled()) {
                    return false;
                }
                System.gc();
                // The summary written at the end of the report, when it was not written at the
                // start.
                if (!this.isSummaryAtBegining() && this.hasSummary) {//Do Summary
                    doSummary(pdf_report, pageCount, this.report.getSections(), header, footer, summaryText, company);
                }

                if (this.isCanceled()) {
                    return false;
                }
                // The end page is added and the last page is printed before the PDF is closed.
                pdf_report.addVerticalCenter(makeEndPage(company));

                pdf_report.print(pdf);//print partial page

                pdf.close();
                return true;
            } else {
                pdf.close();
                return true;
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }

    /**
     * Subclass factories decide the appearance of each block; the ones returning a PGroup may
     * yield several items, which the loops above add one by one.
     */
    public abstract ReportItem makeEndPage(CompanyInfo company) throws Exception;

    public abstract PGroup makeFooter(CompanyInfo company, PageCount pageCount) throws Exception;

    public abstract PGroup makeHeader(CompanyInfo company, PageCount pageCount) throws Exception;

    public abstract PGroup makeReportItem(Report.Item item, int itemCount) throws Exception;

    public abstract PGroup makeReportItemComment(Report.Item item, int itemCount) throws Exception;

    public abstract ReportItem makeSectionFooterText(Report.Page pg) throws Exception;

    public abstract ReportItem makeSectionHeaderEntry(Report.Section section) throws Exception;

    public abstract ReportItem makeSectionHeading(Report.Section section, int secCount) throws Exception;

    public abstract ReportItem makeSubSectionHeader(Report.Section subsection, int secCount, int subsectionCount) throws Exception;

    public abstract ReportItem makeSummaryHeader();

    public abstract ReportItem makeSummaryIntro(String summaryText, CompanyInfo company) throws Exception;

    public abstract ReportItem makeSummarySectionEntry(Report.Section section, int secCount) throws Exception;

    public abstract ReportItem makeSummarySubSectionEntry(Report.Section subsection, int secCount, int subsectionCount) throws Exception;

    public abstract ReportItem makeTOCEntry(String title, String anchor) throws Exception;

    public abstract ReportItem makeTOCHeader();

    public abstract PGroup makeTitlePage(CompanyInfo company) throws Exception;
}
