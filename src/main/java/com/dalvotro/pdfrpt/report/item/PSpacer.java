package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Page;

/**
 * Empty vertical space. Width and height start at 0, so a spacer ends the current line of text
 * without opening a gap unless it is given a height.
 */
public class PSpacer extends ReportItem {

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) {
    }
}
