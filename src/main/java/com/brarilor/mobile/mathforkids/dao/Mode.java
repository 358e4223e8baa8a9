/*
 * Describes the training modes. Each constant holds its numeric id, its level count, the number of
 * examples per level, a store purchase id, and seven drawable resources for the helper's states.
 * getModeById turns a stored id back into a mode. isLastLevel and isLastMode compare against the
 * level count and LAST_MODE_ID. isPurchased reads the shared static map SkuUtils.purchaseStatuses,
 * keyed by purchaseId.
 */
package com.brarilor.mobile.mathforkids.dao;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;

public enum Mode {
    DIGITS_1_3(1, 10, 6, "pro_single_digits_1_3",
            R.drawable.helper_rab_mute,
            R.drawable.helper_rab_wait,
            R.drawable.helper_rab_talk,
            R.drawable.helper_rab_happy,
            R.drawable.helper_rab_sad,
            R.drawable.rab_done_ok,
            R.drawable.rab_complete_all),

    DIGITS_4_6(2, 10, 6, "pro_single_digits_4_6",
            R.drawable.helper_bea_mute,
            R.drawable.helper_bea_wait,
            R.drawable.helper_bea_talk,
            R.drawable.helper_bea_happy,
            R.drawable.helper_bea_sad,
            R.drawable.bea_done_ok,
            R.drawable.bea_complete_all),

    DIGITS_7_9(3, 10, 6, "pro_single_digits_7_9",
            R.drawable.helper_dog_mute,
            R.drawable.helper_dog_wait,
            R.drawable.helper_dog_talk,
            R.drawable.helper_dog_happy,
            R.drawable.helper_dog_sad,
            R.drawable.dog_done_ok,
            R.drawable.dog_complete_all),

    DIGITS_1_9(4, 10, 9, "pro_single_digits_1_9",
            R.drawable.helper_pig_mute,
            R.drawable.helper_pig_wait,
            R.drawable.helper_pig_talk,
            R.drawable.helper_pig_happy,
            R.drawable.helper_pig_sad,
            R.drawable.pig_done_ok,
            R.drawable.pig_complete_all),

    ADD_SIGNLE_DIGIT(5, 10, 10, "pro_single_digits_add",
            R.drawable.helper_cat_mute,
            R.drawable.helper_cat_wait,
            R.drawable.helper_cat_talk,
            R.drawable.helper_cat_happy,
            R.drawable.helper_cat_sad,
            R.drawable.cat_done_ok,
            R.drawable.cat_complete_all),

    SUB_SIGNLE_DIGIT(6, 10, 10, "pro_single_digits_sub",
            R.drawable.helper_bir_mute,
            R.drawable.helper_bir_wait,
            R.drawable.helper_bir_talk,
            R.drawable.helper_bir_happy,
            R.drawable.helper_bir_sad,
            R.drawable.bir_done_ok,
            R.drawable.bir_complete_all),

    COM_SIGNLE_DIGIT(7, 8, 10, "pro_single_digits_com",
            R.drawable.helper_heg_mute,
            R.drawable.helper_heg_wait,
            R.drawable.helper_rab_talk,
            R.drawable.heg_done_ok,
            R.drawable.helper_heg_sad,
            R.drawable.heg_done_ok,
            R.drawable.heg_complete_all),

    REVERSE_ORDER_ZERO(8, 10, 10, "pro_single_digits_zero",
            R.drawable.helper_rac_mute,
            R.drawable.helper_rac_wait,
            R.drawable.helper_rac_talk,
            R.drawable.helper_rac_happy,
            R.drawable.helper_rac_sad,
            R.drawable.rac_done_ok,
            R.drawable.rac_complete_all),

    DIGITS_10_20(9, 5, 11, "pro_digits_10_20",
            R.drawable.helper_deer_mute,
            R.drawable.helper_deer_wait,
            R.drawable.helper_deer_talk,
            R.drawable.helper_deer_happy,
            R.drawable.helper_deer_sad,
            R.drawable.deer_done_ok,
            R.drawable.deer_complete_all);

    private int id;
    private int numberOfLevels;
    private int numberOfExamples;
    private String purchaseId;
    private int muteIcon;
    private int waitIcon;
    private int talkIcon;
    private int happyIcon;
    private int sadIcon;
    private int doneIcon;
    private int levelDoneIcon;

    /**
     * Must equal the id of the final mode (9, DIGITS_10_20), because isLastMode compares ids
     * against it. A mode added after DIGITS_10_20 needs this value changed.
     */
    public static final int LAST_MODE_ID = 9;

    /**
     * All seven icon arguments are ints matched by position: mute, wait, talk, happy, sad, done,
     * level-done. Swapping two of them still compiles and only shows the wrong picture.
     */
    Mode(int id,
         int numberOfLevels,
         int numberOfExamples,

         String purchaseId,
         int muteIcon, int waitIcon,
         int talkIcon, int happyIcon,
         int sadIcon, int doneIcon,
         int levelDoneIcon) {
        this.id = id;

        this.numberOfLevels = numberOfLevels;
        this.numberOfExamples = numberOfExamples;
        this.purchaseId = purchaseId;

        this.muteIcon = muteIcon;
        this.waitIcon = waitIcon;
        this.talkIcon = talkIcon;
        this.happyIcon = happyIcon;
        this.sadIcon = sadIcon;
        this.doneIcon = doneIcon;
        this.levelDoneIcon = levelDoneIcon;
    }

    /**
     * Unlike FragmentId and Sound, unknown ids fall back to DIGITS_1_3 instead of returning null.
     * For example, getModeById(0) and getModeById(10) both return DIGITS_1_3, so callers always
     * get a mode.
     */
    public static Mode getModeById(int id) {
        Mode mode;
        switch (id) {
            case 1:
                mode =  DIGITS_1_3;
                break;
            case 2:
                mode =  DIGITS_4_6;
                break;
            case 3:
                mode =  DIGITS_7_9;
                break;
            case 4:
                mode =  DIGITS_1_9;
                break;
            case 5:
                mode =  ADD_SIGNLE_DIGIT;
                break;
            case 6:
                mode =  SUB_SIGNLE_DIGIT;
                break;
            case 7:
                mode =  COM_SIGNLE_DIGIT;
                break;
            case 8:
                mode = REVERSE_ORDER_ZERO;
                break;
            case 9:
                mode = DIGITS_10_20;
                break;
            default:
                mode =  DIGITS_1_3;
                break;
        }

        return mode;
    }

    /**
     * True only on an exact match, so levels count from 1. For DIGITS_10_20 (5 levels), level 5 is
     * last and level 4 is not. A level above the count also gives false.
     */
    public boolean isLastLevel(int level) {
        return this.numberOfLevels == level;
    }

    public int getId() {
        return id;
    }

    public int getMuteIcon() {
        return muteIcon;
    }

    public int getWaitIcon() {
        return waitIcon;
    }

    public int getTalkIcon() {
        return talkIcon;
    }

    public int getHappyIcon() {
        return happyIcon;
    }

    public int getSadIcon() {
        return sadIcon;
    }

    public int getDoneIcon() {
        return doneIcon;
    }

    public int getLevelDoneIcon() {
        return levelDoneIcon;
    }

    /**
     * True only for the mode whose id is 9; every other mode returns false.
     */
    public boolean isLastMode() {
        return LAST_MODE_ID == id;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /**
     * The map yields null when this purchaseId has no entry.
     */
    public boolean isPurchased() {
        Boolean isPurchased = SkuUtils.purchaseStatuses.get(this.purchaseId);
        // A missing entry counts as not purchased. Returning the null Boolean directly would throw
        // NullPointerException when it is unboxed to boolean.
        return null == isPurchased ? false : isPurchased;
    }

    public int getNumberOfExamples() {
        return numberOfExamples;
    }
}
