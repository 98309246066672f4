/*
 * doInBackground deletes only paths[0] off the main thread, and onPostExecute passes File.delete's
 * result to the callback when one was given.
 */
package com.miritix.boyz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false for a missing file or a non-empty directory; calling execute
        // with no path throws ArrayIndexOutOfBoundsException here.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(callback != null) {
            callback.onResult(deleted);
        }
    }
}
