package com.evlalor.thebestofalanwalker;

/** Re-runs a runnable on a timer between start() and stop(). */
public class BlinkHandler {
    // SKELETON(ui)
    public BlinkHandler(Runnable runnable) { }
    public void start() { throw new UnsupportedOperationException(); }
    public void stop() { throw new UnsupportedOperationException(); }
}
