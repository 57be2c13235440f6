/*
 * Deletes the given paths in a background task and reports one combined result on the main thread;
 * a missing callback is allowed.
 */
package com.prirodex.walii;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            // The non-short-circuit &= still tries every remaining path after a failure; with no
            // paths the result is true.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
