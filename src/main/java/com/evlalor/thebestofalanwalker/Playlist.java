/*
 * Holds a screen's tracks as AudioItems, with a current index that moves along list order or a
 * shuffled order and wraps only under ALL_TRACKS. PlaylistBuilder makes one straight from four
 * parallel string arrays, or, on a worker thread, by downloading each remote .m3u or .pls entry
 * and putting the tracks it lists in its place; build() copies its fields and tracks and makes
 * track 0 current. PlaylistLoader writes a playlist as JSON with its save time to the app's
 * private files and reads it back. Both the builder and the loader can be cancelled from another
 * thread between steps.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A screen's list of tracks with its current index, shuffle and repeat state. */
public class Playlist {
    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaylistSource { AUTOMATIC }
    public enum AdvanceReason { MANUAL }

    public String id, name, folder;
    public String description, creator, coverUrl, genre, date, directory, mediaTypes;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * These are volatile, so a mode written on one thread is seen by reads on others. move() reads
     * both modes on every step, so a change takes effect at the next step.
     */
    public volatile PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or an index into items: the setters check the range, and items is only ever added
     * to.
     */
    private int currentIndex = -1;
    /** The shuffled play order (list indexes), made by shuffle(); null until then. */
    private int[] order;

    /** No-op hook before a list is synced with the service. */
    public static void trace() { }

    /** True when a remote or live entry of the arrays is itself a playlist file (.m3u or .pls). */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The loop stops at the shorter array; an unknown type name makes valueOf throw
        // IllegalArgumentException.
        final String[] types = context.getResources().getStringArray(typesArrayRes);
        final String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i].trim()) != AudioItem.TrackType.ASSET && isPlaylistFile(files[i]))
                return true;
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        final String path = Uri.parse(uri).getPath();
        if (path == null)
            return false;
        final String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    /** The same playlist (same id); other may be null. */
    public boolean isSame(Playlist other) {
        // Equal ids, including both null, count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** Makes a new random play order that starts with the current track and holds every track once. */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        // Shuffles all indexes, then moves the current one to the front. For example, with four
        // tracks and current index 2, [3,0,2,1] becomes [2,3,0,1]. With no current track the order
        // stays fully random.
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove act on the value, not on the position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    /** Both lists would play their tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Also true when neither list has been shuffled, because both orders are then null.
        return other != null && Arrays.equals(order, other.order);
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 = not found. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, while indexOfUri matches only the uri string; both
            // return the first match.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** -1 = not found. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** An index out of range means no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** One track back in the play order; only ALL_TRACKS wraps from the first to the last. */
    public void previous() {
        move(-1);
    }

    /**
     * One track on in the play order; only ALL_TRACKS wraps from the last to the first. Every
     * reason moves on: replaying one track under ONE_TRACK is the player's part.
     */
    public void next(AdvanceReason reason) {
        move(1);
    }

    /**
     * Moves the current index one step along the play order (list order, or the shuffled order in
     * SHUFFLE). With no current track it goes to the first of the order. At either end it wraps
     * around with ALL_TRACKS and otherwise stays where it is.
     */
    private void move(int step) {
        final int size = items.size();
        // Nothing moves in an empty list.
        if (size == 0)
            return;
        final boolean shuffled = playbackMode == PlaybackMode.SHUFFLE;
        // The order is made on the first shuffled step, or remade when the track count has changed
        // since it was made, so it covers every index.
        if (shuffled && (order == null || order.length != size))
            shuffle();
        // With no current track, the first track of the order is chosen whatever the step.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            // In SHUFFLE the step is taken in the order, not the list: with order [2,0,3,1] and
            // current track 0 the position is 1, and next() makes track 3 current.
            position = shuffled ? positionInOrder(currentIndex) : currentIndex;
            position += step;
            // Stepping past an end with four tracks: under ALL_TRACKS position 4 wraps to (4+4)%4
            // = 0 and position -1 to 3; under OFF or ONE_TRACK the index is left unchanged.
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return;
                position = (position + size) % size;
            }
        }
        currentIndex = shuffled ? order[position] : position;
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // Reached only if the index is missing from the order; the position then falls back to the
        // start of the order.
        return 0;
    }

    /** Null when there is no current track. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never a current index, so asking about -1 returns false even when no track is
        // current.
        return index != -1 && index == currentIndex;
    }

    /** Null when index is out of range. */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Builds a playlist from the four string arrays, or by adding (and expanding) tracks. */
    public static class PlaylistBuilder {
        public String id, name, folder;
        public String description, creator, coverUrl, genre, date, directory, mediaTypes;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so another thread can read the flags while addTracks runs, and cancel() can
         * stop its loop.
         */
        private volatile boolean started, finished, cancelled;

        /** For an activity, which sets id and name itself. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of the four string arrays as they are, without fetching anything. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            final Resources res = context.getResources();
            final String[] fileArray = res.getStringArray(files);
            final String[] titleArray = res.getStringArray(titles);
            final String[] descriptionArray = res.getStringArray(descriptions);
            final String[] typeArray = res.getStringArray(types);
            // The other three arrays must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException; an unknown type name throws
            // IllegalArgumentException.
            for (int i = 0; i < fileArray.length; i++)
                items.add(item(fileArray[i], titleArray[i], descriptionArray[i], typeArray[i]));
            return this;
        }

        /**
         * Adds the entries, expanding each remote or live entry that is a playlist file into the
         * tracks it lists (with that entry's type). An entry whose file can't be fetched is left out.
         * Runs on a worker thread; cancel() stops it before the next entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set first and finished in the finally block, so isRunning turns false
            // even when an exception leaves the loop.
            started = true;
            try {
                // cancelled is checked only before each entry, so an entry whose fetch has already
                // begun is still finished and added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem entry = item(files[i], titles[i], descriptions[i], types[i]);
                    // Assets and non-playlist entries are kept as they are; only remote or live
                    // playlist files are downloaded.
                    if (entry.isAsset() || !isPlaylistFile(entry.uri)) {
                        items.add(entry);
                        continue;
                    }
                    try {
                        items.addAll(fetch(entry));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } finally {
                finished = true;
            }
            return this;
        }

        private static AudioItem item(String file, String title, String description, String type) {
            final AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            // Type names may have spaces around them, which trim removes before the lookup.
            item.type = AudioItem.TrackType.valueOf(type.trim());
            return item;
        }

        /** The tracks an .m3u or .pls file lists; a title missing from the file is the entry's. */
        private static List<AudioItem> fetch(AudioItem entry) throws IOException {
            final URL url = new URL(entry.uri);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final List<AudioItem> tracks = new ArrayList<>();
            try {
                // Any status other than 200 is thrown as IOException, so addTracks drops the
                // entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The format is chosen from the extension of the URL's path, the same test
                // isPlaylistFile makes.
                final boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
                // .pls: FileN=uri and TitleN=title by entry number N; .m3u: "#EXTINF:seconds,title" before a uri line.
                final Map<String, String> plsFiles = new LinkedHashMap<>();
                final Map<String, String> plsTitles = new HashMap<>();
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    final int eq = line.indexOf('=');
                    final String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                    if (pls && key.startsWith("file")) {
                        // The number after File or Title links a uri to its title: File2 and
                        // Title2 are both stored under "2".
                        plsFiles.put(key.substring(4), line.substring(eq + 1).trim());
                    } else if (pls && key.startsWith("title")) {
                        plsTitles.put(key.substring(5), line.substring(eq + 1).trim());
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Artist - Song" sets the title "Artist - Song" for the next
                        // uri line; without a comma no title is taken.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(track(entry, new URL(url, line).toString(), title));
                        title = null;
                    }
                }
                reader.close();
                // PLS tracks are added after the whole file is read, in the order in which their
                // FileN lines first appeared, which the LinkedHashMap keeps.
                for (Map.Entry<String, String> file : plsFiles.entrySet())
                    tracks.add(track(entry, new URL(url, file.getValue()).toString(), plsTitles.get(file.getKey())));
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        private static AudioItem track(AudioItem entry, String uri, String title) {
            final AudioItem track = new AudioItem();
            track.uri = uri;
            // A missing or empty title falls back to the title of the playlist entry.
            track.title = title != null && title.length() > 0 ? title : entry.title;
            track.description = entry.description;
            track.type = entry.type;
            return track;
        }

        /** The playlist; its folder is the builder's folder, or else its name. */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Only a null folder falls back to the name; an empty folder is kept.
            playlist.folder = folder != null ? folder : name;
            playlist.description = description;
            playlist.creator = creator;
            playlist.coverUrl = coverUrl;
            playlist.genre = genre;
            playlist.date = date;
            playlist.directory = directory;
            playlist.mediaTypes = mediaTypes;
            playlist.source = source;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied, so later adds to the builder don't change the built playlist.
            playlist.items.addAll(items);
            // The first track is current in a non-empty list. shuffle() runs after this, so the
            // shuffled order also starts with track 0.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (playbackMode == PlaybackMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** Created, and addTracks not yet started. */
        public boolean isQueued() {
            return !started;
        }

        /** In addTracks. */
        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** May be called from another thread; addTracks stops before its next entry. */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's files. The file also holds
     * the time it was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        public enum LoaderState { LOADING, SAVING, DONE, CANCELLED }

        /** Written by the main thread (CANCELLED) while the worker loads or saves. */
        public volatile LoaderState state;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        /** For load. */
        public PlaylistLoader() {
        }

        /** For save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none, IOException when it can't be
         * read. A cancel before the file is parsed leaves no playlist (isFailed).
         */
        public void load(Context context, String file) throws IOException {
            // openFileInput throws FileNotFoundException when the file doesn't exist; otherwise
            // the whole file is read into memory before parsing.
            state = LoaderState.LOADING;
            final StringBuilder text = new StringBuilder();
            final Reader reader = new InputStreamReader(context.openFileInput(file), "UTF-8");
            try {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    text.append(buffer, 0, count);
            } finally {
                reader.close();
            }
            // A cancel that arrives while the file is being read stops the load here, with
            // playlist still null. A cancel during parsing doesn't stop it, but state stays
            // CANCELLED.
            if (isCancelled())
                return;
            try {
                final JSONObject json = new JSONObject(text.toString());
                final Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.folder = string(json, "folder");
                loaded.description = string(json, "description");
                loaded.creator = string(json, "creator");
                loaded.coverUrl = string(json, "coverUrl");
                loaded.genre = string(json, "genre");
                loaded.date = string(json, "date");
                loaded.directory = string(json, "directory");
                loaded.mediaTypes = string(json, "mediaTypes");
                // An unknown source or type name throws IllegalArgumentException, which the catch
                // turns into IOException just as it does for malformed JSON.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.title = string(track, "title");
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    item.uri = string(track, "uri");
                    item.description = string(track, "description");
                    item.type = AudioItem.TrackType.valueOf(track.getString("type"));
                    loaded.items.add(item);
                }
                // Play and repeat modes aren't stored, so a loaded playlist starts in SEQUENTIAL
                // with repeat OFF and its first track current.
                loaded.currentIndex = loaded.items.isEmpty() ? -1 : 0;
                // timestamp is set only after every track has parsed, so a failed load leaves it
                // unchanged.
                timestamp = json.getLong("timestamp");
                // playlist is assigned last, so a failure anywhere earlier leaves isFailed true.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException("Bad playlist file " + file, ex);
            }
            if (state == LoaderState.LOADING)
                state = LoaderState.DONE;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A key that is missing or holds JSON null reads as Java null. save relies on this,
            // because JSONObject.put with a null value leaves the key out.
            return json.isNull(key) ? null : json.getString(key);
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String file) throws IOException {
            state = LoaderState.SAVING;
            final String text;
            // The JSON text is built before the file is opened, so a JSON failure leaves any
            // existing file as it was.
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("creator", playlist.creator);
                json.put("coverUrl", playlist.coverUrl);
                json.put("genre", playlist.genre);
                json.put("date", playlist.date);
                json.put("directory", playlist.directory);
                json.put("mediaTypes", playlist.mediaTypes);
                json.put("source", playlist.source.name());
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                text = json.toString();
            } catch (JSONException ex) {
                throw new IOException("Can't write playlist " + playlist.id, ex);
            }
            // MODE_PRIVATE replaces any existing file of that name with the new content.
            final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A cancel that arrives during saving keeps state CANCELLED, but the file has already
            // been written.
            if (state == LoaderState.SAVING)
                state = LoaderState.DONE;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load ended without a playlist (it was cancelled before the file was parsed). */
        public boolean isFailed() {
            // Also true before any load and after a load that threw; false for a loader made for
            // saving.
            return playlist == null;
        }
    }
}
