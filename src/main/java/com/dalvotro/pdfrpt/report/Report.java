package com.dalvotro.pdfrpt.report;

import com.dalvotro.pdfrpt.SimplePDF;
import com.pdfjet.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out on pages of the document's content area and prints them. Items are not changed:
 * each page keeps (item, x, y) records, so the same header and footer groups can go on every
 * page. Pages are drawn only by print, which writes every buffered page, including the unfinished
 * one, and drops them afterwards; empty pages are never printed.
 *
 * Page numbers: newPage records the PageCount's value for the page it ends and advances the
 * count. A page printed without newPage has no recorded number, and its "##CurrentPage##" text
 * shows the count's value at print time.
 */
public class Report {

    private final SimplePDF pdf;
    private final List<PageBuffer> pages = new ArrayList<PageBuffer>();
    private PageBuffer current = new PageBuffer();
    /** Bottom of the flow on the current page. */
    private float cursor = 0;
    /** True while nothing has been stacked on the current page since it began or got its header. */
    private boolean flowEmpty = true;

    public Report(SimplePDF pdf) {
        this.pdf = pdf;
    }

    /** Places item at its own left and top (the header or title page on an empty page). */
    public void add(ReportItem item) {
        place(item, item.getLeft(), item.top);
        cursor = Math.max(cursor, item.top + item.getHeight());
        flowEmpty = true;
    }

    /** Stacks item below the flow, without a page break. */
    public void addVertical(ReportItem item) {
        float y = cursor + item.top;
        place(item, item.getLeft(), y);
        cursor = y + item.getHeight();
        flowEmpty = false;
    }

    /** Stacks item below the flow, centred across the content width, without a page break. */
    public void addVerticalCenter(ReportItem item) {
        float y = cursor + item.top;
        place(item, (pdf.getWidth() - item.getWidth()) / 2 + item.getLeft(), y);
        cursor = y + item.getHeight();
        flowEmpty = false;
    }

    /**
     * Stacks item below the flow. If it would reach into the footer's space (its top plus height
     * above the bottom), the page is ended first: footer, newPage, header, then the item. An item
     * that does not fit even on a page holding only the header is placed anyway.
     */
    public void addVertical(ReportItem item, PageCount pageCount, ReportItem footer,
            ReportItem header) throws Exception {
        float bottom = pdf.getHeight() - (footer.top + footer.getHeight());
        if (!flowEmpty && cursor + item.top + item.getHeight() > bottom) {
            addFooter(footer);
            newPage(pageCount);
            add(header);
        }
        addVertical(item);
    }

    /** Puts footer at the bottom of the content area; the flow does not move. */
    public void addFooter(ReportItem footer) {
        place(footer, footer.getLeft(), pdf.getHeight() - footer.getHeight());
    }

    /** Ends the current page and advances the count; does nothing on an empty page. */
    public void newPage(PageCount pageCount) {
        if (!current.placements.isEmpty()) {
            current.number = pageCount.getPage();
            pageCount.increment();
            endPage();
        }
    }

    /** Draws all buffered pages, each complete before the next begins, and drops them. */
    public void print(SimplePDF pdf) throws Exception {
        if (!current.placements.isEmpty()) {
            endPage();
        }
        List<PageBuffer> toPrint = new ArrayList<PageBuffer>(pages);
        pages.clear();
        float margin = pdf.getMargin();
        for (PageBuffer buffer : toPrint) {
            Page page = pdf.newPage();
            for (Placement p : buffer.placements) {
                p.item.draw(page, margin + p.x, margin + p.y, buffer.number);
            }
        }
    }

    /** True if group, stacked below the flow, leaves at least extraHeight on the page. */
    public boolean ifPageFits(PGroup group, float extraHeight) {
        return cursor + group.top + group.getHeight() + extraHeight <= pdf.getHeight();
    }

    private void place(ReportItem item, float x, float y) {
        current.placements.add(new Placement(item, x, y));
    }

    private void endPage() {
        pages.add(current);
        current = new PageBuffer();
        cursor = 0;
        flowEmpty = true;
    }

    private static class Placement {
        final ReportItem item;
        final float x;
        final float y;

        Placement(ReportItem item, float x, float y) {
            this.item = item;
            this.x = x;
            this.y = y;
        }
    }

    private static class PageBuffer {
        final List<Placement> placements = new ArrayList<Placement>();
        /** The number newPage recorded, or 0. */
        int number = 0;
    }
}
