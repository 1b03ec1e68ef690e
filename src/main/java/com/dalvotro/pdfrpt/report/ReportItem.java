package com.dalvotro.pdfrpt.report;

import com.pdfjet.Page;

/**
 * Base of everything placed in a report: a box with its position in the parent's coordinates
 * (points, y down) and its size. Left and top set before the item is added act as offsets; the
 * PGroup add methods then write the computed position back into them.
 */
public abstract class ReportItem {

    protected float left;
    protected float top;
    protected float width;
    protected float height;

    public float getLeft() {
        return left;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Right edge in the parent's coordinates. */
    public float getRight() {
        return left + getWidth();
    }

    public ReportItem setLeft(float left) {
        this.left = left;
        return this;
    }

    public ReportItem setTop(float top) {
        this.top = top;
        return this;
    }

    public ReportItem addLeft(float delta) {
        this.left += delta;
        return this;
    }

    public ReportItem addTop(float delta) {
        this.top += delta;
        return this;
    }

    public ReportItem setWidth(float width) {
        this.width = width;
        return this;
    }

    public ReportItem setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Adds empty space below the item. */
    public ReportItem addHeight(float delta) {
        this.height += delta;
        return this;
    }

    /**
     * Distance from the item's top to the baseline it lines up on: the bottom, unless it holds
     * text.
     */
    protected float getBaseline() {
        return getHeight();
    }

    /**
     * Draws the item with its top-left corner at (x, y) on page (PDFjet coordinates, y down).
     * pageNumber is the number recorded for the page, or 0 if none was (see Report).
     */
    protected abstract void draw(Page page, float x, float y, int pageNumber) throws Exception;
}
