package com.dalvotro.pdfrpt.report;

import com.dalvotro.pdfrpt.report.item.Alignment;
import com.pdfjet.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ReportItem that holds others, drawn in the order they were added. Each add method writes the
 * child's computed position (relative to the group's top-left corner) into the child's left and
 * top; whatever left and top the child had before count as offsets. The group grows to its
 * children's right and bottom edges, measured from its own origin, and never splits across pages.
 *
 * add(h, v, item) places header and footer rows. Consecutive calls share one row, which starts
 * below what the group held when the row began; any other add ends the row. h is the slot across
 * the group width: 4 left, 5 centred, 3 right (anything else counts as left). v says where the row
 * goes; the callers only use 6, read as "below the content so far", so the footer text sits under
 * its rule. PGroup(flags, items) with flag 1 places the items as add() does (an overlay, e.g. text
 * over a bar); without it they are stacked as addVertical does.
 */
public class PGroup extends ReportItem {

    private static final int LEFT = 4;
    private static final int CENTER = 5;
    private static final int RIGHT = 3;

    private final List<ReportItem> items = new ArrayList<ReportItem>();
    private final boolean lineBlock;
    private ReportItem lastAdded = null;
    /** Top of the line addHorizontal continues. */
    private float lineTop = 0;
    /** Top of the open add(h, v, item) row, or -1 when no row is open. */
    private float rowTop = -1;

    public PGroup() {
        this(false);
    }

    /** A line block holds a list marker that the item's text continues on the same line. */
    public PGroup(boolean lineBlock) {
        this.lineBlock = lineBlock;
    }

    public PGroup(ReportItem... items) {
        this(0, items);
    }

    public PGroup(int flags, ReportItem... items) {
        this(false);
        for (ReportItem item : items) {
            if ((flags & 1) != 0) {
                add(item);
            }
            else {
                addVertical(item);
            }
        }
    }

    public List<ReportItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** The child added last by any add method, or null for an empty group. */
    public ReportItem getLastAdded() {
        return lastAdded;
    }

    public boolean isLineBlock() {
        return lineBlock;
    }

    /** Places item at its own left and top. */
    public PGroup add(ReportItem item) {
        place(item, item.left, item.top);
        lineTop = item.top;
        rowTop = -1;
        return this;
    }

    /** Places item in the header or footer row; see the class comment. */
    public PGroup add(int h, int v, ReportItem item) {
        if (rowTop < 0) {
            rowTop = height;
        }
        float x = 0;
        if (h == CENTER) {
            x = (width - item.getWidth()) / 2;
        }
        else if (h == RIGHT) {
            x = width - item.getWidth();
        }
        place(item, x + item.left, rowTop + item.top);
        lineTop = item.top;
        return this;
    }

    /** Places item below everything in the group. */
    public PGroup addVertical(ReportItem item) {
        place(item, item.left, height + item.top);
        lineTop = item.top;
        rowTop = -1;
        return this;
    }

    /**
     * Places item below everything in the group, centred across the group's width so far. An
     * item wider than that starts at the left edge and widens the group.
     */
    public PGroup addVerticalCenter(ReportItem item) {
        float x = Math.max(0, (width - item.getWidth()) / 2);
        place(item, x + item.left, height + item.top);
        lineTop = item.top;
        rowTop = -1;
        return this;
    }

    /** Places item right of the last added child, on the line that child started. */
    public PGroup addHorizontal(ReportItem item) {
        return addHorizontal(item, null);
    }

    /**
     * As addHorizontal(item), but with Alignment.baseline the item's baseline lines up with the
     * last added child's. If that puts the item above the group's top, the children already in
     * the group move down to make room.
     */
    public PGroup addHorizontal(ReportItem item, Alignment align) {
        float x = (lastAdded == null ? 0 : lastAdded.getRight()) + item.left;
        float y = lineTop + item.top;
        if (align == Alignment.baseline && lastAdded != null) {
            y = lastAdded.top + lastAdded.getBaseline() - item.getBaseline() + item.top;
            if (y < 0) {
                for (ReportItem child : items) {
                    child.top -= y;
                }
                height -= y;
                lineTop -= y;
                y = 0;
            }
        }
        place(item, x, y);
        rowTop = -1;
        return this;
    }

    /** Grows the group to hold child, after child itself has grown. */
    public void expandToFit(ReportItem child) {
        width = Math.max(width, child.getRight());
        height = Math.max(height, child.top + child.getHeight());
    }

    /** Takes item out; the height shrinks to the remaining children, the width is kept. */
    public void remove(ReportItem item) {
        items.remove(item);
        lastAdded = items.isEmpty() ? null : items.get(items.size() - 1);
        height = 0;
        for (ReportItem child : items) {
            height = Math.max(height, child.top + child.getHeight());
        }
    }

    @Override
    protected float getBaseline() {
        return lastAdded == null ? height : lastAdded.top + lastAdded.getBaseline();
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        for (ReportItem child : items) {
            child.draw(page, x + child.left, y + child.top, pageNumber);
        }
    }

    private void place(ReportItem item, float x, float y) {
        item.left = x;
        item.top = y;
        items.add(item);
        lastAdded = item;
        expandToFit(item);
    }
}
