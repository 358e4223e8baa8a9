/*
 * Prepares the recognizer in the background and hands it to the fragment through setRecognizer,
 * which the recognition task later reads through getRecognizer. It unpacks the recognition assets
 * into dir, then creates and initializes the native interface. The outcome reaches the callback on
 * the main thread, either as success(null) or as failed with a message. That message is set in
 * doInBackground when storage is low or when setup throws.
 */
package com.brarilor.mobile.mathforkids.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.ui.TrainingFragment;
import com.brarilor.mobile.mathforkids.utils.Callback;
import com.brarilor.mobile.mathforkids.utils.lipi.AssetInstaller;
import com.canvas.LipiTKJNIInterface;

import java.lang.ref.WeakReference;

public class OcrInitAsyncTask extends AsyncTask<Void, String, Boolean> {

    private WeakReference<TrainingFragment> fragmentWeakReference;

    private Callback<String> callback;

    private String dir;

    /**
     * Written on the background thread and read in onPostExecute; it stays null unless storage is
     * low or setup throws.
     */
    private String message;

    public OcrInitAsyncTask(TrainingFragment fragment, String dir, Callback<String> callback) {
        this.fragmentWeakReference = new WeakReference<>(fragment);
        this.callback = callback;
        this.dir = dir;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        final TrainingFragment fragment = fragmentWeakReference.get();
        // Taken once: a fragment that detaches meanwhile has no context and throws on lookups.
        final Context context = fragment == null ? null : fragment.getContext();
        // null when the fragment is gone or detached or the task is cancelled; onPostExecute
        // treats it as false, with message still null.
        Boolean success = null;
        if (context != null && !isCancelled()) {
            if (isCancelled()) {
                success = null;
            } else {
                long start = System.currentTimeMillis();
                try {
                    AssetInstaller assetInstaller = new AssetInstaller(context, "projects", dir);
                    // Checked before any extraction, so extraction and native setup are both
                    // skipped when the installer reports that it would need to unzip with low
                    // storage.
                    if (assetInstaller.needToUnzipFileAndLowStorage()){
                        success = false;
                        message = context.getString(R.string.lowStorageAlert);
                    } else {
                        assetInstaller.execute();
                        LipiTKJNIInterface lipiTKJNIInterface = new LipiTKJNIInterface(dir, "SHAPEREC_ALPHANUM");
                        lipiTKJNIInterface.initialize();
                        // The fragment receives the recognizer only after initialize has returned
                        // without throwing.
                        fragment.setRecognizer(lipiTKJNIInterface);
                        long initTime = System.currentTimeMillis() - start;
                        Log.e("Standy", "init = " + initTime);
                        success = true;
                    }
                } catch (Exception e) {
                    success = false;
                    message = context.getString(R.string.errorWithRecognitionService);
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // A null result and false both go to failed. A null result comes from a missing fragment,
        // a missing context or an early cancel, and in that case message is still null.
        if (success == null || !success) {
            callback.failed(message);
        } else {
            callback.success(null);
        }
    }
}
