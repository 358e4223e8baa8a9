/*
 * Maps each training mode to the five raw audio resources played for it. All modes share the same
 * wrong-answer and right-answer clips, plus a sad, a short happy and a long happy clip for that
 * mode. getSoundByMode picks the entry from a mode's numeric id, using the same ids 1 to 9 that
 * Mode uses. The constant names and their order mirror Mode, and each entry also keeps a reference
 * to its Mode.
 */
package com.brarilor.mobile.mathforkids.dao;

import com.brarilor.mobile.mathforkids.R;

public enum Sound {
    DIGITS_1_3(Mode.DIGITS_1_3,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.rabbit_sad,
            R.raw.rabbit_happy_short,
            R.raw.rabbit_happy),

    DIGITS_4_6(Mode.DIGITS_4_6,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.heg_sad,
            R.raw.heg_happy_short,
            R.raw.heg_happy),

    DIGITS_7_9(Mode.DIGITS_7_9,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.dog_sad,
            R.raw.dog_happy_short,
            R.raw.dog_happy),

    DIGITS_1_9(Mode.DIGITS_1_9,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.pig_sad,
            R.raw.pig_happy_short,
            R.raw.pig_happy),

    ADD_SIGNLE_DIGIT(Mode.ADD_SIGNLE_DIGIT,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.cat_sad,
            R.raw.cat_happy_short,
            R.raw.cat_happy),

    SUB_SIGNLE_DIGIT(Mode.SUB_SIGNLE_DIGIT,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.bird_sad,
            R.raw.bird_happy_short,
            R.raw.bird_happy),

    COM_SIGNLE_DIGIT(Mode.COM_SIGNLE_DIGIT,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.heg_sad,
            R.raw.heg_happy_short,
            R.raw.heg_happy),

    REVERSE_ORDER_ZERO(Mode.REVERSE_ORDER_ZERO,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.rabbit_sad,
            R.raw.rabbit_happy_short,
            R.raw.rabbit_happy),

    DIGITS_10_20(Mode.DIGITS_10_20,
            R.raw.wrong_answer,
            R.raw.right_answer,
            R.raw.rabbit_sad,
            R.raw.rabbit_happy_short,
            R.raw.rabbit_happy);

    /**
     * Reference to the mode this entry belongs to, returned by getMode.
     */
    private Mode mode;
    private int wrongAnswer;
    private int rightAnswer;
    private int sad;
    private int shortHappy;
    private int longHappy;

    /**
     * The three audio arguments after the shared clips are ints matched by position: sad, then
     * short happy, then long happy. Swapping them still compiles and only plays the wrong clip.
     */
    Sound(Mode mode, int wrongAnswer, int rightAnswer, int sad, int shortHappy, int longHappy) {
        this.mode = mode;
        this.wrongAnswer = wrongAnswer;
        this.rightAnswer = rightAnswer;
        this.sad = sad;
        this.shortHappy = shortHappy;
        this.longHappy = longHappy;
    }

    /**
     * Takes a Mode id, not a Mode. For example, getSoundByMode(Mode.DIGITS_10_20.getId()) is
     * getSoundByMode(9), which returns DIGITS_10_20. Unlike Mode.getModeById there is no default,
     * so an id outside 1 to 9 returns null and the getters below would then throw.
     */
    public static Sound getSoundByMode(int id) {
        Sound sound = null;

        // The case numbers must stay in step with Mode's ids. A new mode without a matching case
        // here gets null.
        switch (id) {
            case 1:
                sound =  DIGITS_1_3;
                break;
            case 2:
                sound =  DIGITS_4_6;
                break;
            case 3:
                sound =  DIGITS_7_9;
                break;
            case 4:
                sound =  DIGITS_1_9;
                break;
            case 5:
                sound =  ADD_SIGNLE_DIGIT;
                break;
            case 6:
                sound =  SUB_SIGNLE_DIGIT;
                break;
            case 7:
                sound =  COM_SIGNLE_DIGIT;
                break;
            case 8:
                sound = REVERSE_ORDER_ZERO;
                break;
            case 9:
                sound = DIGITS_10_20;
                break;
        }

        return sound;
    }

    public Mode getMode() {
        return mode;
    }

    public int getWrongAnswer() {
        return wrongAnswer;
    }

    public int getRightAnswer() {
        return rightAnswer;
    }

    public int getSad() {
        return sad;
    }

    /**
     * The longer happy clip, the counterpart of getShortHappy.
     */
    public int getLongHappy() {
        return longHappy;
    }

    public int getShortHappy() {
        return shortHappy;
    }
}
