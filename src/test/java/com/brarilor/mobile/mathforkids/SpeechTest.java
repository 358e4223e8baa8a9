/*
 * Checks text to speech, speech recognition and the settings screen against Robolectric shadows of
 * the platform services. Each test starts a fresh activity with AsyncTask bodies run inline, and
 * the default executor comes back after it. Engines exist only when a test installs them,
 * Screens.installTtsEngine for speech output and installRecognizer for recognition, so tests
 * without them see the install offers. Recognizer replies are fed in by hand:
 * answerLanguageDetails for the language list and hear for a listening session. Several tests step
 * the main looper task by task, because the state they check holds only between particular tasks.
 */
package com.brarilor.mobile.mathforkids;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SpeechTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Runnable::run executes each AsyncTask body at once on the calling thread, so its result
        // is already posted to the main looper when the next step idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Screens.start();
    }

    @After
    public void runAsyncTasksInTheBackgroundAgain() {
        // The executor override is global and would otherwise carry into later tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * The platform finds a recognizer through a service answering the RecognitionService
     * interface; RECORD_AUDIO is granted too, so listening starts without a permission request.
     */
    private void installRecognizer() {
        ComponentName service = new ComponentName("com.google.android.googlequicksearchbox", "Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Replies to the language-details broadcast with the activity's STT module as receiver: the
     * first language becomes the preference and all of them the supported list, given as the
     * initial result extras. At least one language is needed, or languages[0] throws.
     */
    private void answerLanguageDetails(String... languages) {
        Bundle details = new Bundle();
        details.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languages[0]);
        details.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(languages)));
        activity.sendOrderedBroadcast(new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null,
                activity.getSttModule(), null, Activity.RESULT_OK, null, details);
        ShadowLooper.idleMainLooper();
    }

    /**
     * 0 when the helper has no background.
     */
    private int helperIcon() {
        return Screens.resId(activity.findViewById(R.id.helper_ico).getBackground());
    }

    @Test
    public void aSpeakingTrainingSpeaksItsExampleWhileTheHelperTalks() {
        Screens.installTtsEngine(activity);
        PreferenceUtils.saveTTSSpeed(activity, 1.5f);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 4);
        TextToSpeech tts = Screens.answerVoiceDataCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // Stepping one task at a time instead of idling stops right after the first utterance,
        // before the tasks that change the helper icon.
        while (shadowOf(tts).getSpokenTextList().isEmpty()) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        // getResultForTTS is the text spoken for the current example, so the spoken list must hold
        // exactly that one string.
        String example = activity.getTaskGenerator().getResultForTTS();
        assertEquals(Collections.singletonList(example), shadowOf(tts).getSpokenTextList());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        // Two more tasks bring the helper to its talking icon, in which it is not clickable;
        // idling the rest returns it to waiting.
        shadowOf(activity.getMainLooper()).runOneTask();
        shadowOf(activity.getMainLooper()).runOneTask();
        assertEquals(R.drawable.helper_rab_talk, helperIcon());
        assertFalse(activity.findViewById(R.id.helper_ico).isClickable());
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.helper_rab_wait, helperIcon());

        // Clicking the waiting helper speaks the same example again, appending a second copy.
        activity.findViewById(R.id.helper_ico).performClick();
        assertEquals(Arrays.asList(example, example), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void withoutAnEngineSpeakingOffersToInstallOneUntilCancelled() {
        // No engine is installed, so opening a speaking level shows the install offer; declining
        // stores SHOW_TTS_ERROR_DIALOG as false.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 2);
        assertEquals(activity.getString(R.string.installGoogleTTS), Screens.dialogMessage());
        Screens.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceUtils.getBoolean(activity, PreferenceUtils.SHOW_TTS_ERROR_DIALOG));
        ((android.view.ViewGroup) activity.findViewById(R.id.response_btns)).getChildAt(0).performClick();
        // After an answer through the first response button and a second of looper time, a helper
        // click on this level leaves no dialog showing.
        Screens.wait(activity, 1000);
        activity.findViewById(R.id.helper_ico).performClick();
        assertEquals(null, Screens.dialogMessage());

        activity.onBackPressed();
        // Opening level 4 shows the offer again; after declining it, a helper click is expected to
        // bring it back.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 4);
        Screens.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.helper_ico).performClick();
        assertEquals(activity.getString(R.string.installGoogleTTS), Screens.dialogMessage());
    }

    @Test
    public void aFailedVoiceDataCheckOffersTheOfflinePackage() {
        Screens.installTtsEngine(activity);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 4);
        // A failing check result leads to the offer of the offline speech package.
        Screens.answerVoiceDataCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        assertEquals(activity.getString(R.string.downloadOfflinePackageForTTS), Screens.dialogMessage());
    }

    /**
     * Plays one listening session on the latest recognizer, ready, end of speech, then the
     * candidates in the given order, so it must follow the app's start of listening.
     */
    private void hear(String... candidates) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnEndOfSpeech();
        shadowOf(recognizer).triggerOnResults(results);
    }

    @Test
    public void voiceAnswersAreReadFromTheDigitsHeard() {
        installRecognizer();
        // The recognizer offers en-US and de-DE, de-DE is saved as the recognition language, and
        // the recognizer intent must carry it.
        answerLanguageDetails("en-US", "de-DE");
        PreferenceUtils.saveString(activity, PreferenceUtils.STT_LANGUAGE_COUNTRY, "de-DE");
        Screens.openLevel(activity, Mode.DIGITS_1_3, 8);
        activity.findViewById(R.id.response_popup).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // setResult fixes the expected answer; the first candidate "seven 7" holds the digit 7,
        // and the helper turns happy.
        activity.getTaskGenerator().setResult(7);
        hear("seven 7", "11");
        assertEquals(R.drawable.helper_rab_happy, helperIcon());
        Screens.wait(activity, 1000);

        activity.getTaskGenerator().setResult(5);
        activity.findViewById(R.id.response_popup).performClick();
        // With result 5, hearing "05" is expected to make the helper sad.
        hear("05");
        assertEquals(R.drawable.helper_rab_sad, helperIcon());
        Screens.wait(activity, 1000);

        activity.findViewById(R.id.response_popup).performClick();
        // A candidate without any digit leaves the progress view visible.
        hear("seven");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sttProgress).getVisibility());
    }

    @Test
    public void silenceThreeTimesRepeatsTheExampleAndANetworkErrorOffersTheOfflinePackage() {
        installRecognizer();
        Screens.installTtsEngine(activity);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 8);
        TextToSpeech tts = Screens.answerVoiceDataCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // With both engines installed, level 8 is expected to start listening after the voice-data
        // check without any click.
        ShadowLooper.idleMainLooper();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        int spoken = shadowOf(tts).getSpokenTextList().size();
        // Three no-match errors 400 ms apart must lead to exactly one more utterance.
        for (int i = 0; i < 3; i++) {
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            Screens.wait(activity, 400);
        }
        assertEquals(spoken + 1, shadowOf(tts).getSpokenTextList().size());

        // A network error instead leads to the offer of the offline recognition package.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(activity.getString(R.string.downloadOfflinePackageForSTT), Screens.dialogMessage());
    }

    @Test
    public void withoutTheRecordPermissionListeningAsksForIt() {
        // No installRecognizer here, so RECORD_AUDIO is not granted and the click must request it.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 8);
        activity.findViewById(R.id.response_popup).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    private void openSettings() {
        // The id of FragmentId.SETTINGS_FRAGMENT serves as the options menu item id.
        shadowOf(activity).clickMenuItem(FragmentId.SETTINGS_FRAGMENT.getId());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSwitchesAreSavedAndObeyed() {
        openSettings();
        Switch vibration = activity.findViewById(R.id.vibro_switch);
        Switch sound = activity.findViewById(R.id.sound_switch);
        // Both switches start on; each click turns one off and saves it.
        assertTrue(vibration.isChecked() && sound.isChecked());
        vibration.performClick();
        sound.performClick();
        assertFalse(PreferenceUtils.getBoolean(activity, PreferenceUtils.VIBRO_SWITCH));
        assertFalse(PreferenceUtils.getBoolean(activity, PreferenceUtils.SOUND_SWITCH));
        // vibrate() obeys the saved switch: while off the vibrator shadow reports no vibration,
        // and after switching back on the same call vibrates.
        activity.vibrate();
        assertFalse(shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
        vibration.performClick();
        activity.vibrate();
        assertTrue(shadowOf((android.os.Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void speedPitchAndTheSpeechLanguagesAreSaved() throws Exception {
        Screens.installTtsEngine(activity);
        installRecognizer();
        answerLanguageDetails("en-US", "fr-FR");
        openSettings();
        SeekBar speed = activity.findViewById(R.id.speedSeekBar);
        // Ending a drag on the speed bar is expected to speak the sample "1+2"; the voice-data
        // check is answered here so the engine exists to speak it.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        TextToSpeech tts = Screens.answerVoiceDataCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        ShadowLooper.idleMainLooper();
        assertEquals("1+2", shadowOf(tts).getLastSpokenText());
        // Progress 66 must save speed 2.0, and the engine's rate parameter, read by reflection
        // because TextToSpeech has no getter for it, holds that speed times 100, so 200.
        speed.setProgress(66);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(2f, PreferenceUtils.getTTSSpeed(activity), 0.001f);
        Field engineParams = TextToSpeech.class.getDeclaredField("mParams");
        engineParams.setAccessible(true);
        assertEquals(200, ((Bundle) engineParams.get(tts)).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        SeekBar pitch = activity.findViewById(R.id.toneSeekBar);
        // Progress 33 must save pitch 1.0.
        pitch.setProgress(33);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        assertEquals(1f, PreferenceUtils.getTTSPitch(activity), 0.001f);

        // Each language dialog lists radio buttons labelled with Locale.getDisplayName; choosing
        // one and confirming saves its tag, and for speech output also updates the language label.
        activity.findViewById(R.id.tts_choose_language).performClick();
        chooseInLatestDialog(Locale.GERMANY);
        assertEquals("de-DE", PreferenceUtils.getString(activity, PreferenceUtils.TTS_LANGUAGE_COUNTRY));
        assertEquals(activity.getString(R.string.language, Locale.GERMAN.getDisplayLanguage()),
                ((TextView) activity.findViewById(R.id.tts_language)).getText().toString());

        activity.findViewById(R.id.stt_choose_language).performClick();
        chooseInLatestDialog(Locale.FRANCE);
        assertEquals("fr-FR", PreferenceUtils.getString(activity, PreferenceUtils.STT_LANGUAGE_COUNTRY));
    }

    /**
     * Depth-first search returning the first RadioGroup in the view tree, or null when there is
     * none.
     */
    private static RadioGroup findChoices(View view) {
        if (view instanceof RadioGroup) {
            return (RadioGroup) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RadioGroup found = findChoices(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The latest dialog must contain a RadioGroup; every choice whose label equals the locale's
     * display name is clicked, then the positive button confirms.
     */
    private void chooseInLatestDialog(Locale locale) {
        RadioGroup choices = findChoices(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            if (choice.getText().toString().equals(locale.getDisplayName())) {
                choice.performClick();
            }
        }
        Screens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void withoutARecognizerTheLanguageButtonOffersToInstallOne() {
        // With no recognizer the label still shows US English, the choose button reads as install,
        // and clicking it offers to install a recognizer.
        openSettings();
        assertEquals(activity.getString(R.string.language, Locale.US.getDisplayLanguage()),
                ((TextView) activity.findViewById(R.id.stt_language)).getText().toString());
        assertEquals(activity.getString(R.string.install), ((Button) activity.findViewById(R.id.stt_choose_language)).getText().toString());
        activity.findViewById(R.id.stt_choose_language).performClick();
        assertEquals(activity.getString(R.string.installGoogleSTT), Screens.dialogMessage());
    }
}
