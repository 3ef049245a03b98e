/*
 * Keeps, per source URI, whether a track's file is downloaded, its CacheItemState, progress and
 * path, and stores them as a tab-separated text file in the app's files. The set methods create
 * entries lazily through itemOf(), which settles a race between two creators with putIfAbsent();
 * readers use find(), which never creates one. setState() is the only mutator that notifies
 * cacheListener. merge() and read() fill the map from another map or from the file that write()
 * produced.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by source URI. Safe for concurrent use: entries live in a
 * ConcurrentHashMap and CacheItem's fields are volatile.
 * <p>
 * CacheItem.path holds the absolute path of the cached file, as makePath() builds it, and
 * getPath() answers both a source URI (that entry's path) and such a path (returned as it is), so
 * a caller holding only CacheItem.path can test the file with new File(getPath(path)).exists().
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * Shared instance with no delete listener, created with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the cached files of every map; set once at start with the app's cache dir. */
    private static volatile String directory = "";

    public DeleteListener deleteListener;
    public TrackInfoRequest.AudioCacheListener cacheListener;

    /**
     * Keys are source URIs; values are CacheItems changed in place, so a CacheItem from getItem()
     * shows later updates.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Puts the cached files of every map in the folder "audio" of the app's cache dir. */
    static void setDirectory(File cacheDir) {
        directory = new File(cacheDir, "audio").getAbsolutePath();
    }

    /**
     * Folds other's entries into this map: an entry this map lacks is added, and a downloaded
     * entry replaces this map's; otherwise this map's entry stays.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            // Example: this map has A not downloaded, other has A downloaded and B not downloaded;
            // A is replaced and B added. Had other's A not been downloaded, this map's A would
            // stay.
            if (from.downloaded || !items.containsKey(entry.getKey())) {
                // A copy rather than other's object, so later changes to either map's entry do not
                // reach the other.
                CacheItem item = new CacheItem();
                item.downloaded = from.downloaded;
                item.path = from.path;
                item.state = from.state;
                item.progress = from.progress;
                items.put(entry.getKey(), item);
            }
        }
    }

    public boolean isDownloaded(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    /** Creates the entry if needed and tells cacheListener. */
    public void setState(String uri, CacheItem.CacheItemState state) {
        itemOf(uri).state = state;
        // Read once into a local so a concurrent change of cacheListener to null between the check
        // and the call cannot throw.
        TrackInfoRequest.AudioCacheListener listener = cacheListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** NONE for an unknown URI. */
    public CacheItem.CacheItemState getState(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setCached(String uri, boolean cached) {
        itemOf(uri).downloaded = cached;
    }

    /** The entry's path for a known source URI; any other string is taken as a path already. */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.path : uri;
    }

    public void setPath(String uri, String path) {
        itemOf(uri).path = path;
    }

    /** An absolute path in getDirectory(), unique per URI, ending in the URI's file name. */
    public String makePath(String uri) {
        // getLastPathSegment() is null for a URI with no path, which leaves only the hash as the
        // file name.
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character but letters, digits, underscore, dot and hyphen becomes an underscore;
        // for example the segment "my song.mp3" becomes "_my_song.mp3", appended to the hex
        // hashCode of the whole URI.
        name = (name == null) ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** CacheItem.empty() for an unknown URI. */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public void setProgress(String uri, int progress) {
        itemOf(uri).progress = progress;
    }

    /** Reads the file that write() wrote; a line of another shape is skipped, a bad value throws. */
    void read(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line with an empty path still
                // splits into five.
                String[] fields = line.split("\t", -1);
                if (fields.length == 5) {
                    CacheItem item = itemOf(fields[0]);
                    // parseBoolean() gives false for anything but "true" in any case; valueOf()
                    // and parseInt() below throw IllegalArgumentException, which ends the read
                    // with the entries of earlier lines already added.
                    item.downloaded = Boolean.parseBoolean(fields[1]);
                    item.state = CacheItem.CacheItemState.valueOf(fields[2]);
                    item.progress = Integer.parseInt(fields[3]);
                    item.path = fields[4];
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Writes the app's file: one line per entry, uri, downloaded, state, progress and path, separated by tabs. */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.state.name() + "\t"
                        + item.progress + "\t" + item.path + "\n");
            }
        } finally {
            writer.close();
        }
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap rejects null keys, so a null URI is answered as unknown instead of
        // throwing.
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem added = new CacheItem();
            // When another thread added the entry first, putIfAbsent() returns that entry and this
            // one is dropped, so both callers share one CacheItem.
            item = items.putIfAbsent(uri, added);
            if (item == null) {
                item = added;
            }
        }
        return item;
    }
}
