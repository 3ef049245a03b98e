/*
 * Turns milliseconds into whole minutes and zero-padded seconds; minutes are not capped at 59.
 */
package com.evlalor.thebestofalanwalker;

/** Formats a position or duration in milliseconds as "m:ss". */
public class TimeFormat {
    public static String format(int millis) {
        // Negative values become 0:00. Example: 65432 ms is 65 s, which gives 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }
}
