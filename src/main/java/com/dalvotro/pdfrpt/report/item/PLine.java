package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Line;
import com.pdfjet.Page;

import harmony.java.awt.Color;

/**
 * A 0.5 pt line from the top-left corner of its box to (width, dy) from there; the callers draw
 * horizontal rules with dy 0. The line stays put when the box height changes, so setHeight only
 * reserves space below it.
 */
public class PLine extends ReportItem {

    private final float dx;
    private final float dy;
    private Color color = Color.BLACK;

    public PLine(float width, float dy) {
        this.dx = width;
        this.dy = dy;
        this.width = width;
        this.height = Math.abs(dy);
    }

    public PLine setColor(Color color) {
        this.color = color;
        return this;
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        Line line = new Line(x, y, x + dx, y + dy);
        line.setWidth(0.5f);
        line.setColor(color.getRGB() & 0xFFFFFF);
        line.drawOn(page);
    }
}
