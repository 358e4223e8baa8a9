/*
 * Builds and fully sets up MainActivity in a landscape 800x480dp configuration with native
 * graphics, lets the main looper drain, then draws the window into a PNG under target and prints
 * the toolbar title, the number of mode items and the number of level cells.
 */
package com.brarilor.mobile.mathforkids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brarilor.mobile.mathforkids.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host here (mvn -q test -Dtest=StartApp): writes a picture
 * of the window to target/start.png and prints what the start screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the tasks posted during start-up, so the views are laid out and filled
        // before they are measured, drawn and counted.
        shadowOf(activity.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; Bitmap.createBitmap throws if either side
        // is zero, so this relies on the layout that setup() and idling produce.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Mode items: " + ((LinearLayout) activity.findViewById(R.id.left_menu)).getChildCount());
        // GridView.getCount reports the adapter's item count, so cells that are off screen are
        // counted too, while the line above counts only the child views actually added to the menu
        // layout.
        System.out.println("Level cells: " + ((GridView) activity.findViewById(R.id.menu_items)).getCount());
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
