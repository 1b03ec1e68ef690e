/*
 * Drives DrawingActivity under Robolectric with native graphics, checking its toolbar, menu,
 * picker grids, touch drawing, text keys, saving and returned result. start builds the activity,
 * creates its options menu and gives the DrawingView a proxy SurfaceHolder whose lockCanvas blocks
 * on go and whose unlockCanvasAndPost releases drawn. pixel lets one frame through and waits for
 * it to be posted before reading the view's bitmap, so assertions read a frame drawn after the
 * preceding touches. stopDrawing then releases many permits so the drawing thread is not left
 * blocked while the surface is destroyed. Tests call start before using the touch, pick, select or
 * pixel helpers.
 */
package com.dalvotro.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.widget.GridView;
import android.widget.SeekBar;

import com.dalvotro.inspector_core.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {

    private DrawingActivity activity;
    private RoboMenu menu;
    private DrawingView view;
    /**
     * Stays null in tests that never call start, which is how stopDrawing knows there is nothing
     * to stop.
     */
    private SurfaceHolder holder;
    // the drawing thread gets the screen canvas one frame at a time
    private final Semaphore go = new Semaphore(0);
    /**
     * Released once per posted frame; pixel waits on it after granting go a single permit.
     */
    private final Semaphore drawn = new Semaphore(0);

    /**
     * Builds its own local activity instead of calling start, so holder stays null and stopDrawing
     * does nothing.
     */
    @Test
    public void opensWithItsCanvasToolbarAndMenu() {
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.draw_view) instanceof DrawingView);
        assertTrue(activity.findViewById(R.id.toolbar).findViewById(R.id.undo).isShown());
        // the window asks for the options panel as the action bar does
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertTrue(menu.findItem(R.id.menu_save).isVisible());
        assertEquals(false, menu.findItem(R.id.menu_done).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
    }

    /** Starts the screen as the photo tab's sketch button does and gives its view a surface. */
    private void start() {
        start(null);
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        menu = new RoboMenu(activity);
        // The menu must exist before select, which looks its items up in this RoboMenu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        view = (DrawingView) activity.findViewById(R.id.draw_view);
        // Sized from the view after setup has laid it out; every frame is drawn onto this one
        // canvas, and the tests read the view's own bitmap.
        final Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Only lockCanvas and unlockCanvasAndPost act; every other SurfaceHolder call returns
        // null.
        holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        // Parks the drawing thread until a test grants it a frame.
                        go.acquireUninterruptibly();
                        return screen;
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        drawn.release();
                    }
                    return null;
                });
        view.surfaceCreated(holder);
    }

    @After
    public void stopDrawing() {
        if (holder != null) {
            // A large batch of permits lets any further lockCanvas calls return at once while the
            // surface goes away.
            go.release(1000);
            view.surfaceDestroyed(holder);
        }
    }

    /**
     * One permit, then a wait for the post, so the read follows a whole frame requested after
     * earlier events.
     */
    private int pixel(int x, int y) {
        go.release();
        drawn.acquireUninterruptibly();
        return view.getBitmap().getPixel(x, y);
    }

    /** The inked pixels where the text tool writes at (200, 200). */
    private int ink() {
        // Forces a fresh frame first; the loop then counts non-white pixels in a 100 by 120 box, x
        // 200 to 299 and y 100 to 219, 12000 pixels in all.
        pixel(0, 0);
        int ink = 0;
        for (int x = 200; x < 300; x++) {
            for (int y = 100; y < 220; y++) {
                ink += view.getBitmap().getPixel(x, y) == Color.WHITE ? 0 : 1;
            }
        }
        return ink;
    }

    private void touch(int action, float x, float y) {
        // Both event times are zero; the view is given only an action and one position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // One midpoint move, so drag(20, 20, 100, 20) passes through (60, 20), the pixel checked
        // afterwards.
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void button(int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted, such as showing a dialog, before the test inspects it.
        ShadowLooper.idleMainLooper();
    }

    /** Picks a cell of the tool, shape or colour grid the button opened. */
    private void pick(int button, int cell) {
        button(button);
        GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.toolsGrid);
        // Gives the click a real cell view built by the grid's adapter, with the matching position
        // and id.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, grid.getAdapter().getItemId(cell));
        ShadowLooper.idleMainLooper();
    }

    private void select(int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    // job 4: shapes, tools, colours and pen size from the grids, undo/redo and erase all on the canvas
    @Test
    public void toolsDrawOnTheCanvas() {
        start();
        assertEquals(Color.WHITE, pixel(60, 20));
        drag(20, 20, 100, 20); // freehand in the default red
        assertEquals(Color.RED, pixel(60, 20));

        pick(R.id.colours, 1); // blue
        pick(R.id.draw_shapes, 2); // rectangle
        button(R.id.pen_size);
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(size).getView()).setProgress(20);
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Progress 20 gives a stroke width of exactly 20f.
        assertEquals(20f, view.getStrokeWidth(), 0f);
        drag(40, 60, 160, 140);
        assertEquals(Color.BLUE, pixel(40, 100));
        // The 20 px pen centred on the edge at x 40 covers about x 30 to 50, so x 48 is inked
        // while the centre (100, 100) stays white.
        assertEquals(Color.BLUE, pixel(48, 100)); // half the 20 px pen inside the edge
        assertEquals(Color.WHITE, pixel(100, 100));

        // A fill at the rectangle's centre colours its interior blue; undo and redo then remove
        // and restore that fill.
        pick(R.id.draw_tools, 3); // fill
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Color.BLUE, pixel(100, 100));
        button(R.id.undo);
        assertEquals(Color.WHITE, pixel(100, 100));
        button(R.id.redo);
        assertEquals(Color.BLUE, pixel(100, 100));

        pick(R.id.draw_tools, 5); // erase
        // Erasing from x 50 to 70 clears the middle of the red stroke at (60, 20) while its tail
        // at (90, 20) stays red.
        drag(50, 20, 70, 20);
        assertEquals(Color.WHITE, pixel(60, 20));
        assertEquals(Color.RED, pixel(90, 20));

        pick(R.id.draw_tools, 4); // text
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        // Ink with only the cursor showing, the baseline that the W must raise by more than 500
        // pixels.
        int cursor = ink();
        activity.onKeyDown(KeyEvent.KEYCODE_W, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        assertTrue(ink() > cursor + 500);
        // shift adds no character, so the backspace after it takes the W
        activity.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(cursor, ink());

        button(R.id.erase_all);
        assertEquals(Color.WHITE, pixel(90, 20));
        assertEquals(Color.WHITE, pixel(40, 100));
    }

    // job 4: a second finger during a stroke adds no shape, so undo leaves nothing for a fill to hit
    @Test
    public void secondFingerAddsNoShape() {
        start();
        pick(R.id.draw_shapes, 2); // rectangle
        touch(MotionEvent.ACTION_DOWN, 40, 60);
        // Pointer index 1 is packed into the action's index bits; the event still carries a single
        // position.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 140);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 140);
        touch(MotionEvent.ACTION_UP, 160, 140);
        button(R.id.undo);
        pick(R.id.draw_tools, 3); // fill
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // With no rectangle left after undo, the fill reaches from the centre across the whole
        // canvas in the default red.
        assertEquals(Color.RED, pixel(100, 100)); // the whole canvas
    }

    // job 4: Save writes the image, a touch after saving shows Save again, Done returns the image
    @Test
    public void saveWritesTheImageAndDoneReturnsIt() throws Exception {
        start();
        drag(20, 20, 100, 20);
        // Waits for a frame so the stroke is on the bitmap before the save.
        pixel(0, 0);
        select(R.id.menu_save);
        assertEquals(false, menu.findItem(R.id.menu_save).isVisible());
        assertTrue(menu.findItem(R.id.menu_done).isVisible());
        // Any touch after a save swaps the menu back to Save and hides Done.
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        assertTrue(menu.findItem(R.id.menu_save).isVisible());
        assertEquals(false, menu.findItem(R.id.menu_done).isVisible());
        touch(MotionEvent.ACTION_UP, 30, 30);

        // Done appears only after a successful save, so the test saves again after the touch.
        select(R.id.menu_save);
        select(R.id.menu_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(shadowOf(activity).getResultIntent().getData().getPath());
        FileInputStream in = new FileInputStream(saved);
        Bitmap image = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(view.getBitmap().getWidth(), image.getWidth());
        // Checks ranges rather than exact Color.RED, so the decoded pixel passes even if the
        // stored colour shifts slightly.
        assertTrue(Color.red(image.getPixel(60, 20)) > 200 && Color.green(image.getPixel(60, 20)) < 60);
        assertTrue(activity.isFinishing());
    }

    // job 4: a save that cannot write its file keeps Save, so Done is not offered
    @Test
    public void failedSaveKeepsSave() {
        // The test never creates the "gone" folder under the files directory, so the save cannot
        // write its file.
        start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone/sketch.jpg"))));
        select(R.id.menu_save);
        assertEquals(true, menu.findItem(R.id.menu_save).isVisible());
        assertEquals(false, menu.findItem(R.id.menu_done).isVisible());
        assertEquals("Save failed!", ShadowToast.getTextOfLatestToast());
    }

    // job 4: Cancel returns nothing
    @Test
    public void cancelReturnsNothing() {
        start();
        drag(20, 20, 100, 20);
        select(R.id.menu_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel sets no result intent, only the cancelled code.
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }
}
