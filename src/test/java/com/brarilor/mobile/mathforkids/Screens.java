/*
 * Test helpers shared by the Robolectric tests, all working on the paused main looper. Most steps
 * idle the looper afterwards, so posted work such as fragment transactions and click handlers has
 * run before a test reads state. A test calls start first, then openLevel, then reads through
 * current or the dialog helpers. The speech pair runs in order: installTtsEngine before the app
 * asks for a voice-data check, answerVoiceDataCheck after it has asked.
 */
package com.brarilor.mobile.mathforkids;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: starts it, picks a mode and a level on the menu, lets time pass,
 * answers dialogs; and stands in for the device's text-to-speech engine.
 */
final class Screens {

    private Screens() {
    }

    /**
     * setup() drives the activity through creation, start, resume and its first layout; idling
     * afterwards runs what it posted while starting.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Both numbers are one-based: mode id 1 is the first child of the left menu and level 1 the
     * first grid position.
     */
    static void openLevel(MainActivity activity, Mode mode, int level) {
        ShadowLooper.idleMainLooper();
        tap(activity, ((LinearLayout) activity.findViewById(R.id.left_menu)).getChildAt(mode.getId() - 1));
        GridView grid = activity.findViewById(R.id.menu_items);
        // setSelection scrolls the level into view, but a grid only has children for visible
        // positions, so the index is shifted by the first visible one: level 8 with position 4
        // first visible is child 3.
        grid.setSelection(level - 1);
        ShadowLooper.idleMainLooper();
        tap(activity, grid.getChildAt(level - 1 - grid.getFirstVisiblePosition()));
    }

    /**
     * Scrolls the view on screen and touches its centre through the window, where its parent
     * shows it.
     */
    static void tap(MainActivity activity, View view) {
        // getLeft and getTop are in the parent's unscrolled content, so the parent's scroll is
        // subtracted: parent at x 200, view left 300, scrolled 120, width 80 gives x = 200 + 300 -
        // 120 + 40 = 420.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        View parent = (View) view.getParent();
        int[] at = new int[2];
        parent.getLocationInWindow(at);
        float x = at[0] + view.getLeft() - parent.getScrollX() + view.getWidth() / 2f;
        float y = at[1] + view.getTop() - parent.getScrollY() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent to the activity, the touch runs through the window's view hierarchy and reaches
        // whatever view is really at that point; the up follows 50 ms after the down, far short of
        // a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so pending fragment transactions are committed before the container is looked
     * up.
     */
    static Fragment current(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Advances the main looper's clock by the given time, running each posted task that falls due
     * within it.
     */
    static void wait(MainActivity activity, long millis) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A text-to-speech engine whose voice-data check the test answers, speaking American English.
     */
    static void installTtsEngine(MainActivity activity) {
        // Registers an activity for the voice-data check intent with the default category, marks
        // US English available in the speech shadow and stores "en-US" as the chosen speech
        // language.
        ComponentName check = new ComponentName("com.google.android.tts", "com.google.android.tts.CheckVoiceData");
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(check);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(check, filter);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PreferenceUtils.saveString(activity, PreferenceUtils.TTS_LANGUAGE_COUNTRY, "en-US");
    }

    /**
     * Takes the next activity started for a result, which must be the voice-data check, and
     * returns it with the given code and two available voices. If the app then made a
     * TextToSpeech, its init listener is called with SUCCESS here; that engine, or null if none
     * was made, is returned.
     */
    static TextToSpeech answerVoiceDataCheck(MainActivity activity, int result) {
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        Intent data = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
                new ArrayList<>(Arrays.asList("en-US", "de-DE")));
        shadowOf(activity).receiveResult(check, result, data);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return tts;
    }

    /**
     * The message of the dialog shown last, of either AlertDialog class.
     */
    static String dialogMessage() {
        // Null when there is no dialog or the latest one was dismissed, so a test can assert that
        // no dialog is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Unlike dialogMessage, this also lists dismissed dialogs, every one the shadow recorded as
     * shown.
     */
    static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        return messages;
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_NEGATIVE; the support AlertDialog
     * does not extend the platform one, so each needs its own cast, and idling afterwards runs
     * what the click posted.
     */
    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * 0 for a missing drawable, so comparing with a drawable id fails instead of throwing;
     * otherwise the resource id the shadow recorded when the drawable was loaded.
     */
    static int resId(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
