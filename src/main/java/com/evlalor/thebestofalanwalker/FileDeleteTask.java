/*
 * Runs File.delete on an AsyncTask worker for the first path passed to execute, then hands the
 * result to the callback on the main thread. The result is false when the file was missing or
 * couldn't be removed.
 */
package com.evlalor.thebestofalanwalker;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether that worked, on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}
