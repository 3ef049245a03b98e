package com.evlalor.thebestofalanwalker;

/** SKELETON(ui): stand-in for the analytics service. */
public class Analytics {
    public static void logEvent(String category, String action, String label) { throw new UnsupportedOperationException(); }
}
