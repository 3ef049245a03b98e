package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {
    // SKELETON(cache)
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
