/*
 * Exercises the comparison training screen in a landscape 800 by 480 configuration by reading the
 * two numbers shown and clicking the less, equal or more button. Each test opens a level of
 * COM_SIGNLE_DIGIT on the activity built in the field initializer, using the shared Screens
 * helpers. It then asserts on the views: the spoken pair, the hedgehog helper's face, the buttons'
 * visibility, clickability and alpha, and how many grid items are visible. The first test makes
 * AsyncTask work run inline, so the @After method resets the executor before later tests.
 */
package com.brarilor.mobile.mathforkids;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.CompareTrainingFragment;
import com.brarilor.mobile.mathforkids.ui.LevelDoneFragment;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CompareTrainingTest {

    /**
     * The controller is kept so that a test can recreate the activity; the activity field is
     * reassigned after recreate because the old instance is no longer the one on screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();

    @After
    public void runAsyncTasksInTheBackgroundAgain() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Parses the text of a TextView as an int, so it throws NumberFormatException if the view
     * shows anything other than a plain integer.
     */
    private int number(int id) {
        return Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString());
    }

    private int left() {
        return number(R.id.compare_first_digit_popup);
    }

    private int right() {
        return number(R.id.compare_second_digit_popup);
    }

    /**
     * Maps a comparison result to its button: Integer.compare(3, 7) is negative and picks
     * btn_less, equal numbers give 0 and pick btn_equal, and any positive result picks btn_more.
     */
    private int button(int comparison) {
        return comparison < 0 ? R.id.btn_less : comparison == 0 ? R.id.btn_equal : R.id.btn_more;
    }

    /**
     * Looks only at the first nine children, so the count ranges from 0 to 9; getChildAt returns
     * null beyond the last child, so the grid must hold at least nine.
     */
    private int visibleItems(int grid) {
        int visible = 0;
        for (int i = 0; i < 9; i++) {
            visible += ((ViewGroup) activity.findViewById(grid)).getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return visible;
    }

    private int helperIcon() {
        return Screens.resId(activity.findViewById(R.id.compare_helper).getBackground());
    }

    @Test
    public void aHelpLevelSpeaksThePairShowsOnlyTheRightButtonAndIsPassed() {
        // From here on, background AsyncTask work runs on the calling thread, so whatever the
        // screen starts that way is finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Screens.installTtsEngine(activity);
        Screens.openLevel(activity, Mode.COM_SIGNLE_DIGIT, 1);
        TextToSpeech tts = Screens.answerVoiceDataCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        ShadowLooper.idleMainLooper();
        // Builds the expected utterance from the displayed numbers, for example "3<5" when 3 is
        // shown left and 5 right.
        String sign = left() < right() ? "<" : left() == right() ? "=" : ">";
        assertEquals(left() + sign + right(), shadowOf(tts).getLastSpokenText());

        Set<String> pairs = new HashSet<>();
        // Ten examples are answered; each pair is keyed with its smaller number first, so 2,4 and
        // 4,2 count as the same pair and may not repeat, and every number is at most 5.
        for (int i = 0; i < 10; i++) {
            assertTrue(Screens.current(activity) instanceof CompareTrainingFragment);
            assertTrue(left() <= 5 && right() <= 5);
            assertTrue(pairs.add(Math.min(left(), right()) + "," + Math.max(left(), right())));
            // On this level each grid shows exactly as many items as its number, and only the
            // correct button stays visible while the other two are GONE.
            assertEquals(left(), visibleItems(R.id.gl_first));
            assertEquals(right(), visibleItems(R.id.gl_second));
            int rightButton = button(Integer.compare(left(), right()));
            for (int id : new int[]{R.id.btn_less, R.id.btn_equal, R.id.btn_more}) {
                assertEquals(id == rightButton ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
            }
            activity.findViewById(rightButton).performClick();
            assertEquals(R.drawable.helper_heg_happy, helperIcon());
            // Waits a second of screen time so the next example appears, or after the tenth answer
            // the level done screen.
            Screens.wait(activity, 1000);
        }
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        // Passing level 1 raises the saved progress of the mode to 2.
        assertEquals(2, PreferenceUtils.getModeProgress(activity, Mode.COM_SIGNLE_DIGIT.getId()));
    }

    @Test
    public void aWrongChoiceSaddensTheHedgehogAndLocksTheButtons() {
        Screens.openLevel(activity, Mode.COM_SIGNLE_DIGIT, 6);
        // Picks a button that is always wrong: if the numbers are equal, compare value 1 selects
        // btn_more, otherwise 0 selects btn_equal.
        int wrong = button(Integer.compare(left(), right()) == 0 ? 1 : 0);
        activity.findViewById(wrong).performClick();
        assertEquals(R.drawable.helper_heg_sad, helperIcon());
        // After a wrong choice all three buttons stay visible but none accepts clicks; the chosen
        // one keeps full alpha while the other two fade to 0.1.
        for (int id : new int[]{R.id.btn_less, R.id.btn_equal, R.id.btn_more}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertFalse(activity.findViewById(id).isClickable());
            assertEquals(id == wrong ? 1f : 0.1f, activity.findViewById(id).getAlpha(), 0f);
        }
    }

    @Test
    public void evenLevelsDrawUpToNineAndRecreatingKeepsTheLevel() {
        Screens.openLevel(activity, Mode.COM_SIGNLE_DIGIT, 8);
        Set<Integer> numbers = new HashSet<>();
        // Nine right answers gather the numbers of several examples, so that the check for a
        // number above 5 does not depend on a single pair.
        for (int i = 0; i < 9; i++) {
            numbers.add(left());
            numbers.add(right());
            activity.findViewById(button(Integer.compare(left(), right()))).performClick();
            Screens.wait(activity, 1000);
        }
        assertTrue(numbers.stream().anyMatch(n -> n > 5));
        // On this level the first grid of items is hidden as a whole.
        assertEquals(View.GONE, activity.findViewById(R.id.gl_first).getVisibility());

        // Recreating the activity must restore a CompareTrainingFragment with the mode and
        // training number of the level opened above.
        activity = controller.recreate().get();
        CompareTrainingFragment restored = (CompareTrainingFragment) Screens.current(activity);
        assertEquals(Mode.COM_SIGNLE_DIGIT, restored.getTraining().getMode());
        assertEquals(68, restored.getTraining().getNumber());
    }
}
