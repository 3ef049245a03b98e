package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {
    // SKELETON(cache)
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
