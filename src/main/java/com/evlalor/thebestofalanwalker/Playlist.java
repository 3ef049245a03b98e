package com.evlalor.thebestofalanwalker;

import android.content.Context;

import java.io.IOException;

/** A screen's list of tracks with its current index, shuffle and repeat state. */
public class Playlist {
    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaylistSource { AUTOMATIC }
    public enum AdvanceReason { MANUAL }

    public String id, name, folder;
    public String description, creator, coverUrl, genre, date, directory, mediaTypes;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public volatile PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // SKELETON(model): bodies to be written.
    public static void trace() { }
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) { throw new UnsupportedOperationException(); }
    public int size() { throw new UnsupportedOperationException(); }
    public boolean isSame(Playlist other) { throw new UnsupportedOperationException(); }
    public boolean isIdentical(Playlist other) { throw new UnsupportedOperationException(); }
    public void shuffle() { throw new UnsupportedOperationException(); }
    public boolean hasSameOrder(Playlist other) { throw new UnsupportedOperationException(); }
    public int getCurrentIndex() { throw new UnsupportedOperationException(); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }
    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }
    public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
    public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public void previous() { throw new UnsupportedOperationException(); }
    public void next(AdvanceReason reason) { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public String getUri(int index) { throw new UnsupportedOperationException(); }

    /** Builds a playlist from the four string arrays, or by adding (and expanding) tracks. */
    public static class PlaylistBuilder {
        public String id, name, folder;
        public String description, creator, coverUrl, genre, date, directory, mediaTypes;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) { throw new UnsupportedOperationException(); }
        public PlaylistBuilder(String id, String name) { throw new UnsupportedOperationException(); }
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) { throw new UnsupportedOperationException(); }
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        public Playlist build() { throw new UnsupportedOperationException(); }
        public boolean isQueued() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public void cancel() { throw new UnsupportedOperationException(); }
    }

    /** Loads a playlist from, or saves it to, a JSON file in the app's files. */
    public static class PlaylistLoader {
        public enum LoaderState { CANCELLED }

        public volatile LoaderState state;
        public long timestamp;

        public PlaylistLoader() { throw new UnsupportedOperationException(); }
        public PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException(); }
        public void load(Context context, String file) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist getPlaylist(Context context) { throw new UnsupportedOperationException(); }
        public void save(Context context, String file) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isLoading() { throw new UnsupportedOperationException(); }
        public boolean isSaving() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean isFailed() { throw new UnsupportedOperationException(); }
    }
}
