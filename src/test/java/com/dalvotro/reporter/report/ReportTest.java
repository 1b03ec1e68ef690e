/*
 * Tests the report model stored in H2 files: templates built with ReportFactory, reports made from
 * them and reopened through the shared ReportServiceHandler, and direct use of Library and Report.
 * makeTemplate writes a small tree into a .tmpl2.h2.db file: an Exterior overview holding Roof and
 * Plumbing subsections, three items, and a title quick comment holding one comment. Most tests
 * turn that template into house.rpt2.h2.db, numbered 42. Many tests close the handler and open the
 * file again, so their checks read what was saved rather than objects still in memory. Sort order
 * after moves, pastes and deletes, merging, saving as a template, the bundled template, file type
 * by suffix and the update of an older file on open are covered as well.
 */
package com.dalvotro.reporter.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalvotro.main.FilePackage;
import com.dalvotro.main.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One shared handler for every test; closeReport closes its current report after each test so
     * the next one starts clean.
     */
    private final ReportServiceHandler handler = ReportServiceHandler.getInstance();

    @After
    public void closeReport() {
        handler.close();
    }

    /** Roof (Shingles with quick comments, Gutters), Plumbing (Water heater, required). */
    private File makeTemplate() throws Exception {
        File file = new File(tmp.getRoot(), "house.tmpl2.h2.db");
        // The factory takes the path without the .h2.db suffix, which H2 adds to the database name
        // to form the file name.
        Report template = new ReportFactory().create(file.getPath().replace(".h2.db", ""));
        Report.Section exterior = template.newSection(Report.SECTION_TYPE.OVERVIEW);
        exterior.setName("Exterior");
        // Sections and items are added to their parents' lists, and the tests later read them back
        // by position, so the order of these adds is the order they check.
        template.getSections().add(exterior);
        Report.Section roof = template.newSection(Report.SECTION_TYPE.SUBSECTION);
        roof.setName("Roof");
        exterior.getSubSections().add(roof);
        Report.Section plumbing = template.newSection(Report.SECTION_TYPE.SUBSECTION);
        plumbing.setName("Plumbing");
        exterior.getSubSections().add(plumbing);
        Report.Item shingles = addItem(template, roof, "Shingles");
        addItem(template, roof, "Gutters");
        Report.Item heater = addItem(template, plumbing, "Water heater");
        // The requirement is stored as the enum's ordinal under prop_requirement and then saved,
        // which makes the water heater the only required item in this template.
        heater.putObject("prop_requirement", Report.REQUIREMENT_FLAG_TYPE.REQUIRED.ordinal());
        heater.save();
        Report.QuickComment title = template.new QuickComment();
        title.setName("Condition");
        // A TITLE quick comment groups others, so the Worn comment is added inside it rather than
        // to the item.
        title.putObject("prop_type", Report.QUICKCOMMENT_TYPE.TITLE.ordinal());
        shingles.getQuickComments().add(title);
        Report.QuickComment worn = template.new QuickComment();
        worn.setName("Worn");
        worn.setComment("Shingles are worn.");
        title.getQuickcomments().add(worn);
        // Closing releases the file, so the handler or a second factory can open it afterwards.
        template.close();
        return file;
    }

    /**
     * Returns the new item so the caller can add quick comments or properties to it.
     */
    private static Report.Item addItem(Report template, Report.Section section, String name) throws Exception {
        Report.Item item = template.new Item();
        item.setName(name);
        section.getItems().add(item);
        return item;
    }

    /**
     * Looks only at the subsections of the first section of the handler's current report, and
     * returns null when no name matches.
     */
    private Report.Section subsection(String name) throws Exception {
        for (Report.Section sub : handler.getReport().getSection(0).getSubSections()) {
            if (sub.getName().equals(name)) {
                return sub;
            }
        }
        return null;
    }

    private Report newReport() throws Exception {
        // The number passed here, 42, becomes the report number string "42".
        assertTrue(handler.newReport(makeTemplate(), new File(tmp.getRoot(), "house.rpt2.h2.db"), 42));
        return handler.getReport();
    }

    @Test
    public void templateMadeByTheFactoryReadsBack() throws Exception {
        File file = makeTemplate();
        // creating it again fails on the existing tables and leaves the file closed
        assertNull(new ReportFactory().create(file.getPath().replace(".h2.db", "")));
        // H2 keeps a .lock.db file beside an open database, so its absence shows that the failed
        // create closed the file.
        assertFalse(new File(file.getPath().replace(".h2.db", ".lock.db")).exists());
        // open returns true on success and makes this file the handler's current report.
        assertTrue(handler.open(file));
        Report report = handler.getReport();
        assertEquals(Report.REPORT_TYPE.TEMPLATE, report.getType());
        assertEquals("Exterior", report.getSection(0).getName());
        Report.Section roof = subsection("Roof");
        assertEquals("Shingles", roof.getItems().get(0).getName());
        assertEquals("Gutters", roof.getItems().get(1).getName());
        Report.QuickComment title = roof.getItems().get(0).getQuickComments().get(0);
        assertEquals(Report.QUICKCOMMENT_TYPE.TITLE, title.getType());
        Report.QuickComment worn = title.getQuickcomments().get(0);
        assertEquals(Report.QUICKCOMMENT_TYPE.COMMENT, worn.getType());
        assertEquals("Shingles are worn.", worn.getComment());
    }

    @Test
    public void newReportIsANumberedReportOfTheSameTree() throws Exception {
        File template = makeTemplate();
        File file = new File(tmp.getRoot(), "house.rpt2.h2.db");
        assertTrue(handler.newReport(template, file, 42));
        handler.close();

        assertTrue(handler.open(file));
        Report report = handler.getReport();
        assertEquals(Report.REPORT_TYPE.REPORT, report.getType());
        assertEquals("42", report.getReport_Details().getReport_number());
        // The report keeps the template's absolute path, and its name is the file name without
        // .h2.db.
        assertEquals(template.getAbsolutePath(), report.getTemplate());
        assertEquals("house.rpt2", report.getName());
        assertEquals(2, subsection("Roof").getItems().size());
        assertEquals("Water heater", subsection("Plumbing").getItems().get(0).getName());
    }

    @Test
    public void itemValuesDriveTheFindsAndCounts() throws Exception {
        Report report = newReport();
        Report.Item shingles = subsection("Roof").getItems().get(0);
        shingles.setFlag(Report.FLAG_TYPE.FOLLOWUP);
        shingles.save();
        shingles.getComment().setComment("Worn shingles");
        shingles.getComment().save();
        Report.Item gutters = subsection("Roof").getItems().get(1);
        gutters.setSummarize(true);
        gutters.save();
        // add returns the stored Picture, whose uuid is used to find it again after the reopen.
        Report.Picture picture = gutters.getComment().getPictures().add(new AbstractBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        Report.Note note = report.newNote(shingles.getUUID());
        note.setMimeType("text/plain");
        note.setNote("Ask the owner");
        note.save();
        assertEquals(2, report.countComments());
        handler.close();

        assertTrue(handler.open(new File(tmp.getRoot(), "house.rpt2.h2.db")));
        report = handler.getReport();
        // assertArrayEquals compares with equals, so items made before closing must equal those
        // loaded after reopening.
        assertArrayEquals(new Object[]{shingles}, report.findFlaggedItems());
        assertArrayEquals(new Object[]{gutters}, report.findSummaryItems());
        // The water heater is the only item marked REQUIRED here, so it comes first in
        // findRequiredItems.
        assertEquals("Water heater", report.findRequiredItems()[0].getName());
        assertTrue(report.hasRequiredItems());
        assertEquals("Worn shingles", report.findItem(shingles.getUUID()).getComment().getComment());
        // The stored bitmap comes back with its width of 8 pixels.
        assertEquals(8, report.findPicture(picture.getUUID()).getImage().getNativeImg().getWidth());
        assertEquals("Ask the owner", report.getNotes(shingles.getUUID()).get(0).getNote());
        assertEquals(2, report.countComments());
        // Items returned by the finds know their parent section.
        assertEquals("Roof", report.findFlaggedItems()[0].getParentSection().getName());
        // the item found by uuid is the section's own, so its edit is what the lists show
        Report.Item found = report.findItem(shingles.getUUID());
        found.setFlag(Report.FLAG_TYPE.UNFLAGGED);
        found.save();
        // The flag saved on the found item shows up both in findFlaggedItems and in the section's
        // own list.
        assertEquals(0, report.findFlaggedItems().length);
        assertEquals(Report.FLAG_TYPE.UNFLAGGED, subsection("Roof").getItems().get(0).getFlag());
    }

    @Test
    public void savingAsTemplateCleansTheValues() throws Exception {
        Report report = newReport();
        Report.Item shingles = subsection("Roof").getItems().get(0);
        shingles.setFlag(Report.FLAG_TYPE.COMMENT);
        shingles.setSummarize(true);
        shingles.save();
        shingles.getComment().setComment("Worn shingles");
        shingles.getComment().save();
        report.getClient_Details().setClient_fullname("Ann Owner");
        report.getClient_Details().save();
        File file = new File(handler.getCurrentPath());

        // saveAs writes the current file under a new name as a TEMPLATE. The asserted path shows
        // the base name in lower case and the .rpt2 suffix replaced by .tmpl2.
        assertTrue(handler.saveAs(file, new File(tmp.newFolder("Saved"), "Clean.rpt2.h2.db"), Report.REPORT_TYPE.TEMPLATE));
        // The handler now holds the saved copy, so the report is fetched again.
        report = handler.getReport();
        assertTrue(handler.getCurrentPath().endsWith("Saved" + File.separator + "clean.tmpl2.h2.db"));
        assertEquals(Report.REPORT_TYPE.TEMPLATE, report.getType());
        shingles = subsection("Roof").getItems().get(0);
        assertEquals("Shingles", shingles.getName());
        // In the template copy, flags, summary marks, comment text and the client and report
        // details are all reset to empty values.
        assertEquals(Report.FLAG_TYPE.UNFLAGGED, shingles.getFlag());
        assertFalse(shingles.getSummarize());
        assertEquals("", shingles.getComment().getComment());
        assertEquals("", report.getClient_Details().getClient_fullname());
        assertEquals("", report.getReport_Details().getReport_number());
        assertEquals(0, report.findFlaggedItems().length);
    }

    @Test
    public void deletedPartsLeaveListsAndFinds() throws Exception {
        Report report = newReport();
        Report.Section roof = subsection("Roof");
        Report.Item shingles = roof.getItems().get(0);
        shingles.setFlag(Report.FLAG_TYPE.FOLLOWUP);
        shingles.save();
        // The flagged item is deleted before closing, so after the reopen it must also be gone
        // from findFlaggedItems.
        roof.getItems().delete(shingles);
        Report.Section plumbing = subsection("Plumbing");
        report.getSection(0).getSubSections().delete(plumbing);
        handler.close();

        assertTrue(handler.open(new File(tmp.getRoot(), "house.rpt2.h2.db")));
        report = handler.getReport();
        assertEquals(1, report.getSection(0).getSubSections().size());
        Report.Items items = subsection("Roof").getItems();
        assertEquals(1, items.size());
        // The remaining items are renumbered: Gutters, which had sort order 1, now has 0.
        assertEquals(0, items.get(0).getObject("prop_sort_order"));
        assertNull(report.findItem(shingles.getUUID()));
        assertNull(report.findSection(plumbing.getUUID()));
        assertEquals(0, report.findFlaggedItems().length);
        // Plumbing held the only required item, so deleting that subsection also empties
        // findRequiredItems.
        assertEquals(0, report.findRequiredItems().length);
    }

    @Test
    public void mergeAddsNewSectionsAndKeepsSharedPictures() throws Exception {
        newReport();
        // One picture goes on the Roof subsection and one on Gutters before the file is copied, so
        // both files hold the same pictures.
        subsection("Roof").getPictures().add(new AbstractBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        subsection("Roof").getItems().get(1).getPictures().add(new AbstractBitmap(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        handler.close();
        File merged = new File(tmp.getRoot(), "other.rpt2.h2.db");
        // The copy is a second report with the same contents; the only change is an added Garage
        // section.
        FileUtils.copyFiles(new File(tmp.getRoot(), "house.rpt2.h2.db"), merged);
        Report other = new Report();
        other.open(merged.getPath());
        Report.Section garage = other.newSection(Report.SECTION_TYPE.OVERVIEW);
        garage.setName("Garage");
        other.getSections().add(garage);
        other.close();

        assertTrue(handler.open(new File(tmp.getRoot(), "house.rpt2.h2.db")));
        Report report = handler.getReport();
        assertEquals(1, report.getSections().size());
        // The listener returns null for each conflict and ignores progress. The merge must add
        // Garage without doubling the pictures the two files share.
        assertTrue(handler.merge(merged, new ReportServiceHandler.MergeReportConfictListener() {
            @Override
            public Object mergeChange(Report.Report_part part, String property, Object reportObj, Object mergeObj, int comparison) {
                return null;
            }

            @Override
            public void progress(Progress progress, String section) {
            }
        }));
        // The merged file's lock file is gone, so the merge closed the other database when it
        // finished.
        assertFalse(new File(tmp.getRoot(), "other.rpt2.lock.db").exists());
        assertEquals("Garage", report.getSection(1).getName());
        assertEquals(1, subsection("Roof").getPictures().size());
        assertEquals(1, subsection("Roof").getItems().get(1).getPictures().size());
    }

    @Test
    public void libraryKeepsBlobsAndDeletesASectionsArticles() throws Exception {
        // Library works directly on a JDBC connection to the template database, outside the
        // handler.
        Connection conn = DriverManager.getConnection("jdbc:h2:" + makeTemplate().getPath().replace(".h2.db", ""), "sa", "");
        Library library = new Library(conn);
        // A blob stored under a key comes back with the same bytes; getBytes starts at position 1
        // because JDBC blobs count from 1.
        library.setValueBLOB("logo", new SerialBlob(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, library.getValueBLOB("logo").getBytes(1, 3));
        Library.Section garage = library.getRootSection().getSubSections().add("Garage");
        Library.Article door = garage.getArticles().add("Door", "Oil the hinges.");
        assertEquals("Door", library.findArticle(door.getUuid()).getName());
        // Deleting a section also removes its articles, so neither uuid can be found afterwards.
        garage.delete();
        assertNull(library.findSection(garage.getUuid()));
        assertNull(library.findArticle(door.getUuid()));
        library.close();
        // Closing the library also closes the connection it was given.
        assertTrue(conn.isClosed());
    }

    @Test
    public void sortOrderFollowsMovesAndPastes() throws Exception {
        newReport();
        Report.Items items = subsection("Roof").getItems();
        items.get(0).getComment().setComment("copied text");
        items.get(0).getComment().save();
        // Moves past either end return false: there is nothing above index 0 and nothing below
        // index 1, the last one.
        assertFalse(items.moveUp(0));
        assertFalse(items.moveDown(1));
        // Swaps the two items, so Gutters is now at 0 and Shingles at 1.
        assertTrue(items.moveDown(0));
        // copy makes a new Shingles with new uuids for the item and its comment while keeping the
        // text and quick comments. Pasting it at 0 puts it first and shifts the others, giving
        // Shingles, Gutters, Shingles.
        Report.Item copy = items.get(1).copy();
        items.paste(0, copy);
        handler.close();

        assertTrue(handler.open(new File(tmp.getRoot(), "house.rpt2.h2.db")));
        items = subsection("Roof").getItems();
        assertEquals(3, items.size());
        assertEquals("Shingles", items.get(0).getName());
        assertEquals("Gutters", items.get(1).getName());
        assertEquals("Shingles", items.get(2).getName());
        assertNotEquals(items.get(0).getUUID(), items.get(2).getUUID());
        assertNotEquals(items.get(0).getComment().getUUID(), items.get(2).getComment().getUUID());
        assertEquals("copied text", items.get(0).getComment().getComment());
        assertEquals("Condition", items.get(0).getQuickComments().get(0).getName());
        for (int i = 0; i < 3; i++) {
            // Sort orders are rewritten as 0, 1 and 2 to match the positions.
            assertEquals(i, items.get(i).getObject("prop_sort_order"));
        }
    }

    @Test
    public void bundledTemplateUnpacksAndOpens() throws Exception {
        FileInputStream in = new FileInputStream("src/main/assets/templates/default.jet");
        FilePackage.extractAll(in, tmp.getRoot().getPath());
        in.close();
        TemplateInfo info = new TemplateInfo();
        // The package also holds an info file, which TemplateInfo reads to give the template's
        // name.
        info.load(new File(tmp.getRoot(), "home_maintenance.info"));
        assertEquals("Home Maintenance", info.getName());

        assertTrue(handler.open(new File(tmp.getRoot(), "home_maintenance.tmpl2.h2.db")));
        Report report = handler.getReport();
        assertEquals(Report.REPORT_TYPE.TEMPLATE, report.getType());
        assertEquals(3, report.getSections().size());
        // The third section is a PAGE section whose page is marked to print.
        assertEquals(Report.SECTION_TYPE.PAGE, report.getSection(2).getType());
        assertTrue(report.getSection(2).getPages().get(Report.PAGE_TYPE.PAGE).getToPrint());
        Report.QuickComment title = subsection("Roof").getItems().get(0).getQuickComments().get(0);
        assertEquals(Report.QUICKCOMMENT_TYPE.TITLE, title.getType());
        assertEquals(3, title.getQuickcomments().size());
        // In the bundled template the water heater is the second required item, hence index 1.
        Report.Item heater = report.findRequiredItems()[1];
        assertEquals("Water heater", heater.getName());
        // The item's helpful hint references resolve to hints, the first of which is named Water
        // heater care.
        assertEquals("Water heater care", report.getHelpfulHints(heater.getHelpfulHints())[0].getName());
    }

    @Test
    public void fileTypeFollowsTheSuffix() {
        // The suffix match ignores case, so RPT2 still gives REPORT, and an unknown extension
        // gives UNDEFINED.
        assertEquals(Report.REPORT_TYPE.REPORT, ReportServiceHandler.getReportFileType("/a/House.RPT2.h2.db"));
        assertEquals(Report.REPORT_TYPE.TEMPLATE, ReportServiceHandler.getReportFileType("/a/b.tmpl2.h2.db"));
        assertEquals(Report.REPORT_TYPE.PARTIAL_REPORT, ReportServiceHandler.getReportFileType("/a/b.part2.h2.db"));
        assertEquals(Report.REPORT_TYPE.UNDEFINED, ReportServiceHandler.getReportFileType("/a/b.pdf"));
    }

    @Test
    public void olderFileIsUpdatedOnOpen() throws Exception {
        File file = makeTemplate();
        String base = file.getPath().replace(".h2.db", "");
        Connection conn = DriverManager.getConnection("jdbc:h2:" + base, "sa", "");
        // Dropping val_flag and setting REPORT_VERSION to 3.0 makes the file look like one written
        // in an older format.
        conn.createStatement().execute("ALTER TABLE Sections DROP COLUMN val_flag");
        new Library(conn).setProperty("REPORT_VERSION", Float.valueOf(3.0f));
        conn.close();

        Report report = new Report();
        // Opening must bring the file up to date, because the section flag saved and read back
        // below needs the val_flag column again.
        report.open(file.getPath());
        Report.Section roof = report.getSection(0).getSubSections().get(0);
        roof.setFlag(Report.SECTION_FLAG_TYPE.COMPLETED);
        roof.save();
        report.close();
        report.open(file.getPath());
        assertEquals(Report.SECTION_FLAG_TYPE.COMPLETED, report.getSection(0).getSubSections().get(0).getFlag());
        report.close();
    }
}
