/*
 * Runs a comparison drill: two random numbers appear as numerals, and on illustrated trainings
 * also as the same counts of images in two grids, and the child taps less, equal or more. Each tap
 * locks the buttons, records the result in answers, changes the helper face and plays a sound.
 * When the helper's hide-and-show animation ends, it decides whether to generate the next pair or
 * open the level-done screen. The current pair is kept only in the two digit TextViews, which the
 * comparison and speech methods parse back. onCreateView calls the host unguarded, so the host
 * must be a MainActivity.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.dao.Training;
import com.brarilor.mobile.mathforkids.utils.ImageUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompareTrainingFragment extends Fragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the mode id and level, read back by
     * restoreState.
     */
    private static final String MODE = "mode";
    private static final String LEVEL = "level";
    private static final String SCREEN_NAME = "Compare Training";
    /**
     * On these two levels, speaking the example also hides every answer button except the correct
     * one.
     */
    private static final int HELP_LEVEL_1 = 1;
    private static final int HELP_LEVEL_2 = 2;
    /**
     * After this many draws that all repeat an earlier pair, the history is cleared and the last
     * draw is accepted.
     */
    private static final int NUMBER_OF_GENERATION_ITERATIONS = 30;

    private MainActivity mainActivity;
    private ImageView btnLess;
    private ImageView btnMore;
    private ImageView btnEqual;

    private ImageView compareHelperIco;
    private ImageView compareFirstPopup;
    private ImageView compareSecondPopup;
    private TextView compareFirstDigitPopup;
    private TextView compareSecondDigitPopup;
    private GridLayout glFirst;
    private GridLayout glSecond;
    private View rootView;
    private Training training;

    /**
     * Odd levels draw both numbers with generateDigit(5), even levels with generateDigit(9); the
     * level also selects the training and the level-done target.
     */
    private int level;

    public void configure(final int level) {
        this.level = level;
    }


    /**
     * Stays COM_SIGNLE_DIGIT unless restoreState replaces it with the mode saved in a bundle.
     */
    private Mode mode = Mode.COM_SIGNLE_DIGIT;

    /**
     * Saves false if answer is wrong, true if answer is right
     */
    private List<Boolean> answers = new ArrayList<Boolean>();

    /**
     * Holds each shown pair as concatenated digit strings in both orders, e.g. 3 and 7 store "37"
     * and "73", so a pair is not repeated in either order; it is recreated each time the view is
     * built.
     */
    private Set<String> previousExamples;


    public CompareTrainingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is kept; any other context leaves the field null.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment leaves its activity.
        mainActivity = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_compare_training, container, false);
        mainActivity.setBackgroundImage(rootView);
        // Mode and level are restored before the UI is built, because initCompareTrainingFragmenUi
        // looks up the training from them.
        if (savedInstanceState !=null) {
            restoreState(savedInstanceState);
        }
        initCompareTrainingFragmenUi();
        mainActivity.showToolbar(FragmentId.COMPARE_TRAINING_FRAGMENT);
        mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level);
        return rootView;
    }

    private void initCompareTrainingFragmenUi() {
        // The training is picked by an absolute index that TrainingUtils derives from the mode id
        // and the level.
        training = TrainingUtils.getTrainings(getContext())
            .get(TrainingUtils.getAbsoluteLevelNumber(mode.getId(), level));
        ImageView backBtn = rootView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onBackPressed();
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Back");
            }
        });

        ImageUtils.setButtonSize(backBtn, 10);
        compareHelperIco = rootView.findViewById(R.id.compare_helper);
        compareFirstPopup = rootView.findViewById(R.id.compare_first_popup);
        compareSecondPopup = rootView.findViewById(R.id.compare_second_popup);
        compareFirstDigitPopup = rootView.findViewById(R.id.compare_first_digit_popup);
        compareSecondDigitPopup = rootView.findViewById(R.id.compare_second_digit_popup);
        glFirst = rootView.findViewById(R.id.gl_first);
        glSecond = rootView.findViewById(R.id.gl_second);
        btnLess = rootView.findViewById(R.id.btn_less);
        btnMore = rootView.findViewById(R.id.btn_more);
        btnEqual = rootView.findViewById(R.id.btn_equal);
        previousExamples = new HashSet<String>();
        btnLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locking all three buttons allows one answer per pair until generateNewTask
                // unlocks them after the animation; the two other buttons are dimmed to 0.1 alpha
                // to show which one was chosen.
                setButtonsClickable(false);
                btnMore.setAlpha(0.1f);
                btnEqual.setAlpha(0.1f);
                if (isLeftLessThanRight()) {
                    rightAnswer();
                } else {
                    wrongAnswer();
                }
            }
        });
        btnEqual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsClickable(false);
                btnLess.setAlpha(0.1f);
                btnMore.setAlpha(0.1f);
                if (isLeftEqualToRight()) {
                    rightAnswer();
                } else {
                    wrongAnswer();
                }
            }
        });
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsClickable(false);
                mainActivity.vibrate();
                btnLess.setAlpha(0.1f);
                btnEqual.setAlpha(0.1f);
                if (isLeftMoreThanRight()) {
                    rightAnswer();
                } else {
                    wrongAnswer();
                }
            }
        });

        // Link those objects with the ttf font file
        Typeface typeface = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/font.ttf");
        compareFirstDigitPopup.setTypeface(typeface, Typeface.BOLD);
        compareSecondDigitPopup.setTypeface(typeface, Typeface.BOLD);
        compareHelperIco.setBackgroundResource(R.drawable.helper_heg_mute);
        ImageUtils.setCompareTrainingLayers(compareFirstPopup, compareSecondPopup, compareFirstDigitPopup,
            compareSecondDigitPopup, compareHelperIco, glFirst, glSecond, btnLess, btnMore, btnEqual);
        // Non-illustrated trainings hide both grids, so only the numerals are left to compare.
        if (training.isIllustrated()) {
            glFirst.setVisibility(View.VISIBLE);
            glSecond.setVisibility(View.VISIBLE);
        } else {
            glFirst.setVisibility(View.GONE);
            glSecond.setVisibility(View.GONE);
        }
        setHelperDefaultIcon(training.isSpeaking());
        // Only speaking trainings let a tap on the helper repeat the spoken example.
        if (training.isSpeaking()) {
            compareHelperIco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    speakExample();
                }
            });
        }
        // Shows the first pair once all views and listeners are ready.
        generateNewTask();
    }

    public Training getTraining() {
        return training;
    }

    /**
     * Builds a spoken string such as "3<7" from the two numerals, and encodes the relation in i as
     * -1 for less, 0 for equal and 1 for more.
     */
    private void speakExample() {
        String str = compareFirstDigitPopup.getText().toString();
        int i = 0;
        if (isLeftEqualToRight()) {
            str = str + "=";
        } else if (isLeftMoreThanRight()) {
            str = str + ">";
            i = 1;
        } else {
            str = str + "<";
            i = -1;
        }
        // The same i value tells showOneButton which button to leave visible. generateNewTask
        // resets alpha but not visibility, so the buttons change again only on the next spoken
        // example.
        if (level == HELP_LEVEL_1 || level == HELP_LEVEL_2) {
            showOneButton(i);
        }
        str = str + compareSecondDigitPopup.getText().toString();
        mainActivity.getTtsModule().speakExample(str, false);
    }

    private void setHelperDefaultIcon(boolean isSpeaking) {
        // Speaking trainings start with the mode's wait icon, silent ones with its mute icon.
        compareHelperIco.setBackgroundResource(isSpeaking? mode.getWaitIcon(): mode.getMuteIcon());
    }


    /**
     * Compares the first generated number with the second number
     *
     * @return true if the first number is more than the second
     */
    private boolean isLeftMoreThanRight() {
        // All three comparisons parse the displayed text, so they rely on generateNewTask having
        // set both TextViews to integers.
        return Integer.parseInt(compareFirstDigitPopup.getText().toString()) > Integer
            .parseInt(compareSecondDigitPopup.getText().toString());
    }

    private boolean isLeftLessThanRight() {
        return Integer.parseInt(compareFirstDigitPopup.getText().toString()) < Integer
            .parseInt(compareSecondDigitPopup.getText().toString());
    }

    private boolean isLeftEqualToRight() {
        return Integer.parseInt(compareFirstDigitPopup.getText().toString()) == Integer
            .parseInt(compareSecondDigitPopup.getText().toString());
    }


    /**
     * Vibrate, show a happy face, play the right-answer sound and animate back to the neutral face.
     */
    private void rightAnswer() {
        // Records a right answer. The next step is decided later, when the animation started below
        // finishes.
        mainActivity.vibrate();
        answers.add(true);
        compareHelperIco.setBackgroundResource(R.drawable.helper_heg_happy);
        TrainingUtils.playSound(mainActivity, Mode.COM_SIGNLE_DIGIT, true, true, false);
        imageViewAnimate(getContext(), compareHelperIco, R.drawable.helper_heg_mute);
    }

    private void wrongAnswer() {
        // Mirrors rightAnswer with the wrong-answer vibration, a false entry, the sad face and the
        // wrong-answer sound.
        mainActivity.vibrateOnWrongAnswer();
        answers.add(false);
        compareHelperIco.setBackgroundResource(R.drawable.helper_heg_sad);
        TrainingUtils.playSound(mainActivity, Mode.COM_SIGNLE_DIGIT, true, false, false);
        imageViewAnimate(getContext(), compareHelperIco, R.drawable.helper_heg_mute);
    }


    private void setButtonsClickable(boolean b) {
        btnLess.setClickable(b);
        btnMore.setClickable(b);
        btnEqual.setClickable(b);
    }

    /**
     * Generates a new pair of digits to compare
     */
    private void generateNewTask() {
        // Unlocks and undims the buttons that the previous answer locked and dimmed.
        setButtonsClickable(true);
        btnMore.setAlpha(1f);
        btnLess.setAlpha(1f);
        btnEqual.setAlpha(1f);
        setHelperDefaultIcon(training.isSpeaking());
        int digit1;
        int digit2;
        int j = 0;
        do {
            j++;
            // For example level 3 is odd, so both numbers come from generateDigit(5).
            digit1 = TrainingUtils.generateDigit((level % 2 == 0) ? 9 : 5);
            digit2 = TrainingUtils.generateDigit((level % 2 == 0) ? 9 : 5);
            // On the 30th draw the history is cleared; the loop test j < 30 then fails, so that
            // draw is used.
            if (j >= NUMBER_OF_GENERATION_ITERATIONS) {
                previousExamples.clear();
                Log.v("TaskGenerator", "eraseCache");
            }
        } while ((previousExamples.contains(Integer.toString(digit1) + Integer.toString(digit2)) ||
            previousExamples.contains(Integer.toString(digit2) + Integer.toString(digit1)))
            && j < NUMBER_OF_GENERATION_ITERATIONS);
        // Both orders are stored so the swapped pair counts as already seen.
        previousExamples.add(Integer.toString(digit1) + Integer.toString(digit2));
        previousExamples.add(Integer.toString(digit2) + Integer.toString(digit1));
        compareFirstDigitPopup.setText(Integer.toString(digit1));
        compareSecondDigitPopup.setText(Integer.toString(digit2));
        // Each grid needs at least nine ImageView children. For digit1 = 4, children 0 to 3 are
        // shown and 4 to 8 are hidden.
        for (int i = 0; i < 9; i++) {
            ImageView iv = (ImageView) glFirst.getChildAt(i);
            if (i < digit1) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < 9; i++) {
            ImageView iv = (ImageView) glSecond.getChildAt(i);
            if (i < digit2) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }
        // Speaking trainings read each new pair aloud right away.
        if (training.isSpeaking()) {
        speakExample();
        }
    }

    /**
     * Posts to the main looper, so it may be called from any thread. While speaking it shows the
     * talk icon and makes the helper unclickable, and it restores the wait icon and click
     * afterwards. It does nothing once the fragment is no longer visible.
     */
    public void speakAnimal(final boolean speak) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (compareHelperIco != null && isFragmentActive()) {
                    compareHelperIco.setBackgroundResource(speak ? mode.getTalkIcon()
                        : mode.getWaitIcon());
                    compareHelperIco.setClickable(!speak);
                }
            }
        });
    }

    private void showOneButton(final int flag) {
        // flag -1 leaves less, 1 leaves more and 0 leaves equal as the only visible button.
        btnLess.setVisibility(flag == -1 ? View.VISIBLE : View.GONE);
        btnMore.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
        btnEqual.setVisibility(flag == 0 ? View.VISIBLE : View.GONE);

    }

    private boolean isFragmentActive() {
        return isVisible();
    }

    /**
     * Fades the view out, swaps its background to resource when the fade-out ends, then fades it
     * in. The end of the fade-in drives the drill forward, so each answer advances only after both
     * animations have run.
     */
    private void imageViewAnimate(final Context c, final ImageView v, final int resource) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.hide);
        final Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.show);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set Background as soon as animation ends.
                v.setBackgroundResource(resource);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If the mode is not purchased, every answer leads straight to the
                        // level-done screen, which is configured with a null result.
                        if (!mode.isPurchased()) {
                            LevelDoneFragment levelDoneFragment =
                                    (LevelDoneFragment) mainActivity.getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                            levelDoneFragment.configure(mode, level, null);
                            mainActivity.showFragment(FragmentId.LEVEL_DONE_FRAGMENT, levelDoneFragment);
                            return;
                        }
                        // generate a new task if the number of answers is less than the number of examples
                        if (answers.size() < mode.getNumberOfExamples()) {
                            if (answers.size() == 3) {
                                mainActivity.incrementAdCounter();
                            }
                            generateNewTask();
                        } else if (answers.size() > mode.getNumberOfExamples() * 2) {
                            return;
                        } else {
                            // check if we have all the right answers
                            boolean finished = TrainingUtils.isTrainingComplete(answers, mode.getNumberOfExamples());
                            if (finished) {
                                mainActivity.updateModeProgress(Mode.COM_SIGNLE_DIGIT.getId(), level + 1);
                                LevelDoneFragment levelDoneFragment =
                                        (LevelDoneFragment) mainActivity.getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                                levelDoneFragment.configure(Mode.COM_SIGNLE_DIGIT, level, true);
                                mainActivity.showFragment(FragmentId.LEVEL_DONE_FRAGMENT, levelDoneFragment);
                            } else if (answers.size() == mode.getNumberOfExamples() * 2) {
                                LevelDoneFragment levelDoneFragment =
                                        (LevelDoneFragment) mainActivity.getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                                levelDoneFragment.configure(Mode.COM_SIGNLE_DIGIT, level, false);
                                mainActivity.showFragment(FragmentId.LEVEL_DONE_FRAGMENT, levelDoneFragment);
                            } else {
                                generateNewTask();
                            }
                        }
                    }
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView and refreshes mode, level and training from the bundle, without
        // rebuilding the views.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode id and level are saved; answers and the pair history start empty in a
        // recreated fragment.
        outState.putInt(MODE, mode.getId());
        outState.putInt(LEVEL, level);
    }

    public void restoreState(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle leaves the current mode, level and training unchanged.
        if (savedInstanceState != null) {
            level = savedInstanceState.getInt(LEVEL);
            // The mode is looked up by its saved id, and the training is found again with the same
            // index formula used when the UI is built.
            mode = Mode.getModeById(savedInstanceState.getInt(MODE));
            training = TrainingUtils.getTrainings(getContext())
                .get(TrainingUtils.getAbsoluteLevelNumber(mode.getId(), level));
        }
    }


}
