/*
 * Shows the result screen after a training level and sends the child on to the next screen. The
 * host calls configure with a mode, a level and a three-state completion flag before the view is
 * built. onCreateView reads that flag to pick the sound, the icons and which buttons show. Each
 * click handler first goes through MainActivity.showAd, and only then does goToNextLevel choose
 * the next screen. Mode, level and flag are saved into the Bundle and read back by restoreState,
 * so a recreated screen builds the same branch again.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.utils.ImageUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

public class LevelDoneFragment extends Fragment {

    private static final String SCREEN_NAME = "Level Done";
    private static final String MODE = "mode";
    private static final String LEVEL = "level";
    private static final String IS_COMPLETED = "isCompleted";
    /**
     * Set in onAttach only when the host is MainActivity and cleared in onDetach; onCreateView and
     * every handler dereference it, so the fragment must be hosted by MainActivity.
     */
    private MainActivity mainActivity;
    private Mode mode;
    private int level;
    /**
     * Boxed on purpose, because it has three states: null builds the pro variant that leads to the
     * store, true a passed level, and false a failed one.
     */
    private Boolean isComplete;
    private View rootView;

    /**
     * Must run before the view is created, since onCreateView and the click handlers read these
     * fields; it does not touch the view, so calling it later affects only the next navigation.
     */
    public void configure(Mode mode, int level, Boolean isComplete) {
        this.mode = mode;
        this.level = level;
        this.isComplete = isComplete;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_level_done, container, false);
        mainActivity.setBackgroundImage(rootView);

        // On recreation the saved Bundle replaces whatever configure set, so the UI below is built
        // from the saved mode, level and flag.
        if(savedInstanceState != null){
            restoreState(savedInstanceState);
        }

        initLevelDoneFragmentUi();
        mainActivity.showToolbar(FragmentId.LEVEL_DONE_FRAGMENT);
        return rootView;
    }

    private void initLevelDoneFragmentUi() {
        final ImageView helperLevelDoneIco = rootView.findViewById(R.id.helper_level_done_ico);
        final ImageView buttonNextLevelDone = rootView.findViewById(R.id.button_next_level_done);
        final ImageView backBtn = rootView.findViewById(R.id.back_btn_level_done);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onBackPressed();
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Back");
            }
        });
        ImageUtils.setButtonSize(backBtn, 10);

        final ImageView repeatBtn = rootView.findViewById(R.id.repeat_btn_level_done);
        repeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting isComplete to false before the programmatic click makes goToNextLevel
                // take its repeat branch, which replays the same mode and level. The click still
                // goes through the showAd check, so the passed state is put back for a click that
                // an ad kept on this screen.
                isComplete = false;
                buttonNextLevelDone.performClick();
                isComplete = true;
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Repeat Small");
            }
        });
        ImageUtils.setButtonSize(repeatBtn, 10);

        // The icon and the main button are squares 40% of the screen width wide; for example, a
        // 1080 px wide display gives 432 x 432.
        int buttonWidthHeight = (int) (ImageUtils.getDisplayWidth() * 0.4);
        helperLevelDoneIco.getLayoutParams().width = buttonWidthHeight;
        helperLevelDoneIco.getLayoutParams().height = buttonWidthHeight;
        buttonNextLevelDone.getLayoutParams().width = buttonWidthHeight;
        buttonNextLevelDone.getLayoutParams().height = buttonWidthHeight;

        // The null state hides repeat and shows the pro image with the mode's mute icon; true
        // shows next and repeat; false shows redo with the sad icon.
        if(isComplete == null){
            repeatBtn.setVisibility(View.GONE);
            TrainingUtils.playSound(mainActivity, mode, false, true, mode.isLastLevel(level));
            buttonNextLevelDone.setBackgroundResource(R.drawable.pro_pig);
            helperLevelDoneIco.setBackgroundResource(mode.getMuteIcon());
            mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Pro");
        } else if(isComplete){
            TrainingUtils.playSound(mainActivity, mode, false, true, mode.isLastLevel(level));
            buttonNextLevelDone.setBackgroundResource(R.drawable.next_btn);

            // On the final level of a mode, the level-done icon replaces the ordinary done icon.
            if (mode.isLastLevel(level)) {
                helperLevelDoneIco.setBackgroundResource(mode.getLevelDoneIcon());
            } else {
                helperLevelDoneIco.setBackgroundResource(mode.getDoneIcon());
            }
            repeatBtn.setVisibility(View.VISIBLE);
            mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Done");
        } else {
            TrainingUtils.playSound(mainActivity, mode, false, false, mode.isLastLevel(level));
            buttonNextLevelDone.setBackgroundResource(R.drawable.redo_btn);
            helperLevelDoneIco.setBackgroundResource(mode.getSadIcon());
            repeatBtn.setVisibility(View.GONE);
            mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Failed");
        }

        // The icon acts as a second main button, except that in the null state it returns to the
        // menu instead of opening the store; when showAd returns true, an ad took the click and
        // nothing else happens.
        helperLevelDoneIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.vibrate();
                if (!mainActivity.showAd()) {
                    if (isComplete == null) {
                        mainActivity.showFragment(FragmentId.MENU_FRAGMENT);
                    } else {
                        goToNextLevel();
                    }
                }
            }
        });

        buttonNextLevelDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.vibrate();
                if (!mainActivity.showAd()) {
                    goToNextLevel();
                }
            }
        });
    }

    /**
     * Example: a passed non-final level 3 becomes level 4 of the same mode. A passed final level
     * moves to the mode whose id is one higher, at level 1, so id 2 becomes id 3. A passed final
     * level of the last mode returns to the menu without starting training. The level field is
     * changed in place, so a second call would step again.
     */
    public void goToNextLevel() {
        if(isComplete == null){
            mainActivity.showFragmentWithDoubleClick(FragmentId.STORE_FRAGMENT, R.string.open);
            mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Open Store");
        } else {
            Mode modeNext;

            if (!isComplete) {
                modeNext = mode;
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Repeat");
            } else {
                if (mode.isLastLevel(level)) {
                    if (mode.isLastMode()) {
                        mainActivity.showFragment(FragmentId.MENU_FRAGMENT);
                        return;
                    }

                    modeNext = Mode.getModeById((mode.getId() + 1));
                    level = 1;
                } else {
                    modeNext = mode;
                    level++;
                }
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Next");
            }


            // The comparison mode has its own training screen that takes only a level; every other
            // mode goes to TrainingFragment with both mode and level.
            if (modeNext != Mode.COM_SIGNLE_DIGIT) {
                TrainingFragment trainingFragment = (TrainingFragment) mainActivity.getFragment(FragmentId.TRAINING_FRAGMENT);
                trainingFragment.configure(modeNext, level);
                mainActivity.showFragment(FragmentId.TRAINING_FRAGMENT, trainingFragment);
            } else {
                CompareTrainingFragment compareTrainingFragment = (CompareTrainingFragment) mainActivity.getFragment(FragmentId.COMPARE_TRAINING_FRAGMENT);
                compareTrainingFragment.configure(level);
                mainActivity.showFragment(FragmentId.COMPARE_TRAINING_FRAGMENT, compareTrainingFragment);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This reloads the same fields again after onCreateView has run; a null Bundle leaves the
        // configured values untouched.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mode is stored by id and mapped back with Mode.getModeById; the flag key is left out
        // when the flag is null, so restoreState can tell the three states apart.
        outState.putInt(MODE, mode.getId());
        outState.putInt(LEVEL, level);
        if(isComplete != null) {
            outState.putBoolean(IS_COMPLETED, isComplete);
        }
    }

    public void restoreState(@Nullable Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            level = savedInstanceState.getInt(LEVEL);
            mode = Mode.getModeById(savedInstanceState.getInt(MODE));
            // A missing key means the state was saved with a null completion flag
            isComplete = savedInstanceState.containsKey(IS_COMPLETED)
                    ? Boolean.valueOf(savedInstanceState.getBoolean(IS_COMPLETED)) : null;
        }
    }
}
