package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587704_PlaylistManager extends IntentService {

	//
	// Aktionen
	//

	private static final String ACTION_LOAD =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.EXPAND";

	//
	// Extras
	//

	public static final String EXTRA_FILENAME =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
			"com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS";

	//
	// Broadcast Aktionen
	//

	public static final String BCAST_PLAYLIST_LOADED =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR =
			"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.ERROR";

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Lokaler Broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Playlist-Builder (zum Erstellen einer Playlist)
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	// Playlist-Loader (zum Laden und Speichern von Playlist-Dateien)
	private volatile Playlist.PlaylistLoader playlistLoader;

	// flag zeigt an, ob abgebrochen wurde
	private volatile boolean cancelled;

	// Aktuelle Playlist
	private static Playlist currentPlaylist;

	public Audio587704_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio587704_PlaylistManager");
	}

	/**
	 * Helfer-Methode um ein Lade-Intent für die Klasse zu erstellen (ohne Altersgrenze)
	 *
	 * @param context  Context
	 * @param fileName Dateiname
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587704_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns the age limit off, because loadPlaylist compares ages only when the limit is
		// above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file
	 *
	 * @param fileName        Filename
	 * @param maxAgeInMillis  long
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String fileName,  long maxAgeInMillis) {
		// Returns null when the playlist is stale, missing or unreadable. The status written here
		// then explains why.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
 {
			try
 {
				// The time is taken before loading, so the time the load itself takes is not added
				// to the age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
 {
					return playlist;
				}
				long age = currentTime -  playlistLoader.timestamp;
				// A load time in the future gives a negative age and counts as stale. For example,
				// with a limit of 86400000 and an age of 90000000, the status becomes STALE and
				// null is returned.
				if (maxAgeInMillis > 0 && (age <0 || age > maxAgeInMillis))
 {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Liest den zuletzt gespeicherten Status der Playlist aus den Preferences
	 *
	 * @param contextWrapper ContextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of the ACTION_ and BCAST_ strings, but not the EXTRA_ keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.";
	}

	/**
	 * Ersetzt die aktuelle Playlist
	 * @param playlist neue aktuelle Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)  {
		// The field is static, so every instance in the process shares one current playlist.
		Audio587704_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Sichert eine Playlist in einer Datei
	 *
	 * @param playlist Playlist
	 * @param fileName Ziel-Dateiname
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name fails before any file access. The error
		// broadcast omits the file name when it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// Ergebnis-Bericht
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Setzt  Status, und speichert ihn in Preferences
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The file name must match the one read in getStatus. commit writes synchronously, so the
		// static status checks see the new value at once.
		SharedPreferences prefs = this.getSharedPreferences( "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
 * Sendet letzten Status als Broadcast Nachricht
 *
 * @param fileName   Dateiname
 * @param playlistId Playlist-Id
 */
private void broadcastError(String fileName, String playlistId)
 {
	// Ergebnis-Bericht
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// This sends the current status field, so callers call setStatus before broadcastError.
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());

	if (fileName != null)
 {
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	}
	if (playlistId != null)
 {
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcastManager.sendBroadcast(broadcastIntent);
}

	/**
	 * Liefert die aktuell geladene Playlist
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist()
 {
	return currentPlaylist;
}

	/**
	 * Prüft, ob die Playlist derzeit erweitert wird
	 *
	 * @param contextWrapper ContextWrapper
	 * @return true, wenn derzeit erweitert wird
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so the answer reflects the last status written, even after
		// the service has stopped.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Prüft, ob die Playlist derzeit geladen oder erweitert wird
	 *
	 * @param contextWrapper ContextWrapper
	 * @return true, wenn derzeit geladen oder erweitert wird
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Prüft, ob die Playlist derzeit gespeichert oder erweitert wird
	 *
	 * @param contextWrapper ContextWrapper
	 * @return true, wenn derzeit gespeichert oder erweitert wird
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager. onCreate runs before any intent is handled, so it is
		// set by then.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// PlaylistLoader's canceln
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// PlaylistBuilder's canceln
		if (playlistBuilder != null && (playlistBuilder.isQueued() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Verarbeitet die Aktionen LOAD, EXPAND, SAVE und CANCEL
	 *
	 * @param intent Intent
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)  {
		if (intent != null) {
			final String action = intent.getAction();
			//
			// Playlist laden
			//
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent always
				// sets 0, and the age check ignores any value of 0 or less.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(fileName, maxAgeInMillis);
				// The cancel check comes before the success check. A playlist that finished
				// loading after a cancel is discarded, and currentPlaylist stays unchanged.
				if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null &&  this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					// Ergebnis-Bericht
					if (playlist != null)
 {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Ersetzen laufende
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			//
			// Playlist vergrößern
			//
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String fileName;
				Playlist playlist = null;
				Playlist playlistToExpand = Audio587704_PlaylistManager.currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				// A missing resource id extra yields 0. getStringArray(0) throws
				// Resources.NotFoundException, so callers supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				// fileName is assigned inside the condition. A null name is not equal to "", so it
				// passes the first test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						(
							!"".equals(fileName = intent.getStringExtra(EXTRA_FILENAME))
						&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						);
				// Bei Abbruch wird nichts gebaut und nichts weiter gemeldet
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources res;
					if (playlistToExpand != null
							&& (res = getResources()) != null
							) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id,
								playlistToExpand.name);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Verzeichnis, Ordner, Pfad und Medientypen übernehmen
							playlistBuilder.directory = playlistToExpand.directory;
							playlistBuilder.folder = playlistToExpand.folder;
							playlistBuilder.name = playlistToExpand.name;
							playlistBuilder.mediaTypes =  playlistToExpand.mediaTypes;

							// Build
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy while create runs.
				// A cancelled build is reported as CANCELLED_EXPANDING, not EXPANDED.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// Ergebnis-Bericht
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Ersetzen laufende
						Audio587704_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Nach dem Erweitern speichern, falls gewünscht
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			//
			// Playlist sichern
			//
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again, or sets ERROR_SAVING when there is no
				// current playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio587704_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			}
			//
			// Cancel
			//
			// Der Abbruch wird bereits in onStartCommand behandelt
			else if (ACTION_CANCEL.equals(action)) {
				return;
			}
			return;
		}
	}

	/**
	 * Behandelt CANCEL sofort, bevor der Intent in die Warteschlange gestellt wird
	 * @param intent Intent
	 * @param flags  Flags
	 * @param startId Start-Id
	 * @return int
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)  {
		// This runs on the main thread before the intent is queued. A load or expand already
		// running on the worker thread therefore sees the cancel flags straight away.
		if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled= true;
			if (playlistLoader != null) {
				playlistLoader.state =Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stopping the service lets onDestroy cancel the loader and builder. The CANCEL intent
			// is still passed on, and onHandleIntent ignores it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
