/*
 * Runs one practice session for a single mode and level. It builds the screen from the level's
 * Training flags, generates examples through the activity's task generator, takes an answer by
 * option buttons, speech recognition or a handwritten digit recognized in the background, and
 * grades it with validateResult. setRightAnswer and setWrongAnswer record the attempt in answers
 * and start a feedback animation, and the end of that animation either generates the next example
 * or opens the level-done screen. configure (or a restored bundle) must set mode and level before
 * the view is created, and onAttach must have stored the MainActivity that nearly every method
 * dereferences.
 */
package com.brarilor.mobile.mathforkids.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilor.mobile.mathforkids.CanvasView;
import com.brarilor.mobile.mathforkids.FragmentId;
import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.dao.Training;
import com.brarilor.mobile.mathforkids.task.OcrAsyncTask;
import com.brarilor.mobile.mathforkids.task.OcrInitAsyncTask;
import com.brarilor.mobile.mathforkids.utils.Callback;
import com.brarilor.mobile.mathforkids.utils.ImageUtils;
import com.brarilor.mobile.mathforkids.utils.TrainingUtils;
import com.canvas.LipiTKJNIInterface;
import com.canvas.Stroke;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pl.droidsonroids.gif.GifImageView;

/**
 * Expects to be attached to a MainActivity: onAttach keeps the context only when it is one, and
 * onCreateView and most handlers use mainActivity without a null check.
 */
public class TrainingFragment extends Fragment {
    private static final String TAG = "TrainingFragment";
    private static final String SCREEN_NAME = "Training";
    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreState and
     * initTrainingFragmentUi.
     */
    private static final String PREVIOUS_EXAMPLE_RESULTS = "previousExamples";
    private static final String MODE = "mode";
    private static final String LEVEL = "level";
    private static final String ANSWERS_STATUS = "answersStatus";
    /**
     * Upper bound on tries in generateNewTask to find an example whose result hash is not yet in
     * previousExampleResults; on the last try that history is cleared.
     */
    private static final int NUMBER_OF_GENERATION_ITERATIONS = 30;
    //MicStatus
    private static final int MIC_WAIT = 0;
    private static final int MIC_LISTEN = 1;
    private static final int MIC_OK = 2;
    private static final int MIC_WRONG = 3;
    private MainActivity mainActivity;
    private LinearLayout responseBtns;
    private ImageView helperIco, ten1st;
    private ImageView helperPopup;
    private ImageView helperPopupUp;
    private ImageView nextExample;
    private GifImageView outlineDrawingGif;
    private FrameLayout outlineDrawingView;
    private ImageView responsePopup;
    private FrameLayout responsePopupContainer;
    private TextView digitPopup, digitPopupUp;
    private TextView sttLang;
    private ProgressBar sttProgress;
    private ImageView cancelDrawingImage, okDrawingImage;
    private ImageView backBtn;
    /**
     * True from a successful sr.startListening until end of speech, a stop, an error or onResume.
     * It keeps startListening from starting twice and decides whether a mic tap stops or starts
     * listening.
     */
    private boolean isListening;
    private LinearLayout itemsLayout, items2LineLayout; //Layouts for illustration items
    private int level;
    private Mode mode;
    /**
     * Result hashes of the examples already shown in this session, used to avoid repeats and kept
     * across recreation through the bundle.
     */
    private ArrayList<Integer> previousExampleResults;
    private SpeechRecognizer sr;
    private AudioManager mAudioManager;
    private boolean isOnlySpeakingMode;
    /**
     * One entry per graded attempt (true for right). Its size is passed to the generator as the
     * example index and decides when the level ends.
     */
    private List<Boolean> answers = new ArrayList<>();
    private Random random = new Random();
    private boolean speechRecognizerInitialized = false;
    /**
     * Music stream volume captured by muteVolume(true); -1 means nothing has been captured yet, so
     * unmuting leaves the volume alone.
     */
    private int mStreamVolume = -1;
    private View rootView;
    private Training training;
    private String currentExample;
    private int sTTNetworkErrorCount = 0;
    private CanvasView canvas;
    private LipiTKJNIInterface recognizer;
    /**
     * isOCRInitInProgress blocks a second engine load, isOCRReady records a successful load,
     * ocrAfterInit remembers an ok tap made before the engine was ready, and STTstopped, set by
     * stopListening, suppresses the automatic restarts of listening after errors and timeouts.
     */
    private boolean isOCRInitInProgress, isOCRReady, ocrAfterInit, STTstopped;

    /**
     * Must run before onCreateView, which reads mode and level. After recreation, restoreState
     * overwrites both from the bundle.
     */
    public void configure(Mode mode, int level) {
        this.level = level;
        this.mode = mode;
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
        // Cleared on detach. The later callbacks check isFragmentActive before touching the
        // activity, and the OCR init failure path also checks for null.
        mainActivity = null;
    }

    /**
     * Holder for the handwriting engine instance. This class never creates one; it only stores and
     * returns what setRecognizer receives.
     */
    public LipiTKJNIInterface getRecognizer() {
        return recognizer;
    }

    public void setRecognizer(LipiTKJNIInterface recognizer) {
        this.recognizer = recognizer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_training, container, false);
        mainActivity.setBackgroundImage(rootView);
        // Restoring first makes mode, level and answers come from the bundle rather than from
        // configure. initTrainingFragmentUi then looks up the Training again for the restored
        // values.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        initTrainingFragmentUi(savedInstanceState);
        mainActivity.showToolbar(FragmentId.TRAINING_FRAGMENT);
        // For example, "Training - DIGITS_1_3 - 2" for mode DIGITS_1_3 at level 2.
        mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level);
        return rootView;
    }

    private void initTrainingFragmentUi(Bundle savedInstanceState) {
        // The Training is indexed by an absolute level number derived from the mode id and the
        // level. Its flags decide every visibility and listener set below.
        training = TrainingUtils.getTrainings(getContext()).get(TrainingUtils.getAbsoluteLevelNumber(mode.getId(), level));
        boolean isIllustrated = training.isIllustrated();
        boolean isSpeaking = training.isSpeaking();
        boolean isTaskDigitDisplayed = training.isTaskDigitDisplayed();
        boolean isButtons = training.isButtons();
        boolean isDrawable = training.isDrawable();
        boolean isVoiceResponse = training.isVoiceResponse();
        sttProgress = rootView.findViewById(R.id.sttProgress);
        backBtn = rootView.findViewById(R.id.back_btn);
        LinearLayout header = rootView.findViewById(R.id.training_header);
        LinearLayout footer = rootView.findViewById(R.id.training_footer);
        LinearLayout ground = rootView.findViewById(R.id.ground);
        LinearLayout background = rootView.findViewById(R.id.background);
        FrameLayout helperPopupContainer = rootView.findViewById(R.id.helper_popup_container);
        FrameLayout helperPopupContainerUp = rootView.findViewById(R.id.helper_popup_container_up);
        LinearLayout space1 = rootView.findViewById(R.id.space1);
        LinearLayout space2 = rootView.findViewById(R.id.space2);
        ten1st = rootView.findViewById(R.id.ten1st);
        if (mode == Mode.DIGITS_10_20)
            background.setBackgroundResource(R.drawable.winter);
        helperIco = rootView.findViewById(R.id.helper_ico);
        responsePopup = rootView.findViewById(R.id.response_popup);
        responsePopupContainer = rootView.findViewById(R.id.response_popup_container);

        helperPopupUp = rootView.findViewById(R.id.helper_popup_up);
        helperPopup = rootView.findViewById(R.id.helper_popup);
        itemsLayout = rootView.findViewById(R.id.carrots);
        items2LineLayout = rootView.findViewById(R.id.cookies);
        responseBtns = rootView.findViewById(R.id.response_btns);
        nextExample = rootView.findViewById(R.id.next_example_button);
        // Learning mode adds a next button that counts the example as right without checking any
        // answer. The button becomes unclickable on tap, and generateNewTask re-enables it, so
        // each example is credited at most once.
        if (training.isLearningMode()) {
            ImageUtils.setButtonSize(nextExample, 4);
            nextExample.setVisibility(View.VISIBLE);
            nextExample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.vibrate();
                    nextExample.setClickable(false);
                    setRightAnswer();
                }
            });
        }
        FrameLayout outlineDrawingViewLayout = rootView.findViewById(R.id.outline_drawing_view_container);
        outlineDrawingView = rootView.findViewById(R.id.outline_drawing_view);
        outlineDrawingGif = rootView.findViewById(R.id.outline_drawing_gif);
        outlineDrawingGif.setAlpha(0.3f);
        cancelDrawingImage = rootView.findViewById(R.id.cancel_drawing_image);
        okDrawingImage = rootView.findViewById(R.id.ok_drawing_image);
        responsePopup.setBackgroundResource(R.drawable.popup_mic_wait);
        digitPopup = rootView.findViewById(R.id.digit_popup);
        digitPopup.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/font.ttf"), Typeface.BOLD);
        // Tapping the digit popup replays the spoken example, stopping recognition first so the
        // recognizer does not listen while the example is spoken.
        if (isSpeaking) {
            helperPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isListening)
                        stopListening();
                    speakExample();
                }
            });
        }
        digitPopupUp = rootView.findViewById(R.id.digit_popup_up);
        digitPopupUp.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/font.ttf"), Typeface.BOLD);
        if (isSpeaking) {
            helperPopupUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isListening)
                        stopListening();
                    speakExample();
                }
            });
        }
        mAudioManager = (AudioManager) mainActivity.getSystemService(
                Context.AUDIO_SERVICE);

        // A recreated fragment keeps its history of shown examples, so repeats stay avoided across
        // a rotation.
        if (savedInstanceState != null) {
            previousExampleResults = savedInstanceState.getIntegerArrayList(PREVIOUS_EXAMPLE_RESULTS);
        } else {
            previousExampleResults = new ArrayList<>();
        }
        ImageUtils.setButtonSize(backBtn, 10);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
                mainActivity.sendScreenView(SCREEN_NAME + " - " + mode.name() + " - " + level + " - Back");
            }
        });
        setHelperDefaultIcon(isSpeaking);
        footer.setVisibility(isIllustrated ? View.VISIBLE : View.GONE);
        responseBtns.setVisibility(isButtons ? View.VISIBLE : View.GONE);
        // The two digit popups are alternatives: the upper one is used when the level has drawing
        // and the lower one otherwise, so at most one is visible.
        helperPopupContainer.setVisibility(isTaskDigitDisplayed && !isDrawable ? View.VISIBLE : View.GONE);
        helperPopupContainerUp.setVisibility(isTaskDigitDisplayed && isDrawable ? View.VISIBLE : View.GONE);
        if (isDrawable) {
            space1.setVisibility(View.VISIBLE);
            space2.setVisibility(View.VISIBLE);
        } else {
            space1.setVisibility(View.GONE);
            space2.setVisibility(View.GONE);
        }
        outlineDrawingViewLayout.setVisibility(isDrawable ? View.VISIBLE : View.GONE);
        responsePopupContainer.setVisibility(isVoiceResponse ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The helper icon is centred beside the drawing area in drawing levels and sits at the
        // bottom otherwise.
        lp.gravity = isDrawable ? Gravity.CENTER : Gravity.BOTTOM;
        helperIco.setLayoutParams(lp);

        ImageUtils.setTrainingLayers(header, footer, ground, helperIco, helperPopup, digitPopup,
                helperPopupUp, digitPopupUp, responsePopup, responseBtns, mode);

        // The mic popup toggles listening, using isListening to choose between stop and start.
        if (isVoiceResponse) {
            responsePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isListening) {
                        stopListening();
                    } else {
                        startListening();
                    }
                }
            });
        }

        if (isDrawable) {
            header.getLayoutParams().height = ImageUtils.getDisplayHeight();
            // The canvas subclass hooks updateActionButtons so the ok and cancel buttons appear
            // only while the canvas reports a non-empty drawing.
            canvas = new CanvasView(getContext()) {
                @Override
                public void updateActionButtons(boolean notEmpty) {
                    super.updateActionButtons(notEmpty);
                    setDrawButtonsVisible(notEmpty);
                }
            };
            // The engine load starts as soon as the canvas exists, so it can be ready by the first
            // ok tap. setDrawButtonsClickable, which its callbacks use, needs the canvas already
            // assigned.
            initLipi();
            // Sizes come from the display height. With a height of 1000, the container is 800 high
            // and 900 wide, and the outline gif is 800 high and (int)(800 / 1.27) = 629 wide.
            outlineDrawingViewLayout.getLayoutParams().height = (int) (ImageUtils.getDisplayHeight() * 0.8);
            outlineDrawingViewLayout.getLayoutParams().width = (int) (ImageUtils.getDisplayHeight() * 0.9);
            outlineDrawingGif.getLayoutParams().height = outlineDrawingViewLayout.getLayoutParams().height;
            outlineDrawingGif.getLayoutParams().width = (int) (outlineDrawingGif.getLayoutParams().height / 1.27);
            outlineDrawingView.addView(canvas);
            cancelDrawingImage.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    canvas.clear();
                }
            });
            ImageUtils.setButtonSize(cancelDrawingImage, 11);
            okDrawingImage.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // Canvas and both buttons stay locked until generateNewTask, or a failure to
                    // recognize, unlocks them, so one drawing is recognized at most once.
                    setDrawButtonsClickable(false);
                    ocrResult();
                }
            });
            ImageUtils.setButtonSize(okDrawingImage, 11);
        }
        // Only-speaking mode means the example is spoken but neither drawn nor shown as digits.
        // The flag is passed to the TTS module on every speakExample.
        isOnlySpeakingMode = isSpeaking && !isIllustrated && !isTaskDigitDisplayed;
        // The first example is generated before the option listeners are attached. makeButtons
        // inside it gives each button the tag its listener later reads.
        generateNewTask();
        if (isButtons) {
            // Each option button locks all options, grades its own tag and dims the other buttons
            // to half opacity. makeButtons restores opacity and clickability for the next example.
            for (int i = 0; i < responseBtns.getChildCount(); i++) {
                final int finalI = i;
                responseBtns.getChildAt(i).setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        setOptionButtonsClickable(false);
                        validateResult((String) v.getTag());
                        for (int j = 0; j < responseBtns.getChildCount(); j++) {
                            if (j != finalI) {
                                responseBtns.getChildAt(j).setAlpha(0.5f);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the handwriting engine once, in the background, from the external files directory. If
     * there is no directory or loading fails, isOCRReady stays false, the canvas is freed and a
     * later ok tap tries again. Back navigation is locked while loading, and the callbacks change
     * nothing once the fragment is no longer visible.
     */
    public void initLipi() {
        final File externalDir = getStorageDirectory();
        if (externalDir != null && !isOCRInitInProgress) {
            isOCRInitInProgress = true;
            mainActivity.setBackButtonLocked(true);
            backBtn.setVisibility(View.GONE);
            new OcrInitAsyncTask(this, externalDir.getPath(), new Callback<String>() {
                @Override
                public void success(String object) {
                    if (isFragmentActive()) {
                        isOCRInitInProgress = false;
                        mainActivity.setBackButtonLocked(false);
                        backBtn.setVisibility(View.VISIBLE);
                        isOCRReady = true;
                        // An ok tap made while the engine was loading set ocrAfterInit.
                        // Recognition of that drawing runs now, and the flag is reset so it runs
                        // only once.
                        if (ocrAfterInit) {
                            ocrAfterInit = false;
                            ocrResult();
                        }
                    }
                }

                @Override
                public void failed(String errorMessage) {
                    if (isFragmentActive()) {
                        isOCRInitInProgress = false;
                        mainActivity.setBackButtonLocked(false);
                        backBtn.setVisibility(View.VISIBLE);
                        isOCRReady = false;
                        setDrawButtonsClickable(true);
                        if (mainActivity != null) {
                            mainActivity.showErrorDialog(errorMessage, false);
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (externalDir == null) {
            setDrawButtonsClickable(true);
        }
    }

    /**
     * Bitmap of the current drawing. It only works in drawing levels, because the canvas is
     * created only there.
     */
    public Bitmap getDrawable() {
        return canvas.getBitmap();
    }

    public void setDrawButtonsVisible(boolean visible) {
        okDrawingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        cancelDrawingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Locks the canvas exactly when the ok and cancel buttons are disabled, so no strokes can be
     * added while a drawing is being recognized.
     */
    public void setDrawButtonsClickable(boolean clickable) {
        canvas.setLocked(!clickable);
        okDrawingImage.setClickable(clickable);
        cancelDrawingImage.setClickable(clickable);
    }

    /**
     * Posts to the main looper, so it can be called from any thread. While the animal talks, the
     * talk icon is shown and taps on the helper, its popup and the mic popup are disabled, so the
     * example cannot be restarted or listening started mid-speech. The wait icon re-enables them.
     */
    public void speakAnimal(final boolean speak) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (helperIco != null && isFragmentActive()) {
                    helperIco.setBackgroundResource(speak ? mode
                            .getTalkIcon() : mode.getWaitIcon());
                    helperIco.setClickable(!speak);
                    helperPopup.setClickable(!speak);
                    responsePopup.setClickable(!speak);
                }
            }
        });
    }

    /**
     * A speaking level gets the wait icon and tap-to-repeat on the helper; a silent level gets the
     * mute icon and mute popups with no listener.
     */
    private void setHelperDefaultIcon(boolean isSpeaking) {
        helperIco.setBackgroundResource(isSpeaking ? mode.getWaitIcon() : mode.getMuteIcon());
        if (isSpeaking) {
            helperIco.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (isListening) {
                        stopListening();
                    }
                    speakExample();
                }
            });
        }
        helperPopup.setBackgroundResource(isSpeaking ? R.drawable.popup_helper : R.drawable.popup_helper_mute);
        helperPopupUp.setBackgroundResource(isSpeaking ? R.drawable.popup_helper : R.drawable.popup_helper_mute);
    }

    /**
     * Records a right attempt, shows the happy icon, turns the visible digits green and the mic
     * popup to ok, then hands over to imageViewAnimate, which decides what comes next.
     */
    public void setRightAnswer() {
        if (training.isVoiceResponse()) {
            mainActivity.vibrate();
        }
        TrainingUtils.playSound(mainActivity, mode, true, true, false);
        answers.add(true);
        helperIco.setBackgroundResource(mode.getHappyIcon());
        if (digitPopup.getVisibility() == View.VISIBLE)
            digitPopup.setTextColor(ContextCompat.getColor(getContext(), R.color.carrotGreen));
        if (digitPopupUp.getVisibility() == View.VISIBLE)
            digitPopupUp.setTextColor(ContextCompat.getColor(getContext(), R.color.carrotGreen));
        changeResponsePopupIcons(MIC_OK);
        imageViewAnimate(true);
    }

    public void setWrongAnswer() {
        if (training.isVoiceResponse()) {
            mainActivity.vibrate(new long[]{0, 100, 100, 100});
        }
        TrainingUtils.playSound(mainActivity, mode, true, false, false);
        // A wrong attempt in a drawing level with an example or help outline is not added to
        // answers. It neither moves the session toward its end nor lowers the completion check.
        if (!(training.isDrawable() && (training.isHandWrittenWithExample() || training
                .isHandWrittenWithHelp()))) {
            answers.add(false);
        }
        helperIco.setBackgroundResource(mode.getSadIcon());
        changeResponsePopupIcons(MIC_WRONG);
        if (digitPopup.getVisibility() == View.VISIBLE)
            digitPopup.setTextColor(ContextCompat.getColor(getContext(), R.color.wrongAnswer));
        if (digitPopupUp.getVisibility() == View.VISIBLE)
            digitPopupUp.setTextColor(ContextCompat.getColor(getContext(), R.color.wrongAnswer));
        imageViewAnimate(false);
    }

    /**
     * Fragment.isVisible is true only while the fragment is added, not hidden and attached to a
     * window. Callbacks from background tasks, the recognizer and posted runnables use it to skip
     * work after the screen is left.
     */
    private boolean isFragmentActive() {
        return isVisible();
    }

    /**
     * Asks the generator for an example, indexed by the number of graded attempts, until its
     * result hash is new. If 30 tries all hit used hashes, the 30th try clears the history, the
     * loop ends and the 30th example is accepted and recorded in the emptied list.
     */
    private void generateNewTask() {
        int j = 0;
        do {
            mainActivity.getTaskGenerator().generateExampleFromFormula(training.getNumber(), answers.size(), false);
            j++;
            if (j == NUMBER_OF_GENERATION_ITERATIONS) {
                previousExampleResults.clear();
                Log.v("TaskGenerator", "eraseCache");
            }
        } while (previousExampleResults.contains(mainActivity.getTaskGenerator().getResultHash()) && j < NUMBER_OF_GENERATION_ITERATIONS);
        previousExampleResults.add(mainActivity.getTaskGenerator().getResultHash());
        currentExample = mainActivity.getTaskGenerator().getTaskText();

        if (training.isIllustrated()) {
            drawIllustrated(mainActivity.getTaskGenerator().getVar1(), mainActivity.getTaskGenerator().getVar2());
        }
        // The text colour is reset only on a visible popup, but both popups receive the new text,
        // so switching layouts never shows a stale example.
        if (digitPopup.getVisibility() == View.VISIBLE)
            digitPopup.setTextColor(ContextCompat.getColor(getContext(), R.color.darkText));
        digitPopup.setText(currentExample);

        if (digitPopupUp.getVisibility() == View.VISIBLE)
            digitPopupUp.setTextColor(ContextCompat.getColor(getContext(), R.color.darkText));
        digitPopupUp.setText(currentExample);

        // Each example starts on a blank canvas. Levels with an example also show the animated
        // outline of the expected digit.
        if (training.isDrawable()) {
            canvas.clear();
            if (training.isHandWrittenWithExample()) {
                outlineDrawingGif.setBackgroundResource(ImageUtils
                        .getAnimatedDigit(mainActivity.getTaskGenerator().getResult()));
            }
        }
        // A voice-answer level whose example is not spoken starts listening at once. When the
        // example is spoken, this method does not start listening.
        if (!training.isSpeaking() && training.isVoiceResponse())
            startListening();
        if (training.isButtons())
            makeButtons();
        // The new example releases the lock that the ok tap or an answer set.
        if (training.isDrawable())
            setDrawButtonsClickable(true);
        if (training.isLearningMode())
            nextExample.setClickable(true);
        if (training.isSpeaking()) {
            speakExample();
        }
    }

    /**
     * The generator supplies its own text for speech, separate from the displayed task text.
     */
    private void speakExample() {
        mainActivity.getTtsModule().speakExample(mainActivity.getTaskGenerator().getResultForTTS(), isOnlySpeakingMode);
    }

    /**
     * Draws the counting picture for the example's operands by mode. Modes without a case draw
     * nothing.
     */
    private void drawIllustrated(int digit1, int digit2) {
        switch (mode) {
            case DIGITS_1_3:
                ImageUtils.drawItemsForCounting(itemsLayout, digit1, 3, mode);
                break;

            case DIGITS_4_6:
                ImageUtils.drawItemsForCounting(itemsLayout, digit1, 6, mode);
                break;
            case DIGITS_7_9:
                ImageUtils.drawItemsForCounting(itemsLayout, digit1, 9, mode);
                break;
            case DIGITS_1_9:
                ImageUtils.drawItemsForCounting(itemsLayout, digit1, 9, mode);
                break;
            case ADD_SIGNLE_DIGIT:
                //digit1 + digit2
                ImageUtils.drawIllustrations(itemsLayout, digit1, digit2, R.drawable.ball_red, R.drawable.ball_green, 1.5f);
                break;
            // The first group is digit1 - digit2, so both groups together show digit1 items. For 7
            // - 3 there are 4 birds on the branch and 3 flying.
            case SUB_SIGNLE_DIGIT:
                //digit1 - digit2
                ImageUtils.drawIllustrations(itemsLayout, digit1 - digit2, digit2, R.drawable.bird_branch, R.drawable.bird_fly, 2f);
                break;
            // Level 1 counts digit1 acorns, levels 2 to 5 show two acorn groups of digit1 and
            // digit2, and higher levels show only digit1 - digit2 acorns with an empty second
            // group.
            case REVERSE_ORDER_ZERO:
                if (level == 1) {
                    ImageUtils
                            .drawItemsForCounting(itemsLayout, digit1, 9, mode);
                    break;
                } else if (level > 1 && level < 6) {
                    ImageUtils
                            .drawIllustrations(itemsLayout, digit1, digit2, R.drawable.acorn, R.drawable.acorn, 1.5f);
                } else {
                    ImageUtils
                            .drawIllustrations(itemsLayout, digit1 - digit2, 0,
                                    R.drawable.acorn, R.drawable.acorn, 1.5f);
                }
                break;
            case DIGITS_10_20:
                // This mode uses the second item row and the ten1st image, which other modes leave
                // as laid out.
                items2LineLayout.setVisibility(View.VISIBLE);
                ten1st.setVisibility(View.VISIBLE);
                ImageUtils.drawItemsForCounting2Lines(itemsLayout, items2LineLayout, digit1, 20, mode);
                break;
        }
    }

    private void setOptionButtonsClickable(boolean clickable) {
        for (int i = 0; i < responseBtns.getChildCount(); i++) {
            responseBtns.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Fills each option button with one option, in random order. For button i, a random index is
     * drawn until one not yet used comes up, so with 4 options the buttons might get the options
     * at indexes 2, 0, 3, 1. The loop always ends, because fewer than options.size() indexes are
     * used while i < options.size(). A null option leaves its button as the previous example set
     * it.
     */
    private void makeButtons() {
        List<Integer> options = mainActivity.getTaskGenerator()
                .getOneDigitOptions(responseBtns.getChildCount(),
                        TrainingUtils.getAbsoluteLevelNumber(mode.getId(), level));
        Set<Integer> indexes = new HashSet<>(options.size());
        for (int i = 0; i < options.size(); i++) {
            int index;
            do {
                index = random.nextInt(options.size());
            } while (indexes.contains(index));
            indexes.add(index);
            if (options.get(index) != null) {
                responseBtns.getChildAt(i)
                        .setBackgroundResource(ImageUtils.getDigitImage(options.get(index)));
                // The tag holds the option as a decimal string. The click listener passes it to
                // validateResult, which parses it back.
                responseBtns.getChildAt(i).setTag(Integer.toString(options.get(index)));
                responseBtns.getChildAt(i).setAlpha(1f);
            }
        }
        setOptionButtonsClickable(true);
    }

    /**
     * Plays the hide animation on the helper (and on the mic popup when there are no buttons).
     * When it ends, it resets the icons and outline and plays the show animation. Only when that
     * ends is the next step chosen, so grading UI and the next example never overlap.
     */
    private void imageViewAnimate(final boolean rightAnswer) {
        final Animation anim_out = AnimationUtils.loadAnimation(
                getContext(), R.anim.hide);
        final Animation anim_in = AnimationUtils.loadAnimation(getContext(),
                R.anim.show);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // In the help variant, a right answer removes the outline, and a wrong one clears
                // the drawing and shows the expected digit's outline again.
                if (training.isHandWrittenWithHelp()) {
                    if (rightAnswer) {
                        outlineDrawingGif.setBackgroundResource(0);
                    } else {
                        canvas.clear();
                        outlineDrawingGif.setBackgroundResource(ImageUtils
                                .getAnimatedDigit(mainActivity.getTaskGenerator().getResult()));
                    }
                }
                helperIco.setBackgroundResource(training
                        .isSpeaking() ? mode.getWaitIcon() : mode
                        .getMuteIcon());
                if (!training.isButtons()) {
                    responsePopup.setBackgroundResource(R.drawable.popup_mic_wait);
                }
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // A mode that is not purchased ends after its first graded attempt,
                        // opening the level-done screen with a null outcome.
                        if (!mode.isPurchased()) {
                            LevelDoneFragment levelDoneFragment = (LevelDoneFragment) mainActivity.getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                            levelDoneFragment.configure(mode, level, null);
                            mainActivity
                                    .showFragment(FragmentId.LEVEL_DONE_FRAGMENT, levelDoneFragment);
                        } else {
                            // Below N graded attempts (N = mode.getNumberOfExamples()), the next
                            // example follows. The ad counter is bumped only when exactly 3
                            // attempts are recorded.
                            if (answers.size() < mode.getNumberOfExamples()) {
                                if (answers.size() == 3)
                                    mainActivity.incrementAdCounter();
                                generateNewTask();

                            } else if (answers.size() <= mode.getNumberOfExamples() * 2) {
                                if (TrainingUtils.isTrainingComplete(answers,
                                        mode.getNumberOfExamples())) {
                                    mainActivity.updateModeProgress(mode.getId(), level + 1);
                                    LevelDoneFragment levelDoneFragment = (LevelDoneFragment) mainActivity
                                            .getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                                    levelDoneFragment.configure(mode, level, true);
                                    mainActivity.showFragment(
                                            FragmentId.LEVEL_DONE_FRAGMENT,
                                            levelDoneFragment);
                                } else if (answers.size() == mode
                                        .getNumberOfExamples() * 2) {
                                    LevelDoneFragment levelDoneFragment = (LevelDoneFragment) mainActivity
                                            .getFragment(FragmentId.LEVEL_DONE_FRAGMENT);
                                    levelDoneFragment.configure(mode, level, false);
                                    mainActivity.showFragment(
                                            FragmentId.LEVEL_DONE_FRAGMENT,
                                            levelDoneFragment);
                                } else {
                                    generateNewTask();
                                }
                            }
                        }
                    }
                });
                helperIco.startAnimation(anim_in);
                if (!training.isButtons()) {
                    responsePopup.startAnimation(anim_in);
                }
            }
        });
        helperIco.startAnimation(anim_out);
        if (!training.isButtons()) {
            responsePopup.startAnimation(anim_out);
        }
    }

    public String getCurrentExample() {
        return currentExample;
    }

    /**
     * Returns true only with record permission and an available recognition service; without the
     * service, the install dialog is shown instead. The recognizer is created once and reused
     * until destroySpeechRecognition clears the initialized flag.
     */
    public boolean initSTT() {
        boolean isInit = false;
        if (mainActivity != null && mainActivity.checkRecordAudioPermissions()) {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                mainActivity.getSttModule().showSTTDialogInstallSTT(mainActivity);
            } else {
                if (sr == null || !speechRecognizerInitialized) {
                    sr = SpeechRecognizer.createSpeechRecognizer(getContext());
                    sr.setRecognitionListener(new MyRecognitionListener());
                    speechRecognizerInitialized = true;
                }
                isInit = true;
            }
        }
        return isInit;
    }

    /**
     * Setting STTstopped keeps error and timeout handlers from restarting listening. The volume is
     * restored even when the fragment is not visible, but the recognizer is stopped only while it
     * is visible.
     */
    public void stopListening() {
        isListening = false;
        STTstopped = true;
        muteVolume(false);
        if (isFragmentActive()) {
            changeResponsePopupIcons(MIC_WAIT);
            if (sr != null && speechRecognizerInitialized)
                sr.stopListening();
        }
    }

    /**
     * Posted to the main looper so recognizer callbacks can call it. A status outside the four
     * MIC_ values changes nothing.
     */
    public void changeResponsePopupIcons(final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (responsePopup != null && isFragmentActive()) {
                    switch (status) {
                        case MIC_WAIT:
                            responsePopup.setBackgroundResource(R.drawable.popup_mic_wait);
                            break;
                        case MIC_LISTEN:
                            responsePopup.setBackgroundResource(R.drawable.popup_mic_listen);
                            break;
                        case MIC_OK:
                            responsePopup.setBackgroundResource(R.drawable.popup_mic_ok);
                            break;
                        case MIC_WRONG:
                            responsePopup.setBackgroundResource(R.drawable.popup_mic_wrong);
                            break;
                    }
                }
            }
        });

    }

    /**
     * Muting saves the current music volume and sets it to 0. Unmuting restores the saved value,
     * so volume 7 becomes 0 and then 7 again. The saved value is kept, so repeated unmutes set the
     * same level.
     */
    public void muteVolume(boolean mute) {
        if (mAudioManager != null) {
            if (mute) {
                mStreamVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                if (mStreamVolume != -1) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            mStreamVolume, 0);
                }
            }
        }
    }

    /**
     * Builds a free-form recognition request for up to 5 candidates, with the STT module's
     * language when it has one. Volume is muted and the spinner shown before starting;
     * onReadyForSpeech undoes both. If the start throws, both are undone and isListening stays
     * false.
     */
    public void startListening() {
        if (initSTT()) {
            if (!isListening) {
                STTstopped = false;
                Intent i = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.brarilor.mobile.mathforkids");
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                if (mainActivity.getSttModule().isLangInitialized() && mainActivity.getSttModule().getCurrentLangCode(getContext()) != null)
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mainActivity.getSttModule().getCurrentLangCode(getContext()));
                if (sr != null) {
                    muteVolume(true);
                    showSTTProgress(true);
                    Log.v("STT", "Start Listen");
                    try {
                        sr.startListening(i);
                        isListening = true;
                    } catch (Throwable ignored) {
                        muteVolume(false);
                        showSTTProgress(false);
                    }
                }
            }
        }
    }

    /**
     * Changes only the spinner; the responsePopup check just requires the views to have been
     * found.
     */
    private void showSTTProgress(boolean show) {
        if (sttProgress != null && responsePopup != null) {
            sttProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        destroySpeechRecognition();
    }

    /**
     * Stops, cancels and destroys the recognizer, ignoring exceptions. The finally block always
     * clears the references and flags, so the next initSTT builds a fresh one.
     */
    private void destroySpeechRecognition() {
        changeResponsePopupIcons(MIC_WAIT);
        if (sr != null) {
            try {
                showSTTProgress(false);
                sr.stopListening();
                sr.cancel();
                sr.destroy();

            } catch (Exception ignored) {
            } finally {
                speechRecognizerInitialized = false;
                sr = null;
                isListening = false;
            }
        }
    }

    /**
     * Encodes answers for the bundle as 1 for right and 0 for wrong, so [true, false, true]
     * becomes [1, 0, 1].
     */
    private int[] convertBooleanArrayToInt(List<Boolean> boolArray) {
        int[] intArray = new int[boolArray.size()];
        int i = 0;
        for (boolean val : boolArray) {
            intArray[i++] = val ? 1 : 0;
        }
        return intArray;
    }

    /**
     * Decodes the bundle form; any value other than 1 becomes false.
     */
    private List<Boolean> convertIntArrayToBoolean(int[] intArray) {
        List<Boolean> boolList = new ArrayList<>(intArray.length);
        for (int val : intArray) {
            boolList.add(val == 1);
        }
        return boolList;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reapplies the saved mode, level, answers and history after the framework restores the
        // view state.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MODE, mode.getId());
        outState.putInt(LEVEL, level);
        outState.putIntArray(ANSWERS_STATUS, convertBooleanArrayToInt(answers));
        outState.putIntegerArrayList(PREVIOUS_EXAMPLE_RESULTS, previousExampleResults);
    }

    /**
     * Replaces mode, level, training, answers and example history from the bundle; a null bundle
     * changes nothing.
     */
    public void restoreState(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            level = savedInstanceState.getInt(LEVEL);
            mode = Mode.getModeById(savedInstanceState.getInt(MODE));
            training = TrainingUtils.getTrainings(getContext()).get(TrainingUtils.getAbsoluteLevelNumber(mode
                    .getId(), level));
            answers = convertIntArrayToBoolean(savedInstanceState.getIntArray(ANSWERS_STATUS));
            previousExampleResults = savedInstanceState.getIntegerArrayList(PREVIOUS_EXAMPLE_RESULTS);
        }
    }

    /**
     * A network error only vibrates. Any other failure restarts listening unless the user stopped
     * it. Every call in this class passes false.
     */
    private void wrongSpeechRecognition(boolean networkError) {
        if (networkError) {
            mainActivity.vibrate(new long[]{0, 100, 100, 100});
        }
        if (!networkError && !STTstopped)
            startListening();
    }

    /**
     * In drawing levels, an empty or null recognition is graded wrong. Otherwise the text is
     * parsed, and anything unparsable counts as answer 0, so "7" is checked as 7 and "x" as 0. An
     * empty result outside drawing levels grades nothing.
     */
    public void validateResult(String result) {
        if (training.isDrawable()
                && (result == null || result.isEmpty())) {
            setWrongAnswer();
        } else if (!result.isEmpty()) {
            int answer = 0;
            try {
                answer = Integer.parseInt(result);
            } catch (Exception ignored) {

            }
            if (training.isDrawable()) {
                if (mainActivity.getTaskGenerator()
                        .validAnswer(answer)) {
                    setRightAnswer();
                } else {
                    setWrongAnswer();
                }
            } else {
                if (mainActivity.getTaskGenerator()
                        .validAnswer(answer))
                    setRightAnswer();
                else
                    setWrongAnswer();
            }
        }
    }

    /**
     * onPause destroyed the recognizer, so listening always counts as stopped on return.
     */
    public void onResume() {
        super.onResume();
        isListening = false;
    }

    /**
     * Returns the app's external files directory, or null after showing an error dialog when
     * storage is not mounted or the lookup throws. The first state call only probes for a runtime
     * exception.
     */
    public File getStorageDirectory() {
        File result = null;
        try {
            Environment.getExternalStorageState();
        } catch (RuntimeException e) {
            Log.e(TAG, "Is the SD card visible?", e);
            mainActivity.showErrorDialog(getString(R.string.storageIsUnavailable), true);
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            try {
                result = mainActivity.getExternalFilesDir(null);
            } catch (NullPointerException e) {
                Log.e(TAG, "External storage is unavailable");
                mainActivity.showErrorDialog(getString(R.string.storageIsUnavailable), true);
            }
        } else {

            Log.e(TAG, "External storage is unavailable");
            mainActivity.showErrorDialog(getString(R.string.storageIsUnavailable), true);
        }

        return result;
    }

    /**
     * Leaving the screen restores the music volume, tears down recognition and stops any example
     * being spoken.
     */
    public void onPause() {
        super.onPause();
        muteVolume(false);
        destroySpeechRecognition();
        mainActivity.getTtsModule().stopTTS();
    }

    public int getResult() {
        return mainActivity.getTaskGenerator().getResult();
    }

    public Training getTraining() {
        return training;
    }

    /**
     * If the engine is not loaded yet, the tap is remembered and a load started; its success
     * callback calls this method again. Otherwise the recognized string is graded, and a
     * recognition failure unlocks the drawing and shows an error.
     */
    private void ocrResult() {
        if (!isOCRReady) {
            ocrAfterInit = true;
            initLipi();
        } else
            new OcrAsyncTask(this, new Callback<String>() {
                @Override
                public void success(String object) {
                    validateResult(object);
                }

                @Override
                public void failed(String errorMessage) {
                    setDrawButtonsClickable(true);
                    mainActivity.showErrorDialog(getString(R.string.errorWithRecognitionService), false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Current strokes from the canvas, available only in drawing levels.
     */
    public Stroke getStroke() {
        return canvas.getStroke();
    }

    /**
     * Receives the recognizer's events. It grades the first candidate that yields digits and keeps
     * listening going through silence and no-match errors until the user stops it.
     */
    public class MyRecognitionListener implements RecognitionListener {
        /**
         * After 3 consecutive no-match or timeout errors in a speaking level, the example is
         * spoken again instead of listening again.
         */
        private final static int SPEECH_TIMEOUT_THRESHOLD = 3;
        public int numberOfSpeechTimeout = 0;


        /**
         * Ready means the start is over, so the volume muted in startListening and the spinner are
         * restored.
         */
        public void onReadyForSpeech(Bundle params) {
            showSTTProgress(false);
            muteVolume(false);
            changeResponsePopupIcons(MIC_LISTEN);
            Log.v("STT", "onReadyForSpeech");
        }

        public void onBeginningOfSpeech() {
            if (isFragmentActive()) {
                if (mainActivity != null)
                    mainActivity.sendScreenView("STT - Begin Speech");
                Log.v("STT", "onBeginningOfSpeech");
            }
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
        }

        /**
         * Clears isListening so a mic tap after speech ends starts a new session rather than
         * stopping this one.
         */
        public void onEndOfSpeech() {
            isListening = false;
            Log.v("STT", "onEndOfSpeech");
        }

        /**
         * Client errors are only logged. No-match and timeout cancel the session and, unless
         * stopped, retry after 300 ms. Other errors reset the timeout count, handle their own case
         * and then go through wrongSpeechRecognition, which restarts listening unless STTstopped
         * is set. The network branch sets it through stopListening, so there it does not restart.
         */
        public void onError(int error) {
            Log.v("STT", "onError Begin");
            muteVolume(false);
            if (isFragmentActive()) {
                showSTTProgress(false);
                String errorMessage;
                if (error == SpeechRecognizer.ERROR_CLIENT) {
                    Log.v("STT", "onError: Client Error");
                } else {
                    changeResponsePopupIcons(MIC_WAIT);
                    if (error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        if (sr != null) {
                            Log.v("STT", "Stop Listen");
                            sr.stopListening();
                            sr.cancel();
                            isListening = false;
                        }
                        if (!STTstopped) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    numberOfSpeechTimeout++;
                                    // The count rises inside the delayed retry. On the third
                                    // consecutive retry, the example is spoken and the count goes
                                    // back to 0; before that, listening restarts.
                                    if (training.isSpeaking() && numberOfSpeechTimeout >= SPEECH_TIMEOUT_THRESHOLD) {
                                        numberOfSpeechTimeout = 0;
                                        speakExample();
                                    } else if (!STTstopped) {
                                        startListening();
                                    }
                                }
                            }, 300);
                        }
                        mainActivity.sendScreenView("STT - Result - No Data or Speech Timeout");
                        Log.v("STT", "onError: No Data & Timeout");
                    } else {
                        numberOfSpeechTimeout = 0;
                        errorMessage = "";
                        switch (error) {
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                errorMessage = getString(R.string.failure) + ": "
                                        + getString(R.string.noPermissions);
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            case SpeechRecognizer.ERROR_SERVER:
                                Log.v("STT", "onError: Network");
                                stopListening();
                                mainActivity.getSttModule().showSTTDialogOfflinePackage(mainActivity);
                                break;
                            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                Log.v("STT", "onError: Busy");
                                // A busy recognizer is destroyed so the restart creates a new
                                // instance.
                                destroySpeechRecognition();
                                wrongSpeechRecognition(false);
                                break;
                        }
                        if (!errorMessage.isEmpty())
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        Log.e("STT", "STT - Failure - Code #" + error);
                        wrongSpeechRecognition(false);
                        mainActivity.sendScreenView("STT - Failure - Code #" + error);
                    }
                }
            }
        }

        /**
         * Each candidate is stripped to its digits, so "seven 7" becomes "7". A multi-digit string
         * starting with 0, such as "05", becomes "0". The first non-empty candidate is graded and
         * ends the loop. If none has digits, listening restarts; an empty result list is only
         * logged.
         */
        public void onResults(Bundle results) {
            Log.v("STT", "onResult");
            sTTNetworkErrorCount = 0;
            if (isFragmentActive()) {
                changeResponsePopupIcons(MIC_WAIT);
                ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (data != null && data.size() != 0) {
                    numberOfSpeechTimeout = 0;
                    for (String val : data) {
                        val = val.replaceAll("\\D+", "");
                        if (val.startsWith("0") && val.length() > 1) {
                            val = "0";
                        }
                        if (!val.isEmpty()) {
                            validateResult(val);
                            return;
                        }
                    }
                    wrongSpeechRecognition(false);
                    mainActivity.sendScreenView("STT - Result - No Valid Data");
                } else {
                    mainActivity.sendScreenView("STT - Result - Invalid Data");
                }
            }
        }

        public void onPartialResults(Bundle partialResults) {
        }

        public void onEvent(int eventType, Bundle params) {
        }
    }
}
