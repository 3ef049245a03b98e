package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as the ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
    // SKELETON(ringtone)
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
