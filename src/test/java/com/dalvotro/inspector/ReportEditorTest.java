/*
 * Robolectric tests walk the report editor from the launcher. Each test makes or opens a report
 * through MainActivity's menu or file list and follows the started intents into the section list,
 * details, items, overview and page screens. It acts on their views and dialogs, then checks the
 * report read back through the shared handler. AsyncTask work runs on the calling thread while
 * results still arrive through the main looper, which helpers idle after each step. The dialog
 * helpers act on the latest alert dialog, so a step must open its dialog just before answering it.
 */
package com.dalvotro.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.android.widget.ComboBox;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Library;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;
import com.dalvotro.shared.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The report editor's jobs, run from the launcher on a report made from the bundled template:
 * Exterior (Roof, Walls and siding), Interior (Plumbing, Electrical, Heating and cooling) and the
 * page section Seasonal maintenance. The phone's section list has the rows Report details, Client
 * details, Exterior, Overview, Roof, Walls and siding, Interior, Overview, Plumbing, ...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportEditorTest {

    /**
     * The screens and the assertions share this instance, so both see the same open report.
     */
    private final ReportServiceHandler handler = ReportServiceHandler.getInstance();

    @Before
    public void runTasksInPlace() {
        // background tasks run as they are started; their results still come through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeReport() {
        handler.close();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static Intent nextStarted() {
        // Reads from the application's shadow, so it catches starts from any activity. Each call
        // takes one intent, and it returns null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Acts on the newest alert dialog, then idles so the click's posted work runs.
        dialog().getButton(button).performClick();
        idle();
    }

    private static void choose(String command) {
        // Finds a list dialog's command by its exact label and clicks that index. An absent label
        // throws an AssertionError naming the command.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(command)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(command);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** "New Report" in the launcher's menu, then Ok on the name: the intent MainActivity starts. */
    private static Intent newReport() {
        // Ok is pressed with the name left as the dialog fills it, and the returned intent is the
        // one MainActivity starts for the new report.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_new_report);
        press(DialogInterface.BUTTON_POSITIVE);
        return nextStarted();
    }

    /** Taps the launcher's row for the file ending in suffix (templates listed when asked). */
    private static Intent openListed(String suffix, boolean templates) {
        // With templates set, the launcher's show_templates item switches the list to template
        // files first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (templates) {
            shadowOf(main).clickMenuItem(R.id.show_templates);
        }
        ListView files = (ListView) main.findViewById(R.id.listView1);
        for (int i = 0; i < files.getCount(); i++) {
            // Matches paths by suffix, such as ".rpt2.h2.db" for reports and ".tmpl2.h2.db" for
            // templates. The first match is tapped with a null view.
            if (((FilesAdapter) files.getAdapter()).getFilePath(i).endsWith(suffix)) {
                files.performItemClick(null, i, i);
                idle();
                return nextStarted();
            }
        }
        throw new AssertionError(suffix);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Activity started(Intent intent) {
        // The activity class is read from the intent's component, so any started screen can be
        // built; the cast holds because the intent names an Activity.
        return start((Class<Activity>) shadowOf(intent).getIntentClass(), intent).get();
    }

    private static Report report() {
        return ReportServiceHandler.getInstance().getReport();
    }

    private static Report.Item item(int section, int subsection, int item) throws Exception {
        return report().getSection(section).getSubSections().get(subsection).getItems().get(item);
    }

    private static void flag(Report.Item item, Report.FLAG_TYPE flag) throws Exception {
        item.setFlag(flag);
        item.save();
    }

    private static ExpandableListView sections(MainReportActivity activity) {
        // Every group is expanded so that subsection rows are counted in getCount and in row
        // positions.
        ExpandableListView list = activity.sectionsFragment.list;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        return list;
    }

    private static String rowText(ListView list, int row) {
        // Each label is read from text1 of a newly built row view.
        return text(list.getAdapter().getView(row, null, list), android.R.id.text1);
    }

    /**
     * Returns the first row with exactly that label, so a repeated label such as Overview gives
     * its first row.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (rowText(list, i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    /** A tap on a list row, as a finger gives it. */
    private static void tap(ListView list, int row) {
        // Passes the on-screen child as the view, so the row must be laid out.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
    }

    /** A long press on a list row, as the list reports it. */
    private static void longPress(ListView list, int row) {
        // The listener gets the row's id from getItemIdAtPosition, as the list would give it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
    }

    /** How many parts a screen shows in its content: one editor, even after it was recreated. */
    private static int shown(ActivityController<? extends Activity> screen) {
        idle();
        // A child count of 1 means one editor view in the content, which recreation must not
        // double.
        return ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildCount();
    }

    private static Object placeholder(MainReportActivity activity) {
        // On large screens, the part opened from the list replaces the fragment in
        // fragment_placeholder.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static View placeholderView(MainReportActivity activity) {
        // Casts the placeholder to ReportFragment to reach its view.
        return ((ReportFragment) placeholder(activity)).getView();
    }

    @Test
    public void phoneSectionListOpensEachPartInItsOwnScreen() {
        // Default qualifiers give the phone layout, where each row starts its own screen.
        MainReportActivity activity = start(MainReportActivity.class, newReport()).get();
        ExpandableListView list = sections(activity);
        String[] rows = {"Report details", "Client details", "Exterior", "Overview", "Roof", "Walls and siding",
                "Interior", "Overview", "Plumbing", "Electrical", "Heating and cooling", "Seasonal maintenance"};
        // 12 rows: the two details parts, then each section followed by its Overview row and its
        // subsections, then the page section as one row.
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], rowText(list, i));
        }
        // a subsection row's item is that subsection, past the Overview row
        assertEquals("Roof", ((Report.Section) list.getItemAtPosition(4)).getName());
        assertEquals("Walls and siding", ((Report.Section) list.getItemAtPosition(5)).getName());
        tap(list, 1);
        Intent client = nextStarted();
        assertEquals(ReportClientActivity.class, shadowOf(client).getIntentClass());
        // The client screen, once recreated, must still show a single editor.
        assertEquals(1, shown(start(ReportClientActivity.class, client).recreate()));
        // list rows count the extra parts and the Overview rows; the screens get report positions
        tap(list, 8);
        // Items screens are started for a result. Row 8, Plumbing, maps to section 1, subsection 0
        // once the details, Exterior and Overview rows are left out.
        Intent plumbing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ReportItemsActivity.class, shadowOf(plumbing).getIntentClass());
        assertEquals(1, plumbing.getIntExtra("SECTION_POSITION", -1));
        assertEquals(0, plumbing.getIntExtra("SUBSECTION_POSITION", -1));
        // Row 7 is Interior's Overview and opens the overview of section 1.
        tap(list, 7);
        Intent overview = nextStarted();
        assertEquals(ReportOverviewActivity.class, shadowOf(overview).getIntentClass());
        assertEquals(1, overview.getIntExtra("SECTION_POSITION", -1));
        // Row 11 is the page section, which is section 2 of the report.
        tap(list, 11);
        Intent page = nextStarted();
        assertEquals(ReportPageActivity.class, shadowOf(page).getIntentClass());
        assertEquals(2, page.getIntExtra("SECTION_POSITION", -1));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletSectionListOpensEachPartBesideIt() throws Exception {
        Intent report = newReport();
        // A fourth section of type PAGE named Notes is added before the screen opens.
        Report.Section notes = report().newSection(Report.SECTION_TYPE.PAGE);
        notes.setName("Notes");
        report().getSections().add(notes);
        MainReportActivity activity = start(MainReportActivity.class, report).get();
        ExpandableListView list = sections(activity);
        // no Overview rows here: the section row itself opens the overview
        assertEquals(11, list.getCount());
        tap(list, 0);
        assertTrue(placeholder(activity) instanceof ReportDetailsFragment);
        // Row 6 is Plumbing, shown beside the list with its path as heading.
        tap(list, 6);
        assertEquals("Interior > Plumbing", text(placeholderView(activity), R.id.textView1));
        tap(list, 9);
        assertEquals("Seasonal maintenance", text(placeholderView(activity), R.id.textView1));
        tap(list, 10);
        assertEquals("Notes", text(placeholderView(activity), R.id.textView1));
        tap(list, 2);
        assertTrue(placeholder(activity) instanceof ReportOverviewFragment);
        // Nothing was started: each part only replaced the placeholder fragment.
        assertNull(nextStarted());
    }

    /** The report-details screen, reached by tapping its row in the phone's section list. */
    private static ActivityController<ReportDetailsActivity> detailsScreen(Intent report) {
        // Row 0 is Report details, which the phone opens in its own screen.
        tap(sections(start(MainReportActivity.class, report).get()), 0);
        return start(ReportDetailsActivity.class, nextStarted());
    }

    private static void setTime(View view, int button, int hour, int minute) {
        // Opens the time picker, sets hour and minute, and confirms with the positive button.
        view.findViewById(button).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Uri picture(String name, int width, int height) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(png);
        // A blank bitmap is enough, since only the picture's size is checked.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(png);
    }

    private static int pictureWidth() throws Exception {
        // Width of the report details' first picture, which tells the stored pictures apart.
        return report().getReport_Details().getPictures().get(0).getImage().getNativeImg().getWidth();
    }

    @Test
    public void reportDetailsAreSavedAndReadBackAfterReopening() throws Exception {
        // The inspector's name, stored in the product's shared preferences, is expected on a new
        // report's details.
        new InspectorOptions(RuntimeEnvironment.getApplication().getSharedPreferences(InspectorUtils.getProduct(), 0)).setInspector("Pat Smith");
        ActivityController<ReportDetailsActivity> screen = detailsScreen(newReport());
        assertEquals(1, shown(screen.recreate()));
        View view = screen.get().findViewById(android.R.id.content);
        assertEquals("Report Number: 1", text(view, R.id.textView1));
        assertEquals("Inspector: Pat Smith", text(view, R.id.textView2));
        view.findViewById(R.id.button3).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so the 4 given here reads back as 05 on the button.
        date.updateDate(2025, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setTime(view, R.id.button1, 9, 30);
        setTime(view, R.id.button2, 11, 45);
        type(view, R.id.EditText04, "12 Elm Street");
        type(view, R.id.EditText01, "K1A 0B1");
        // the property picture, picked from the gallery
        view.findViewById(R.id.imageButton1).performClick();
        idle();
        choose("Gallery");
        ShadowActivity.IntentForResult gallery = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery answers with a 60 by 40 PNG.
        shadowOf(screen.get()).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture("house.png", 60, 40)));
        // The screen is destroyed and the handler closed, so the checks below read what was saved
        // to the file.
        screen.pause().stop().destroy();
        handler.close();

        // The saved report is reopened from the launcher's list of report files.
        ReportDetailsActivity details = detailsScreen(openListed(".rpt2.h2.db", false)).get();
        view = details.findViewById(android.R.id.content);
        assertEquals("Report Number: 1", text(view, R.id.textView1));
        assertEquals("2025-05-17", text(view, R.id.button3));
        assertEquals("09:30", text(view, R.id.button1));
        assertEquals("11:45", text(view, R.id.button2));
        assertEquals("12 Elm Street", text(view, R.id.EditText04));
        assertEquals("K1A 0B1", text(view, R.id.EditText01));
        // 60 is the width of the picked picture.
        assertEquals(60, pictureWidth());
        assertTrue(((ImageButton) view.findViewById(R.id.imageButton1)).getDrawable() instanceof BitmapDrawable);
        // the picture's Edit opens the picture editor, whose Rotate turns the stored picture
        view.findViewById(R.id.imageButton1).performClick();
        idle();
        choose("Edit");
        PictureEditActivity editor = (PictureEditActivity) started(shadowOf(details).getNextStartedActivityForResult().intent);
        // A long press on the picture editor's image view opens its command list.
        editor.imageView.performLongClick();
        idle();
        choose("Rotate");
        // Rotating the 60 by 40 picture makes it 40 wide.
        assertEquals(40, pictureWidth());
    }

    @Test
    @Config(qualifiers = "large")
    public void clientDetailsAreSavedAndReadBackAfterReopening() {
        MainReportActivity activity = start(MainReportActivity.class, newReport()).get();
        // Row 1 is Client details, shown in the placeholder on a large screen.
        tap(sections(activity), 1);
        View view = placeholderView(activity);
        type(view, R.id.editText1, "Ann Owner");
        ((RadioButton) view.findViewById(R.id.radio1)).setChecked(true);
        type(view, R.id.editText7, "ann@example.com");
        // Tapping another row replaces the client fragment; the fields are expected to be saved by
        // then, before the handler closes.
        tap(activity.sectionsFragment.list, 0);
        handler.close();

        activity = start(MainReportActivity.class, openListed(".rpt2.h2.db", false)).get();
        tap(sections(activity), 1);
        view = placeholderView(activity);
        assertEquals("Ann Owner", text(view, R.id.editText1));
        assertTrue(((RadioButton) view.findViewById(R.id.radio1)).isChecked());
        assertEquals("ann@example.com", text(view, R.id.editText7));
    }

    /** The items screen of a phone list row, started as the section list starts it. */
    private static ActivityController<ReportItemsActivity> itemsScreen(Intent report, int row) {
        MainReportActivity main = start(MainReportActivity.class, report).get();
        tap(sections(main), row);
        // The section list starts the items screen for a result, and the screen is built from that
        // intent.
        return start(ReportItemsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private static ListView items(ReportItemsActivity activity) {
        // The items fragment's list is read directly.
        return activity.frag.list;
    }

    private static ComboBox combo(ListView items, int row) {
        return (ComboBox) items.getChildAt(row).findViewById(R.id.comboBox1);
    }

    private static Spinner spinner(ListView items, int row) {
        return (Spinner) items.getChildAt(row).findViewById(R.id.spinner1);
    }

    @Test
    public void itemEditsAreSavedWhenLeavingTheSubsection() throws Exception {
        // Phone row 4 is Roof.
        ActivityController<ReportItemsActivity> screen = itemsScreen(newReport(), 4);
        ListView items = items(screen.get());
        assertEquals("Exterior > Roof", text(screen.get().frag.getView(), R.id.textView1));
        assertEquals("Gutters and downspouts", text(items.getChildAt(1), R.id.textView1));
        // Row 1 gets typed text and a ticked quick comment, and its own checkBox1 is ticked.
        combo(items, 1).getAutoCompleteTextView().setText("Leaves everywhere.");
        // the quick comment "Clogged" ticked in the combo's drop-down
        View clogged = combo(items, 1).getAutoCompleteTextView().getAdapter().getView(0, null, items);
        clogged.findViewById(R.id.checkBox1).performClick();
        items.getChildAt(1).findViewById(R.id.checkBox1).performClick();
        // the drop-down arrow of Shingles, whose first quick comment is the title "Condition"
        ((ViewGroup) combo(items, 0)).getChildAt(1).performClick();
        // Child 1 of the combo is the drop-down arrow. On Shingles, whose row 0 is the title,
        // adapter row 1 is ticked and the flag set to position 1.
        assertTrue(combo(items, 0).getAutoCompleteTextView().isPopupShowing());
        combo(items, 0).getAutoCompleteTextView().getAdapter().getView(1, null, items).findViewById(R.id.checkBox1).performClick();
        spinner(items, 0).setSelection(1);
        idle();
        // Nothing is written to the report before the screen is left.
        assertEquals("", item(0, 0, 1).getComment().getComment());

        // Back asks about completion. No lets the screen finish without marking it, and the pause
        // saves the rows.
        screen.get().onBackPressed();
        assertEquals("Do you wish to mark the section as complete?", shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.get().isFinishing());
        screen.pause();
        String comment = HtmlUtils.removeTags(item(0, 0, 1).getComment().getComment());
        assertTrue(comment, comment.startsWith("Leaves everywhere."));
        // The typed text comes first and the ticked quick comment's text is appended after it.
        assertTrue(comment, comment.endsWith("The gutters are clogged; clean them in the fall."));
        assertEquals("Moss is growing on the roof; clean it off.", HtmlUtils.removeTags(item(0, 0, 0).getComment().getComment()).trim());
        assertTrue(item(0, 0, 1).getSummarize());
        assertEquals(Report.FLAG_TYPE.FOLLOWUP, item(0, 0, 0).getFlag());
        // The subsection stays EMPTY because the answer was No.
        assertEquals(Report.SECTION_FLAG_TYPE.EMPTY, report().getSection(0).getSubSections().get(0).getFlag());
    }

    @Test
    public void flagSpinnerPositionsFollowTheFlagOrder() throws Exception {
        Intent report = newReport();
        flag(item(0, 0, 0), Report.FLAG_TYPE.REQUIRED);
        flag(item(0, 0, 1), Report.FLAG_TYPE.PICTURE);
        ActivityController<ReportItemsActivity> screen = itemsScreen(report, 4);
        ListView items = items(screen.get());
        // Five flag positions. REQUIRED shows at 4 and PICTURE at 2, while positions 3 and 0 save
        // as COMMENT and UNFLAGGED.
        assertEquals(5, spinner(items, 0).getCount());
        assertEquals(4, spinner(items, 0).getSelectedItemPosition());
        assertEquals(2, spinner(items, 1).getSelectedItemPosition());
        spinner(items, 0).setSelection(3);
        spinner(items, 1).setSelection(0);
        idle();
        screen.pause();
        assertEquals(Report.FLAG_TYPE.COMMENT, item(0, 0, 0).getFlag());
        assertEquals(Report.FLAG_TYPE.UNFLAGGED, item(0, 0, 1).getFlag());
    }

    private static void typeInDialog(String text) {
        // Types into the latest dialog's editText1, then presses Ok.
        type(dialog().findViewById(android.R.id.content), R.id.editText1, text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void templateItemsAndQuickCommentsAreEdited() throws Exception {
        // a template lists no extra parts: Roof is row 2
        ListView items = items(itemsScreen(openListed(".tmpl2.h2.db", true), 2).get());
        assertEquals(Report.REPORT_TYPE.TEMPLATE, report().getType());
        longPress(items, 0);
        choose("Edit name");
        AlertDialog item = dialog();
        ListView quick = (ListView) item.findViewById(R.id.listView1);
        // Shingles' item dialog lists its 2 quick comments in the template.
        assertEquals(2, quick.getCount());
        item.findViewById(R.id.button2).performClick();
        idle();
        // Ok on an empty label shows a toast and adds nothing, leaving 2.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Label is required", ShadowToast.getTextOfLatestToast());
        assertEquals(2, quick.getCount());
        item.findViewById(R.id.button2).performClick();
        idle();
        typeInDialog("Rusty");
        // Rusty is added and row 1 deleted, leaving 2 quick comments: the title Condition and
        // Rusty.
        longPress(quick, 1);
        choose("Delete quick comment");
        type(item.findViewById(android.R.id.content), R.id.editText1, "Roof shingles");
        item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Duplicating Gutters gives 3 rows, deleting the copy at row 2 gives 2, and Add item
        // Chimney brings the count back to 3.
        longPress(items, 1);
        choose("Duplicate");
        assertEquals(3, items.getCount());
        longPress(items, 2);
        choose("Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        longPress(items, 0);
        choose("Add item");
        typeInDialog("Chimney");

        assertEquals(3, items.getCount());
        assertEquals("Roof shingles", item(0, 0, 0).getName());
        assertEquals("Gutters and downspouts", item(0, 0, 1).getName());
        assertEquals("Chimney", item(0, 0, 2).getName());
        Report.QuickComments labels = item(0, 0, 0).getQuickComments();
        assertEquals(2, labels.size());
        assertEquals("Condition", labels.get(0).getName());
        assertEquals("Rusty", labels.get(1).getComment());
    }

    @Test
    public void aReportEditsItemNamesButNotQuickComments() throws Exception {
        ListView items = items(itemsScreen(newReport(), 4).get());
        longPress(items, 1);
        choose("Edit name");
        // In a report, the name dialog has neither the quick comment list nor its add button.
        assertNull(dialog().findViewById(R.id.listView1));
        assertNull(dialog().findViewById(R.id.button2));
        typeInDialog("Eavestroughs");
        assertEquals("Eavestroughs", item(0, 0, 1).getName());
        assertEquals("Eavestroughs", text(items.getChildAt(1), R.id.textView1));
    }

    @Test
    public void anItemOpenedFromItsMenuReturnsWhereTheItemScreenEnded() {
        ActivityController<ReportItemsActivity> screen = itemsScreen(newReport(), 4);
        longPress(items(screen.get()), 1);
        choose("Open");
        ShadowActivity.IntentForResult open = shadowOf(screen.get()).getNextStartedActivityForResult();
        // Open on row 1 passes ITEM_POSITION 1.
        assertEquals(1, open.intent.getIntExtra("ITEM_POSITION", -1));
        screen.pause().stop();
        // the item screen steps on from the subsection's last item to the next subsection
        Activity item = started(open.intent);
        // Menu item 2 is Next. From the subsection's last item it moves on, and the item screen's
        // result is handed back to the list.
        shadowOf(item).clickMenuItem(2);
        item.finish();
        shadowOf(screen.get()).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        screen.restart().resume();
        idle();
        // The list must now show the subsection where the item screen ended.
        assertEquals("Exterior > Walls and siding", text(screen.get().frag.getView(), R.id.textView1));
    }

    private static void sectionCommand(ListView list, String row, String command) {
        longPress(list, row(list, row));
        choose(command);
    }

    /**
     * Runs a command whose background task ends only after the list was laid out once more, moved
     * down a pixel as when a view above it changes (a layout with no measure pass).
     */
    private static void layoutDuringTask(ListView list, Runnable command) {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks started by the command are collected instead of run. The executor is restored
        // before the first one runs, so tasks it starts run in place.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        command.run();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tasks.get(0).run();
        // The list is laid out one pixel lower with no measure pass before idling delivers the
        // task's result.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        idle();
    }

    private static String names(Report.Sections sections) throws Exception {
        StringBuilder names = new StringBuilder();
        for (Report.Section section : sections) {
            names.append(section.getName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void sectionCommandsChangeTheReportSections() throws Exception {
        MainReportActivity activity = start(MainReportActivity.class, newReport()).get();
        ExpandableListView list = sections(activity);
        // Traced: Roof is duplicated, Walls and siding moved above the copy, the copy renamed and
        // Garage added under Exterior, giving Roof, Walls and siding, Roof (north), Garage.
        sectionCommand(list, "Roof", "Duplicate");
        sectionCommand(list, "Walls and siding", "Move up");
        // The row after Walls and siding is now the copy of Roof.
        longPress(list, row(list, "Walls and siding") + 1);
        choose("Edit name");
        typeInDialog("Roof (north)");
        sectionCommand(list, "Exterior", "Add section");
        // Ok with no name shows a toast and adds nothing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
        // radio1 is ticked so that Garage ends up among Exterior's subsections, as the names below
        // show.
        sectionCommand(list, "Exterior", "Add section");
        ((RadioButton) dialog().findViewById(R.id.radio1)).setChecked(true);
        typeInDialog("Garage");
        layoutDuringTask(list, () -> sectionCommand(list, "Seasonal maintenance", "Duplicate"));
        // The copy is second to last, just above the original Seasonal maintenance.
        assertEquals("Seasonal maintenance", rowText(list, list.getCount() - 2));
        layoutDuringTask(list, () -> {
            sectionCommand(list, "Seasonal maintenance", "Delete");
            press(DialogInterface.BUTTON_POSITIVE);
        });
        // Both copies of the page section are deleted, leaving Exterior and Interior.
        sectionCommand(list, "Seasonal maintenance", "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        sectionCommand(list, "Interior", "Move down");
        // Interior is the last section, so Move down only shows a toast.
        assertEquals("You are at the end of the report sections", ShadowToast.getTextOfLatestToast());

        assertEquals("Exterior;Interior;", names(report().getSections()));
        assertEquals("Roof;Walls and siding;Roof (north);Garage;", names(report().getSection(0).getSubSections()));
        assertEquals("Garage", rowText(list, row(list, "Interior") - 1));
        sectionCommand(list, "Garage", "Open");
        // Garage opens as subsection 3 of Exterior.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("SUBSECTION_POSITION", -1));
    }

    @Test
    @Config(qualifiers = "large")
    public void nextMarksTheSectionCompletedAndTheHintShowsItsArticle() throws Exception {
        Intent report = newReport();
        // a hint with a picture for Interior, written into the report's own library
        Bitmap dot = Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888);
        // A 24 by 12 red PNG, embedded as a base64 data URI in the article's HTML.
        dot.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        Library library = new Library();
        // The report's own library is opened at the report file's path.
        library.open(report.getStringExtra("RESULT_REPORT_PATH"));
        Library.Article article = library.getRootSection().getArticles().add("Wiring", "<p>Check the panel.</p><img src=\"data:image/png;base64,"
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\">");
        library.close();
        // prop_helphints holds the article UUIDs for section 1, Interior.
        report().getSection(1).putObject("prop_helphints", new Object[]{article.getUuid()});
        report().getSection(1).save();

        MainReportActivity activity = start(MainReportActivity.class, report).get();
        ExpandableListView list = sections(activity);
        // Large-screen row 3 is Roof, shown beside the list.
        tap(list, 3);
        combo(((ReportItemsFragment) placeholder(activity)).list, 0).getAutoCompleteTextView().setText("Curling at the edges.");
        // Exterior has no hint, so the hint menu is hidden.
        assertFalse(activity.hintMenu.isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_nav_next);
        assertEquals("Do you wish to mark the section as complete?", shadowOf(dialog()).getMessage());
        // Yes marks Roof COMPLETED and saves the typed comment before the move.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Exterior > Walls and siding", text(placeholderView(activity), R.id.textView1));
        assertEquals(Report.SECTION_FLAG_TYPE.COMPLETED, report().getSection(0).getSubSections().get(0).getFlag());
        assertEquals("Curling at the edges.", HtmlUtils.removeTags(item(0, 0, 0).getComment().getComment()));
        shadowOf(activity).clickMenuItem(R.id.menu_nav_next);
        assertEquals("Interior > Plumbing", text(placeholderView(activity), R.id.textView1));
        shadowOf(activity).clickMenuItem(R.id.menu_nav_prev);
        assertEquals("Exterior > Walls and siding", text(placeholderView(activity), R.id.textView1));

        // Row 6 is Plumbing in Interior, which has the hint.
        tap(list, 6);
        assertTrue(activity.hintMenu.isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_report_helpfulhint);
        TextView shown = (TextView) started(nextStarted()).findViewById(R.id.bunch_of_text);
        assertTrue(shown.getText().toString().startsWith("Check the panel."));
        ImageSpan[] images = ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // The single image span is 24 wide, taken from the embedded picture.
        assertEquals(24, images[0].getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theTappedItemsHintOpensInTheItemsScreen() {
        ReportItemsActivity plumbing = itemsScreen(newReport(), 8).get();
        ListView items = items(plumbing);
        longPress(items, 1);
        // A long press with its dialog cancelled leaves the help item hidden; tapping row 0 shows
        // it.
        dialog().cancel();
        assertFalse(plumbing.helpMenu.isVisible());
        tap(items, 0);
        assertTrue(plumbing.helpMenu.isVisible());
        // Menu id 5 opens the helpful hint.
        shadowOf(plumbing).clickMenuItem(5);
        TextView shown = (TextView) started(nextStarted()).findViewById(R.id.bunch_of_text);
        assertTrue(shown.getText().toString().startsWith("Once a year, turn off the heater"));
    }

    @Test
    public void overviewAndPageTextsAreSavedWhenLeaving() throws Exception {
        ExpandableListView list = sections(start(MainReportActivity.class, newReport()).get());
        // Phone row 3 is Exterior's Overview.
        tap(list, 3);
        ActivityController<ReportOverviewActivity> overview = start(ReportOverviewActivity.class, nextStarted());
        assertEquals(1, shown(overview.recreate()));
        View view = overview.get().findViewById(android.R.id.content);
        assertEquals("Exterior", text(view, R.id.textView1));
        assertEquals("The outside of the house: roof, walls and grounds.", text(view, R.id.editText1).trim());
        type(view, R.id.editText1, "Roof, walls, grounds and fences.");
        type(view, R.id.editText3, "See the photos.");
        overview.pause();
        Report.Pages exterior = report().getSection(0).getPages();
        // editText1 goes to the HEADER page and editText3 to the SIDEBAR page.
        assertEquals("Roof, walls, grounds and fences.", HtmlUtils.removeTags(exterior.get(Report.PAGE_TYPE.HEADER).getText()));
        assertEquals("See the photos.", HtmlUtils.removeTags(exterior.get(Report.PAGE_TYPE.SIDEBAR).getText()));

        tap(list, 11);
        ActivityController<ReportPageActivity> page = start(ReportPageActivity.class, nextStarted());
        assertEquals(1, shown(page.recreate()));
        view = page.get().findViewById(android.R.id.content);
        assertEquals("Seasonal maintenance", text(view, R.id.textView1));
        type(view, R.id.editText1, "Spring: check the roof.");
        page.pause();
        // The page section is section 2, and its text goes to the PAGE page.
        assertEquals("Spring: check the roof.", HtmlUtils.removeTags(report().getSection(2).getPages().get(Report.PAGE_TYPE.PAGE).getText()));
    }

    /** Opens a list screen from the report's menu, checks its rows, taps one: the UUID it opens. */
    private static UUID listScreen(MainReportActivity main, int menu, int tapped, String... rows) {
        shadowOf(main).clickMenuItem(menu);
        ListView list = ((ListActivity) started(nextStarted())).getListView();
        // Row 0 is a header, so the count is one more than the rows and their labels start at
        // index 1.
        assertEquals(rows.length + 1, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(list.getAdapter().getView(i + 1, null, list), R.id.textView1));
        }
        tap(list, tapped);
        Intent item = nextStarted();
        assertEquals(ReportItemActivity.class, shadowOf(item).getIntentClass());
        // The item screen is opened by a UUID extra.
        return ((ParcelUuid) item.getParcelableExtra("UUID")).getUuid();
    }

    @Test
    public void flaggedRequiredAndSummaryListsHoldExactlyThoseItems() throws Exception {
        Intent report = newReport();
        flag(item(0, 0, 1), Report.FLAG_TYPE.FOLLOWUP);
        flag(item(1, 2, 1), Report.FLAG_TYPE.COMMENT);
        item(0, 1, 0).setSummarize(true);
        item(0, 1, 0).save();
        MainReportActivity main = start(MainReportActivity.class, report).get();
        // Flagged rows: the FOLLOWUP gutters and the COMMENT thermostat. Required rows: the
        // template's REQUIRED items. Summary rows: Siding.
        assertEquals(item(1, 2, 1).getUUID(), listScreen(main, R.id.menu_flagged_items, 2, "Gutters and downspouts", "Thermostat"));
        assertEquals(item(1, 0, 0).getUUID(), listScreen(main, R.id.menu_required_items, 2, "Shingles", "Water heater", "Smoke and CO detectors"));
        assertEquals(item(0, 1, 0).getUUID(), listScreen(main, R.id.menu_view_summary, 1, "Siding"));
    }

    @Test
    public void aLogoPickedWhileTheSettingsScreenWasRecreatedIsStored() throws Exception {
        ActivityController<AppPreferencesActivity> settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup();
        // Clicking the logo preference starts an image pick for a result.
        settings.get().findPreference("company.logo").performClick(settings.get().getPreferenceScreen());
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // Recreation done by hand: state saved, screen destroyed, new screen created and restored
        // from that state.
        settings.saveInstanceState(state).pause().stop().destroy();
        settings = Robolectric.buildActivity(AppPreferencesActivity.class).create(state).start().restoreInstanceState(state).postCreate(state);
        // the picked image comes back before the recreated screen resumes
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("logo.png", 30, 20)));
        settings.resume();
        // The logo must be stored in the product's preferences.
        assertNotNull(new InspectorOptions(RuntimeEnvironment.getApplication().getSharedPreferences(InspectorUtils.getProduct(), 0)).getLogoBitmap());
    }

    @Test
    public void personalNotesTypedBeforeTheItemScreenIsRecreatedAreSaved() throws Exception {
        ActivityController<ReportItemsActivity> roof = itemsScreen(newReport(), 4);
        tap(items(roof.get()), 0);
        // Tapping Shingles starts the item editor for a result.
        ActivityController<ReportItemActivity> item = start(ReportItemActivity.class, shadowOf(roof.get()).getNextStartedActivityForResult().intent);
        item.get().findViewById(R.id.imageButton3).performClick();
        idle();
        type(dialog().findViewById(android.R.id.content), R.id.editText1, "Ask the owner how old the roof is.");
        // The notes dialog stays open across the recreation, and its Ok is pressed afterwards.
        item.recreate();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ask the owner how old the roof is.", report().getNotes(item(0, 0, 0).getUUID()).get(0).getNote());
    }

    private static boolean pdfHintShown() {
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // The toast has a custom view group whose child 1 holds the hint text.
        return toast != null && toast.getView() instanceof ViewGroup && ((TextView) ((ViewGroup) toast.getView()).getChildAt(1))
                .getText().toString().equals("Tap the PDF icon to produce the report PDF");
    }

    @Test
    public void theReportPdfIsProducedFromTheMenu() throws Exception {
        Intent report = newReport();
        String name = new File(report.getStringExtra("RESULT_REPORT_PATH")).getName().replace(".rpt2.h2.db", ".pdf");
        flag(item(0, 0, 1), Report.FLAG_TYPE.FOLLOWUP);
        MainReportActivity main = start(MainReportActivity.class, report).get();
        assertTrue(pdfHintShown());

        shadowOf(main).clickMenuItem(R.id.menu_pdf);
        // The count of flagged items comes from the one FOLLOWUP item.
        assertEquals("There are 1 Flagged Items.\nDo you still wish to build the PDF?", shadowOf(dialog()).getMessage());
        // the product has NoRequiredCheck: no question about required items comes next
        press(DialogInterface.BUTTON_POSITIVE);
        // the progress dialog was asked for (Robolectric's showDialog builds dialogs with the
        // one-argument onCreateDialog, which this activity leaves alone)
        assertEquals(Integer.valueOf(main.PDF_PROGRESS_DIALOG), shadowOf(main).getLastShownDialogId());
        assertEquals("PDF Built", ShadowToast.getTextOfLatestToast());
        // The PDF is named after the report file, with .pdf in place of .rpt2.h2.db.
        File pdf = new File(InspectorUtils.getStoragePath(main), name);
        assertTrue(pdf.getPath(), pdf.length() > 0);

        // The toasts are cleared, and opening the same report again after the PDF was built must
        // show no hint.
        ShadowToast.reset();
        start(MainReportActivity.class, report);
        assertFalse(pdfHintShown());
    }
}
