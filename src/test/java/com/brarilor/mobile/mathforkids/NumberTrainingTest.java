/*
 * Tests number trainings, answered through option buttons or a next button, and the level done
 * screen that follows. Each test starts from an activity given by Screens.start and reads the
 * current task from the activity's task generator. It picks options by whether their tag equals
 * the result. The @After method marks DIGITS_1_3 as purchased again because
 * SkuUtils.purchaseStatuses is static and one test clears it. Other tests check
 * TrainingUtils.isTrainingComplete directly, the pictures that illustrate a task, where each level
 * done button leads, the path of an unpurchased mode, and state kept across recreation.
 */
package com.brarilor.mobile.mathforkids;

import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.LevelDoneFragment;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.ui.MenuFragment;
import com.brarilor.mobile.mathforkids.ui.StoreFragment;
import com.brarilor.mobile.mathforkids.ui.TrainingFragment;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;
import com.brarilor.mobile.mathforkids.utils.SoundPoolUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class NumberTrainingTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Screens.start();
    }

    @After
    public void purchaseEverythingAgain() {
        SkuUtils.purchaseStatuses.put(Mode.DIGITS_1_3.getPurchaseId(), true);
    }

    private LinearLayout buttons() {
        return activity.findViewById(R.id.response_btns);
    }

    /**
     * Tags are compared as strings, so a result of 3 matches the tag "3"; it returns the first
     * matching button when right is true and the first non-matching one when it is false, and
     * throws AssertionError when there is none.
     */
    private View option(boolean right) {
        String result = String.valueOf(activity.getTaskGenerator().getResult());
        for (int i = 0; i < buttons().getChildCount(); i++) {
            if (result.equals(buttons().getChildAt(i).getTag()) == right) {
                return buttons().getChildAt(i);
            }
        }
        throw new AssertionError("no such option");
    }

    /**
     * Clicks and then waits a second so the screen reaches the next example or the level done
     * screen before the next call.
     */
    private void answer(boolean right) {
        option(right).performClick();
        Screens.wait(activity, 1000);
    }

    /**
     * Reads the private static soundPool of SoundPoolUtils by reflection so the shadow can report
     * which sounds were played; getDeclaredField throws NoSuchFieldException if the field is
     * absent.
     */
    private SoundPool soundPool() throws Exception {
        Field field = SoundPoolUtils.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }

    @Test
    public void optionButtonsGiveFeedbackAndALevelIsPassed() throws Exception {
        shadowOf(soundPool()).notifyResourceLoaded(R.raw.pig_happy, true);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 2);
        ImageView helper = activity.findViewById(R.id.helper_ico);
        assertEquals(activity.getTaskGenerator().getTaskText(), ((TextView) activity.findViewById(R.id.digit_popup)).getText().toString());
        // Level 2 offers three options, each drawn with the drawable named btn_ followed by its
        // digit, for example btn_2 for the tag "2".
        assertEquals(3, buttons().getChildCount());
        for (int i = 0; i < 3; i++) {
            View button = buttons().getChildAt(i);
            int digit = Integer.parseInt((String) button.getTag());
            assertEquals(activity.getResources().getIdentifier("btn_" + digit, "drawable", activity.getPackageName()), Screens.resId(button.getBackground()));
        }

        View wrong = option(false);
        // After a wrong tap the rabbit is sad, the right option is locked and dimmed to 0.5 while
        // the tapped one keeps full alpha, and the wrong answer sound plays.
        wrong.performClick();
        assertEquals(R.drawable.helper_rab_sad, Screens.resId(helper.getBackground()));
        assertFalse(option(true).isClickable());
        assertEquals(0.5f, option(true).getAlpha(), 0f);
        assertEquals(1f, wrong.getAlpha(), 0f);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.wrong_answer));
        Screens.wait(activity, 1000);

        option(true).performClick();
        assertEquals(R.drawable.helper_rab_happy, Screens.resId(helper.getBackground()));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.right_answer));
        Screens.wait(activity, 1000);
        // 1 wrong then 5 right: 6 answers with 5 right pass the 70% of 6
        for (int i = 0; i < 4; i++) {
            assertTrue(Screens.current(activity) instanceof TrainingFragment);
            answer(true);
        }
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        assertEquals(R.drawable.next_btn, Screens.resId(activity.findViewById(R.id.button_next_level_done).getBackground()));
        // Passing level 2 saves progress 3, marks level 2 completed and sets the picture of the
        // training at list index 2 to level_car.
        assertEquals(3, PreferenceUtils.getModeProgress(activity, Mode.DIGITS_1_3.getId()));
        assertTrue(PreferenceUtils.isLevelCompleted(activity, Mode.DIGITS_1_3.getId(), 2));
        assertEquals(R.drawable.level_car, TrainingUtils.getTrainings(activity).get(2).getImage());
    }

    @Test
    public void aLevelWithoutSeventyPercentFailsAtTwiceItsExamples() {
        Screens.openLevel(activity, Mode.DIGITS_1_3, 2);
        // Alternating answers, right first, give 6 right and 5 wrong over 11 answers without
        // ending the level; the twelfth, wrong, ends it as failed with 6 right out of 12.
        for (int i = 0; i < 11; i++) {
            answer(i % 2 == 0);
            assertTrue(Screens.current(activity) instanceof TrainingFragment);
        }
        answer(false);
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        // A failed level shows redo instead of next, hides repeat and leaves progress at 0, and
        // redo reopens level 2.
        assertEquals(R.drawable.redo_btn, Screens.resId(activity.findViewById(R.id.button_next_level_done).getBackground()));
        assertEquals(View.GONE, activity.findViewById(R.id.repeat_btn_level_done).getVisibility());
        assertEquals(0, PreferenceUtils.getModeProgress(activity, Mode.DIGITS_1_3.getId()));

        activity.findViewById(R.id.button_next_level_done).performClick();
        TrainingFragment replay = (TrainingFragment) Screens.current(activity);
        assertEquals(2, replay.getTraining().getNumber());
    }

    /**
     * Puts the wrong answers first, so answers(3, 7) is three false followed by seven true.
     */
    private static List<Boolean> answers(int wrong, int right) {
        List<Boolean> answers = new ArrayList<>(Collections.nCopies(wrong, false));
        answers.addAll(Collections.nCopies(right, true));
        return answers;
    }

    @Test
    public void thePassRuleCountsTheLastNAnswersUpToTwiceN() {
        // With 10 examples: 9 answers are too few; 3 wrong then 7 right pass with 7 of the last
        // 10; 4 wrong then 6 right fail with 6; 8 wrong then 7 right pass because the last 10 hold
        // 7 right; 21 answers exceed twice 10 and fail even with 20 right.
        assertFalse(TrainingUtils.isTrainingComplete(answers(0, 9), 10));
        assertTrue(TrainingUtils.isTrainingComplete(answers(3, 7), 10));
        assertFalse(TrainingUtils.isTrainingComplete(answers(4, 6), 10));
        assertTrue(TrainingUtils.isTrainingComplete(answers(8, 7), 10));
        assertFalse(TrainingUtils.isTrainingComplete(answers(1, 20), 10));
    }

    @Test
    public void theNextButtonOfALearningLevelCountsAsARightAnswer() {
        // Level 1 shows a next button instead of options; six clicks, each locking the button
        // until the next example, pass the level and raise progress to 2.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 1);
        View next = activity.findViewById(R.id.next_example_button);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, buttons().getVisibility());
        for (int i = 0; i < 6; i++) {
            next.performClick();
            assertFalse(next.isClickable());
            Screens.wait(activity, 1000);
        }
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        assertEquals(2, PreferenceUtils.getModeProgress(activity, Mode.DIGITS_1_3.getId()));
    }

    /**
     * Only children whose background is the given picture and whose layout width is positive
     * count, so items collapsed to zero width are skipped.
     */
    private int shown(LinearLayout items, int picture) {
        int count = 0;
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (Screens.resId(item.getBackground()) == picture && item.getLayoutParams().width > 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void illustrationsShowTheTasksNumbers() {
        // Modes 1 to 4 each show the result as their own item, for example mode id 2 with honey.
        int[][] counted = {{1, R.drawable.carrot}, {2, R.drawable.honey}, {3, R.drawable.bone}, {4, R.drawable.apple}};
        for (int[] mode : counted) {
            Screens.openLevel(activity, Mode.getModeById(mode[0]), 1);
            assertEquals(activity.getTaskGenerator().getResult().intValue(), shown(activity.findViewById(R.id.carrots), mode[1]));
            activity.onBackPressed();
        }
        Screens.openLevel(activity, Mode.ADD_SIGNLE_DIGIT, 1);
        LinearLayout items = activity.findViewById(R.id.carrots);
        // Addition shows var1 red balls and var2 green balls; subtraction shows the result as
        // birds on the branch and var2 birds flying.
        assertEquals(activity.getTaskGenerator().getVar1(), shown(items, R.drawable.ball_red));
        assertEquals(activity.getTaskGenerator().getVar2(), shown(items, R.drawable.ball_green));
        activity.onBackPressed();

        Screens.openLevel(activity, Mode.SUB_SIGNLE_DIGIT, 1);
        items = activity.findViewById(R.id.carrots);
        assertEquals(activity.getTaskGenerator().getResult().intValue(), shown(items, R.drawable.bird_branch));
        assertEquals(activity.getTaskGenerator().getVar2(), shown(items, R.drawable.bird_fly));
        activity.onBackPressed();

        Screens.openLevel(activity, Mode.REVERSE_ORDER_ZERO, 1);
        assertEquals(activity.getTaskGenerator().getResult().intValue(), shown(activity.findViewById(R.id.carrots), R.drawable.acorn));
        activity.onBackPressed();

        // DIGITS_10_20 uses the winter background and splits the cookies over two rows whose
        // counts must add up to the result.
        Screens.openLevel(activity, Mode.DIGITS_10_20, 1);
        assertEquals(R.drawable.winter, Screens.resId(activity.findViewById(R.id.background).getBackground()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cookies).getVisibility());
        int cookies = shown(activity.findViewById(R.id.carrots), R.drawable.cookie) + shown(activity.findViewById(R.id.cookies), R.drawable.cookie);
        assertEquals(activity.getTaskGenerator().getResult().intValue(), cookies);
    }

    /**
     * Configures the level done fragment as passed for the given mode and level and shows it
     * directly, without playing the training.
     */
    private void passLevel(Mode mode, int level) {
        LevelDoneFragment done = (LevelDoneFragment) activity.getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
        done.configure(mode, level, true);
        activity.showFragment(FragmentId.LEVEL_DONE_FRAGMENT, done);
        Screens.current(activity);
    }

    @Test
    public void theLevelDoneScreenLeadsToTheNextLevelModeOrMenu() {
        // After level 3, next opens level 4 and repeat opens level 3 again.
        passLevel(Mode.DIGITS_1_3, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.repeat_btn_level_done).getVisibility());
        activity.findViewById(R.id.button_next_level_done).performClick();
        assertEquals(4, ((TrainingFragment) Screens.current(activity)).getTraining().getNumber());

        passLevel(Mode.DIGITS_1_3, 3);
        activity.findViewById(R.id.repeat_btn_level_done).performClick();
        assertEquals(3, ((TrainingFragment) Screens.current(activity)).getTraining().getNumber());

        // After level 10, the last of DIGITS_1_3, the helper shows rab_complete_all and next moves
        // to DIGITS_4_6 at training number 11.
        passLevel(Mode.DIGITS_1_3, 10);
        assertEquals(R.drawable.rab_complete_all, Screens.resId(activity.findViewById(R.id.helper_level_done_ico).getBackground()));
        activity.findViewById(R.id.button_next_level_done).performClick();
        TrainingFragment next = (TrainingFragment) Screens.current(activity);
        assertEquals(Mode.DIGITS_4_6, next.getTraining().getMode());
        assertEquals(11, next.getTraining().getNumber());

        // After the last of the five levels of DIGITS_10_20, next returns to the menu.
        passLevel(Mode.DIGITS_10_20, 5);
        activity.findViewById(R.id.button_next_level_done).performClick();
        assertTrue(Screens.current(activity) instanceof MenuFragment);
    }

    @Test
    public void aModeNotPurchasedEndsAfterOneAnswerAndLeadsToTheStoreByDoubleTap() {
        // Unpurchased, the level ends after one right answer and offers pro_pig; the first tap
        // only shows the open toast and the second opens the store.
        SkuUtils.purchaseStatuses.put(Mode.DIGITS_1_3.getPurchaseId(), false);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 2);
        answer(true);
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        View pro = activity.findViewById(R.id.button_next_level_done);
        assertEquals(R.drawable.pro_pig, Screens.resId(pro.getBackground()));
        pro.performClick();
        assertEquals(activity.getString(R.string.open), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
        pro.performClick();
        assertTrue(Screens.current(activity) instanceof StoreFragment);
    }

    @Test
    public void recreatingTheActivityKeepsModeLevelAndAnswers() {
        // Five right answers on level 3 of DIGITS_4_6 survive recreation, so one more finishes the
        // level; the training number 13 counts level 3 after the ten levels of DIGITS_1_3.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screens.openLevel(activity, Mode.DIGITS_4_6, 3);
        for (int i = 0; i < 5; i++) {
            answer(true);
        }
        activity = controller.recreate().get();
        TrainingFragment restored = (TrainingFragment) Screens.current(activity);
        assertEquals(13, restored.getTraining().getNumber());
        answer(true);
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
    }
}
