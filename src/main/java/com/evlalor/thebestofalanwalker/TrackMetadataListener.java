/*
 * Callback that the metadata tasks invoke once with their result.
 */
package com.evlalor.thebestofalanwalker;

/** Receives the tags of a track file; null means it has none. */
public interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
