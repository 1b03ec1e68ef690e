/*
 * Drives MainActivity under Robolectric as a user would, through menus, taps and long presses on
 * the file list, dialog buttons, intents from outside, a local HTTP server for downloads, and back
 * presses. Each test puts files in the app's storage folder and starts the activity. It then
 * checks the started intents, dialog titles, preferences and the state of the shared
 * ReportServiceHandler. Background work is awaited with waitFor, which turns the main looper until
 * a condition holds. The handler singleton is closed after every test so an opened report does not
 * carry into the next.
 */
package com.dalvotro.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvotro.inspector.AboutActivity;
import com.dalvotro.inspector.AppPreferencesActivity;
import com.dalvotro.inspector.DownloadActivity;
import com.dalvotro.inspector.FilesAdapter;
import com.dalvotro.inspector.HelpActivity;
import com.dalvotro.inspector.InspectorUtils;
import com.dalvotro.inspector.MainReportActivity;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.FileUtils;
import com.dalvotro.reporter.report.Report;
import com.dalvotro.reporter.report.ReportServiceHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Singleton shared with the app, so the report the activity opens can be read here through
     * getCurrentPath and getReport.
     */
    private final ReportServiceHandler handler = ReportServiceHandler.getInstance();
    private Application app;
    private SharedPreferences prefs;
    private File storage;
    private File bundledTemplate;

    /**
     * Runs before each test. It stores instructions as false, which keeps the instructions dialog
     * away unless a test removes the key, and locates the storage folder and the template database
     * in internal storage.
     */
    @Before
    public void installed() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(InspectorUtils.getProduct(), 0);
        prefs.edit().putBoolean("instructions", false).commit();
        storage = new File(InspectorUtils.getStoragePath(app));
        bundledTemplate = new File(InspectorUtils.getInternalStoragePath(app), "home_maintenance.tmpl2.h2.db");
    }

    @After
    public void closeReport() {
        handler.close();
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until done, as background tasks finish. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Allows 2000 rounds with a 10 ms sleep each, about 20 seconds plus looper time, before
        // failing. Each round first runs posted main-thread work so results of background tasks
        // get delivered.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private Intent waitForStarted(Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it took. getNextStartedActivity removes each
        // intent it returns, so a started screen is seen once.
        waitFor(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Fills a RoboMenu through onCreatePanelMenu, then selects the item with the given id as a tap
     * on that entry would.
     */
    private void menu(MainActivity activity, int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private static FilesAdapter list(MainActivity activity) {
        return (FilesAdapter) ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
    }

    /**
     * Finds the list position whose full file name matches exactly and fails the test when none
     * does; tests also call it just to assert that a file is listed.
     */
    private static int row(MainActivity activity, String name) {
        FilesAdapter adapter = list(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFullFileName(i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void tap(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // Calls the list's click listener directly with a null view and id 0, so the activity has
        // to act on the position alone.
        list.getOnItemClickListener().onItemClick(list, null, row(activity, name), 0);
    }

    /** Long-presses the file and picks the command of that label. */
    private static void command(MainActivity activity, String name, String label) {
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // The long press is expected to open an item dialog, and the first entry whose text equals
        // the label is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(activity, name), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = Shadows.shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                Shadows.shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /**
     * Turns the looper first so a dialog posted by pending work is shown; returns null when no
     * dialog has been shown.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void enterName(String name) {
        // The name prompt's custom view is expected to be the EditText itself; OK is pressed after
        // the text is set.
        AlertDialog dialog = dialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(name);
        ok(dialog);
    }

    private File file(String name) throws Exception {
        File file = new File(storage, name);
        // Creates an empty file, or truncates an existing one, so only the name matters to the
        // list.
        new FileOutputStream(file).close();
        return file;
    }

    private File copyOfTemplate(File folder, String name) throws Exception {
        File copy = new File(folder, name);
        // Copies the bundled database, so unlike file() the copy can really be opened, whether its
        // name carries a report or a template ending.
        FileUtils.copyFiles(bundledTemplate, copy);
        return copy;
    }

    @Test
    public void firstStartUnpacksTheTemplateAndShowsInstructions() throws Exception {
        // The template database is expected in internal storage before any activity starts.
        assertTrue(bundledTemplate.exists());
        // Removing the key brings back the instructions dialog that installed() keeps away.
        prefs.edit().remove("instructions").commit();
        file("Smith.rpt2.h2.db");
        file("Smith.pdf");
        file("Other.tmpl2.h2.db");

        MainActivity activity = start();
        AlertDialog dialog = dialog();
        assertEquals("Instructions", Shadows.shadowOf(dialog).getTitle().toString());
        ((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(true);
        // Checking the box writes false at once, before any button is pressed.
        assertFalse(prefs.getBoolean("instructions", true));
        // Of the three files only the report and the PDF are listed; the template file is left out
        // of the default list.
        assertEquals(2, list(activity).getCount());
        row(activity, "Smith.rpt2.h2.db");
        row(activity, "Smith.pdf");
    }

    @Test
    public void showTemplatesSwitchesTheList() throws Exception {
        file("Smith.rpt2.h2.db");
        file("Part.part2.h2.db");
        MainActivity activity = start();
        // The first toggle lists the bundled template and the partial report instead of reports;
        // the second toggle goes back to the report alone.
        menu(activity, R.id.show_templates);
        assertEquals(2, list(activity).getCount());
        row(activity, "home_maintenance.tmpl2.h2.db");
        row(activity, "Part.part2.h2.db");
        menu(activity, R.id.show_templates);
        assertEquals(1, list(activity).getCount());
        row(activity, "Smith.rpt2.h2.db");
    }

    @Test
    public void newReportFromTheOnlyTemplate() throws Exception {
        // The stored number 41 becomes the new report's number, and the counter is then raised to
        // 42.
        prefs.edit().putString("report.number", "41").commit();
        MainActivity activity = start();
        menu(activity, R.id.menu_new_report);
        // An empty name starts no screen.
        enterName("");
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        menu(activity, R.id.menu_new_report);
        enterName("Smith house");
        waitForStarted(MainReportActivity.class);
        // The report is created in storage under the entered name plus the .rpt2.h2.db ending.
        assertEquals(new File(storage, "Smith house.rpt2.h2.db").getAbsolutePath(), handler.getCurrentPath());
        assertEquals(Report.REPORT_TYPE.REPORT, handler.getReport().getType());
        assertEquals("41", handler.getReport().getReport_Details().getReport_number());
        assertEquals("42", prefs.getString("report.number", ""));

        // the same name again does not write the template over the report
        menu(activity, R.id.menu_new_report);
        enterName("Smith house");
        // The failure shows as a dialog title, and the counter stays at 42 since no report was
        // made.
        waitFor(() -> "New Report Failed".equals(String.valueOf(Shadows.shadowOf(dialog()).getTitle())));
        assertEquals("42", prefs.getString("report.number", ""));
    }

    @Test
    public void severalTemplatesOfferAChooser() throws Exception {
        // A second template is made by copying the bundled one and renaming its first section, so
        // the report made from it can be told apart later.
        Report cottage = new Report();
        cottage.open(copyOfTemplate(storage, "Cottage.tmpl2.h2.db").getPath());
        cottage.getSection(0).setName("Cottage yard");
        cottage.getSection(0).save();
        cottage.close();
        // The .info file beside it gives the name and short description the chooser shows.
        Files.write(new File(storage, "Cottage.info").toPath(),
                "<TEMPLATEINFO><NAME>Cottage</NAME><SHORTDESCRIPTION>A small cottage</SHORTDESCRIPTION></TEMPLATEINFO>".getBytes("UTF-8"));
        MainActivity activity = start();
        menu(activity, R.id.menu_new_report);
        ListView templates = (ListView) Shadows.shadowOf(dialog()).getView();
        assertEquals(2, templates.getAdapter().getCount());
        // The row is chosen by file name so the test does not depend on the chooser's order.
        int row = ((FilesAdapter) templates.getAdapter()).getFileName(0).startsWith("Cottage") ? 0 : 1;
        // A long press on a template shows its short description as the dialog message.
        templates.getOnItemLongClickListener().onItemLongClick(templates, null, row, 0);
        assertEquals("A small cottage", Shadows.shadowOf(dialog()).getMessage().toString());

        templates.getOnItemClickListener().onItemClick(templates, null, row, 0);
        enterName("Lake");
        waitForStarted(MainReportActivity.class);
        assertEquals(new File(storage, "Lake.rpt2.h2.db").getAbsolutePath(), handler.getCurrentPath());
        assertEquals("Cottage yard", handler.getReport().getSection(0).getName());
    }

    @Test
    public void tapOpensAReportOrViewsAPdf() throws Exception {
        // The template database is copied under a report name so opening it succeeds.
        copyOfTemplate(storage, "Smith.rpt2.h2.db");
        File pdf = file("Smith.pdf");
        MainActivity activity = start();
        tap(activity, "Smith.rpt2.h2.db");
        waitForStarted(MainReportActivity.class);
        assertEquals(new File(storage, "Smith.rpt2.h2.db").getAbsolutePath(), handler.getCurrentPath());

        tap(activity, "Smith.pdf");
        // Tapping a PDF hands it to a viewer through an ACTION_VIEW intent carrying the file URI
        // and the PDF type.
        Intent view = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(pdf), view.getData());

        // With checkActivities on, starting an intent no activity can handle fails, so the app
        // shows a toast instead.
        Shadows.shadowOf(app).checkActivities(true);
        tap(activity, "Smith.pdf");
        assertEquals("No application available to view pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenReportShowsTheError() throws Exception {
        // Bytes that are not a database make the open fail in the background, and waitFor keeps
        // turning the looper until the failure dialog shows.
        Files.write(new File(storage, "Broken.rpt2.h2.db").toPath(), "not a database".getBytes("UTF-8"));
        MainActivity activity = start();
        tap(activity, "Broken.rpt2.h2.db");
        waitFor(() -> dialog() != null && "Open Report Failed".equals(String.valueOf(Shadows.shadowOf(dialog()).getTitle())));
    }

    @Test
    public void longPressSendsDeletesAndCopies() throws Exception {
        // The default recipient and subject come from preferences.
        prefs.edit().putString("email.default.to", "owner@example.com").putString("email.client.subject", "Your report").commit();
        File pdf = file("Smith.pdf");
        copyOfTemplate(storage, "Old.rpt2.h2.db");
        MainActivity activity = start();

        command(activity, "Smith.pdf", "Send");
        // Send starts a chooser that wraps the email intent in EXTRA_INTENT; the body text is the
        // file name.
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"owner@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Your report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Smith.pdf", email.getStringExtra(Intent.EXTRA_TEXT));

        command(activity, "Old.rpt2.h2.db", "Delete");
        // Delete asks first; after OK the file is gone and only the PDF remains listed.
        ok(dialog());
        assertFalse(new File(storage, "Old.rpt2.h2.db").exists());
        assertEquals(1, list(activity).getCount());

        menu(activity, R.id.show_templates);
        command(activity, "home_maintenance.tmpl2.h2.db", "Copy");
        AlertDialog copy = dialog();
        // OK with no name entered starts nothing, and the same dialog object is then filled in and
        // confirmed.
        ok(copy);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        ((EditText) copy.findViewById(R.id.editText1)).setText("Kitchen");
        ((RadioButton) copy.findViewById(R.id.radio1)).setChecked(true);
        // radio1 picks a partial report, so the copy is written as Kitchen.part2.h2.db and opened.
        ok(copy);
        waitForStarted(MainReportActivity.class);
        assertEquals(new File(storage, "Kitchen.part2.h2.db").getAbsolutePath(), handler.getCurrentPath());
        assertEquals(Report.REPORT_TYPE.PARTIAL_REPORT, handler.getReport().getType());
        // The PDF is checked again to show the earlier delete removed only its own file.
        assertTrue(pdf.exists());

        // a copy onto that name again keeps the existing file
        handler.close();
        // The handler is closed first so the earlier Kitchen copy is not open while the same name
        // is tried again.
        command(activity, "home_maintenance.tmpl2.h2.db", "Copy");
        copy = dialog();
        ((EditText) copy.findViewById(R.id.editText1)).setText("Kitchen");
        ((RadioButton) copy.findViewById(R.id.radio1)).setChecked(true);
        ok(copy);
        // The second copy reports its failure through a dialog titled Opening template failed.
        waitFor(() -> "Opening template failed".equals(String.valueOf(Shadows.shadowOf(dialog()).getTitle())));
    }

    @Test
    public void fileOpenedFromOutsideIsCopiedHere() throws Exception {
        // The source file sits in a temporary folder outside the app's storage.
        File outside = copyOfTemplate(tmp.getRoot(), "Visit.rpt2.h2.db");
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
        // Choosing item 1 leads to the report being opened from a path in storage rather than from
        // the outside file.
        Shadows.shadowOf(dialog()).clickOnItem(1);
        waitForStarted(MainReportActivity.class);
        assertEquals(new File(storage, "Visit.rpt2.h2.db").getAbsolutePath(), handler.getCurrentPath());
        handler.close();

        start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(outside)));
        // Item 0 of the offered choices leads to a Confirm dialog, and OK then opens the report.
        Shadows.shadowOf(dialog()).clickOnItem(0);
        assertEquals("Confirm", Shadows.shadowOf(dialog()).getTitle().toString());
        ok(dialog());
        waitForStarted(MainReportActivity.class);

        File pack = new File(tmp.getRoot(), "Extra.tmplz");
        // The package built by TemplateMaker is copied under a .tmplz name so it can be opened
        // from outside.
        Files.copy(new File("src/main/assets/templates/default.jet").toPath(), pack.toPath());
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pack)));
        Shadows.shadowOf(dialog()).clickOnItem(1);
        // Choosing item 1 puts the template database into storage and then asks for a report name.
        assertTrue(new File(storage, "home_maintenance.tmpl2.h2.db").exists());
        enterName("From package");
        waitForStarted(MainReportActivity.class);
        assertEquals(new File(storage, "From package.rpt2.h2.db").getAbsolutePath(), handler.getCurrentPath());
    }

    @Test
    public void pickingAFileReturnsIt() throws Exception {
        File report = file("Smith.rpt2.h2.db");
        Files.write(report.toPath(), "report bytes".getBytes("UTF-8"));
        // In ACTION_GET_CONTENT mode a tap returns the file to the caller instead of opening it.
        MainActivity activity = start(new Intent(Intent.ACTION_GET_CONTENT));
        tap(activity, "Smith.rpt2.h2.db");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        // The result carries the file URI both as EXTRA_STREAM and as data readable through the
        // content resolver.
        assertEquals(Uri.fromFile(report), result.getParcelableExtra(Intent.EXTRA_STREAM));
        InputStream in = app.getContentResolver().openInputStream(result.getData());
        assertEquals("report bytes", FileUtils.readString(in));
    }

    @Test
    public void aboutHelpAndSettings() throws Exception {
        MainActivity activity = start();
        menu(activity, R.id.menu_info);
        // Each menu entry starts its screen, and the started intent is then used to build that
        // screen so its content can be checked.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, waitForStarted(AboutActivity.class)).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.textview2)).getText().toString());

        menu(activity, R.id.menu_app_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, waitForStarted(HelpActivity.class)).setup().get();
        assertTrue(Shadows.shadowOf(help).getContentView().isShown());

        menu(activity, R.id.menu_settings);
        PreferenceActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class, waitForStarted(AppPreferencesActivity.class)).setup().get();
        // The settings screen has to list each of these keys and must not list inspector.key.
        for (String key : new String[]{"company.inspector", "company.name", "company.logo", "report.number",
                "email.default.to", "pref.photo.public", "instructions"}) {
            assertTrue(key, settings.findPreference(key) != null);
        }
        assertNull(settings.findPreference("inspector.key"));
        // Tapping the logo preference starts a picker for a result; feeding back a 300 by 100
        // pixel PNG stores a non-empty company.logo value.
        settings.getPreferenceScreen().getPreferenceManager().findPreference("company.logo").performClick(settings.getPreferenceScreen());
        Intent pick = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        File image = tmp.newFile("logo.png");
        OutputStream out = new FileOutputStream(image);
        android.graphics.Bitmap.createBitmap(300, 100, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Shadows.shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(prefs.getString("company.logo", "").length() > 0);
    }

    @Test
    public void welcomeLinkDownloadsATemplatePackage() throws Exception {
        final byte[] pack = Files.readAllBytes(new File("src/main/assets/templates/default.jet").toPath());
        // Port 0 lets the system pick a free port, and the handler answers any path with the
        // package bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = start();
            WebView web = (WebView) activity.findViewById(R.id.webView1);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/templates/extra.tmplz";
            // The WebView does not load a link to a .tmplz file; the link goes to DownloadActivity
            // with the URL as data.
            Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
            Intent download = waitForStarted(DownloadActivity.class);
            assertEquals(url, download.getDataString());
            Robolectric.buildActivity(DownloadActivity.class, download).setup();
            // The download counts as done once the template database exists and the downloaded
            // .tmplz is gone; the .info file comes out of the package as well.
            waitFor(() -> new File(storage, "home_maintenance.tmpl2.h2.db").exists() && !new File(storage, "extra.tmplz").exists());
            assertTrue(new File(storage, "home_maintenance.info").exists());
        } finally {
            // Stopped in finally so a failing assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void cancelledDownloadLetsTheWakeLockGo() throws Exception {
        // The latch holds back the server's answer, so the download is still running when its
        // dialog is cancelled.
        final CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(1);
            exchange.close();
        });
        server.start();
        try {
            new com.dalvotro.android.DownloadTask(start(), tmp.getRoot().getPath())
                    .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/extra.tmplz");
            // The download holds a wake lock while it runs.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            // The server is released only after the cancel so the task can end, and the test then
            // waits for the lock to be let go.
            answer.countDown();
            waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Counted down again in finally so the server thread is not left waiting if an
            // assertion fails earlier; counting down a latch already at zero does nothing.
            answer.countDown();
            server.stop(0);
        }
    }

    @Test
    public void backTwiceClosesTheReportAndExits() throws Exception {
        // A report is opened in the handler so the exit can be shown to close it.
        assertTrue(handler.open(bundledTemplate));
        Report report = handler.getReport();
        MainActivity activity = start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The looper clock moves 2100 ms before the second press, so that press alone does not
        // exit, while the third, right after it, does.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // After the exit the report object taken earlier is closed, so reading its type throws.
        assertThrows(Exception.class, report::getType);
    }
}
