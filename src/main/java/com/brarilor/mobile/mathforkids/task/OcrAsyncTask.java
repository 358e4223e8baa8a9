/*
 * Runs handwriting recognition on the fragment's current stroke in the background and reports the
 * first recognized digit, or a failure, to a callback. The fragment is held weakly, so the task
 * does not keep the screen alive. doInBackground reads the recognizer and the stroke from the
 * fragment. onPostExecute delivers the result only while the fragment is alive, added and the task
 * not cancelled.
 */
package com.brarilor.mobile.mathforkids.task;

import android.os.AsyncTask;

import com.brarilor.mobile.mathforkids.ui.TrainingFragment;
import com.brarilor.mobile.mathforkids.utils.Callback;
import com.canvas.LipitkResult;
import com.canvas.Stroke;

import java.lang.ref.WeakReference;

public class OcrAsyncTask extends AsyncTask<Void, String, String> {

    private WeakReference<TrainingFragment> fragmentWeakReference;

    private Callback<String> callback;

    public OcrAsyncTask(TrainingFragment fragment, Callback<String> callback) {
        this.fragmentWeakReference = new WeakReference<>(fragment);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        final TrainingFragment fragment = fragmentWeakReference.get();
        String recognized = null;
        if (fragment != null && !isCancelled()) {
            recognized = "";
            if (isCancelled()) {
                recognized = null;
            } else {
                try {
                    // Candidates are scanned in the order the recognizer returns them, and the
                    // first whose code maps to anything other than -1 wins. For example, codes
                    // mapping to -1 and then 7 give "7". If none map, the result stays "" and is
                    // still reported as a success.
                    LipitkResult[] lipitkResult = fragment.getRecognizer().recognize(new Stroke[]{fragment.getStroke()});
                    for (LipitkResult result : lipitkResult) {
                        int symbol = fragment.getRecognizer().getSymbolByCode(result.Id);
                        if (symbol != -1) {
                            recognized = Integer.toString(symbol);
                            break;
                        }
                    }
                } catch (RuntimeException e) {
                    // A recognizer failure becomes null, which onPostExecute reports as
                    // failed(null).
                    recognized = null;
                }
            }
        }
        return recognized;
    }

    @Override
    protected void onPostExecute(String recognized) {
        super.onPostExecute(recognized);
        final TrainingFragment fragment = fragmentWeakReference.get();
        // When the fragment is gone or detached, neither callback method runs.
        if (fragment != null && !isCancelled() && fragment.isAdded()) {
            if (recognized == null) {
                callback.failed(null);
            } else {
                callback.success(recognized);
            }
        }
    }

}
