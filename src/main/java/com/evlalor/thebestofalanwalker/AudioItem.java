package com.evlalor.thebestofalanwalker;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote audio file or a live stream. */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the playlists' _track_types strings name these constants. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title, artist, album, year, uri, description;
    public TrackType type = TrackType.ASSET;

    // SKELETON(model): bodies to be written.
    public static AudioItem empty() { throw new UnsupportedOperationException(); }
    public static boolean areSame(AudioItem a, AudioItem b) { throw new UnsupportedOperationException(); }
    public boolean isRemote() { throw new UnsupportedOperationException(); }
    public boolean isCacheable() { throw new UnsupportedOperationException(); }
    public boolean isAsset() { throw new UnsupportedOperationException(); }
    public boolean isSameAs(AudioItem other) { throw new UnsupportedOperationException(); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException(); }

    public static final Creator<AudioItem> CREATOR = null; // SKELETON(model)
}
