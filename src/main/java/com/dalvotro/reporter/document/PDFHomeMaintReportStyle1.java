/*
 * Renders a report into a letter-size PDF laid out as a maintenance checklist, by supplying the
 * page pieces that the inherited base class asks for while it walks the report. makeReport opens
 * the output file, builds the SimplePDF and every font, then hands the document to the base class,
 * which calls back into the make* methods for headings, summary entries, items, headers and
 * footers. Those methods share the pdf and font fields, so makeReport must run first, and several
 * of them switch the document's current font and set it back to bodyFont afterwards. Summary
 * entries link to headings through matching destination strings.
 */
package com.dalvotro.reporter.document;

import com.dalvotro.main.Exceptions;
import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.PageInfo;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.pdfrpt.report.PGroup;
import com.dalvotro.pdfrpt.report.PageCount;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.dalvotro.pdfrpt.report.item.PLine;
import com.dalvotro.pdfrpt.report.item.PRect;
import com.dalvotro.pdfrpt.report.item.PSpacer;
import com.dalvotro.pdfrpt.report.item.PText;
import com.dalvotro.pdfrpt.report.item.PTextLines;
import com.dalvotro.reporter.report.Report;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;

import harmony.java.awt.Color;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFHomeMaintReportStyle1 extends PDFHomeInspectionReportBase {

    /**
     * The summary is included only when the report has summary items; the table of contents and
     * title page are turned off, which fits makeTitlePage returning null.
     */
    PDFHomeMaintReportStyle1(Report report, CompanyInfo companyInfo, float maxPageNumber) {
        super(report, companyInfo, maxPageNumber);
        hasSummary = report.hasSummaryItems();
        hasTOC = false;
        hasTitle = false;

    }

    @Override
    public ReportItem makeTOCHeader() {
        return new PText(h1Font, "Table of Contents");
    }

    @Override
    public ReportItem makeTOCEntry(String entryTitle, String entryTarget) throws Exception {
        PText pt = new PText(h2Font, entryTitle);
        pt.setGoTo(entryTarget);
        return pt;
    }

    @Override
    public ReportItem makeSummaryHeader() {
        PText pt = new PText(h1Font, "Summary");
        pt.setDestination("Summary");
        return pt;
    }

    @Override
    public ReportItem makeSummaryIntro(String summaryIntro, CompanyInfo companyInfo) throws Exception {
        return new PGroup();
    }

    @Override
    public ReportItem makeSummarySectionEntry(Report.Section section, int sectionNo) throws Exception {
        // For sectionNo 2 and a section named Roof the entry reads "2: Roof" and jumps to
        // destination "2", the same string makeSectionHeading sets for that section.
        String entryTitle = Integer.toString(sectionNo) + ": " + section.getName();
        String entryTarget = Integer.toString(sectionNo);
        PText pt = new PText(h2Font, entryTitle);
        pt.setGoTo(entryTarget);
        return pt;
    }

    @Override
    public ReportItem makeSummarySubSectionEntry(Report.Section section, int sectionNo, int subsectionNo) throws Exception {
        // Section 2, subsection 3 gives "2.3: name" linking to "2.3", which matches the
        // destination makeSubSectionHeader builds from the same numbers.
        String entryTitle = Integer.toString(sectionNo) + "." + Integer.toString(subsectionNo)
                + ": " + section.getName();
        String entryDestination = Integer.toString(sectionNo) + "." + Integer.toString(subsectionNo);
        PText pt = new PText(h3Font, entryTitle);
        pt.setGoTo(entryDestination);
        return pt;
    }

    @Override
    public ReportItem makeSectionHeading(Report.Section section, int sectionNo) throws Exception {
        PText pt = new PText(sectionH1Font, Integer.toString(sectionNo) + ": " + section.getName());
        pt.setDestination(Integer.toString(sectionNo));
        pt.center();
        // The filled band is 6 points taller than the text; with the 3 points added above the
        // text, 3 points of band are left below it.
        PGroup pg = new PGroup(1,
                new ReportItem[]{new PRect().setFill(section_h1_background_color)
                        .setWidth(pdf.getWidth())
                        .setHeight(pt.getHeight() + 6.0f)});
        pt.setWidth(pdf.getWidth());
        pg.add(pt.addTop(3.0f));
        return pg;
    }

    @Override
    public ReportItem makeSectionHeaderEntry(Report.Section section) throws Exception {
        PGroup pg = new PGroup();
        Report.Page page = section.getPages().get(Report.PAGE_TYPE.HEADER);
        String html = page.getText();
        // Text is laid out in the section header font, and bodyFont is set at the end whatever
        // font was current on entry.
        pdf.setFontInfo(sectionHeaderFont);
        PRect r = null;
        float w = pdf.getWidth();
        if (!section_header_background_color.equals(Color.WHITE)) {
            r = new PRect();
            r.setColor(section_header_background_color);
            r.setFill();
            // Content width shrinks by 12, twice the 6-point margin later passed to enclose, so
            // the content wrapped at this width is enclosed in a rectangle of full page width.
            w -= 12.0f;
        }
        if (html.length() > 0) {
            PGroup enclosed = new PGroup();
            pg.addVertical(
                    new PLine(pdf.getWidth(), 0.0f)
                            .setColor(section_header_border_color)
                            .setHeight(4.0f)
                            .setTop(3.0f)
            );
            PGroup hTextG = convertHTMLStringtoPGroup(pdf, w, html);
            enclosed.addVertical(hTextG);
            if (section.getPictures().size() > 0) {
                PGroup p = convertPicturestoRGroup(pdf, w, section.getPictures());
                enclosed.addVerticalCenter(p);
            }
            if (r != null) {
                ReportItem rg = r.enclose(pdf.getWidth(), 6.0f, enclosed);
                pg.addVerticalCenter(rg);
            } else {
                pg.addVerticalCenter(enclosed);
            }
        } else {
            // Without header text, the pictures alone go in, with the same divider and optional
            // background.
            if (section.getPictures().size() > 0) {
                pg.addVertical(
                        new PLine(pdf.getWidth(), 0.0f)
                                .setColor(section_header_border_color)
                                .setHeight(4.0f)
                                .setTop(3.0f)
                );
                PGroup p = convertPicturestoRGroup(pdf, w, section.getPictures());
                if (r != null) {
                    ReportItem rg = r.enclose(pdf.getWidth(), 6.0f, p);
                    pg.addVerticalCenter(rg);
                } else {
                    pg.addVerticalCenter(p);
                }
            }
        }
        pdf.setFontInfo(bodyFont);
        return pg;
    }
    
    @Override
    public ReportItem makeSectionFooterText(Report.Page page) throws Exception {
        pdf.setFontInfo(sectionFooterFont);
        PGroup pg = new PGroup();
        PRect r = null;
        float w = pdf.getWidth();
        if (!section_footer_background_color.equals(Color.WHITE)) {
            r = new PRect();
            r.setColor(section_footer_background_color);
            r.setFill();
            w -= 12.0f;
        }
        String html = page.getText();
        if (html.length() > 0) {
            pg.addVertical(new PSpacer().setHeight(5.0f));
            pg.addVertical(new PLine(pdf.getWidth(), 0.0f).setHeight(4.0f).setTop(3.0f));
            PGroup hTextG = convertHTMLStringtoPGroup(pdf, w, html);
            if (r != null) {
                ReportItem rg = r.enclose(pdf.getWidth(), 6.0f, hTextG);
                pg.addVerticalCenter(rg);
            } else {
                pg.addVerticalCenter(hTextG);
            }
        }
        pdf.setFontInfo(bodyFont);
        return pg;
    }    
    @Override
    public ReportItem makeSubSectionHeader(Report.Section section, int secno, int subno) throws Exception {
        PText pt = new PText(h3Font, Integer.toString(secno) + "." + Integer.toString(subno) + ": " + section.getName());
        pt.setDestination(Integer.toString(secno) + "." + Integer.toString(subno));
        return pt;
    }

    @Override
    public PGroup makeReportItem(Report.Item item, int ino) throws Exception {
    	// The current font is saved and restored so that laying out the name in h3Font leaves the
    	// caller's font unchanged.
    	FontInfo fi = pdf.getFontInfo();
    	pdf.setFontInfo(h3Font);
        PGroup item_name = convertHTMLStringtoPGroup(pdf, pdf.getWidth(), item.getName());
    	pdf.setFontInfo(fi);
        item_name.setLeft(5.0f);    // Slight indent from left margin
        return item_name;
    }

    @Override
    public PGroup makeReportItemComment(Report.Item item, int ino) throws Exception {
        // Comments are indented 20 points, further than the 5-point indent of the item name, so
        // they read as belonging to it.
        PGroup grp = convertCommentstoRGroup(pdf, pdf.getWidth(), item.getComments());
        grp.setLeft(20.0f);
        return grp;
    }

    @Override
    public PGroup makeHeader(CompanyInfo companyInfo, PageCount pageCount) throws Exception {
        // Header and footer each build their own 8-point font on every call instead of reusing the
        // shared fonts.
        FontInfo hdrFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA), 8.0f);
        hdrFont.setColor(header_color);
        PGroup hdr = new PGroup();
        PGroup hdr_grp = new PGroup();
        hdr_grp.setWidth(pdf.getWidth());
        // The date shown is the date when the header is built, in the default locale's date
        // format, not a date taken from the report.
        hdr_grp.add(4, 6, new PText(hdrFont, "Home Maintenance Checklist"))
                .add(5, 6, new PText(hdrFont, companyInfo.getName()).center())
                .add(3, 6, new PText(hdrFont, SimpleDateFormat.getDateInstance().format(new Date())).rightAlign());
        hdr.addVertical(hdr_grp);
        hdr.addVertical(new PLine(pdf.getWidth(), 0.0f).setHeight(4.0f).setTop(3.0f));
        return hdr;
    }

    @Override
    public PGroup makeFooter(CompanyInfo companyInfo, PageCount pageCount) throws Exception {
        FontInfo ftrFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA), 8.0f);
        ftrFont.setColor(footer_color);
        PGroup ftr = new PGroup();
        ftr.setWidth(pdf.getWidth());
        ftr.add(new PLine(pdf.getWidth(), 0.0f).setHeight(4.0f).setTop(3.0f));
        ftr.add(4, 6, new PText(ftrFont, "Prepared using Home Maintenance Checklist from DalvoTro Corporation").addTop(3.0f));
        // The PageCount is attached so the page placeholder in this text can show the current page
        // number.
        ftr.add(3, 6, new PText(ftrFont, "Page ##CurrentPage##").rightAlign().setPageCount(pageCount).addTop(3.0f));
        ftr.setTop(5.0f);
        return ftr;
    }

    @Override
    public PGroup makeTitlePage(CompanyInfo companyInfo) throws Exception {
        // We don't do a Title Page for this report
        return null;
    }

    @Override
    public ReportItem makeEndPage(CompanyInfo companyInfo) throws Exception {
        // The heading and the credit line are each centred on a page-wide group, with 10 points
        // added after the heading.
        PGroup endPage = new PGroup();
        endPage.setWidth(pdf.getWidth());
        endPage.addVerticalCenter(new PTextLines(h1Font, "End of Report")).addHeight(10.0f);
        endPage.addVerticalCenter(new PText(bodyFont, "Prepared using the Home Maintenance Checklist Android App from DalvoTro Corporation"));
        return endPage;
    }

    public boolean makeReport(String filePath) {
        boolean success = false;
        FileOutputStream out = null;
        try {
            // Colours are set first because every font below takes its colour from them, and the
            // SimplePDF must exist before the fonts since each Font is created against its
            // document.
            initializeColours(getCompanyInfo().getReportColourScheme());
            getCompanyInfo().getSummaryText();
            pdf = new SimplePDF(
                    out = new FileOutputStream(filePath),
                    new PageInfo(
                            PageInfo.LETTER_PORTRAIT,
                            45.0f));
            h1Font = new FontInfo(new  Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), 18.0f);
            h1Font.setColor(h1_color);
            h2Font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), 16.0f);
            h2Font.setColor(h2_color);
            h3Font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), 14.0f);
            h3Font.setColor(h3_color);
            h4Font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), 12.0f);
            h4Font.setColor(h4_color);
            addressFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_OBLIQUE), 18.0f);
            addressFont.setColor(address_color);
            bodyFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA), 12.0f);
            bodyFont.setColor(body_color);
            sectionHeaderFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA), 7.5f);
            sectionHeaderFont.setColor(section_header_font_color);
            sectionH1Font = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA_BOLD), 18.0f);
            sectionH1Font.setColor(section_h1_color);
            sectionFooterFont = new FontInfo(new Font(pdf.getDocument(), CoreFont.HELVETICA), 7.5f);
            sectionFooterFont.setColor(section_footer_font_color);
            // bodyFont becomes the current font, the same one the section methods set back after
            // switching.
            pdf.setFontInfo(bodyFont);
            success = super.makeReport(pdf);
        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        // The output stream is closed here only when generation did not succeed and the file had
        // been opened.
        if (!success && out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return success;
    }

    /**
     * These fonts are null until makeReport runs, so the make* methods must not be called before
     * it.
     */
    FontInfo sectionHeaderFont;
    FontInfo sectionH1Font;
    FontInfo sectionFooterFont;

    // Fonts used when rendering the report
    public FontInfo h1Font;
    public FontInfo h2Font;
    public FontInfo h3Font;
    public FontInfo h4Font;
    public FontInfo addressFont;
    FontInfo bodyFont;

}
