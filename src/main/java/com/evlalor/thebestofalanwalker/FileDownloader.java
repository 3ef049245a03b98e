package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {
    // SKELETON(cache)
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
