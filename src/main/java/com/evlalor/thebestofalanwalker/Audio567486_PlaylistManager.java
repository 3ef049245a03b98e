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

// Loads, expands and saves the static playlist in the background.
public class Audio567486_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
	 * Nothing here clears it, so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled; 
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel it from the main thread while the
	 * worker uses it.
	 */
	private volatile Playlist.PlaylistBuilder expander; 
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, so a cancel reaches whichever of them ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and
	 * setCurrentPlaylist can also write it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	
	/**
	 * IntentService needs a no-argument constructor; the name passed to super names the worker
	 * thread.
	 */
	public Audio567486_PlaylistManager() {
		super("Audio567486_PlaylistManager");
		
	}	

	
    /**
     * Creates an intent that asynchronously loads the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, String fileName) {
       Intent intent = new Intent(context, Audio567486_PlaylistManager.class);
       intent.setAction(ACTION_LOAD);
       intent.putExtra( EXTRA_FILENAME, fileName);
       // zero means no age limit
       // Written explicitly, so the 24-hour default in onHandleIntent never applies to intents
       // made here.
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

       return intent;
    }


	/**
	 * A common prefix of the ACTION_ and BROADCAST_ strings below, returned by getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.";
	
	/**
	 * Must match the name getStatus reads, or status written here is never seen there.
	 */
	private static final String PREFS_NAME = "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager";
	
	//static_playlist commands and notifications
	protected static final String ACTION_LOAD 	         	="com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.LOAD"; //request that playlist be loaded from file
	public static final String ACTION_EXPAND 				= "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.EXPAND";// request that current playlist be expanded
	public static final String ACTION_SAVE 				= "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.SAVE";// request that current playlist be saved to specified file
	public static final String ACTION_CANCEL 				= "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.CANCEL";// cancel whatever's happening 
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED    	= "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.ERROR";
	private  static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String SP_STATUS = "STATUS";
	
	// Parameters
	public static final String EXTRA_FILENAME               = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID            = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS        			= "com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS";
	/**
	 * Only createLoadIntent sets this extra.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS      = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID         = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
    @Override
    public void onCreate() {
        
        super.onCreate();
        // Set before any onHandleIntent runs, since every broadcast below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);      
    }
 
    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     *
     */
    @Override
    public void onDestroy() {
        // Let a save in progress finish; cancel a running load or expansion.
        if (status != PlaylistStatus.SAVING) { // not saving
            // A save in progress is never interrupted. Only a running or waiting loader is
            // cancelled, by writing its state directly.
            if (loader != null && (loader.isLoading() || loader.isSaving())) { // running or waiting
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even during a save.
        if (expander != null && (expander.isQueued() || expander.isRunning())) { // expanding or waiting
            expander.cancel();
        }
        
        super.onDestroy();
    }
	
	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent Describes the requested playlist action.
     */
	@Override
	protected void onHandleIntent(Intent intent){
		// A null intent does nothing and leaves the status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before work starts, so getStatus reports LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis;
				// One day applies only when the extra is absent.
				maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				Playlist loaded = null;

				// A null or empty name sets ERROR_LOADING and broadcasts an error without trying a
				// load.
				if (fileName != null && !"".equals(fileName)) {
					loaded = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation wins over a result. A loaded playlist is dropped unpublished. A
					// cancelled expander left from an earlier EXPAND also counts here.
					if (cancelled || (loader !=null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loaded != null) {	
						
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 
							//present the loaded static playlist
							Audio567486_PlaylistManager.currentPlaylist = loaded;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
					}
					else {
						// Not found, stale or failed to load.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
						// still LOADING if the loader was cancelled or failed.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist workingPlaylist = currentPlaylist;
				if (workingPlaylist != null) {
					String id = workingPlaylist.id;

					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String fileName;
					boolean saveAfterExpanding;
					// Each resource id defaults to 0 when its extra is missing.
					// Resources.getStringArray throws NotFoundException for 0, and nothing here
					// catches it, so callers must supply all four ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName);
					saveAfterExpanding = saveAfterExpanding &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// A cancel received before this intent ran skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					}
					else if (workingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Add the tracks
							expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = workingPlaylist.description;
								expander.creator = workingPlaylist.creator;
								expander.genre = workingPlaylist.genre;
								expander.source = workingPlaylist.source;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expansion may have been cancelled meanwhile.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded); 
						  
						if (expanded != null) { 
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//use just the expanded playlist to play
							Audio567486_PlaylistManager.currentPlaylist = expanded;  
							//notify listeners that the playlist was expanded
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Runs after the EXPANDED broadcast. The status then moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// There is no current playlist, so a LOAD must succeed first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist workingPlaylist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or fileName ends in ERROR_SAVING and an error broadcast.
				savePlaylist(workingPlaylist, fileName);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// We've handled this while it's still in the command queue, so just return
			}
		} // if (intent != null)
	} //end onHandleIntent
	
	
	/**
     * Loads static playlist from a file. 
     * @param fileName Name of file to load the playlist from.
     * @param maxAgeMillis Maximum acceptable lastUpdated age (in milliseconds); zero or less accepts any age.
     * @return The loaded playlist, or NUll if error.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // Assigned to the field before loading, so a cancel arriving mid-load reaches it.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
        	 
            try {
                // Age is measured from the start of the load. Example: lastUpdated 1,000 ms
                // earlier with a limit of 86,400,000 is fresh. A negative age, meaning lastUpdated
                // is after the start, counts as stale unless maxAgeMillis is 0 or less.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = startTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {
                        // Is fresh enough, so get the playlist.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);	
                        // AudioService is told before onHandleIntent publishes and broadcasts.
                        AudioService.onPlaylistLoaded(result); 	
                    }
                    else {
                        // Loaded playlist is not fresh enough, so return null.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay above IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Requires a non-null playlist and a non-empty fileName. Any failure sets ERROR_SAVING and
     * broadcasts an error carrying the fileName.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
             
            if (loader != null) {
                try {
                    loader.save(this, fileName );
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e) { 
                	e.printStackTrace();
                }
            }
        }

        if (success) {
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(savedIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves broadcasts in this instance; the preference serves getStatus from other
        // components.
        status = newStatus;
        // Persist the status so that getStatus() can read it.
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME,MODE_PRIVATE);  
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }
	
	/**
     * Broadcasts an error response.
     *
     * @param fileName      The file that could not be loaded or saved. Optional.
     *                      (Always null for expand errors.)
     * @param id            The id of the playlist concerned. Optional.
     */
    private void broadcastError(String fileName, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy. The intent still goes to super, and onHandleIntent treats it as a no-op.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // If the playlist is still loading or expanding, tell the loader/expander to cancel.
                cancelled = true; // Set whether or not there's a loader/expander.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
     
    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }
    
//////////////////Read-only get status
    /**
     * Gets the PlaylistManager status while performing a LOAD, EXPAND, or SAVE operation.
     *
     * @param contextWrapper Any object derived from a context wrapper (such as an Activity or Service).
     *
     * @return The current or last known status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
        		PREFS_NAME,MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_STATUS)) {
            // The enum constant name is the stored format. A stored name that is no longer a
            // constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
     
    
    
    /**
     * The following "one-liner" helper methods interpret getStatus() as a basic yes/no and let
     * calling apps be oblivious to other details of the PlaylistStatus enum.
     */

    /**
     * Returns a value indicating whether the current playlist is being expanded.
     *
     * @param contextWrapper Any object derived from a context wrapper (such as an Activity or Service).
     *
     * @return TRUE if EXPANDING, else FALSE.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING as last persisted. A finished or crashed run leaves its
     * last status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    
    /**
     * Gets the current playlist.
     *
     * @return Currently active playlist (from memory), or null.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist; 
    }
}
