/*
 * Holds per-track cache state in volatile fields, so a change made on one thread is seen on
 * others. empty() hands out one shared instance that starts not downloaded, with an empty path and
 * state NONE.
 */
package com.evlalor.thebestofalanwalker;

/** One entry of an audio cache map: a track's download state and cached file. */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public volatile boolean downloaded;
    public volatile String path = "";
    public volatile CacheItemState state = CacheItemState.NONE;
    public volatile int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
