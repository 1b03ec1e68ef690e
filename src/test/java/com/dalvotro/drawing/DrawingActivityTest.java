package com.dalvotro.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.Window;

import com.dalvotro.inspector_core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {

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
}
