/*
 * Robolectric tests drive the item editor and the item list screens against a report made from the
 * bundled template, which each test creates first and closes afterwards through the shared
 * report-service singleton. A test opens a screen with an intent carrying section, subsection and
 * item positions. It acts on that screen's views, menus and dialogs, then reads the item back
 * through the handler to see what was stored. A screen started for a result is imitated by pausing
 * and stopping the editor, then restarting it with the result before it resumes. Background tasks
 * run on a real executor, so helpers can block the executor queue, poll the main looper, or wait
 * for queued tasks before the report closes.
 */
package com.dalvotro.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalvotro.android.widget.ComboBox;
import com.dalvotro.drawing.DrawingActivity;
import com.dalvotro.home_maintenance.ConfigureProduct;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.AbstractBitmap;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;
import com.dalvotro.shared.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.polidea.treeview.TreeViewList;

/**
 * The item editor (ReportItemActivity with its Item and Photos tabs) on a report made from the
 * bundled template, started with the intent the item list builds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemEditorTest {

    /**
     * The screens under test and the assertions use this one instance, so both see the same open
     * report.
     */
    private final ReportServiceHandler handler = ReportServiceHandler.getInstance();
    private Context context;
    private File reportFile;

    @Before
    public void newReportAsTheMainScreenMakesIt() {
        // The launcher is set up first, as the main screen would be, before the template and
        // report paths are resolved from the application context.
        Robolectric.buildActivity(MainActivity.class).setup();
        context = RuntimeEnvironment.getApplication();
        File template = new File(InspectorUtils.getInternalStoragePath(context), "home_maintenance.tmpl2.h2.db");
        reportFile = new File(InspectorUtils.getStoragePath(context), "house.rpt2.h2.db");
        // The test stops here if the handler reports that no report could be made from the
        // template.
        assertTrue(handler.newReport(template, reportFile, 1));
    }

    @After
    public void closeReport() throws Exception {
        // drain runs first so the tasks the test queued, such as picture loading, finish before
        // the handler closes the report.
        drain();
        handler.close();
    }

    /** Holds the background tasks queued after it until the latch opens. */
    private static CountDownLatch hold() {
        // AsyncTask.execute uses the default serial executor, so this blocking task holds back
        // every task queued after it until countDown is called.
        final CountDownLatch latch = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The timed wait bounds the hold: if a test never counts down, the queue
                    // resumes after ten seconds instead of hanging, and an interrupt also ends it.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        return latch;
    }

    /** Waits for the background tasks queued so far (pictures loading) before the report closes. */
    private static void drain() throws Exception {
        // An empty task on the serial executor completes only after every task queued before it;
        // get blocks the test until then and throws a TimeoutException after ten seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }

    private Intent itemIntent(int section, int subsection, int item) {
        // The positions index the report's sections, a section's subsections and a subsection's
        // items, in the same way item() reads them.
        Intent i = new Intent(Intent.ACTION_VIEW, null, context, ReportItemActivity.class);
        i.putExtra("SECTION_POSITION", section);
        i.putExtra("SUBSECTION_POSITION", subsection);
        i.putExtra("ITEM_POSITION", item);
        return i;
    }

    private ActivityController<ReportItemActivity> open(int section, int subsection, int item) {
        // setup runs create, start, postCreate, resume and visible. Idling the looper afterwards
        // runs work posted during setup before the test reads any view.
        ActivityController<ReportItemActivity> c = Robolectric.buildActivity(ReportItemActivity.class, itemIntent(section, subsection, item)).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private Report.Item item(int section, int subsection, int item) throws Exception {
        // Reads the item from the handler's current report, so the result shows what the screens
        // have saved, not what their views show.
        return handler.getReport().getSection(section).getSubSections().get(subsection).getItems().get(item);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(TreeViewList tree, int position) {
        // The row view is built from the adapter rather than taken from the tree's children, so a
        // click works even before the tree has laid out its rows.
        ListAdapter adapter = tree.getAdapter();
        tree.performItemClick(adapter.getView(position, null, tree), position, adapter.getItemId(position));
    }

    private static RoboMenu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        // A fresh RoboMenu filled through onCreatePanelMenu holds the items the options menu would
        // hold, so a test can check visibility and select items by id.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static void select(Activity a, RoboMenu menu, int id) {
        // Selection goes through onMenuItemSelected, the path the framework takes for
        // options-panel items. The looper then idles so posted work runs.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Background tasks run on a real executor: idles the main looper until the condition holds. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 2000 times at 10 ms, about twenty seconds, and idles the looper each round
        // so results posted by background tasks reach the views. The final assert fails the test
        // if the condition is still false.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private File image(String name, int left, int right, int width, int height) throws Exception {
        // The left half takes one colour and columns from width/2 on take the other; for width 40,
        // columns 20 to 39 get the right colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A name ending in png gives a lossless PNG and any other name a JPEG at quality 100,
        // whose colours may shift a little; assertColour's tolerance allows for that.
        bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    private static Bitmap decode(File file) throws Exception {
        // decodeStream returns null for a file it cannot decode, and the stream is closed in
        // either case.
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            return android.graphics.BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static void assertColour(int expected, int actual) {
        // Each of red, green and blue must differ by less than 40, and alpha is ignored. Expected
        // pure blue against an actual (10, 12, 240) passes, since 10, 12 and 15 are all under 40.
        // On failure the message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static Bitmap picture(Report.Pictures pictures, int index) throws Exception {
        // getNativeImg yields the platform Bitmap of the picture at that index of the comment's
        // pictures.
        return pictures.get(index).getImage().getNativeImg();
    }

    private static void showTab(ReportItemActivity a, String tag) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        ShadowLooper.idleMainLooper();
    }

    /** The activity started for a result covers the editor, which pauses and stops. */
    private static Intent away(ActivityController<?> c) {
        // Takes the intent the editor last started for a result. Pausing and stopping then imitate
        // the started screen covering the editor.
        Intent request = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.pause().stop();
        return request;
    }

    /** The editor comes back: restart, the result, resume. */
    private static void back(ActivityController<?> c, Intent request, Intent result) {
        // The order restart, result, resume matches a returning activity, where onActivityResult
        // arrives before onResume.
        c.restart();
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, result);
        c.resume();
        ShadowLooper.idleMainLooper();
    }

    /** The photo tab's gallery button, answered with a real image file. */
    private void addFromGallery(ActivityController<ReportItemActivity> c, int colour) throws Exception {
        // The photos tab must be showing, because imageButton2 is the gallery button there.
        c.get().findViewById(R.id.imageButton2).performClick();
        Intent pick = away(c);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick answers with a 40 by 30 PNG in a single colour, so the stored picture can later
        // be recognised by its size and colour.
        back(c, pick, new Intent().setData(Uri.fromFile(image("pick.png", colour, colour, 40, 30))));
    }

    /** The pictures of the item's comment, read again from the report file. */
    private Report.Pictures pictures(UUID item) throws Exception {
        // findItem looks the item up by UUID, so the result stays right after rows move.
        return handler.getReport().findItem(item).getComment().getPictures();
    }

    // job 1: the Item tab shows the item, several comments as a list, and saves comment, flag and summary
    @Test
    public void itemTabSavesTheCommentFlagAndSummary() throws Exception {
        // Before the editor opens, item (0,0,1) gets a saved first comment and an unsaved second
        // comment that carries one picture.
        Report.Item gutters = item(0, 0, 1);
        gutters.getComment().setComment("Leaves in the gutters.");
        gutters.getComment().save();
        Report.Comment second = handler.getReport().new Comment();
        second.setComment("Downspout loose.");
        gutters.getComments().add(second);
        second.getPictures().add(new AbstractBitmap(decode(image("p.png", Color.RED, Color.RED, 20, 20))));

        ActivityController<ReportItemActivity> c = open(0, 0, 1);
        ReportItemActivity a = c.get();
        assertEquals("Exterior > Roof > Gutters and downspouts", text(a, R.id.textView1));
        // Both comments must appear in order, separated by whitespace that includes a newline;
        // (?s) lets .* cross line breaks.
        assertTrue(text(a, R.id.editText1).matches("(?s).*Leaves in the gutters\\.\\s*\\n.*Downspout loose\\..*"));
        // imageButton2 is expected hidden here, while the speech test turns on the microphone
        // feature before it taps that button.
        assertEquals(View.GONE, a.findViewById(R.id.imageButton2).getVisibility());

        ((EditText) a.findViewById(R.id.editText1)).setText("Clean the gutters.");
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(1);
        // Spinner position 1 and the ticked checkBox1 are expected to come back as the FOLLOWUP
        // flag and the summary mark.
        a.findViewById(R.id.checkBox1).performClick();
        ShadowLooper.idleMainLooper();
        // Pausing the editor is what saves it; the lines below read the item back from the report.
        c.pause();

        Report.Item saved = item(0, 0, 1);
        assertEquals(Report.FLAG_TYPE.FOLLOWUP, saved.getFlag());
        assertTrue(saved.getSummarize());
        assertTrue(saved.getComment().getComment(), saved.getComment().getComment().contains("Clean the gutters."));
        // the editor's text is the item's one comment now: it is shown again as saved, with the picture
        assertEquals("Clean the gutters.", text(open(0, 0, 1).get(), R.id.editText1).trim());
        // The picture is counted by the item's UUID: after the save, the item's one comment still
        // holds one picture.
        assertEquals(1, pictures(saved.getUUID()).size());
    }

    // job 1: with a microphone the spoken words are added to the saved comment
    @Test
    public void spokenCommentIsSaved() throws Exception {
        // With the microphone feature present, imageButton2 on the Item tab starts speech
        // recognition.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ActivityController<ReportItemActivity> c = open(0, 0, 0);
        ReportItemActivity a = c.get();
        ((EditText) a.findViewById(R.id.editText1)).setText("Curled tabs.");
        a.findViewById(R.id.imageButton2).performClick();
        Intent speech = away(c);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // RESULT_OK with EXTRA_RESULTS holding a single phrase imitates the recognizer's answer.
        back(c, speech, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("moss on the north side"))));

        assertTrue(text(a, R.id.editText1).matches("(?s)Curled tabs\\.[\\s\\u00a0]+moss on the north side\\s*"));
        // The comment is read back with no pause, so it must already be stored by the time the
        // result has been handled.
        String saved = handler.getReport().findItem(item(0, 0, 0).getUUID()).getComment().getComment();
        assertTrue(saved, saved.matches("(?s).*Curled tabs\\..*moss on the north side.*"));
    }

    // job 1: the quick comment tree dialog of the Item tab; a TITLE expands to its children
    @Test
    public void quickCommentFromTheTreeIsAddedToTheComment() throws Exception {
        ActivityController<ReportItemActivity> c = open(0, 0, 0);
        ReportItemActivity a = c.get();
        // imageButton1 on the Item tab opens the quick comment tree in a dialog.
        a.findViewById(R.id.imageButton1).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TreeViewList tree = (TreeViewList) dialog.findViewById(R.id.mainTreeView);
        // Traced counts: 5 visible rows; clicking row 0, a TITLE, leaves 2 rows, and clicking it
        // again gives 5. Clicking row 2 then closes the dialog and adds its comment's text.
        assertEquals(5, tree.getAdapter().getCount());
        click(tree, 0);
        assertEquals(2, tree.getAdapter().getCount());
        click(tree, 0);
        assertEquals(5, tree.getAdapter().getCount());
        click(tree, 2);
        assertFalse(dialog.isShowing());
        assertTrue(text(a, R.id.editText1).contains("The shingles are worn; plan to replace them within five years."));
        // The pause saves the editor, so the quick comment's text reaches the stored comment.
        c.pause();
        assertTrue(item(0, 0, 0).getComment().getComment().contains("plan to replace them"));
    }

    // job 1: the quick comment combo of the item list: a TITLE opens its children, a comment row toggles its text
    @Test
    public void quickCommentsFromTheComboAreAddedToTheComment() throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW, null, context, ReportItemsActivity.class);
        i.putExtra("SECTION_POSITION", 0);
        i.putExtra("SUBSECTION_POSITION", 0);
        // The Exterior > Roof items screen; its first row's combo lists the quick comments of the
        // first item.
        ReportItemsActivity list = Robolectric.buildActivity(ReportItemsActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        ListView lv = (ListView) list.findViewById(R.id.listView1);
        ComboBox combo = (ComboBox) lv.getChildAt(0).findViewById(R.id.comboBox1);
        ListAdapter quickComments = combo.getAutoCompleteTextView().getAdapter();

        // Adapter row 0 is a TITLE, and clicking it opens a tree dialog of 3 rows whose row 2 is a
        // comment.
        quickComments.getView(0, null, lv).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TreeViewList tree = (TreeViewList) dialog.findViewById(R.id.mainTreeView);
        assertEquals(3, tree.getAdapter().getCount());
        click(tree, 2);
        assertFalse(dialog.isShowing());
        assertTrue(combo.getText().contains("Some shingles are missing"));

        // Row 1's checkbox starts unticked. Ticking it adds its text next to the text added from
        // the tree, and a newly built row 1 shows it ticked.
        CheckBox moss = (CheckBox) quickComments.getView(1, null, lv).findViewById(R.id.checkBox1);
        assertFalse(moss.isChecked());
        moss.performClick();
        assertTrue(combo.getText().contains("Some shingles are missing"));
        assertTrue(combo.getText().contains("Moss is growing on the roof"));
        assertTrue(((CheckBox) quickComments.getView(1, null, lv).findViewById(R.id.checkBox1)).isChecked());
    }

    // job 1: an item opened from the Required list (by UUID) shows its helpful hint from the Help menu
    @Test
    public void helpfulHintOpens() throws Exception {
        // Row 2 of the Required list is clicked, and the editor is then built from the intent the
        // list started.
        ReportItemsRequiredActivity required = Robolectric.buildActivity(ReportItemsRequiredActivity.class).setup().get();
        ListView lv = required.getListView();
        lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, lv.getAdapter().getItemId(2));
        ReportItemActivity a = Robolectric.buildActivity(ReportItemActivity.class, shadowOf(required).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Interior > Plumbing > Water heater", text(a, R.id.textView1));
        RoboMenu menu = menu(a);
        // The menu holds one item, id 5, for the helpful hint. It is visible for the water heater
        // and hidden for the gutters item checked at the end.
        assertEquals(1, menu.size());
        assertTrue(menu.findItem(5).isVisible());
        select(a, menu, 5);
        Intent hint = shadowOf(a).getNextStartedActivity();
        HelpfulHintActivity help = Robolectric.buildActivity(HelpfulHintActivity.class, hint).setup().get();
        assertTrue(text(help, R.id.bunch_of_text).contains("flush the tank until the water runs clear"));
        assertFalse(menu(open(0, 0, 1).get()).findItem(5).isVisible());
    }

    // job 1: the Flagged list's header row opens no item
    @Test
    public void flaggedListHeaderOpensNothing() throws Exception {
        ReportItemsFlaggedActivity flagged = Robolectric.buildActivity(ReportItemsFlaggedActivity.class).setup().get();
        ListView lv = flagged.getListView();
        // Row 0 is the header, so no activity is started and getNextStartedActivity returns null.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        assertNull(shadowOf(flagged).getNextStartedActivity());
    }

    private AlertDialog openNotes(ReportItemActivity a) {
        // imageButton3 on the Item tab opens the personal notes dialog; the latest alert dialog is
        // returned.
        a.findViewById(R.id.imageButton3).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // job 2: the personal notes dialog saves the note and shows it again; an empty note is saved empty
    @Test
    public void personalNoteIsSavedAndShownAgain() throws Exception {
        ReportItemActivity a = open(0, 0, 0).get();
        UUID uuid = item(0, 0, 0).getUUID();
        AlertDialog notes = openNotes(a);
        ((EditText) notes.findViewById(R.id.editText1)).setText("Ask the owner how old the roof is.");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ask the owner how old the roof is.", handler.getReport().getNotes(uuid).get(0).getNote());

        // The dialog shows the saved note again. Clearing it and saving keeps exactly one note
        // with empty text, rather than removing it or adding a second one.
        notes = openNotes(a);
        EditText field = (EditText) notes.findViewById(R.id.editText1);
        assertEquals("Ask the owner how old the roof is.", field.getText().toString());
        field.setText("");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, handler.getReport().getNotes(uuid).size());
        assertEquals("", handler.getReport().getNotes(uuid).get(0).getNote());
    }

    // job 3: pictures from the gallery and the camera, shown in the pager, kept in the report and printed
    @Test
    public void picturesFromGalleryAndCameraAreKeptAndPrinted() throws Exception {
        // The camera feature, the storage permission and mounted external storage are set up so
        // the camera button starts a capture with an output file.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ReportItemActivity> c = open(0, 0, 0);
        ReportItemActivity a = c.get();
        showTab(a, "photos");
        addFromGallery(c, Color.BLUE);
        // The pager label reads current of total, so after one pick it is "1 of 1".
        assertEquals("1 of 1", text(a, R.id.textView1));

        a.findViewById(R.id.imageButton1).performClick();
        Intent camera = away(c);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent carries EXTRA_OUTPUT. The test writes a 60 by 40 JPEG to that path,
        // as a camera would, and returns with no data intent.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(image("shot.jpg", Color.RED, Color.RED, 60, 40).renameTo(photo));
        back(c, camera, null);
        assertEquals("1 of 2", text(a, R.id.textView1));
        // The shot's file must still exist at the output path after it has been added.
        assertTrue(photo.exists());
        addFromGallery(c, Color.YELLOW); // a gallery pick after a camera shot
        assertEquals("1 of 3", text(a, R.id.textView1));

        a.findViewById(R.id.imageButton3).performClick(); // a new sketch
        Intent sketch = away(c);
        assertEquals(DrawingActivity.class.getName(), sketch.getComponent().getClassName());
        // Blocking the executor keeps the sketch's storing task queued until the editor has
        // resumed. countDown releases it, and waitFor polls until a fourth picture is counted.
        CountDownLatch slow = hold(); // the sketch is stored after the editor has resumed
        back(c, sketch, new Intent(sketch).setData(Uri.fromFile(image("sketch.png", Color.GREEN, Color.GREEN, 30, 30))));
        slow.countDown();
        waitFor(() -> text(a, R.id.textView1).equals("1 of 4"));
        // The editor is destroyed, queued tasks are drained and the report is reopened from its
        // file, so the checks below read stored data.
        c.pause().stop().destroy();
        drain();
        handler.close();
        assertTrue(handler.open(reportFile));
        ReportItemActivity again = open(0, 0, 0).get();
        showTab(again, "photos");
        assertEquals("1 of 4", text(again, R.id.textView1));
        Report.Pictures pictures = item(0, 0, 0).getComment().getPictures();
        assertColour(Color.BLUE, picture(pictures, 0).getPixel(5, 5));
        // Picture 1 is the camera shot, recognised by its width of 60; pictures 0 and 2 are
        // recognised by their colours.
        assertEquals(60, picture(pictures, 1).getWidth());
        assertColour(Color.YELLOW, picture(pictures, 2).getPixel(5, 5));

        // The report maker writes house.pdf beside the report file, and PDFBox then reads its page
        // resources.
        new ConfigureProduct().getReportMaker(context).doReport();
        PDDocument pdf = PDDocument.load(new File(InspectorUtils.getStoragePath(context), "house.pdf"));
        java.util.Set<String> images = new java.util.TreeSet<String>();
        for (PDPage page : pdf.getPages()) {
            for (COSName name : page.getResources().getXObjectNames()) {
                PDImageXObject image = (PDImageXObject) page.getResources().getXObject(name);
                // A TreeSet of "width x height" strings is sorted and holds each size once,
                // whatever the page order.
                images.add(image.getWidth() + "x" + image.getHeight());
            }
        }
        pdf.close();
        // Three sizes: 30x30 for the sketch, 40x30 shared by the blue and yellow gallery picks,
        // and 60x40 for the camera shot.
        assertEquals("[30x30, 40x30, 60x40]", images.toString());
    }

    private void pictureCommand(ReportItemActivity a, int position, int command) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.imagePager1);
        // The pager is moved first so that the page holding that picture's view is built.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        UUID uuid = ((PicturePagerAdapter) pager.getAdapter()).getPictureUUID(position);
        // Page views are tagged with their picture's UUID. The long click opens a command list,
        // and clickOnItem picks a command by its index.
        pager.findViewWithTag(uuid).performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(command);
        ShadowLooper.idleMainLooper();
    }

    // job 3 and the pager order: flip, rotate, delete and draw keep the pictures in their order
    @Test
    public void pictureCommandsChangeThePictureInPlace() throws Exception {
        // Three pictures go into the first item before the editor opens: 40 by 30 red on the left
        // and blue on the right, then green, then yellow.
        Report.Pictures pictures = item(0, 0, 0).getComment().getPictures();
        Bitmap halves = decode(image("halves.png", Color.RED, Color.BLUE, 40, 30));
        UUID first = pictures.add(new AbstractBitmap(halves)).getUUID();
        pictures.add(new AbstractBitmap(decode(image("g.png", Color.GREEN, Color.GREEN, 20, 20))));
        UUID third = pictures.add(new AbstractBitmap(decode(image("y.png", Color.YELLOW, Color.YELLOW, 20, 20)))).getUUID();

        ActivityController<ReportItemActivity> c = open(0, 0, 0);
        ReportItemActivity a = c.get();
        showTab(a, "photos");
        assertEquals("1 of 3", text(a, R.id.textView1));
        UUID shingles = item(0, 0, 0).getUUID();
        pictureCommand(a, 0, 2); // flip
        // After the flip, the top-left pixel, which was red, is blue.
        assertColour(Color.BLUE, picture(pictures(shingles), 0).getPixel(2, 2));
        pictureCommand(a, 0, 1); // rotate
        // Rotation swaps the sides: 40 by 30 becomes 30 by 40.
        assertEquals(30, picture(pictures(shingles), 0).getWidth());
        assertEquals(40, picture(pictures(shingles), 0).getHeight());

        // Deleting position 1 removes the green picture, leaving the first and third pictures in
        // their order.
        pictureCommand(a, 1, 3); // delete
        PicturePagerAdapter adapter = (PicturePagerAdapter) ((ViewPager) a.findViewById(R.id.imagePager1)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(first, third), Arrays.asList(adapter.getPictureUUID(0), adapter.getPictureUUID(1)));
        assertEquals("1 of 2", text(a, R.id.textView1));

        pictureCommand(a, 1, 0); // draw on it
        Intent draw = away(c);
        assertEquals(DrawingActivity.class.getName(), draw.getComponent().getClassName());
        // The drawing intent's data names a file that holds the yellow picture. Replacing that
        // file with a magenta one imitates a drawing.
        File drawn = new File(draw.getData().getPath());
        assertColour(Color.YELLOW, decode(drawn).getPixel(1, 1));
        assertTrue(image("drawn.png", Color.MAGENTA, Color.MAGENTA, 20, 20).renameTo(drawn));
        back(c, draw, new Intent(draw));
        assertEquals("1 of 2", text(a, R.id.textView1)); // the deleted picture stays deleted when the editor resumes
        // Magenta has green 0 and yellow has green 255, so green below 60 shows the drawn picture
        // has been stored by its background task.
        waitFor(() -> Color.green(picture(pictures(shingles), 1).getPixel(1, 1)) < 60);
        assertColour(Color.MAGENTA, picture(pictures(shingles), 1).getPixel(1, 1));
        pictures = pictures(shingles);
        // The report still keeps the pictures in the order first, third after the drawing.
        assertEquals(Arrays.asList(first, third), Arrays.asList(pictures.get(0).getUUID(), pictures.get(1).getUUID()));
        adapter = (PicturePagerAdapter) ((ViewPager) a.findViewById(R.id.imagePager1)).getAdapter();
        assertEquals(Arrays.asList(first, third), Arrays.asList(adapter.getPictureUUID(0), adapter.getPictureUUID(1)));
    }

    // the current tab and the item survive a re-creation of the editor
    @Test
    public void tabAndItemSurviveRecreation() throws Exception {
        ActivityController<ReportItemActivity> c = open(0, 0, 1);
        showTab(c.get(), "photos");
        // recreate saves instance state, destroys the activity and builds a new one from that
        // state.
        c.recreate();
        ShadowLooper.idleMainLooper();
        ReportItemActivity a = c.get();
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        assertEquals("photos", tabs.getCurrentTabTag());
        // TextView01 is the heading on the Photos tab and textView1 the heading on the Item tab;
        // both show the item's path.
        assertEquals("Exterior > Roof > Gutters and downspouts", text(a, R.id.TextView01));
        // Two fragments, one per tab, are expected after recreation, not a second pair.
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        showTab(a, "item");
        assertEquals("Exterior > Roof > Gutters and downspouts", text(a, R.id.textView1));
    }

    // job 5: next and previous cross into the next and the previous section, both at subsection 0
    @Test
    public void nextAndPreviousCrossSections() throws Exception {
        // With Roof deleted, Walls and siding is subsection 0, so (0,0,1) is its second item.
        handler.getReport().getSection(0).getSubSections().delete(0); // Exterior keeps Walls and siding only
        ReportItemActivity a = open(0, 0, 1).get();
        RoboMenu menu = menu(a);
        // Menu id 2 is Next and id 1 is Previous. Next from Exterior's last item goes to
        // Interior's first item, and Previous comes back.
        select(a, menu, 2);
        assertEquals("Interior > Plumbing > Water heater", text(a, R.id.textView1));
        select(a, menu, 1);
        assertEquals("Exterior > Walls and siding > Window and door caulking", text(a, R.id.textView1));
    }

    /** The items screen of Exterior > Roof. */
    private ActivityController<ReportItemsActivity> openRoofList() {
        Intent i = new Intent(Intent.ACTION_VIEW, null, context, ReportItemsActivity.class);
        i.putExtra("SECTION_POSITION", 0);
        i.putExtra("SUBSECTION_POSITION", 0);
        ActivityController<ReportItemsActivity> list = Robolectric.buildActivity(ReportItemsActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** A command of a row's long-press menu: 3 Duplicate, 5 Move down, 6 Delete (then YES). */
    private static void rowCommand(ListView lv, int row, int command) {
        // The long-click listener is called directly with the row as both position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(command);
        ShadowLooper.idleMainLooper();
        // Delete asks for confirmation, which the positive button answers.
        if (command == 6) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    // job 4: an unsaved comment stays with its item when rows move, are copied or deleted; the rows change on the UI thread
    @Test
    public void rowCommandsKeepAnUnsavedCommentWithItsItem() throws Exception {
        ActivityController<ReportItemsActivity> list = openRoofList();
        ListView lv = (ListView) list.get().findViewById(R.id.listView1);
        ((ComboBox) lv.getChildAt(1).findViewById(R.id.comboBox1)).getAutoCompleteTextView().setText("Leaves.");
        rowCommand(lv, 0, 5); // Gutters, Shingles
        // Row 1, Gutters, was given unsaved text before the move. The hold keeps the duplicate's
        // background work queued while the test checks the list.
        CountDownLatch slow = hold();
        rowCommand(lv, 0, 3); // a copy of Gutters, Gutters, Shingles
        slow.countDown();
        drain();
        // The ListView's count must equal its adapter's count, showing that the adapter reported
        // each change the list can see.
        assertEquals(lv.getCount(), lv.getAdapter().getCount()); // the list is told of each change it sees
        waitFor(() -> lv.getAdapter().getCount() == 3);
        // Deleting row 0 removes the copy, leaving Gutters first with the unsaved text and
        // Shingles with an empty comment.
        rowCommand(lv, 0, 6);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // The pause saves the rows' comments into the report.
        list.pause();
        assertEquals("Gutters and downspouts", item(0, 0, 0).getName());
        // removeTags strips the HTML the comment is stored in before the text is compared.
        assertEquals("Leaves.", HtmlUtils.removeTags(item(0, 0, 0).getComment().getComment()).trim());
        assertEquals("", item(0, 0, 1).getComment().getComment());
    }

    // job 5: next and previous from the editor, then back to the list, which shows the edits
    @Test
    public void nextPreviousAndBackToTheUpdatedList() throws Exception {
        ActivityController<ReportItemsActivity> list = openRoofList();
        ListView lv = (ListView) list.get().findViewById(R.id.listView1);
        RoboMenu listMenu = menu(list.get());
        select(list.get(), listMenu, 2); // the list's Next, then a pause with no state saved
        // After the pause and resume, the list must still show Walls and siding.
        list.pause().resume();
        assertEquals("Exterior > Walls and siding", text(list.get(), R.id.textView1));
        // Previous returns to Roof. Row 0's imageButton1 starts the item editor for Shingles for a
        // result.
        select(list.get(), listMenu, 1);
        lv.getChildAt(0).findViewById(R.id.imageButton1).performClick();
        Intent open = away(list);

        ActivityController<ReportItemActivity> c = Robolectric.buildActivity(ReportItemActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        ReportItemActivity a = c.get();
        ((EditText) a.findViewById(R.id.editText1)).setText("Curled tabs.");
        RoboMenu menu = menu(a);
        // Next then Previous must bring back Shingles with its typed text.
        select(a, menu, 2);
        assertEquals("Exterior > Roof > Gutters and downspouts", text(a, R.id.textView1));
        select(a, menu, 1);
        assertEquals("Exterior > Roof > Shingles", text(a, R.id.textView1));
        assertEquals("Curled tabs.", text(a, R.id.editText1).trim());
        // From Shingles, the first Next reaches Gutters and the second crosses the subsection and
        // asks about completion. Yes marks Roof COMPLETED.
        select(a, menu, 2);
        select(a, menu, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Exterior > Walls and siding > Siding", text(a, R.id.textView1));
        assertEquals(Report.SECTION_FLAG_TYPE.COMPLETED, handler.getReport().getSection(0).getSubSections().get(0).getFlag());

        ((EditText) a.findViewById(R.id.editText1)).setText("Paint is peeling.");
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(2);
        showTab(a, "photos");
        addFromGallery(c, Color.GREEN);
        // Back sets the editor's result, which is passed to the list as it restarts and resumes.
        a.onBackPressed();
        c.pause().stop().destroy();
        back(list, open, shadowOf(a).getResultIntent());

        assertEquals("Exterior > Walls and siding", text(list.get(), R.id.textView1));
        View siding = lv.getAdapter().getView(0, null, lv);
        // The Siding row must show flag position 2, the typed comment and one glyph for the picked
        // picture, and the next row no glyphs.
        assertEquals(2, ((Spinner) siding.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("Paint is peeling.", ((ComboBox) siding.findViewById(R.id.comboBox1)).getText().trim());
        assertEquals(1, ((android.view.ViewGroup) siding.findViewById(R.id.glyphlayout)).getChildCount());
        assertEquals(0, ((android.view.ViewGroup) lv.getAdapter().getView(1, null, lv).findViewById(R.id.glyphlayout)).getChildCount());
    }
}
