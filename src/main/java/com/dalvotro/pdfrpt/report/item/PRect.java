package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.report.PGroup;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Box;
import com.pdfjet.Page;

import harmony.java.awt.Color;

/**
 * A rectangle filling its box, outlined (0.5 pt) or filled in its colour, black by default.
 * enclose() sizes it around another item and returns both as one group, the rectangle drawn first.
 * The four padding values of enclose(top, left, bottom, right, item) are in java.awt.Insets order;
 * the callers pass the same value four times.
 */
public class PRect extends ReportItem {

    private Color color = Color.BLACK;
    private boolean fill = false;

    public PRect setColor(Color color) {
        this.color = color;
        return this;
    }

    /** Fills with the colour set before. */
    public PRect setFill() {
        this.fill = true;
        return this;
    }

    public PRect setFill(Color color) {
        this.color = color;
        this.fill = true;
        return this;
    }

    /** The item padded on each side; the rectangle is the item's size plus the padding. */
    public ReportItem enclose(float top, float left, float bottom, float right, ReportItem item) {
        setWidth(item.getWidth() + left + right);
        setHeight(item.getHeight() + top + bottom);
        return frame(left, top, item);
    }

    /** The item padded on each side, with the rectangle width fixed. */
    public ReportItem enclose(float width, float padding, ReportItem item) {
        setWidth(width);
        setHeight(item.getHeight() + 2 * padding);
        return frame(padding, padding, item);
    }

    private PGroup frame(float left, float top, ReportItem item) {
        setLeft(0);
        setTop(0);
        item.setLeft(left);
        item.setTop(top);
        return new PGroup().add(this).add(item);
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        Box box = new Box(x, y, width, height);
        box.setColor(color.getRGB() & 0xFFFFFF);
        box.setLineWidth(0.5f);
        box.setFillShape(fill);
        box.drawOn(page);
    }
}
