/*
 * Builds a report from the bundled default.jet template and checks the PDFs that the report makers
 * write. Before each test, the template is unpacked into a temporary folder and a report numbered
 * 7 is made from it through the shared ReportServiceHandler. Some items then get comments, a flag,
 * a summary mark and a picture, and one comment gets seventy lines so the body runs over several
 * pages. The company name and logo are stored in the product's shared preferences, which the
 * makers are built from. Each test runs a maker, then reads house.pdf or house_sum.pdf from the
 * app storage path with PDFBox and checks the order of the text, counts, links or font sizes.
 */
package com.dalvotro.reporter.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;


import com.dalvotro.home_maintenance.ConfigureProduct;
import com.dalvotro.inspector.InspectorOptions;
import com.dalvotro.inspector.InspectorUtils;
import com.dalvotro.main.FilePackage;
import com.dalvotro.pdfrpt.FontInfo;
import com.dalvotro.pdfrpt.PageInfo;
import com.dalvotro.pdfrpt.SimplePDF;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;

import harmony.java.awt.Color;
import harmony.java.awt.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.htmlparser.Tag;
import org.htmlparser.lexer.Lexer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance returns one shared handler, so each test works on the report that setup last
     * opened, and closeReport releases it after the test.
     */
    private final ReportServiceHandler handler = ReportServiceHandler.getInstance();
    private Context context;
    private Report report;
    private ConfigureProduct configuration;

    @Before
    public void reportFromTheBundledTemplate() throws Exception {
        context = RuntimeEnvironment.getApplication();
        configuration = new ConfigureProduct();
        // Initialized before the report is built; the home maintenance test later asks this
        // configuration for its report maker.
        configuration.initialize(context);
        FileInputStream in = new FileInputStream("src/main/assets/templates/default.jet");
        FilePackage.extractAll(in, tmp.getRoot().getPath());
        in.close();
        // The template is the .tmpl2 file taken from the package. The report is written as
        // house.rpt2.h2.db, and its base name house shows up again in the PDF names the tests
        // read.
        handler.newReport(new File(tmp.getRoot(), "home_maintenance.tmpl2.h2.db"), new File(tmp.getRoot(), "house.rpt2.h2.db"), 7);
        report = handler.getReport();
        report.getClient_Details().setClient_fullname("Ann Owner");
        report.getClient_Details().save();
        // In the bundled template, section 0, subsection 0 is the roof, and its first two items
        // are the shingles and gutters that the text checks look for.
        Report.Items roof = report.getSection(0).getSubSections().get(0).getItems();
        // Long enough to wrap in the PDF; the home maintenance test checks the break between
        // "water can" and "get under them".
        comment(roof.get(0), "The shingles on the north side are curling at the edges and several tabs are cracked, so water can get under them in heavy rain.");
        roof.get(0).setFlag(Report.FLAG_TYPE.FOLLOWUP);
        roof.get(0).save();
        comment(roof.get(1), "Gutters full of leaves.");
        // The gutters item is marked for the summary, so its comment is the text expected under
        // the Summary heading.
        roof.get(1).setSummarize(true);
        roof.get(1).save();
        // A 40 by 30 blue bitmap is added to the gutters comment, so the output also contains a
        // picture.
        roof.get(1).getComment().getPictures().add(new AbstractBitmap(square(android.graphics.Color.BLUE)));
        StringBuilder longText = new StringBuilder();
        // Seventy lines separated by br go into the walls and siding comment, so that comment
        // spills past a page footer and continues after the next page's header.
        for (int i = 1; i <= 70; i++) {
            longText.append("Line ").append(i).append(" of the siding notes.<br>");
        }
        comment(report.getSection(0).getSubSections().get(1).getItems().get(0), longText.toString());
        comment(report.getSection(1).getSubSections().get(0).getItems().get(0), "Water heater is twelve years old.");
        // The options read the product's shared preferences, so the company name and logo set here
        // are what makers built later from the same preferences find.
        InspectorOptions options = new InspectorOptions(context.getSharedPreferences(InspectorUtils.getProduct(), 0));
        options.setCompanyName("Acme Home Care");
        options.setLogo(square(android.graphics.Color.RED));
    }

    @After
    public void closeReport() {
        handler.close();
    }

    /**
     * Sets and saves an item's comment text, which may hold HTML such as br, small or big.
     */
    private static void comment(Report.Item item, String text) throws Exception {
        item.getComment().setComment(text);
        item.getComment().save();
    }

    private static Bitmap square(int colour) {
        // A 40 by 30 bitmap of one colour, used for both the logo and the picture.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private String text(String name) throws Exception {
        // PDFs are written under the app storage path. The assertion message is the path, so a
        // missing file reports its own name.
        File pdf = new File(InspectorUtils.getStoragePath(context), name);
        assertTrue(pdf.getPath(), pdf.exists());
        PDDocument document = PDDocument.load(pdf);
        try {
            // Only the text layer is returned; fonts and links are checked separately by the tests
            // that need them.
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    /**
     * Each part must be found at or after the end of the previous match, so strings that repeat,
     * such as 1: Exterior in the summary and in the body, are matched in turn. For example, with
     * parts a and b in "xaxb", a is found at 1, the search moves to 2, and b is found at 3.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            // The message names the missing part and the position the search started from.
            assertTrue(part + " after " + at, found >= 0);
            at = found + part.length();
        }
    }

    /**
     * A PDFReportMaker built on the same preferences and storage path; tests choose a style before
     * calling doReport.
     */
    private PDFReportMaker defaultMaker() {
        return new PDFReportMaker(new InspectorOptions(context.getSharedPreferences(InspectorUtils.getProduct(), 0)),
                InspectorUtils.getStoragePath(context));
    }

    @Test
    public void homeMaintenanceMakerWritesTheReport() throws Exception {
        // as MainReportActivity's PDF task does
        configuration.getReportMaker(context).doReport();
        String text = text("house.pdf");
        assertInOrder(text, "Summary", "Gutters full of leaves.", "Page 1",
                "1: Exterior", "1.1: Roof", "Shingles", "curling", "Gutters and downspouts", "Gutters full of leaves.",
                "1.2: Walls and siding", "Line 1 of", "Page 2", "Acme Home Care", "Line 27 of", "Line 70 of", "Page 3",
                "2: Interior", "Water heater", "twelve years old", "Page 4", "3: Seasonal maintenance", "Spring", "Page 5", "End of Report");
        // The long shingles comment wraps between "water can" and "get under them"; the pattern
        // allows any whitespace around the line break.
        assertTrue(Pattern.compile("water can\\s*\\n\\s*get under them").matcher(text).find());
        // split returns one piece more than there are matches, hence the minus one. Five matches
        // means the header line appears once on each of the pages, Page 1 through Page 5.
        assertEquals(5, text.split("Home Maintenance Checklist Acme Home Care").length - 1);
        // the summary's "1: Exterior" and "1.1: Roof" link to their headings on page 2
        PDDocument document = PDDocument.load(new File(InspectorUtils.getStoragePath(context), "house.pdf"));
        // Page index 0 is the summary page, and its only annotations are the two heading links.
        List<PDAnnotation> links = document.getPage(0).getAnnotations();
        assertEquals(2, links.size());
        for (PDAnnotation link : links) {
            PDPageDestination destination = (PDPageDestination) ((PDAnnotationLink) link).getDestination();
            assertNotNull(destination);
            // retrievePageNumber counts from zero, so 1 means the second page, where the body
            // headings begin.
            assertEquals(1, destination.retrievePageNumber());
        }
        document.close();
    }

    @Test
    public void defaultMakerWritesFullAndSummaryReports() throws Exception {
        PDFReportMaker maker = defaultMaker();
        // Style 0 writes the full report to house.pdf, and style 1 below writes the summary to
        // house_sum.pdf.
        maker.setStyle(maker.getStyles()[0]);
        maker.doReport();
        assertInOrder(text("house.pdf"), "Inspection Report", "Ann Owner", "Table of Contents", "1: Exterior", "2: Interior",
                "Summary", "Gutters full of leaves.", "1: Exterior", "curling", "Line 70 of", "twelve years old");

        maker.setStyle(maker.getStyles()[1]);
        maker.doReport();
        String summary = text("house_sum.pdf");
        assertInOrder(summary, "Ann Owner", "Summary", "Gutters full of leaves.");
        // The shingles comment appears only in the body, so its absence shows the summary file has
        // no body.
        assertFalse(summary.contains("curling"));
    }

    @Test
    public void trialStopsTheBodyWithTheNotice() throws Exception {
        PDFReportMaker maker = defaultMaker();
        maker.setStyle(maker.getStyles()[0]);
        // In trial mode the body starts as usual and then ends with the notice, so text from the
        // second section, such as the water heater note, is absent.
        maker.setTrial(true);
        maker.doReport();
        String text = text("house.pdf");
        assertInOrder(text, "1: Exterior", "curling", "Trial mode");
        assertFalse(text.contains("twelve years old"));
    }

    @Test
    public void summaryTurnedOffAndHtmlSizesAreFollowed() throws Exception {
        // With summary_page false the Summary page is dropped. summary_at_end is set as well, yet
        // the gutters text must appear only once, so no summary is added at the end either.
        report.getReport_Configuration().putObject("summary_page", false);
        report.getReport_Configuration().putObject("summary_at_end", true);
        report.getReport_Configuration().save();
        // small and big are expected to shift the font size by two points down and up from the
        // text around them.
        comment(report.getSection(1).getSubSections().get(0).getItems().get(0), "Tank <small>rusty</small> and <big>leaking</big> now");
        PDFReportMaker maker = defaultMaker();
        maker.setStyle(maker.getStyles()[0]);
        maker.doReport();
        String text = text("house.pdf");
        assertEquals(1, text.split("Gutters full of leaves.").length - 1);
        assertFalse(text.contains("Summary"));
        final Map<String, Float> sizes = new HashMap<>();
        PDDocument document = PDDocument.load(new File(InspectorUtils.getStoragePath(context), "house.pdf"));
        // The text of each position is joined to rebuild the line. A word's index in that line is
        // then used as the index of its first position, which only lines up when each position
        // carries one character.
        new PDFTextStripper() {
            @Override
            protected void writeString(String line, List<TextPosition> positions) {
                StringBuilder chars = new StringBuilder();
                for (TextPosition position : positions) {
                    chars.append(position.getUnicode());
                }
                for (String word : new String[]{"Tank", "rusty", "leaking"}) {
                    if (chars.indexOf(word) >= 0) {
                        sizes.put(word, positions.get(chars.indexOf(word)).getFontSizeInPt());
                    }
                }
            }
        }.getText(document);
        document.close();
        // For example, if Tank is set at 10 pt, rusty must be 8 pt and leaking 12 pt, within 0.01.
        assertEquals(sizes.get("Tank") - 2, sizes.get("rusty"), 0.01f);
        assertEquals(sizes.get("Tank") + 2, sizes.get("leaking"), 0.01f);

        // The img tag gives its size only in the style attribute, and tagToSize must read width
        // and height from it to give 40 by 30.
        Tag image = (Tag) new Lexer("<img style=\"width: 40px; height: 30px\">").nextNode();
        Dimension size = new PDFHomeMaintReportStyle1(report, maker.companyInfo, 1.0f).tagToSize(image);
        assertEquals(40, size.width);
        assertEquals(30, size.height);
    }

    @Test
    public void colourSchemeIsDecodedWithDefaults() throws Exception {
        InspectorOptions options = new InspectorOptions(context.getSharedPreferences(InspectorUtils.getProduct(), 0));
        Properties scheme = new Properties();
        // One colour is written as #rrggbb and one in 0x form, and both must decode. A key missing
        // from the scheme falls back to a default, which is light gray for the section footer.
        scheme.setProperty("section.h1.background-color", "#00ff00");
        scheme.setProperty("h1.color", "0x0000FF");
        options.setReportColourScheme(scheme);
        PDFHomeMaintReportStyle1 style = new PDFHomeMaintReportStyle1(report, options, 1.0f);
        // The scheme is read back from the options, so this also checks that setReportColourScheme
        // stores what it was given.
        style.initializeColours(options.getReportColourScheme());
        assertEquals(new Color(0, 255, 0), style.section_h1_background_color);
        assertEquals(new Color(0, 0, 255), style.h1_color);
        assertEquals(Color.LIGHT_GRAY, style.section_footer_background_color);
    }

    @Test
    public void linesWrapWithinTheWidth() throws Exception {
        // The PDF written to memory serves only to supply a FontInfo; nothing else of it is
        // checked.
        FontInfo font = new SimplePDF(new ByteArrayOutputStream(), new PageInfo(PageInfo.LETTER_PORTRAIT, 36)).getFontInfo();
        String text = "The gutters are full of leaves and need cleaning";
        // The line width is the width of the first five words, so the full sentence must wrap
        // after them or earlier.
        float width = font.getWidth("The gutters are full of");
        List<String> lines = font.getLines(text, width);
        assertTrue(lines.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // Only the trimmed line has to fit within the width. Joining the untrimmed lines must
            // rebuild the input exactly, so wrapping neither drops nor adds a space.
            assertTrue(line, font.getWidth(line.trim()) <= width);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        // a word wider than the line is broken between characters
        List<String> broken = font.getLines("Downspouts", font.getWidth("Downspo"));
        // The joined pieces still spell the word, so no character is lost or repeated at the
        // breaks.
        assertEquals("Downspouts", String.join("", broken));
        assertTrue(broken.size() > 1);
    }
}
