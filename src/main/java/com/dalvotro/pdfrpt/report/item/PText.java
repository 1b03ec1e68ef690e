package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.report.PageCount;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

/**
 * One line of text. The box starts as the text's width and the font's line height; center() and
 * rightAlign() place the text within the box width at draw time, so they hold even when the width
 * is set later. With a PageCount, "##CurrentPage##" is replaced by the number of the page the text
 * is drawn on.
 */
public class PText extends ReportItem {

    private static final String PAGE_TOKEN = "##CurrentPage##";
    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private final String text;
    private FontInfo font;
    private int align = LEFT;
    private String goTo = null;
    private String destination = null;
    private PageCount pageCount = null;

    public PText(FontInfo font, String text) {
        this.text = text == null ? "" : text;
        setFont(font);
    }

    /** Changes the font and measures the text again. */
    public void setFont(FontInfo font) {
        this.font = font;
        this.width = font.getWidth(text);
        this.height = font.getHeight();
    }

    /** Makes the text a link to the named destination. */
    public void setGoTo(String destName) {
        this.goTo = destName;
    }

    /** Makes the text's position on its page the named destination for links. */
    public void setDestination(String name) {
        this.destination = name;
    }

    public PText center() {
        align = CENTER;
        return this;
    }

    public PText rightAlign() {
        align = RIGHT;
        return this;
    }

    public PText setPageCount(PageCount pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    @Override
    protected float getBaseline() {
        return font.getAscent();
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        String shown = text;
        if (pageCount != null) {
            int number = pageNumber > 0 ? pageNumber : pageCount.getPage();
            shown = text.replace(PAGE_TOKEN, Integer.toString(number));
        }
        float dx = 0;
        if (align == CENTER) {
            dx = (width - font.getWidth(shown)) / 2;
        }
        else if (align == RIGHT) {
            dx = width - font.getWidth(shown);
        }
        TextLine line = font.toTextLine(shown);
        line.setLocation(x + dx, y + font.getAscent());
        if (goTo != null) {
            line.setGoToAction(goTo);
        }
        line.drawOn(page);
        if (destination != null) {
            page.addDestination(destination, y);
        }
    }
}
