package com.dalvotro.pdfrpt;

import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDFjet document with its page geometry and the current document font, the base style the HTML
 * conversion reads. The file is complete only after close(), which may be called more than once
 * and also before any page was printed.
 */
public class SimplePDF {

    private final OutputStream out;
    private final PDF document;
    private final PageInfo pageInfo;
    private FontInfo fontInfo;
    private boolean hasPages = false;
    private boolean closed = false;

    /**
     * PDFjet writes byte by byte, so the stream is buffered here. The default font is Helvetica
     * 12, black.
     */
    public SimplePDF(OutputStream out, PageInfo pageInfo) throws Exception {
        this.out = new BufferedOutputStream(out);
        this.document = new PDF(this.out);
        this.pageInfo = pageInfo;
        this.fontInfo = new FontInfo(new Font(document, CoreFont.HELVETICA), 12);
    }

    public PDF getDocument() {
        return document;
    }

    public FontInfo getFontInfo() {
        return fontInfo;
    }

    /** Stores the reference; FontInfo(SimplePDF) makes the copies. */
    public void setFontInfo(FontInfo fontInfo) {
        this.fontInfo = fontInfo;
    }

    /** Width of the content area: page width less both margins. */
    public float getWidth() {
        return pageInfo.size[0] - 2 * pageInfo.margin;
    }

    /** Height of the content area: page height less both margins. */
    public float getHeight() {
        return pageInfo.size[1] - 2 * pageInfo.margin;
    }

    public float getMargin() {
        return pageInfo.margin;
    }

    /**
     * Starts the next page; used by Report. PDFjet writes out the previous page at this point, so
     * that page must be fully drawn first.
     */
    public Page newPage() throws Exception {
        hasPages = true;
        return new Page(document, pageInfo.size);
    }

    /**
     * Writes the document and closes the stream. A document without pages gets one empty page,
     * since PDFjet cannot close it otherwise. Later calls do nothing.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (!hasPages) {
                newPage();
            }
            document.close();
        } catch (IOException ex) {
            closeQuietly();
            throw ex;
        } catch (Exception ex) {
            closeQuietly();
            throw new IOException(ex);
        }
    }

    private void closeQuietly() {
        try {
            out.close();
        } catch (IOException ignored) {
            // the original failure is the one reported
        }
    }
}
