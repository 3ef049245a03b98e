package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {
    // SKELETON(cache)
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
