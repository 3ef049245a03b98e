/*
 * Loads a playlist from a file, expands the loaded playlist with tracks from string-array
 * resources, and saves it, handling one intent at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can query it through the static getStatus helpers. The
 * current playlist sits in a static field shared by all three actions: expand and save work on
 * whatever load or setLoadedPlaylist last put there. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evlalor.thebestofalanwalker.Playlist.PlaylistBuilder;
import com.evlalor.thebestofalanwalker.Playlist.PlaylistLoader;
import com.evlalor.thebestofalanwalker.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493521_PlaylistManager extends IntentService {
	// Constants
	private static final String PREFS_NAME = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86400000; used as the max cache age when a load intent carries no age
	 * extra.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	private static final String ACTION_LOAD = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Members
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives a single service instance and callers can reach it through
	 * setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	// Constructors
	public Audio493521_PlaylistManager() {
		super("Audio493521_PlaylistManager");
	}

	// Public methods
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio493521_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means load cached file regardless of age
		return intent;
	}

	/**
	 * Reads the persisted status rather than the field, so it works with no service instance
	 * running; it returns UNKNOWN when nothing has been stored yet. valueOf matches the stored
	 * value because setStatus always writes name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Check preferences for last saved status
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * The preference name and the action constants start with this prefix; the EXTRA constants use
	 * a different one.
	 */
	public static String getPrefix() {
		return "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These predicates rely on the persisted status, so a value such as LOADING stays stored until
	 * a later setStatus replaces it.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled on destroy; loads and expansions are flagged cancelled
	 * so the worker can stop.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading/saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isQueued() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// Protected methods
	@Override
	protected void onHandleIntent(Intent intent) {
		// Guards against a null intent.
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOAD
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0, which disables the age check.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);	// default is 1 day

			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Success or not-loaded is reported only if no cancellation came from the service
				// flag, the loader or an earlier expander. When the playlist is null, the
				// broadcast carries the status loadPlaylist left, for example STALE, NOT_FOUND or
				// ERROR_LOADING, or LOADING if the loader failed without throwing.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						final Intent callbackIntent = new Intent();
						callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getLoadedPlaylist see
						// the new playlist.
						Audio493521_PlaylistManager.loadedPlaylist = playlist;
						callbackIntent.putExtra(EXTRA_FILENAME, filename);
						callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(callbackIntent);
					} else {
						final Intent callbackIntent = new Intent();
						callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
						callbackIntent.putExtra(EXTRA_STATUS, status.name());
						callbackIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(callbackIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPAND
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the shared loaded playlist; when it is null, the outer else
			// reports ERROR_EXPANDING.
			final Playlist playlistToExpand = Audio493521_PlaylistManager.loadedPlaylist;
			String playlistId = null;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;

				// Get resource IDs from intent extras
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get save parameters
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check: with the flag set, savePlaylist then reports
				// ERROR_SAVING after the EXPANDED broadcast.
				final boolean saveAfterExpanding = ("".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expand playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// addTracks runs.
						expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							// Get string arrays from resources
							final String[] files = resources.getStringArray(filesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

							// Expand playlist
							expander.description = playlistToExpand.description;
							expander.coverUrl = playlistToExpand.coverUrl;
							expander.creator = playlistToExpand.creator;
							expander.genre = playlistToExpand.genre;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Check if builder was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify result
					AudioService.onPlaylistExpanded(playlist);
					final Intent callbackIntent = new Intent();
					callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio493521_PlaylistManager.loadedPlaylist = playlist;
					callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(callbackIntent);

					// Save playlist
					if (saveAfterExpanding)
						savePlaylist(playlist, saveFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No playlist loaded: nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is currently loaded; a null playlist or filename ends in ERROR_SAVING
			// inside savePlaylist.
			final Playlist playlist = Audio493521_PlaylistManager.loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// CANCEL: handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel reaches a request that the
	 * worker is still handling. The cancelled flag is never reset, so later loads on this instance
	 * report CANCELLED_LOADING. The cancel intent still passes to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();	// stop service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Private methods
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Load playlist from file on filesystem
		Playlist playlist = null;
		// Stored in the field before loading so a cancel can mark its state while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so age is measured from the moment the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null without changing the status.
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				else {
					final long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms old gives age 90000000
					// > 86400000, so STALE. A timestamp in the future gives a negative age, which
					// is also treated as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Empty or null inputs fail at once with ERROR_SAVING and an error broadcast, and no file
		// is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again because the expand path reaches here with the status still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later cancel or destroy acts on this saving loader rather than
		// the one used for loading.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast alert
				final Intent callbackIntent = new Intent();
				callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				callbackIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(callbackIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus in other components sees
	 * the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		// Update preferences
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	// Broadcasters
	private void broadcastError(final String filename, final String playlistId) {
		final Intent callbackIntent = new Intent();
		callbackIntent.setAction(ACTION_BROADCAST_ERROR);
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the status first; the filename and
		// playlist ID extras are added only when they are non-null.
		callbackIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			callbackIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(callbackIntent);
	}
}
