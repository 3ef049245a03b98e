package com.evlalor.thebestofalanwalker;

/** Fresh PendingIntent request codes. */
public class IdGenerator {
    // SKELETON(ui)
    public static int next() { throw new UnsupportedOperationException(); }
}
