package com.dalvotro.pdfrpt.report.item;

import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.pdfrpt.report.ReportItem;
import com.pdfjet.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Several left-aligned lines of text: the text split at its line breaks and, when a width is
 * given, each part word wrapped to it. The box is the given width, or the widest line, by the
 * number of lines times the line height.
 */
public class PTextLines extends ReportItem {

    private final String text;
    /** Wrap width; negative for no wrapping. */
    private final float wrapWidth;
    private FontInfo font;
    private List<String> lines;

    public PTextLines(FontInfo font, String text) {
        this(font, -1, text);
    }

    public PTextLines(FontInfo font, float width, String text) {
        this.text = text == null ? "" : text;
        this.wrapWidth = width;
        setFont(font);
    }

    /** Uses the document's current font. */
    public PTextLines(SimplePDF pdf, float width, String text) {
        this(pdf.getFontInfo(), width, text);
    }

    /** Changes the font, wraps and measures the text again. */
    public void setFont(FontInfo font) {
        this.font = font;
        lines = new ArrayList<String>();
        for (String part : text.split("\r\n|\r|\n")) {
            List<String> wrapped = new ArrayList<String>();
            if (wrapWidth >= 0) {
                wrapped.addAll(font.getLines(part, wrapWidth));
                // a blank first line only makes sense after text on the same line
                if (wrapped.size() > 1 && wrapped.get(0).length() == 0) {
                    wrapped.remove(0);
                }
            }
            if (wrapped.isEmpty()) {
                wrapped.add(part);
            }
            lines.addAll(wrapped);
        }
        width = Math.max(wrapWidth, 0);
        if (wrapWidth < 0) {
            for (String line : lines) {
                width = Math.max(width, font.getWidth(line));
            }
        }
        height = lines.size() * font.getHeight();
    }

    @Override
    protected float getBaseline() {
        return font.getAscent();
    }

    @Override
    protected void draw(Page page, float x, float y, int pageNumber) throws Exception {
        float lineHeight = font.getHeight();
        float ascent = font.getAscent();
        for (int i = 0; i < lines.size(); i++) {
            font.toTextLine(lines.get(i)).setLocation(x, y + i * lineHeight + ascent).drawOn(page);
        }
    }
}
