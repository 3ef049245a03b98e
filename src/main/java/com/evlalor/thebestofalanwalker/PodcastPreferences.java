/*
 * Reads the player type setting from the app's default shared preferences.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.preference.PreferenceManager;

/** Stored player preferences. */
public class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "player_type";

    /** The stored player type (its name in the default preferences); STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
