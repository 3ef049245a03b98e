package com.evlalor.thebestofalanwalker;

import android.util.Log;

/** Stand-in for the outside analytics service, which can't be had here: events go to the log. */
public class Analytics {
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
