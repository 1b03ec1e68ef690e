package com.dalvotro.pdfrpt;

import com.pdfjet.Font;
import com.pdfjet.TextLine;

import harmony.java.awt.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDFjet font with its own size and colour. Several FontInfos may share one Font, whose size
 * PDFjet keeps in the Font itself, so the size is set on the Font before every measurement or
 * draw.
 *
 * Core fonts only cover WinAnsi. Text is measured and drawn after mapping each character to one
 * WinAnsi character: the typographic marks of 0x80-0x9F (bullet, quotes, dashes, euro...) to their
 * WinAnsi codes, control characters to a space and anything else outside WinAnsi to '?'. The
 * mapping keeps the length, so wrapped lines stay substrings of the original text.
 */
public class FontInfo {

    /** The Unicode characters of WinAnsi 0x80-0x9F, by code - 0x80; 0 for unused codes. */
    private static final char[] WIN_ANSI_80 = {
        '\u20AC', 0, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', 0, '\u017D', 0,
        0, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', 0, '\u017E', '\u0178'
    };

    private final Font font;
    private float size;
    private Color color = Color.BLACK;

    public FontInfo(Font font, float size) {
        this.font = font;
        this.size = size;
    }

    /** A copy of the document's current font, so changing it leaves the document font alone. */
    public FontInfo(SimplePDF pdf) {
        FontInfo current = pdf.getFontInfo();
        this.font = current.font;
        this.size = current.size;
        this.color = current.color;
    }

    public float getFontSize() {
        return size;
    }

    public void setFontSize(float size) {
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getWidth(String text) {
        return sized().stringWidth(toWinAnsi(text));
    }

    /** Line height: ascent plus descent. */
    public float getHeight() {
        return sized().getBodyHeight();
    }

    /** Distance from the top of a line to its baseline. */
    public float getAscent() {
        return sized().getAscent();
    }

    /**
     * Word wraps text to width. The lines put together give text back unchanged: the spaces where
     * a line breaks stay at its end, so the first line is a prefix of text. An empty text gives no
     * lines. If the first word does not fit, the first line is "" (the text belongs on the next
     * line); a word wider than a whole line is broken between characters, at least one per line.
     */
    public List<String> getLines(String text, float width) {
        List<String> lines = new ArrayList<String>();
        int start = 0;
        while (start < text.length()) {
            int end = lineEnd(text, start, width);
            if (end == start && !lines.isEmpty()) {
                end = start + Math.max(1, fitChars(text, start, width));
            }
            lines.add(text.substring(start, end));
            start = end;
        }
        return lines;
    }

    /** A TextLine of text in this font, size and colour, ready to be placed and drawn. */
    public TextLine toTextLine(String text) {
        return new TextLine(sized(), toWinAnsi(text)).setColor(color.getRGB() & 0xFFFFFF);
    }

    /** End of the longest run of whole words from start that fits, with its trailing spaces. */
    private int lineEnd(String text, int start, float width) {
        int end = start;
        int n = text.length();
        while (end < n) {
            int wordEnd = end;
            while (wordEnd < n && text.charAt(wordEnd) != ' ') {
                wordEnd++;
            }
            if (wordEnd > end && getWidth(text.substring(start, wordEnd)) > width) {
                break;
            }
            while (wordEnd < n && text.charAt(wordEnd) == ' ') {
                wordEnd++;
            }
            end = wordEnd;
        }
        return end;
    }

    private int fitChars(String text, int start, float width) {
        int count = 0;
        while (start + count < text.length()
                && getWidth(text.substring(start, start + count + 1)) <= width) {
            count++;
        }
        return count;
    }

    private Font sized() {
        font.setSize(size);
        return font;
    }

    private static String toWinAnsi(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c < 0x20) {
                chars[i] = ' ';
            }
            else if ((c >= 0x80 && c < 0xA0) || c > 0xFF) {
                chars[i] = '?';
                for (int j = 0; j < WIN_ANSI_80.length; j++) {
                    if (WIN_ANSI_80[j] == c) {
                        chars[i] = (char) (0x80 + j);
                        break;
                    }
                }
            }
        }
        return new String(chars);
    }
}
