package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Image;
import com.pdfjet.Page;

/**
 * A PDFjet image (already embedded in the document when it was built), one point per pixel times
 * the scale. A null image, which the callers get when a picture could not be converted, gives an
 * empty 0 x 0 item.
 */
public class PImage extends ReportItem {

    private final Image image;

    public PImage(Image image) {
        this.image = image;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    /** Scales the image; repeated calls multiply. */
    public void scaleBy(float factor) {
        if (image != null) {
            image.scaleBy(factor);
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        if (image != null) {
            image.setLocation(x, y);
            image.drawOn(page);
        }
    }
}
