/*
 * Holds the settings of one training exercise: its number, its mode, an image resource, and flags
 * for how the task is shown and answered. All fields can be changed through setters after
 * construction. isLearningMode is derived from the three answer-input flags. The two handwriting
 * checks test whether number is in sets held by TrainingUtils.
 */
package com.brarilor.mobile.mathforkids.dao;

import com.brarilor.mobile.mathforkids.utils.TrainingUtils;

public class Training {
    /**
     * The key that isHandWrittenWithExample and isHandWrittenWithHelp look up.
     */
    private int number;
    private Mode mode;

    private int image;
    private boolean isIllustrated;
    private boolean isSpeaking;
    private boolean isTaskDigitDisplayed;
    private boolean isVoiceResponse;
    private boolean isButtons;
    private boolean isDrawable;

    /**
     * The six boolean arguments are matched by position, so passing two of them in the wrong order
     * still compiles.
     */
    public Training(int number,
                    Mode mode,
                    int image,
                    boolean isIllustrated,
                    boolean isSpeaking,
                    boolean isTaskDigitDisplayed,
                    boolean isVoiceResponse,
                    boolean isButtons,
                    boolean isDrawable) {

        this.number = number;
        this.mode = mode;
        this.image = image;
        this.isIllustrated = isIllustrated;
        this.isSpeaking = isSpeaking;
        this.isTaskDigitDisplayed = isTaskDigitDisplayed;
        this.isVoiceResponse = isVoiceResponse;
        this.isButtons = isButtons;
        this.isDrawable = isDrawable;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public boolean isIllustrated() {
        return isIllustrated;
    }

    public void setIllustrated(boolean illustrated) {
        isIllustrated = illustrated;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    public boolean isTaskDigitDisplayed() {
        return isTaskDigitDisplayed;
    }

    public void setTaskDigitDisplayed(boolean taskDigitDisplayed) {
        isTaskDigitDisplayed = taskDigitDisplayed;
    }

    public boolean isButtons() {
        return isButtons;
    }

    public void setButtons(boolean buttons) {
        isButtons = buttons;
    }

    public boolean isVoiceResponse() {
        return isVoiceResponse;
    }

    public void setVoiceResponse(boolean voiceResponse) {
        isVoiceResponse = voiceResponse;
    }

    public void setDrawable(boolean drawable) {
        isDrawable = drawable;
    }

    public boolean isDrawable() {
        return isDrawable;
    }

    /**
     * True only when drawing, voice and buttons are all off. Turning on buttons alone makes it
     * false. isIllustrated, isSpeaking and isTaskDigitDisplayed do not affect the result.
     */
    public boolean isLearningMode() {
        return !isDrawable && !isVoiceResponse && !isButtons;
    }

    /**
     * Depends only on number, not on isDrawable, so calling setNumber can change the result.
     */
    public boolean isHandWrittenWithExample() {
        return TrainingUtils.HAND_WRITING_TRAINING_NUMBER.contains(number);
    }

    /**
     * Also keyed on number alone, checked against a separate set in TrainingUtils from the one
     * isHandWrittenWithExample uses.
     */
    public boolean isHandWrittenWithHelp() {
        return TrainingUtils.HAND_WRITING_WITH_HELP_TRAINING_NUMBER.contains(number);
    }
}
