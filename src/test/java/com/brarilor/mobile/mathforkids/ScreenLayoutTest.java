/*
 * Walks through three screens under two screen configurations and checks their geometry in window
 * coordinates. checkScreens starts the activity, opens one level, asserts, then presses back
 * before opening the next, so each opening starts again from the menu and the order of steps
 * matters. rect turns a view's window position and size into a Rect, the assertions compare such
 * rects with each other or with the decor view's bounds, and the two tests differ only in their
 * qualifiers.
 */
package com.brarilor.mobile.mathforkids;

import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The task, the comparison and the handwriting screens keep their text in its box and all their
 * parts on the screen, at the start's screen and at a 16:9 phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {

    /**
     * Set by checkScreens before any helper runs; rect(int) and the assertions look views up
     * through it.
     */
    private MainActivity activity;

    /**
     * A view at (100, 40) in the window with size 50x30 gives Rect(100, 40, 150, 70); every rect
     * compared here shares that window origin, so box, text and window bounds are comparable.
     */
    private Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private Rect rect(int id) {
        return rect(activity.findViewById(id));
    }

    /**
     * The width check rejects a zero-width view, whose empty rect could still lie inside the
     * window bounds and pass the containment test.
     */
    private void assertOnScreen(Rect rect) {
        View window = activity.getWindow().getDecorView();
        assertTrue(rect + " off the screen", rect.width() > 0
                && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(rect));
    }

    /**
     * A delta of one pixel is allowed because integer centres cannot always match: 99-pixel text
     * in a 100-pixel box, placed at 0..99, has centre 49 against the box's 50.
     */
    private void assertCentredIn(int text, int box) {
        assertEquals(rect(box).centerX(), rect(text).centerX(), 1);
        assertEquals(rect(box).centerY(), rect(text).centerY(), 1);
    }

    private void checkScreens() {
        // Set before start so the activity sees mounted external storage from its first lifecycle
        // call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Screens.start();
        Screens.openLevel(activity, Mode.ADD_SIGNLE_DIGIT, 1);
        assertCentredIn(R.id.digit_popup, R.id.helper_popup);
        // Back returns to the menu, where the next openLevel taps a mode.
        activity.onBackPressed();

        Screens.openLevel(activity, Mode.COM_SIGNLE_DIGIT, 6);
        // Each row is a number box, the digit shown inside it and the grid beneath it; the loop
        // checks that the digit is centred, that the box ends above the grid and that it lies
        // within the grid's horizontal span.
        int[][] boxes = {{R.id.compare_first_popup, R.id.compare_first_digit_popup, R.id.gl_first},
                {R.id.compare_second_popup, R.id.compare_second_digit_popup, R.id.gl_second}};
        for (int[] box : boxes) {
            assertCentredIn(box[1], box[0]);
            Rect grid = rect(box[2]);
            assertTrue(rect(box[0]).bottom <= grid.top);
            assertTrue(grid.left <= rect(box[0]).left && rect(box[0]).right <= grid.right);
            // Only the first nine children are read and hidden ones skipped; getChildAt returns
            // null past the child count, so the grid must hold at least nine children.
            for (int i = 0; i < 9; i++) {
                View item = ((ViewGroup) activity.findViewById(box[2])).getChildAt(i);
                if (item.getVisibility() == View.VISIBLE) {
                    assertOnScreen(rect(item));
                }
            }
        }
        for (int button : new int[]{R.id.btn_less, R.id.btn_equal, R.id.btn_more}) {
            assertOnScreen(rect(button));
        }
        activity.onBackPressed();

        Screens.openLevel(activity, Mode.ADD_SIGNLE_DIGIT, 5);
        View canvas = ((ViewGroup) activity.findViewById(R.id.outline_drawing_view)).getChildAt(0);
        // A stroke from (20, 20) to (60, 90) in the canvas's own coordinates, then 100 ms of
        // looper time, so work the stroke posts has run before the drawing screen's views are
        // measured.
        long time = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 60, 90, 0));
        Screens.wait(activity, 100);
        for (int id : new int[]{R.id.helper_popup_up, R.id.outline_drawing_view_container, R.id.ok_drawing_image, R.id.cancel_drawing_image}) {
            assertOnScreen(rect(id));
        }
        assertCentredIn(R.id.digit_popup_up, R.id.helper_popup_up);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void screensFitTheStartScreen() {
        checkScreens();
    }

    /**
     * 640x360 dp is 16:9, and xxhdpi scales dp threefold, giving 1920x1080 pixels.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void screensFitA16To9Phone() {
        checkScreens();
    }
}
