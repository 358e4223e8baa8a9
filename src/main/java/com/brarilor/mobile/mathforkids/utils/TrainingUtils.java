/*
 * Keeps the app's training catalogue, level numbering and completion state in static fields shared
 * by every caller. Levels are numbered within a mode or as one absolute sequence that runs through
 * modes 1 to maxNumberOfModes in order, and the trainings list is built once and indexed by that
 * absolute number. Each training's menu image depends on whether its mode is purchased, on
 * CommonUtils.openAllLevels, and on either the in-memory completion map or the progress stored
 * through PreferenceUtils. loadTrainingCompleteInfoToMemory must run before any code reads or
 * writes that map. The class also decides when a run of answers passes a level, and picks the
 * sound to play for a mode.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.Context;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.dao.Sound;
import com.brarilor.mobile.mathforkids.dao.Training;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TrainingUtils {

    /**
     * Outer key is the mode id and inner key the level within that mode. It stays null until
     * loadTrainingCompleteInfoToMemory fills it, and is then kept in step with preferences by
     * saveLevelComplete.
     */
    private static Map<Integer, Map<Integer, Boolean>> completedLevelsByTrainingMode;

    public static int maxNumberOfModes = 9;
    /**
     * Total level count across all modes. It stays 0 until getMaxNumberOfLevels fills it, and 0 is
     * read there as "not yet computed".
     */
    public static int maxNumberOfLevels;
    /**
     * Index 0 is a placeholder, so each index equals an absolute level number. It is built lazily
     * by getTrainings.
     */
    private static List<Training> trainings;

    /**
     * Percentage of the last answers that must be right to pass a level; isTrainingComplete
     * applies it.
     */
    private static final int rightAnswersThreshold = 70;

    private static Random generator = new Random();

    /**
     * Each of the first four modes adds ten trainings in getInitialTrainings, so 5, 15, 25 and 35
     * are the fifth training of each of those modes, and the set below holds the sixth.
     */
    public static final Set<Integer> HAND_WRITING_TRAINING_NUMBER = new HashSet<>();
    public static final Set<Integer> HAND_WRITING_WITH_HELP_TRAINING_NUMBER;

    static {
        HAND_WRITING_TRAINING_NUMBER.add(5);
        HAND_WRITING_TRAINING_NUMBER.add(15);
        HAND_WRITING_TRAINING_NUMBER.add(25);
        HAND_WRITING_TRAINING_NUMBER.add(35);

        HAND_WRITING_WITH_HELP_TRAINING_NUMBER = new HashSet<>();
        HAND_WRITING_WITH_HELP_TRAINING_NUMBER.add(6);
        HAND_WRITING_WITH_HELP_TRAINING_NUMBER.add(16);
        HAND_WRITING_WITH_HELP_TRAINING_NUMBER.add(26);
        HAND_WRITING_WITH_HELP_TRAINING_NUMBER.add(36);
    }

    /**
     * Computes the sum only on the first call and caches it. If every mode reported zero levels,
     * the cache would stay 0 and the sum would be recomputed on each call.
     */
    public static int getMaxNumberOfLevels() {
        if (maxNumberOfLevels == 0) {
            for (int i = 1; i <= maxNumberOfModes; i++) {
                maxNumberOfLevels += Mode.getModeById(i).getNumberOfLevels();
            }
        }
        return maxNumberOfLevels;
    }

    /**
     * Returns the absolute number of the last level in modeId by adding up the level counts of
     * modes 1 to modeId. For example, if modes 1 and 2 had 10 levels each, the result for mode 2
     * would be 20.
     */
    public static int getMaxNumberInMode(int modeId) {
        int maxNumberOfLevels = 0;
        for (int i = 1; i <= modeId; i++) {
            maxNumberOfLevels += Mode.getModeById(i).getNumberOfLevels();
        }
        return maxNumberOfLevels;
    }

    /**
     * Maps an absolute level to its mode by walking the modes and keeping a running total of the
     * levels before each one. With 10 levels per mode, level 15 fails for mode 1 (10 < 15), then
     * matches mode 2 (20 >= 15).
     */
    public static Mode getMode(int level) {
        int levelsFromPreviousMode = 0;
        for (int i = 1; i <= maxNumberOfModes; i++) {
            Mode mode = Mode.getModeById(i);
            // Level 0 or a negative level also satisfies this test for mode 1, so mode 1 is
            // returned for it.
            if (mode.getNumberOfLevels() + levelsFromPreviousMode >= level) {
                return Mode.getModeById(i);
            } else {
                levelsFromPreviousMode += mode.getNumberOfLevels();
            }
        }
        // Reached only when level is past the last level of the last mode.
        return null;
    }

    /**
     * Adds the level counts of all earlier modes to the level within modeId. With 10 levels per
     * mode, mode 3 level 2 becomes 22. Passing level 0 gives the number of levels before modeId,
     * which updatePrevAndNextTrainingImages uses.
     */
    public static int getAbsoluteLevelNumber(int modeId, int level) {
        // Mode 1 has no earlier modes, so the level is already absolute.
        if (modeId != 1) {
            int levelsFromPreviousMode = 0;
            for (int i = 1; i <= modeId - 1; i++) {
                levelsFromPreviousMode += Mode.getModeById(i).getNumberOfLevels();
            }
            level = level + levelsFromPreviousMode;
        }
        return level;
    }

    /**
     * Creates the list on the first call only. Because the images are filled in here, the
     * completion map must already be loaded whenever CommonUtils.openAllLevels is set.
     */
    public static List<Training> getTrainings(Context context) {
        if (trainings == null) {
            trainings = getInitialTrainings();
            refreshTrainingMenuImages(context);
        }
        return trainings;
    }

    /**
     * Does nothing until getTrainings has built the list. For each mode and level, it writes the
     * image into the entry at that level's absolute index, so the list needs an entry for every
     * absolute level.
     */
    public static void refreshTrainingMenuImages(Context context) {
        if (trainings != null) {
            for (int modeId = 1; modeId <= maxNumberOfModes; modeId++) {
                Mode mode = Mode.getModeById(modeId);
                for (int levelId = 1; levelId <= mode.getNumberOfLevels(); levelId++) {
                    trainings.get(getAbsoluteLevelNumber(modeId, levelId))
                            .setImage(getTrainingImage(context, levelId, mode));
                }
            }
        }
    }

    /**
     * Recomputes the image of the one training at the absolute index of mode and level, for
     * example after that level's state has changed.
     */
    public static void updateTrainingCompleteImage(Context context, int mode, int level) {
        int absoluteLevel = getAbsoluteLevelNumber(mode, level);
        Training training = getTrainings(context).get(absoluteLevel);
        training.setImage(TrainingUtils.getTrainingImage(context, level, Mode.getModeById(mode)));
    }

    /**
     * When the stored progress of mode is at or below level, recomputes the image of the training
     * before level and of the training at level itself.
     */
    public static void updatePrevAndNextTrainingImages(Context context, int mode, int level) {
        int modeProgress = PreferenceUtils.getModeProgress(context, mode);
        if (modeProgress <= level) {
            int absoluteLevel = getAbsoluteLevelNumber(mode, level);

            // The previous training may belong to the previous mode, so its mode is looked up from
            // the absolute index. Its level within that mode is found by subtracting the count of
            // levels before that mode. With 10 levels per mode, mode 2 level 1 is absolute 11, and
            // the previous entry is absolute 10, which is mode 1 level 10.
            if (absoluteLevel - 1 >= 1) {
                Training prevTraining = getTrainings(context).get(absoluteLevel - 1);
                prevTraining.setImage(getTrainingImage(context, absoluteLevel - 1 - getAbsoluteLevelNumber(getMode(absoluteLevel - 1).getId(), 0), getMode(absoluteLevel - 1)));
            }

            // The entry at absoluteLevel is level itself, so this holds whenever level lies within
            // the mode's level count.
            if (absoluteLevel <= getMaxNumberInMode(mode)) {
                Training nexTraining = getTrainings(context).get(absoluteLevel);
                nexTraining.setImage(getTrainingImage(context, level, getMode(absoluteLevel)));
            }

        }
    }

    /**
     * Copies each flag to its setter in parameter order; isListening is written through
     * setVoiceResponse.
     */
    private static void configureTraining(Training training,
                                          boolean isIllustrated, boolean isSpeaking,
                                          boolean isTaskDigitDisplayed, boolean isButtons,
                                          boolean isListening, boolean isDrawable) {
        training.setIllustrated(isIllustrated);
        training.setSpeaking(isSpeaking);
        training.setTaskDigitDisplayed(isTaskDigitDisplayed);
        training.setButtons(isButtons);
        training.setVoiceResponse(isListening);
        training.setDrawable(isDrawable);
    }

    /**
     * Converts stored progress into per-level completion flags. A progress of p means level p is
     * open and levels 1 to p-1 are done, so a progress of 4 saves levels 1, 2 and 3. A progress of
     * 1 or less saves nothing.
     */
    public static void convertModeProgressToCompletedLevels(Context context) {
        for (int modeId = 1; modeId <= maxNumberOfModes; modeId++) {
            int numberOfCompletedLevels = PreferenceUtils.getModeProgress(context, modeId) - 1;
            for (int levelId = 1; levelId <= numberOfCompletedLevels; levelId++) {
                PreferenceUtils.saveLevelCompleted(context, modeId, levelId);
            }
        }
    }

    /**
     * Rebuilds the map from preferences with one entry for every level of every mode. It must run
     * before isLevelCompleted, saveLevelComplete or any image lookup under
     * CommonUtils.openAllLevels, since all of them dereference the map.
     */
    public static void loadTrainingCompleteInfoToMemory(Context context) {
        completedLevelsByTrainingMode = new HashMap<>(maxNumberOfModes);
        for (int modeId = 1; modeId <= maxNumberOfModes; modeId++) {
            Mode mode = Mode.getModeById(modeId);
            Map<Integer, Boolean> levels = new HashMap<>(mode.getNumberOfLevels());

            for (int levelId = 1; levelId <= mode.getNumberOfLevels(); levelId++) {
                levels.put(levelId, PreferenceUtils.isLevelCompleted(context, modeId, levelId));
            }

            completedLevelsByTrainingMode.put(modeId, levels);
        }
    }

    /**
     * Mode must be 1 to maxNumberOfModes, because only those keys have inner maps.
     */
    private static void saveLevelCompleteToMemory(int mode, int level) {
        completedLevelsByTrainingMode.get(mode).put(level, true);
    }

    /**
     * Level must lie between 1 and the mode's level count. Any other key yields null, and unboxing
     * that null into boolean throws NullPointerException.
     */
    public static boolean isLevelCompleted(int mode, int level) {
        return completedLevelsByTrainingMode.get(mode).get(level);
    }

    /**
     * Updates the in-memory map first and then preferences, so later reads through
     * isLevelCompleted see the new value without reloading.
     */
    public static void saveLevelComplete(Context context, int mode, int level) {
        saveLevelCompleteToMemory(mode, level);
        PreferenceUtils.saveLevelCompleted(context, mode, level);
    }

    /**
     * Returns a drawable resource id, chosen from the purchase state, the open-all-levels flag,
     * and the level's place relative to completion or progress. The value 0 stands for an enum
     * constant that has no case here.
     */
    private static int getTrainingImage(Context context, int level, Mode mode) {
        int imageRes = R.drawable.level_apple;

        // An unpurchased mode shows the same image for every level, whatever its progress.
        if (!mode.isPurchased()) {
            imageRes = R.drawable.level_pro;
        } else if (CommonUtils.openAllLevels) {
            if (isLevelCompleted(mode.getId(), level)) {
                switch (mode) {
                    case DIGITS_1_3:
                        imageRes = R.drawable.level_car;
                        break;
                    case DIGITS_4_6:
                        imageRes = R.drawable.level_honey;
                        break;
                    case DIGITS_7_9:
                        imageRes = R.drawable.level_bone;
                        break;
                    // This case assigns nothing, so a completed level in this mode keeps the
                    // level_apple image set at the top.
                    case DIGITS_1_9:
                        break;
                    case ADD_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_bal;
                        break;
                    case SUB_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_bi2;
                        break;
                    case COM_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_mus;
                        break;
                    case REVERSE_ORDER_ZERO:
                        imageRes = R.drawable.level_aco;
                        break;
                    case DIGITS_10_20:
                        imageRes = R.drawable.level_cookie;
                        break;
                    default:
                        imageRes = 0;
                        break;
                }
            } else {
                // Uncompleted levels get a different lock image from the one in the progress-based
                // branch below.
                imageRes = R.drawable.level_lock2;
            }
        } else {
            // level counts within the mode, as the stored progress does, so openLevel is the
            // number of the mode's currently open level. For example, a stored progress of 3
            // opens level 3.
            int openLevel = PreferenceUtils.getModeProgress(context, mode.getId());
            // Levels beyond the open level are locked, the open level gets the mode's "current"
            // image, and earlier levels get the same per-mode images as completed ones above.
            if (level > openLevel) {
                imageRes = R.drawable.level_lock;
            } else if (level == openLevel) {
                switch (mode) {
                    case DIGITS_1_3:
                        imageRes = R.drawable.level_rab;
                        break;
                    case DIGITS_4_6:
                        imageRes = R.drawable.level_bea;
                        break;
                    case DIGITS_7_9:
                        imageRes = R.drawable.level_dog;
                        break;
                    case DIGITS_1_9:
                        imageRes = R.drawable.level_pig;
                        break;
                    case ADD_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_cat;
                        break;
                    case SUB_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_bir;
                        break;
                    case COM_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_hed;
                        break;
                    case REVERSE_ORDER_ZERO:
                        imageRes = R.drawable.level_rac;
                        break;
                    case DIGITS_10_20:
                        imageRes = R.drawable.level_deer;
                        break;
                    default:
                        imageRes = 0;
                        break;
                }
            } else if (level < openLevel) {
                switch (mode) {
                    case DIGITS_1_3:
                        imageRes = R.drawable.level_car;
                        break;
                    case DIGITS_4_6:
                        imageRes = R.drawable.level_honey;
                        break;
                    case DIGITS_7_9:
                        imageRes = R.drawable.level_bone;
                        break;
                    // As in the completed branch, this mode keeps the default level_apple image.
                    case DIGITS_1_9:
                        break;
                    case ADD_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_bal;
                        break;
                    case SUB_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_bi2;
                        break;
                    case COM_SIGNLE_DIGIT:
                        imageRes = R.drawable.level_mus;
                        break;
                    case REVERSE_ORDER_ZERO:
                        imageRes = R.drawable.level_aco;
                        break;
                    case DIGITS_10_20:
                        imageRes = R.drawable.level_cookie;
                        break;
                    default:
                        imageRes = 0;
                        break;
                }
            } else {
                imageRes = 0;
            }
        }

        return imageRes;
    }

    /**
     * Returns a value from 1 to n inclusive, since nextInt(n) yields 0 to n-1. n must be positive,
     * or nextInt throws IllegalArgumentException.
     */
    public static int generateDigit(int n) {
        return generator.nextInt(n) + 1;
    }

    /**
     * Judges only the last bottomQty answers, and only while the total count is from bottomQty to
     * twice bottomQty. Outside that window the result is false. Every element must be non-null,
     * since each is unboxed.
     */
    public static boolean isTrainingComplete(List<Boolean> answers, int bottomQty) {
        boolean isDone = false;
        if (answers.size() >= bottomQty && answers.size() <= (bottomQty * 2)) {
            int right = 0;

            // A sliding window over the newest answers, so earlier mistakes stop counting once
            // enough later answers are added.
            List<Boolean> lastAnswers = answers.subList(answers.size() - bottomQty, answers.size());
            for (boolean answer : lastAnswers) {
                if (answer) {
                    right++;
                }
            }
            // The cast truncates. For bottomQty 10, 10*70*0.01 gives 7, so 7 of the last 10 must
            // be right; for bottomQty 5, 3.5 truncates to 3. With bottomQty 0 and an empty list, 0
            // >= 0 returns true.
            int threshold = (int) (((bottomQty * rightAnswersThreshold) * 0.01));
            if (right >= threshold) {
                isDone = true;
            }
        }
        return isDone;
    }

    /**
     * Does nothing if the mode has no sound set. isShort selects the right- or wrong-answer sound
     * and ignores endLevel. Otherwise a happy result plays the long sound only when endLevel is
     * true, and an unhappy result plays the sad sound.
     */
    public static void playSound(Context context, Mode mode,
                                 boolean isShort, boolean isHappy, boolean endLevel) {
        Sound sound = Sound.getSoundByMode(mode.getId());
        if (sound != null) {
            if (isShort) {
                if (isHappy) {
                    SoundPoolUtils.play(context, sound.getRightAnswer());
                } else {
                    SoundPoolUtils.play(context, sound.getWrongAnswer());
                }
            } else {
                if (isHappy) {
                    if (endLevel) {
                        SoundPoolUtils.play(context, sound.getLongHappy());
                    } else {
                        SoundPoolUtils.play(context, sound.getShortHappy());
                    }
                } else {
                    SoundPoolUtils.play(context, sound.getSad());
                }
            }
        }
    }

    /**
     * Builds the catalogue with consecutive ids that match list indices. The number of entries
     * added per mode must match Mode's level counts, because refreshTrainingMenuImages indexes
     * this list by absolute level.
     */
    private static List<Training> getInitialTrainings() {
        trainings = new ArrayList<>(getMaxNumberOfLevels());

        // Placeholder at index 0, so the first real training, id 1, sits at index 1.
        trainings.add(new Training(0, null, 0, false, false, false,
                false, false, false));

        int id = 1;
        int modeId = 1;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;

        // Mode 2 starts at id 11 because mode 1 added ten trainings; each following block
        // continues from the id the previous one reached.
        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, false,
                false, true, false));
        id++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;

        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;

        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;

        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;

        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, false, true));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;

        modeId++;

        // This mode adds eight trainings in total: one here and seven in the loops below, which
        // share flag patterns. That moves the start of the next mode to id 69.
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;

        for (int i = 0; i < 3; i++) {
            trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                    false, false, false));
            id++;
        }
        for (int i = 0; i < 2; i++) {
            trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, true,
                    false, false, false));
            id++;
        }
        for (int i = 0; i < 2; i++) {
            trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, false, true,
                    false, false, false));
            id++;
        }


        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, true, false));
        id++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, true,
                false, true, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                true, false, false));
        id++;

        // The last mode adds five trainings, ending at id 83.
        modeId++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, true, true,
                false, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, true,
                true, false, false));
        id++;
        trainings.add(new Training(id, Mode.getModeById(modeId), 0, true, false, true,
                true, false, false));
        id++;

        trainings.add(new Training(id, Mode.getModeById(modeId), 0, false, true, false,
                false, true, false));
        id++;

        // Returns the same list object already stored in the static field.
        return trainings;
    }
}
