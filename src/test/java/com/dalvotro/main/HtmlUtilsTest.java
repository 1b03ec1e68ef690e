/*
 * Tests HtmlUtils under Robolectric. Each test passes in a small HTML string and compares the text
 * that comes out. List items and line breaks become separate lines, removeTags keeps only the body
 * text, removeUnsupportedPDFTags drops div and p, and appendToHTML places a second document's body
 * inside the first one.
 */
package com.dalvotro.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

    @Test
    public void severalCommentsShowAsOneLineEach() {
        // the item editor shows an item's comments as a list; runs of newlines are collapsed
        String shown = HtmlUtils.fromHtml("<ul><li>Roof worn</li><li>Gutter <b>loose</b></li></ul><br><br>End").toString().trim();
        assertEquals("Roof worn\nGutter loose\nEnd", shown);
    }

    @Test
    public void removeTagsKeepsTheBodyText() {
        // The title inside head is dropped along with every tag, while inline tags such as i leave
        // their text in place.
        assertEquals("Crack in wall", HtmlUtils.removeTags("<html><head><title>t</title></head><body><p>Crack <i>in</i> wall</p></body></html>"));
    }

    @Test
    public void pdfTextLosesDivsAndParagraphs() {
        // The space between the two blocks survives, so the result is a single line of text.
        assertEquals("Roof worn", HtmlUtils.removeUnsupportedPDFTags("<div>Roof</div> <p>worn</p>"));
    }

    @Test
    public void appendGoesInsideTheBody() {
        // The second document's body content goes before the first one's closing body tag. Strings
        // without html markup are simply joined.
        assertEquals("<html><body>a<b>b</b></body></html>",
                HtmlUtils.appendToHTML("<html><body>a</body></html>", "<html><body><b>b</b></body></html>"));
        assertEquals("ab", HtmlUtils.appendToHTML("a", "b"));
    }
}
