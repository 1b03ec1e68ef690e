/*
 * Launches the main screen under Robolectric with native graphics and prints its title, any
 * dialog, the option menu entries and each list row. It then draws the window into a PNG at
 * target/screens/main.png. Its one assertion is that the file list is shown.
 */
package com.dalvotro.shared;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does (the application, then the launcher screen), prints what the
 * screen shows and saves a screenshot to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted to the main looper during setup, so dialogs and list
        // contents are in place before they are read.
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + activity.getTitle());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Dialog: " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        // No real action bar exists here, so the menu is filled by calling onCreatePanelMenu on a
        // RoboMenu.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter itself and read through text1 and text2, so the row
            // layout must have both views.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row: " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so each size is kept at least 1 even
        // if the window has not been laid out.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screens/main.png");
        // Creates target/screens when absent so the output stream can open.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getPath());
        assertTrue(activity.findViewById(R.id.listView1).isShown());
    }
}
