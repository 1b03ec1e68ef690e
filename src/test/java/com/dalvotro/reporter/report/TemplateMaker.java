/*
 * Builds the home maintenance template from the command line and packs it into default.jet in the
 * given folder. main first fills a new Report through the three helpers: top-level sections, then
 * subsections, then items, then quick comments. It then closes the Report, opens the same base as
 * a Library to add an article, and reopens the Report to link that article to the water heater
 * item. Last, it packages the database file together with TemplateInfo XML. The code closes each
 * store before the next one opens the same base.
 */
package com.dalvotro.reporter.report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Makes the bundled template package, src/main/assets/templates/default.jet, with the app's own
 * ReportFactory, Report and Library classes (see README). Argument: the output folder.
 */
public class TemplateMaker {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        // work names the database file, and base drops its ".h2.db" ending, so a folder "out"
        // gives "out/home_maintenance.tmpl2". The Report, the Library and the reopen use base,
        // while packaging and deleting use work.
        File work = new File(folder, "home_maintenance.tmpl2.h2.db");
        String base = work.getPath().replace(".h2.db", "");
        Report template = new ReportFactory().create(base);

        Report.Section exterior = section(template, null, Report.SECTION_TYPE.OVERVIEW, "Exterior");
        // The header page is set through index 0 of the top-level sections rather than through the
        // exterior variable.
        template.getSections().get(0).getPages().set(Report.PAGE_TYPE.HEADER, "<p>The outside of the house: roof, walls and grounds.</p>");
        Report.Section roof = section(template, exterior, Report.SECTION_TYPE.SUBSECTION, "Roof");
        Report.Item shingles = item(template, roof, "Shingles", Report.REQUIREMENT_FLAG_TYPE.REQUIRED);
        // A TITLE quick comment holds its own list, so the next three nest under it while the Moss
        // comment sits beside it on the item.
        Report.QuickComment condition = quickComment(template, shingles.getQuickComments(), "Condition", "Condition", Report.QUICKCOMMENT_TYPE.TITLE);
        quickComment(template, condition.getQuickcomments(), "Good", "The shingles are in good condition.", null);
        quickComment(template, condition.getQuickcomments(), "Worn", "The shingles are worn; plan to replace them within five years.", null);
        quickComment(template, condition.getQuickcomments(), "Missing", "Some shingles are missing; repair now to stop leaks.", null);
        quickComment(template, shingles.getQuickComments(), "Moss", "Moss is growing on the roof; clean it off.", null);
        // A null requirement leaves prop_requirement unset on the item.
        Report.Item gutters = item(template, roof, "Gutters and downspouts", null);
        quickComment(template, gutters.getQuickComments(), "Clogged", "The gutters are clogged; clean them in the fall.", null);
        quickComment(template, gutters.getQuickComments(), "Loose", "A downspout is loose; fasten it.", null);
        Report.Section walls = section(template, exterior, Report.SECTION_TYPE.SUBSECTION, "Walls and siding");
        item(template, walls, "Siding", null);
        Report.Item caulking = item(template, walls, "Window and door caulking", null);
        quickComment(template, caulking.getQuickComments(), "Cracked", "The caulking is cracked; recaulk to keep water out.", null);

        Report.Section interior = section(template, null, Report.SECTION_TYPE.OVERVIEW, "Interior");
        Report.Section plumbing = section(template, interior, Report.SECTION_TYPE.SUBSECTION, "Plumbing");
        Report.Item heater = item(template, plumbing, "Water heater", Report.REQUIREMENT_FLAG_TYPE.REQUIRED);
        quickComment(template, heater.getQuickComments(), "Flush", "Flush the tank once a year to remove sediment.", null);
        item(template, plumbing, "Faucets and drains", null);
        Report.Section electrical = section(template, interior, Report.SECTION_TYPE.SUBSECTION, "Electrical");
        item(template, electrical, "Smoke and CO detectors", Report.REQUIREMENT_FLAG_TYPE.REQUIRED);
        item(template, electrical, "Outlets and switches", Report.REQUIREMENT_FLAG_TYPE.RECOMMENDED);
        Report.Section heating = section(template, interior, Report.SECTION_TYPE.SUBSECTION, "Heating and cooling");
        Report.Item filter = item(template, heating, "Furnace filter", Report.REQUIREMENT_FLAG_TYPE.SUGGESTED);
        quickComment(template, filter.getQuickComments(), "Dirty", "The filter is dirty; replace it.", null);
        item(template, heating, "Thermostat", null);

        // This PAGE-type section holds its text in its PAGE page and gets no items.
        Report.Section notes = section(template, null, Report.SECTION_TYPE.PAGE, "Seasonal maintenance");
        notes.getPages().set(Report.PAGE_TYPE.PAGE, "<p>Spring: check the roof and gutters.<br>Fall: clean the gutters and service the furnace.</p>");
        template.close();

        // the helpful hint is an article of the template's own library
        Library library = new Library();
        // Opened only after template.close(); the UUID of the article added here is what ties it
        // to the item below.
        library.open(base);
        Library.Article article = library.getRootSection().getArticles().add("Water heater care",
                "<p>Once a year, turn off the heater, attach a hose to the drain valve and flush the tank until the water runs clear.</p>");
        library.close();
        // The heater object belongs to the Report already closed, so a new Report is opened and
        // the item is found again by its UUID before it is changed and saved.
        template = new Report();
        template.open(base);
        Report.Item found = template.findItem(heater.getUUID());
        // prop_helphints takes an array of article UUIDs; here it holds one.
        found.putObject("prop_helphints", new Object[]{article.getUuid()});
        found.save();
        template.close();

        TemplateInfo info = new TemplateInfo();
        info.setName("Home Maintenance");
        info.setCategory("Home");
        info.setShortDescription("Yearly home maintenance check: roof, walls, plumbing, electrical, heating");
        info.setTemplateVersion(1.0f);
        File packageFile = new File(folder, "default.tmplz");
        // The package is built from three inputs: the info XML encoded as UTF-8 bytes, the
        // database file at work, and the output path ending in .tmplz.
        ReportServiceHandler.packageTemplateFile(new ByteArrayInputStream(info.toXML().getBytes(StandardCharsets.UTF_8)),
                work, packageFile.getPath());
        // The package is written under the .tmplz name, then renamed to default.jet, and the
        // working database is removed after.
        packageFile.renameTo(new File(folder, "default.jet"));
        work.delete();
    }

    /**
     * Adds a new section of the given type as a top-level section when parent is null, otherwise
     * as a subsection of parent, and returns it so callers can nest further.
     */
    private static Report.Section section(Report template, Report.Section parent, Report.SECTION_TYPE type, String name) throws Exception {
        Report.Section section = template.newSection(type);
        section.setName(name);
        (parent == null ? template.getSections() : parent.getSubSections()).add(section);
        return section;
    }

    /**
     * Creates an item through the template's inner Item class, names it, stores the requirement as
     * its enum ordinal under prop_requirement, and appends it to the section's items.
     */
    private static Report.Item item(Report template, Report.Section section, String name, Report.REQUIREMENT_FLAG_TYPE requirement) throws Exception {
        Report.Item item = template.new Item();
        item.setName(name);
        if (requirement != null) {
            item.putObject("prop_requirement", requirement.ordinal());
        }
        section.getItems().add(item);
        return item;
    }

    /**
     * Same pattern for quick comments: the name and text are set, the type is stored as its
     * ordinal under prop_type only when given, and the result is appended to the given list, which
     * may belong to an item or to a title comment.
     */
    private static Report.QuickComment quickComment(Report template, Report.QuickComments list, String name, String comment, Report.QUICKCOMMENT_TYPE type) throws Exception {
        Report.QuickComment qc = template.new QuickComment();
        qc.setName(name);
        qc.setComment(comment);
        if (type != null) {
            qc.putObject("prop_type", type.ordinal());
        }
        list.add(qc);
        return qc;
    }
}
