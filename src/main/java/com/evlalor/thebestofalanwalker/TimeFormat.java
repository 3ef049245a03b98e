package com.evlalor.thebestofalanwalker;

/** Formats a position or duration in milliseconds as "m:ss". */
public class TimeFormat {
    // SKELETON(ui)
    public static String format(int millis) { throw new UnsupportedOperationException(); }
}
