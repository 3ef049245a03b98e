package com.evlalor.thebestofalanwalker;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of a bundled asset. */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackMetadata> {
    // SKELETON(info)
    public AssetMetadataTask(TrackMetadataListener listener) { }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException(); }
}
