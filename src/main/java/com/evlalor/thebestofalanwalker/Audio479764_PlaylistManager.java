/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread
 * and reports each outcome as a local broadcast. LOAD reads a playlist file through PlaylistLoader
 * and makes it the static current playlist. EXPAND builds a new playlist from the current one plus
 * four string-array resources, makes it current, and can then save it. SAVE writes the current
 * playlist to a file. Every step stores a PlaylistStatus in SharedPreferences, which other
 * components poll through the static helpers. A CANCEL intent is handled in onStartCommand on the
 * main thread, which flags the running loader or builder so the worker stops.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import com.evlalor.thebestofalanwalker.Playlist.PlaylistBuilder;
import com.evlalor.thebestofalanwalker.Playlist.PlaylistLoader;
import com.evlalor.thebestofalanwalker.Playlist.PlaylistLoader.LoaderState;

public class Audio479764_PlaylistManager extends IntentService {

    /**
     * This field is static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist. LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The field is volatile because onStartCommand writes it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled; // set by a cancel request, checked before loading and expanding

    /**
     * This is the in-memory copy of the last status set. broadcastError and the NOT_LOADED
     * broadcast copy it, and onDestroy checks it so that a save is not cut off.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * loader and expander hold whatever the worker thread is using, so that onStartCommand and
     * onDestroy can flag it as cancelled from the main thread.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistBuilder expander = null;

    /**
     * It is set in onCreate, which runs before any intent is handled, so every broadcast path
     * finds it ready.
     */
    private LocalBroadcastManager broadcaster;

    // Creates the service with the name of its worker thread
    public Audio479764_PlaylistManager() {
        super("Audio479764_PlaylistManager");
    }

    // Building the load intent
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio479764_PlaylistManager.class);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", file);
        // Zero overrides the 24-hour default read in onHandleIntent, so a load started through
        // this helper accepts a file of any age.
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
        // "broadcast.ERROR"; receivers must build the same strings.
        return "com.evlalor.thebestofalanwalker.Audio479764.PlaylistManager.";
    }

    // Gets current playlist
    static Playlist getCurrentPlaylist() {
        return Audio479764_PlaylistManager.currentPlaylist;
    }

    // Sets the current playlist
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio479764_PlaylistManager.currentPlaylist = playlist;
    }

    // Status reader
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads what setStatus wrote under the same preferences name and the "STATUS" key,
        // and returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus
        // constant name, because valueOf throws on any other.
        final SharedPreferences prefs = ctx.getSharedPreferences("com.evlalor.thebestofalanwalker.Audio479764.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    // Returns true if the service is expanding the playlist
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus workingStatus = readStatus(ctx);
        return (workingStatus == PlaylistStatus.EXPANDING);
    }

    // Returns true if the service is loading or expanding
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus workingStatus = readStatus(ctx);
        return workingStatus == PlaylistStatus.LOADING || workingStatus == PlaylistStatus.EXPANDING;
    }

    // Returns true if the service is saving or expanding
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus workingStatus = readStatus(ctx);
        return workingStatus == PlaylistStatus.SAVING || workingStatus == PlaylistStatus.EXPANDING;
    }

    // Loads a playlist from the file
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist result = null;
        // loader is assigned before load starts, so a cancel that arrives during loading can reach
        // it.
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Measure when in time loading starts
                final long startTime = System.currentTimeMillis();

                // Start loading
                this.loader.load(this, filename);

                // Skipped if cancelled or failed
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {

                    // Reject the file if it is older than the allowed age
                    final long age = startTime - this.loader.timestamp;
                    // Example: with the default of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before startTime, the age is too great, so the status becomes STALE and
                    // result stays null. A timestamp after startTime gives a negative age, which
                    // is also STALE.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);

                        // Set status on finish
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Saves a playlist to the file
    private void savePlaylist(final Playlist playlistToSave, final String outputFile) {
        // ERROR_SAVING is set before broadcastError because the broadcast copies this.status.
        if (playlistToSave == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(outputFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces the field so onStartCommand can flag it, while onDestroy
        // leaves it running as long as the status is SAVING.
        this.loader = new PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, outputFile);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(outputFile, null);
            return;
        }
        // PLAYLIST_SAVED is sent only after save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);

        // Create the intent
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", outputFile);
        this.broadcaster.sendBroadcast(i);
    }

    // Sets the current status and stores it in the shared preferences store
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, then the preferences. commit writes synchronously, so readStatus
        // called from another component right afterwards sees the new value.
        this.status = newStatus;

        // Get shared preferences for this group and create the editor
        final SharedPreferences prefs = getSharedPreferences("com.evlalor.thebestofalanwalker.Audio479764.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcast an error
    private void broadcastError(final String inputFile, final String playlistId) {
        // The STATUS extra is the current status field, so every caller sets the failure status
        // first. FILENAME and PLAYLIST_ID are added only when they are not null.
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS", this.status.name());
        if (inputFile != null) {
            i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", inputFile);
        }
        if (playlistId != null) {
            i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Prepare the broadcaster
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, unless the service is saving the playlist to a file, cancel the loader
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = LoaderState.CANCELLED;
            }
        }
        // A running expansion is always cancelled
        if (this.expander != null && (this.expander.isQueued() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio479764_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so pollers see that work has
                // begun.
                setStatus(PlaylistStatus.LOADING);

                // Files older than the maximum age are not loaded; zero disables the check
                final String file = intent.getStringExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L
                        * 60L
                        * 60L
                        * 1000L);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
                    return;
                }

                // Load the result
                final Playlist loaded = loadPlaylist(file, maxAgeMillisecs);
                // Any one of the three cancel signals turns the outcome into CANCELLED_LOADING,
                // even if a playlist was loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(file, null);
                    return;
                }
                if (loaded != null) {
                    // Broadcast the result
                    if (loaded != null) {
                        final Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so a receiver
                        // that calls getCurrentPlaylist gets the loaded one.
                        currentPlaylist = loaded;
                        i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", file);
                        i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcaster.sendBroadcast(i);
                    }
                } else {
                    // This is reached when a load is stale, missing or unreadable, or when the
                    // loader failed without throwing; in that last case the status is still
                    // LOADING.
                    final Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", file);
                    this.broadcaster.sendBroadcast(i);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // Load from resources
                final Playlist playlistToExpand = currentPlaylist;
                String inputPlaylistId = null;
                if (playlistToExpand != null) {
                    inputPlaylistId = playlistToExpand.id;
                    // These are the ids of four string-array resources, read as 0 when the extra
                    // is absent.
                    final int filesResId = intent.getIntExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int namesResId = intent.getIntExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFile = intent.getStringExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME");
                    // An empty file name forces saveAfterExpanding off. A null name still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(outputFile) ? intent.getBooleanExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The builder takes its id, name, description, creator, date and
                                // cover URL from the source playlist; only the tracks come from
                                // the resource arrays.
                                this.expander =
                                        new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (this.expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] names = res.getStringArray(namesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Expand
                                    final PlaylistBuilder builder = this.expander;
                                    builder.description = playlistToExpand.description;
                                    builder.creator = playlistToExpand.creator;
                                    builder.date = playlistToExpand.date;
                                    builder.coverUrl = playlistToExpand.coverUrl;
                                    expanded = builder.addTracks(files, names, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during the build overrides any
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inputPlaylistId);
                        return;
                    }

                    // Broadcast success
                    if (expanded != null) {
                        // The order is: status EXPANDED, AudioService told, current playlist
                        // replaced and broadcast, then an optional save, which moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        // Broadcast the result
                        if (expanded != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, outputFile);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, inputPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, inputPlaylistId);
                }
            } else if ((Audio479764_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier LOAD or EXPAND is still running on the worker thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any builder that is still
            // queued or running.
            this.stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
