package com.evlalor.thebestofalanwalker;

import android.os.AsyncTask;

/** Deletes a file in the background and reports whether that worked. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    // SKELETON(cache)
    public FileDeleteTask(FileDeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
