/*
 * Carries the counts and song title parsed from a stream server's status page. A failed fetch is
 * reported as the shared empty() instance, whose counts are zero and whose title is empty.
 */
package com.evlalor.thebestofalanwalker;

/** Status of a live stream, as its server's status page reports it. */
public class FetchResult {
    private static final FetchResult EMPTY = new FetchResult();

    public int online, currentListeners, currentUnique, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /** The one "no result" instance; callers compare with it by reference. */
    public static FetchResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
