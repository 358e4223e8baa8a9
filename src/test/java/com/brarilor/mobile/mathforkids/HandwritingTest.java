/*
 * Tests answering by handwriting: a digit is traced as MotionEvents on the drawing canvas,
 * confirmed with the ok button and recognised by a LipiTK recogniser. Both loading the recogniser
 * and recognising run as AsyncTasks. The @Before method replaces the AsyncTask executor with a
 * list, so each test decides when background work runs, and mounts external storage, where the
 * recogniser's project files are copied. runBackgroundWork drains the whole queue. recognise runs
 * a single job and then steps the main looper only until the rabbit helper's face changes, so the
 * test sees the happy or sad face. The tests cover counting answers toward the level, the outline
 * help, a click made before the recogniser is ready, engine and storage failures, and recreation.
 */
package com.brarilor.mobile.mathforkids;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brarilor.mobile.mathforkids.dao.Mode;
import com.brarilor.mobile.mathforkids.ui.LevelDoneFragment;
import com.brarilor.mobile.mathforkids.ui.MainActivity;
import com.brarilor.mobile.mathforkids.ui.TrainingFragment;
import com.canvas.LipiTKJNIInterface;
import com.canvas.LipitkResult;
import com.canvas.Stroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HandwritingTest {

    /**
     * Finger paths of the digits as a child might write them, in a 300 by 400 box.
     */
    private static final float[][] DIGITS = {
            {150, 20, 70, 80, 40, 200, 70, 320, 150, 380, 230, 320, 260, 200, 230, 80, 150, 20},
            {140, 30, 145, 120, 150, 210, 150, 300, 155, 380},
            {60, 100, 100, 30, 200, 30, 240, 100, 200, 200, 60, 370, 250, 370},
            {60, 50, 150, 20, 240, 70, 220, 160, 140, 200, 240, 240, 250, 330, 150, 380, 50, 350},
    };

    /**
     * Holds AsyncTask jobs instead of running them; they run only when a test removes them, oldest
     * first.
     */
    private final List<Runnable> backgroundWork = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        // Adding to the list queues every AsyncTask job; @After resets the executor so other test
        // classes run tasks normally.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        // Storage is mounted for every test; one test unmounts it later to reach the storage
        // error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Screens.start();
    }

    @After
    public void runAsyncTasksInTheBackgroundAgain() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Repeats until the queue is empty, idling the main looper after each job because a finished
     * job may post main-thread work that queues another job.
     */
    private void runBackgroundWork() {
        while (!backgroundWork.isEmpty()) {
            backgroundWork.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
    }

    private View canvas() {
        return ((ViewGroup) activity.findViewById(R.id.outline_drawing_view)).getChildAt(0);
    }

    /**
     * Event times grow with the index: for the 10-number row of digit 1 the moves are at time+2 to
     * time+8 and ACTION_UP comes at time+10 on the last point.
     */
    private void draw(int digit) {
        float[] path = DIGITS[digit];
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < path.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            canvas().dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, path[i], path[i + 1], 0));
        }
        canvas().dispatchTouchEvent(MotionEvent.obtain(time, time + path.length, MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1], 0));
    }

    private int result() {
        return activity.getTaskGenerator().getResult();
    }

    /**
     * Runs the queued background job and then the main thread's tasks one at a time, stopping
     * when the helper changes face, so that its answer is seen before it fades.
     */
    private void recognise() {
        // Throws IndexOutOfBoundsException if nothing is queued, so it must follow a click that
        // started recognition.
        backgroundWork.remove(0).run();
        int face = helperIcon();
        // The loop also stops when the main looper has nothing left to run, so a face that never
        // changes cannot make it spin forever.
        while (helperIcon() == face && !shadowOf(activity.getMainLooper()).isIdle()) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
    }

    private void write(int digit) {
        draw(digit);
        activity.findViewById(R.id.ok_drawing_image).performClick();
        recognise();
    }

    /**
     * Writing counts as possible only when the canvas consumes an ACTION_DOWN; the probe at (10,
     * 10) also starts a stroke.
     */
    private boolean canWrite() {
        return canvas().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * Unlike write, this drains all queued work and does not watch the helper, for cases where
     * recognition fails or reports an error.
     */
    private void writeAndFail(int digit) {
        draw(digit);
        activity.findViewById(R.id.ok_drawing_image).performClick();
        runBackgroundWork();
    }

    private int helperIcon() {
        return Screens.resId(activity.findViewById(R.id.helper_ico).getBackground());
    }

    private int outline() {
        return Screens.resId(activity.findViewById(R.id.outline_drawing_gif).getBackground());
    }

    /**
     * The results here are 1 to 3, so a loop, a zero, is always wrong.
     */
    private int wrongDigit() {
        return 0;
    }

    @Test
    public void writingTheRightDigitCountsAndWrongTriesAreNotCountedWithAnExample() {
        // The back button stays hidden while the recogniser loads, and a back press is ignored in
        // that time, so the training screen remains.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 5);
        assertEquals(View.GONE, activity.findViewById(R.id.back_btn).getVisibility());
        activity.onBackPressed();
        assertTrue(Screens.current(activity) instanceof TrainingFragment);
        runBackgroundWork();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_btn).getVisibility());
        // Loading the recogniser places digits.txt under the project folder of the app's external
        // files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "projects/SHAPEREC_ALPHANUM/digits.txt").isFile());
        // The outline shown is the drawable named gif followed by the result, for example gif2
        // when the result is 2.
        assertEquals(activity.getResources().getIdentifier("gif" + result(), "drawable", activity.getPackageName()), outline());

        // The ok button appears only after something is drawn, and cancel hides ok and itself
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.ok_drawing_image).getVisibility());
        draw(wrongDigit());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ok_drawing_image).getVisibility());
        activity.findViewById(R.id.cancel_drawing_image).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ok_drawing_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_drawing_image).getVisibility());

        // A wrong try makes the rabbit sad but does not move the level on: five right answers
        // still leave the training screen, and only the sixth leads to the level done screen.
        write(wrongDigit());
        assertEquals(R.drawable.helper_rab_sad, helperIcon());
        Screens.wait(activity, 1000);
        for (int i = 0; i < 5; i++) {
            write(result());
            assertEquals(R.drawable.helper_rab_happy, helperIcon());
            Screens.wait(activity, 1000);
            assertTrue(Screens.current(activity) instanceof TrainingFragment);
        }
        write(result());
        Screens.wait(activity, 1000);
        assertTrue(Screens.current(activity) instanceof LevelDoneFragment);
    }

    @Test
    public void helpShowsTheOutlineAfterAWrongTryAndClearsItAfterARightOne() {
        // On level 6 no outline is shown at first; it appears after a wrong try and is cleared by
        // a right one.
        Screens.openLevel(activity, Mode.DIGITS_1_3, 6);
        runBackgroundWork();
        assertEquals(0, outline());
        write(wrongDigit());
        Screens.wait(activity, 1000);
        assertEquals(activity.getResources().getIdentifier("gif" + result(), "drawable", activity.getPackageName()), outline());
        write(result());
        Screens.wait(activity, 1000);
        assertEquals(0, outline());
    }

    @Test
    public void okBeforeTheRecognizerIsReadyRecognisesOnceItIs() {
        Screens.openLevel(activity, Mode.DIGITS_1_3, 7);
        // Ok is clicked while the loading job is still queued: the canvas refuses touches and the
        // rabbit shows its waiting face.
        draw(result());
        activity.findViewById(R.id.ok_drawing_image).performClick();
        assertFalse(canvas().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(R.drawable.helper_rab_wait, helperIcon());
        // Two queued jobs run here, one per recognise call, before the rabbit turns happy.
        recognise();
        recognise();
        assertEquals(R.drawable.helper_rab_happy, helperIcon());
    }

    @Test
    public void recognizerFailuresAreReportedAndTheChildCanWriteAgain() {
        Screens.openLevel(activity, Mode.DIGITS_1_3, 7);
        runBackgroundWork();
        ((TrainingFragment) Screens.current(activity)).setRecognizer(new LipiTKJNIInterface("", "") {
            @Override
            public LipitkResult[] recognize(Stroke[] strokes) {
                throw new IllegalStateException("the engine failed");
            }
        });
        writeAndFail(result());
        // After the failure the recognition error dialog is shown and the canvas accepts touches
        // again.
        assertEquals(activity.getString(R.string.errorWithRecognitionService), Screens.dialogMessage());
        assertTrue(canWrite());

        activity.onBackPressed();
        // With the copied file deleted, reopening the level reports the same recognition error
        // once the loading job runs, and writing afterwards still leaves the canvas usable.
        assertTrue(new File(activity.getExternalFilesDir(null), "projects/SHAPEREC_ALPHANUM/digits.txt").delete());
        Screens.openLevel(activity, Mode.DIGITS_1_3, 7);
        runBackgroundWork();
        assertEquals(activity.getString(R.string.errorWithRecognitionService), Screens.dialogMessage());
        writeAndFail(result());
        assertTrue(canWrite());

        activity.onBackPressed();
        // With storage unmounted, opening a level puts the storage message among the dialogs, and
        // a failed try still leaves the canvas usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Screens.openLevel(activity, Mode.DIGITS_1_3, 5);
        assertTrue(Screens.dialogMessages().contains(activity.getString(R.string.storageIsUnavailable)));
        writeAndFail(result());
        assertTrue(canWrite());
    }

    @Test
    public void recreatingTheScreenWhileTheRecognizerLoadsLoadsItForTheNewOne() {
        // Builds its own controller, replacing the activity from start, because recreate is only
        // available through a controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screens.openLevel(activity, Mode.DIGITS_1_3, 5);
        // The activity is recreated before the loading job runs; once the job runs, the new screen
        // must have a working recogniser and accept a right answer.
        activity = controller.recreate().get();
        runBackgroundWork();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_btn).getVisibility());
        write(result());
        assertEquals(R.drawable.helper_rab_happy, helperIcon());
    }
}
