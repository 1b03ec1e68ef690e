/*
 * Builds a home-inspection PDF report by overriding base-class hooks that each return a layout
 * piece: the title page, table of contents, summary, section headings, section header and footer
 * blocks, item names and comments, page header and footer, and end page. makeReport has to run
 * first. It applies the colour scheme, opens the output file as a SimplePDF, creates every
 * FontInfo field, makes bodyFont current and then passes the pdf to the base class's makeReport.
 * The client and report details fetched in the constructor supply the names, address and dates in
 * the title, summary, footer and end-page text. Several builders switch the pdf's current font
 * while converting HTML text and switch it back afterwards.
 */
package com.dalvotro.reporter.document;

import android.graphics.Bitmap;

import com.dalvotro.main.Exceptions;
import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.PageInfo;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.pdfrpt.report.PGroup;
import com.dalvotro.pdfrpt.report.PageCount;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.dalvotro.pdfrpt.report.item.PImage;
import com.dalvotro.pdfrpt.report.item.PLine;
import com.dalvotro.pdfrpt.report.item.PRect;
import com.dalvotro.pdfrpt.report.item.PSpacer;
import com.dalvotro.pdfrpt.report.item.PText;
import com.dalvotro.pdfrpt.report.item.PTextLines;
import com.dalvotro.reporter.report.Report;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;

import harmony.java.awt.Color;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFHomeInspectionReportStyle1 extends PDFHomeInspectionReportBase {

    /**
     * Heading fonts stay null until makeReport creates them: bold Helvetica at 18, 16, 14 and 12
     * points, coloured from the scheme.
     */
    public FontInfo h1Font;
    public FontInfo h2Font;
    public FontInfo h3Font;
    public FontInfo h4Font;
    /**
     * Oblique Helvetica at 18 points, used for the property and company address lines.
     */
    public FontInfo addressFont;
    /**
     * Plain 12-point Helvetica. The section header and footer builders make it current again when
     * they finish.
     */
    FontInfo bodyFont;
    /**
     * The section header and footer fonts are 7.5-point Helvetica, so boxed notes print smaller
     * than body text.
     */
    FontInfo sectionHeaderFont;
    FontInfo sectionH1Font;
    FontInfo sectionFooterFont;

    /**
     * Fetched once in the constructor. If either getter throws, the exception is only printed and
     * the field stays null.
     */
    Report.Client_details client;
    Report.Report_details details;

    PDFHomeInspectionReportStyle1(Report reportSrc, CompanyInfo companyInfo, float reportMultiplier) {
        super(reportSrc, companyInfo, reportMultiplier);

        try {
            client = reportSrc.getClient_Details();
            details = reportSrc.getReport_Details();
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    public ReportItem makeTOCHeader() {
        // Sets no destination, because nothing links to the table of contents itself.
        return new PText(h1Font, "Table of Contents");
    }

    @Override
    public ReportItem makeTOCEntry(String szName, String szRef) throws Exception {
        // setGoTo links the entry to the named destination szRef, such as "Summary", "3" or "3.2",
        // which the heading builders set with setDestination.
        PText p = new PText(h2Font, szName);
        p.setGoTo(szRef);
        return p;
    }

    @Override
    public ReportItem makeSummaryHeader() {
        PText p = new PText(h1Font, "Summary");
        // "Summary" is the destination name that a table-of-contents entry must use to jump here.
        p.setDestination("Summary");
        return p;
    }

    @Override
    public ReportItem makeSummaryIntro(String szIntro, CompanyInfo company) throws Exception {
        PGroup group = new PGroup();
        group.setWidth(pdf.getWidth());
        group.addVerticalCenter(new PText(h2Font, "for"));
        // Falls back to the company name when the client's full name is empty.
        group.addVerticalCenter(new PText(h1Font, (client.getClient_fullname().length() > 0 ? client.getClient_fullname() : companyInfo.getCompanyName())));
        group.addVerticalCenter(new PText(h2Font, "Regarding Property Address:"));
        // The street goes through PTextLines so it can span several lines. City, province and
        // postal code are joined with single spaces on one line below it.
        group.addVerticalCenter(new PTextLines(addressFont, details.getInspected_street()));
        group.addVerticalCenter(new PText(addressFont, details.getInspected_city() + " " + details.getInspected_province() + " " + details.getInspected_postalcode()));

        group.addVertical(new PText(h2Font, "Introduction"));
        // The introduction HTML is converted at full page width and added with addVertical, so it
        // is not centred like the address block above.
        group.addVertical(convertHTMLStringtoPGroup(pdf, pdf.getWidth(), szIntro));
        return group;

    }

    @Override
    public ReportItem makeSummarySectionEntry(Report.Section section, int sectionCount) throws Exception {
        // Make section entry
        String h1Order = Integer.toString(sectionCount);
        PText p = new PText(h2Font, h1Order + ": " + section.getName());
        // Section 3 gets the link target "3", which matches the destination that
        // makeSectionHeading sets for section 3.
        p.setGoTo(h1Order);
        return p;

    }

    @Override
    public ReportItem makeSummarySubSectionEntry(Report.Section subsection, int sectionCount, int subsectionCount) throws Exception {
        // Section 2, subsection 4 gives "2.4", which matches the destination that
        // makeSubSectionHeader sets for the same pair.
        String h2Order = Integer.toString(sectionCount) + "." + Integer.toString(subsectionCount);
        PText p = new PText(h3Font, h2Order + ": " + subsection.getName());
        p.setGoTo(h2Order);
        return p;

    }

    @Override
    public ReportItem makeSectionHeading(Report.Section section, int sectionCount) throws Exception {// Now make header line
        // The heading text is the destination for summary links and is centred across a full-width
        // filled bar.
        PText p = new PText(sectionH1Font, Integer.toString(sectionCount) + ": " + section.getName());
        p.setDestination(Integer.toString(sectionCount));
        p.center();

        // The bar is 6 points taller than the text. addTop(3) below moves the text down 3 points,
        // leaving 3 points of bar above and below it.
        PGroup ret = new PGroup(0x01,
                new PRect().setFill(section_h1_background_color).setWidth(this.pdf.getWidth()).setHeight(p.getHeight() + 6)
        );
        p.setWidth(this.pdf.getWidth());
        ret.add(p.addTop(3));
        return ret;
    }

    @Override
    public ReportItem makeSectionHeaderEntry(Report.Section section) throws Exception {
        PGroup parent = new PGroup();

        // Looks up the section's page stored under the HEADER key. Its text may be HTML.
        Report.Page pg = section.getPages().get(Report.PAGE_TYPE.HEADER);
        final String text = pg.getText();
        PGroup hTextG;

        // The header HTML is measured and converted in sectionHeaderFont. The method then sets
        // bodyFont, not whatever font was current before.
        this.pdf.setFontInfo(sectionHeaderFont);

        PRect box = null;
        float width = this.pdf.getWidth();
        // A box is drawn only for a non-white background. The content width shrinks by 12 so that
        // the 6-point padding passed to enclose fits on both sides; a 500-point page width gives
        // 488.
        if (!section_header_background_color.equals(Color.WHITE)) {
            box = new PRect();
            box.setColor(section_header_background_color);
            box.setFill();
            // leave room for the 6pt padding on each side of the box
            width -= 12;
        }

        // With text, the block is a rule, the HTML text and any centred pictures. With pictures
        // but no text, it is a rule and the pictures. With neither, an empty group is returned.
        if (text.length() > 0) {
            PGroup hRetI = new PGroup();

            // A 4-point rule in the section border colour, offset 3 points down, separates the
            // block from what precedes it.
            ReportItem hLine = new PLine(this.pdf.getWidth(), 0).setColor(section_header_border_color).setHeight(4).setTop(3);
            parent.addVertical(hLine);

                hTextG = convertHTMLStringtoPGroup(this.pdf, width, text);
                hRetI.addVertical(hTextG);

            if (section.getPictures().size() > 0) {
                PGroup p = convertPicturestoRGroup(this.pdf, width, section.getPictures());
                hRetI.addVerticalCenter(p);
            }


            if (box != null) {
                // enclose wraps the content at full page width with 6 points of padding inside the
                // filled box.
                ReportItem boxedSecHdrGrp = box.enclose(this.pdf.getWidth(), 6, hRetI);
                parent.addVerticalCenter(boxedSecHdrGrp);
            } else {
                parent.addVerticalCenter(hRetI);
            }
        } else // no text
        if (section.getPictures().size() > 0) {
            ReportItem hLine = new PLine(this.pdf.getWidth(), 0).setColor(section_header_border_color).setHeight(4).setTop(3);
            parent.addVertical(hLine);

            PGroup p = convertPicturestoRGroup(this.pdf, width, section.getPictures());

            if (box != null) {
                ReportItem boxedSecHdrGrp = box.enclose(this.pdf.getWidth(), 6, p);
                parent.addVerticalCenter(boxedSecHdrGrp);
            } else {
                parent.addVerticalCenter(p);
            }
        }

        this.pdf.setFontInfo(bodyFont);
        return parent;
    }

    @Override
    public ReportItem makeSectionFooterText(Report.Page footerPage) throws Exception {
        // really just make it so we return a ReportItem
        this.pdf.setFontInfo(sectionFooterFont);
        // Follows the same box and width rules as makeSectionHeaderEntry. It also adds a 5-point
        // spacer before the rule, draws the rule in the default colour and shows no pictures.
        PGroup parent = new PGroup();
        final float linespacing=5;

        PGroup hTextG;
        PRect box = null;
        float width = this.pdf.getWidth();
        if (!section_footer_background_color.equals(Color.WHITE)) {
            box = new PRect();
            box.setColor(section_footer_background_color);
            box.setFill();
            // leave room for the 6pt padding on each side of the box
            width -= 12;
        }

        final String text = footerPage.getText();
        // Empty footer text yields an empty group, so nothing is drawn.
        if (text.length() > 0) {
            parent.addVertical(new PSpacer().setHeight(linespacing));
            ReportItem hLine = new PLine(this.pdf.getWidth(), 0).setHeight(4).setTop(3);
            parent.addVertical(hLine);

            hTextG = convertHTMLStringtoPGroup(this.pdf, width, text);
            if (box != null) {
                ReportItem boxedSecFtrGrp = box.enclose(this.pdf.getWidth(), 6, hTextG);
                parent.addVerticalCenter(boxedSecFtrGrp);
            } else {
                parent.addVerticalCenter(hTextG);
            }
        }
        this.pdf.setFontInfo(bodyFont);
        return parent;
    }

    @Override
    public ReportItem makeSubSectionHeader(Report.Section subsection, int sectionCount, int subsectionCount) throws Exception {
        PText p = new PText(h3Font, Integer.toString(sectionCount) + "." + Integer.toString(subsectionCount) + ": " + subsection.getName());
        p.setDestination(Integer.toString(sectionCount) + "." + Integer.toString(subsectionCount));
        return p;
    }

    @Override
    public PGroup makeReportItem(Report.Item item, int itemCount) throws Exception {
        // Saves the current font, converts the item name in h3Font and restores the saved font.
        // This differs from the section builders, which always restore bodyFont.
        FontInfo oldFont = this.pdf.getFontInfo();

        this.pdf.setFontInfo(h3Font);
        PGroup hItem = convertHTMLStringtoPGroup(this.pdf, this.pdf.getWidth(), item.getName());
        this.pdf.setFontInfo(oldFont);
        // Item names are indented 5 points and their comments 20, so comments sit nested under the
        // name.
        hItem.setLeft(5);
        return hItem;
    }

    @Override
    public PGroup makeReportItemComment(Report.Item item, int itemCount) throws Exception {

        final PGroup grp = convertCommentstoRGroup(this.pdf, this.pdf.getWidth(), item.getComments());
        grp.setLeft(20);
        return grp;
    }

    @Override
    public PGroup makeHeader(CompanyInfo company, PageCount pagecounter) throws Exception {
        // A new 8-point Helvetica FontInfo is created on every call, coloured with header_color.
        FontInfo headerFontInfo = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA), 8);
        headerFontInfo.setColor(header_color);
        PGroup ret = new PGroup();
        PGroup headerRow = new PGroup();
        headerRow.setWidth(this.pdf.getWidth());
        // Three cells: the report title on the left, the company name centred and the date
        // right-aligned. When no report title is configured, the title becomes "Inspection Report:
        // " followed by the report number.
        headerRow.add(4, 6, new PText(headerFontInfo, (config.getReportTitle().length() > 0 ? config.getReportTitle() : "Inspection Report: " + details.getReport_number()))).add(5, 6, new PText(headerFontInfo, company.getName()).center()).add(3, 6, new PText(headerFontInfo, details.getDateStr("MMMM-dd-yyyy")).rightAlign());
        ret.addVertical(headerRow);
        // A rule separates the header row from the page body.
        ret.addVertical(new PLine(this.pdf.getWidth(), 0).setHeight(4).setTop(3));
        return ret;
    }

    @Override
    public PGroup makeFooter(CompanyInfo company, PageCount pagecounter) throws Exception {
        FontInfo footerFontInfo = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA), 8);
        footerFontInfo.setColor(footer_color);
        PGroup ret = new PGroup();
        ret.setWidth(this.pdf.getWidth());
        ret.add(new PLine(this.pdf.getWidth(), 0).setHeight(4).setTop(3));

        // Picks one wording. With a client name, it gives the client, year and company. With only
        // a company name, it gives the company and year. With neither, it gives the product name
        // and year.
        if (client.getClient_fullname().length() > 0 || company.getCompanyName().length() > 0) {
            if (client.getClient_fullname().length() > 0) {
                ret.add(4, 6, new PText(footerFontInfo, "Prepared for the confidential and exclusive use of: " + this.client.getClient_fullname() + " " + details.getDateStr("yyyy") + " " + company.getCompanyName()).addTop(3));
            } else {
                ret.add(4, 6, new PText(footerFontInfo, "Prepared for the confidential and exclusive use of: " + company.getCompanyName() + " " + details.getDateStr("yyyy")).addTop(3));
            }
        } else {
            ret.add(4, 6, new PText(footerFontInfo, "Prepared using " + company.getProductName() + " From Acme Software Ltd. " + details.getDateStr("yyyy")).addTop(3));
        }
        // The page counter is attached to the text that carries the ##CurrentPage## token,
        // right-aligned in the last cell.
        ret.add(3, 6, new PText(footerFontInfo, "Page ##CurrentPage##").rightAlign().setPageCount(pagecounter).addTop(3));
        ret.setTop(5);
        return ret;
    }

    @Override
    public PGroup makeTitlePage(CompanyInfo company) throws Exception {
        PGroup g = new PGroup();
        g.setWidth(this.pdf.getWidth());
        // The logo is added only when bitmapJPEGToImage returns a non-null image.
        Image image = bitmapJPEGToImage(this.pdf, company.getLogo());
        if (image != null) {
            PImage Plogo = new PImage(image);
            g.addVerticalCenter(Plogo);
        }

        // Unlike the page header, the fallback title here has no report number.
        g.addVerticalCenter(new PText(h1Font, (config.getReportTitle().length() > 0 ? config.getReportTitle() : "Inspection Report")));
        g.addVerticalCenter(new PText(h2Font, "for"));
        g.addVerticalCenter(new PText(h1Font, (client.getClient_fullname().length() > 0 ? client.getClient_fullname() : companyInfo.getCompanyName())));
        g.addVerticalCenter(new PText(h2Font, "Regarding Property Address:"));
        g.addVerticalCenter(new PTextLines(addressFont, details.getInspected_street()));
        g.addVerticalCenter(new PText(addressFont, details.getInspected_city() + " " + details.getInspected_province() + " " + details.getInspected_postalcode()));


        g.addVerticalCenter(new PText(h2Font, ("Prepared: " + details.getDateStr("MMMM dd yyyy"))));
        Report.Pictures pics = details.getPictures();
        // Only the first picture of the report details is shown. It is converted as JPEG and
        // passed to scalePImage with 250 before being centred.
        if (pics.size() > 0) {
            Report.Picture pic = pics.get(0);
            Image img = bitmapToImage(this.pdf, pic.getImage().getNativeImg(), Bitmap.CompressFormat.JPEG);
            PImage Ppic = new PImage(img);

            scalePImage(Ppic, 250);
            g.addVerticalCenter(Ppic);
        }
        g.addVerticalCenter(new PText(h1Font, "By: " + company.getName()));
        g.addVerticalCenter(new PText(h2Font, company.getInspector()));
        g.addVerticalCenter(new PTextLines(addressFont, company.getAddress()));
        g.addVerticalCenter(new PText(addressFont, company.getPhone()));

        return g;
    }

    @Override
    public ReportItem makeEndPage(CompanyInfo company) throws Exception {
        PGroup g = new PGroup();
        g.setWidth(this.pdf.getWidth());
        g.addVerticalCenter(new PTextLines(h1Font, "End of Report")).addHeight(10);
        // The closing credits are added only when the client or company name is non-empty.
        // Otherwise the page holds only "End of Report".
        if (client.getClient_fullname().length() > 0 || companyInfo.getCompanyName().length() > 0) {
            g.addVerticalCenter(new PText(h2Font, "Prepared for the confidential and exclusive use of: " + (client.getClient_fullname().length() > 0 ? client.getClient_fullname() : companyInfo.getCompanyName())).addTop(10));
            g.addVerticalCenter(new PText(h2Font, "Copyright \u00a9 " + details.getDateStr("MMMM dd yyyy"))).addTop(2 + 3);
            g.addVerticalCenter(new PText(h1Font, "By: " + company.getName()));
            g.addVerticalCenter(new PText(h2Font, company.getInspector()));
            g.addVerticalCenter(new PTextLines(h2Font, company.getAddress()));
            g.addVerticalCenter(new PText(h2Font, company.getPhone()));
        }
        return g;
    }

    public boolean makeReport(String outAbsolutePath) {
        boolean bRet = false;
        FileOutputStream out = null;
        try {
            // Colours must be initialised first, because each font's setColor call below reads
            // colour fields such as h1_color.
            initializeColours(this.getCompanyInfo().getReportColourScheme());
            this.getCompanyInfo().getSummaryText();

            // create Pdf for returning
            this.pdf = new SimplePDF(out = new FileOutputStream(outAbsolutePath), new PageInfo(PageInfo.LETTER_PORTRAIT, 45));

            // The fonts are built against this.pdf's document, so they can only be created after
            // the SimplePDF exists.
            h1Font = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_BOLD), 18);
            h1Font.setColor(h1_color);
            h2Font = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_BOLD), 16);
            h2Font.setColor(h2_color);
            h3Font = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_BOLD), 14);
            h3Font.setColor(h3_color);
            h4Font = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_BOLD), 12);
            h4Font.setColor(h4_color);
            addressFont = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_OBLIQUE), 18);
            addressFont.setColor(address_color);

            bodyFont = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA), 12);
            bodyFont.setColor(body_color);

            sectionHeaderFont = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA), 7.5f);
            sectionHeaderFont.setColor(section_header_font_color);
            sectionH1Font = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA_BOLD), 18);
            sectionH1Font.setColor(section_h1_color);

            sectionFooterFont = new FontInfo(new Font(this.pdf.getDocument(), CoreFont.HELVETICA), 7.5f);
            sectionFooterFont.setColor(section_footer_font_color);


            // bodyFont becomes the current font before the base class starts laying out the
            // report.
            this.pdf.setFontInfo(bodyFont);
            bRet = super.makeReport(this.pdf);

        } catch (FileNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        // The stream is closed here only when generation failed. On success, this method leaves it
        // open. Any exception ends in a false result.
        if (!bRet && out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        return bRet;
    }

}
