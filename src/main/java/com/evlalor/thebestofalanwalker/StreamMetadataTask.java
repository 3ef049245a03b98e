package com.evlalor.thebestofalanwalker;

/** Reads the tags of a remote audio file. */
public class StreamMetadataTask extends InfoTask<String, TrackMetadata> {
    // SKELETON(info)
    public StreamMetadataTask(TrackMetadataListener listener) { }

    @Override
    protected TrackMetadata doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}
