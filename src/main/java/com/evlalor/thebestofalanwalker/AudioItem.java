/*
 * A Parcelable record of one track's text fields and its TrackType, passed between components as a
 * parcel. isSameAs() compares only uri, title and type, so two objects loaded separately still
 * match; areSame() adds a null check on its first argument. The parcel holds the seven fields as
 * strings in a fixed order that createFromParcel() reads back.
 */
package com.evlalor.thebestofalanwalker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a remote audio file or a live stream. */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the playlists' _track_types strings name these constants. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Any of these may be null; empty() leaves them all null.
     */
    public String title, artist, album, year, uri, description;
    public TrackType type = TrackType.ASSET;

    /** A placeholder that is the same as no real track, for when the service plays another list. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Null-safe {@link #isSameAs}: false when a is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** A track fetched over the network (a remote file or a live stream), not a bundled asset. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** May be downloaded to the cache; callers leave out live streams themselves. */
    public boolean isCacheable() {
        return isRemote();
    }

    /** A bundled file, opened with getAssets().openFd(folder + "/" + uri). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The same track, also when the two items belong to different Playlist objects (a list loaded
     * from its file and the service's list): same uri, title and type.
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals() counts two nulls as equal, so two empty() items are the same; artist,
        // album, year and description are not compared.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel(); adding a field means
        // changing both.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // The type travels as its constant name; valueOf() on the reading side turns it back and
        // throws IllegalArgumentException on an unknown name.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
