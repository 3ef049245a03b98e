package com.evlalor.thebestofalanwalker;

import android.content.Context;

/** Stored player preferences. */
public class PodcastPreferences {
    // SKELETON(model)
    public static PlayerType getPlayerType(Context context) { throw new UnsupportedOperationException(); }
}
