/*
 * Tests the main menu of MainActivity: the list of modes on the left, the level grid of the chosen
 * mode, the options menu and the back button. Each test starts a fresh activity and idles the main
 * looper so pending fragment transactions finish before any assertion. screen() idles again before
 * reading the fragment in the container, so each check sees the result of the last tap or click.
 * One test turns the static CommonUtils.openAllLevels off and restores it in a finally block,
 * because other tests expect it on.
 */
package com.brarilor.mobile.mathforkids;

import android.widget.GridView;
import android.widget.LinearLayout;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.CompareTrainingFragment;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.ui.MenuFragment;
import com.brarilor.mobile.mathforkids.ui.TrainingFragment;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MenuNavigationTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private GridView grid() {
        return activity.findViewById(R.id.menu_items);
    }

    private LinearLayout modes() {
        return activity.findViewById(R.id.left_menu);
    }

    /**
     * Levels count from 1 while grid children count from 0, so level 3 reads child 2; the picture
     * is the ImageView that is the cell's first child.
     */
    private int cellImage(int level) {
        return Screens.resId(((android.widget.ImageView) ((android.view.ViewGroup) grid().getChildAt(level - 1)).getChildAt(0)).getDrawable());
    }

    /**
     * Some callers use it only to let pending fragment transactions finish and ignore the returned
     * fragment.
     */
    private Object screen() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheMenuWithNineModesAndTheLevelsOfTheFirst() {
        assertTrue(screen() instanceof MenuFragment);
        assertEquals("Math for Kids", activity.getSupportActionBar().getTitle());
        // The left menu holds nine modes, the first mode has ten levels, and its first cell shows
        // level_lock2.
        assertEquals(9, modes().getChildCount());
        assertEquals(10, grid().getCount());
        assertEquals(R.drawable.level_lock2, cellImage(1));
    }

    @Test
    public void pickingAModeChangesTheGridAndALevelOpensItsTraining() {
        // The ninth mode, at index 8, is DIGITS_10_20 with five levels; only the chosen mode's row
        // gets a background.
        Screens.tap(activity, modes().getChildAt(8));
        assertEquals(Mode.DIGITS_10_20, activity.getMode());
        assertEquals(5, grid().getCount());
        assertTrue(modes().getChildAt(8).getBackground() != null);
        assertTrue(modes().getChildAt(0).getBackground() == null);

        // DIGITS_1_3 is opened twice, at levels 1 and 3 with another mode in between, so each
        // opening must load the level asked for and back must return to the menu every time.
        Mode[] modes = {Mode.DIGITS_1_3, Mode.ADD_SIGNLE_DIGIT, Mode.DIGITS_1_3};
        int[] levels = {1, 1, 3};
        for (int i = 0; i < modes.length; i++) {
            Screens.openLevel(activity, modes[i], levels[i]);
            assertTrue(screen() instanceof TrainingFragment);
            assertFalse(activity.getSupportActionBar().isShowing());
            // The training number is the absolute level number computed from the mode id and the
            // level.
            assertEquals(TrainingUtils.getAbsoluteLevelNumber(modes[i].getId(), levels[i]),
                    ((TrainingFragment) screen()).getTraining().getNumber());
            activity.onBackPressed();
            assertTrue(screen() instanceof MenuFragment);
        }
        // A comparison mode opens CompareTrainingFragment instead of TrainingFragment.
        Screens.openLevel(activity, Mode.COM_SIGNLE_DIGIT, 1);
        assertTrue(screen() instanceof CompareTrainingFragment);
    }

    @Test
    public void theLastModesLevelImagesFollowItsOwnProgress() {
        // Progress 3 and the migration flag are saved before a new activity is built, so that
        // activity starts with these preferences in place.
        PreferenceUtils.saveModeProgress(activity, Mode.DIGITS_10_20.getId(), 3);
        PreferenceUtils.saveBoolean(activity, PreferenceUtils.MIGRATE_TO_OPEN_LEVELS, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrainingUtils.updatePrevAndNextTrainingImages(activity, Mode.DIGITS_10_20.getId(), 3);
        Screens.tap(activity, modes().getChildAt(8));
        // With all levels open, level 2 shows level_cookie and level 3 shows level_lock2.
        assertEquals(R.drawable.level_cookie, cellImage(2));
        assertEquals(R.drawable.level_lock2, cellImage(3));

        // With levels locked, progress 3 gives level 3 its picture and puts level 4 behind
        // level_lock, a different drawable from level_lock2.
        CommonUtils.openAllLevels = false;
        try {
            activity.updateModeProgress(Mode.DIGITS_10_20.getId(), 3);
            Screens.tap(activity, modes().getChildAt(8));
            assertEquals(R.drawable.level_cookie, cellImage(2));
            assertEquals(R.drawable.level_deer, cellImage(3));
            assertEquals(R.drawable.level_lock, cellImage(4));
        } finally {
            CommonUtils.openAllLevels = true;
            // Restores the static flag and refreshes the menu images even when an assertion above
            // fails.
            TrainingUtils.refreshTrainingMenuImages(activity);
        }
    }

    @Test
    public void optionsMenuOpensEachScreenAndBackReturnsToTheMenu() {
        // The two arrays are parallel: each options item must set the matching action bar title
        // and show the fragment with its tag, and home must return to the menu.
        int[] titles = {R.string.settings, R.string.store, R.string.about};
        FragmentId[] ids = {FragmentId.SETTINGS_FRAGMENT, FragmentId.STORE_FRAGMENT, FragmentId.ABOUT_FRAGMENT};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(ids[i].getId()));
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
            assertEquals(ids[i].getFragmentTag(), ((android.support.v4.app.Fragment) screen()).getTag());
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen() instanceof MenuFragment);
        }
        // The exit item finishes the activity.
        shadowOf(activity).clickMenuItem(FragmentId.EXIT.getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsIgnoredWhileLockedAndFinishesOnTheMenu() {
        shadowOf(activity).clickMenuItem(FragmentId.ABOUT_FRAGMENT.getId());
        // Lets the about screen settle before the back button is locked.
        screen();
        // While locked, back changes nothing; once unlocked, the first back returns to the menu
        // and the second finishes the activity.
        activity.setBackButtonLocked(true);
        activity.onBackPressed();
        assertEquals(FragmentId.ABOUT_FRAGMENT.getFragmentTag(), ((android.support.v4.app.Fragment) screen()).getTag());
        activity.setBackButtonLocked(false);
        activity.onBackPressed();
        assertTrue(screen() instanceof MenuFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
