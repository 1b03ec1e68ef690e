package com.dalvotro.pdfrpt;

import com.pdfjet.Letter;

/**
 * Page size and margin of a document. One margin applies to all four sides, so Letter portrait
 * with 45 leaves a 522 x 702 point content area.
 */
public class PageInfo {

    /** Letter portrait, 612 x 792 points, in the form com.pdfjet.Page takes. */
    public static final float[] LETTER_PORTRAIT = Letter.PORTRAIT;

    final float[] size;
    final float margin;

    public PageInfo(float[] size, float margin) {
        this.size = size;
        this.margin = margin;
    }
}
