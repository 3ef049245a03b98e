/*
 * Keeps the in-memory AudioCacheMap for one current cache file and starts downloads of its audio
 * entries through FileDownloader. Saving, loading and recording downloads for other cache files
 * are handed to the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which report
 * back by local broadcasts that the inner receivers handle. Those outcomes are re-sent under the
 * service's own broadcast actions. A static registry maps cache file names to maps, so a map can
 * be passed to those services by name alone. Two timestamps, lastChangeMillis and lastSavedMillis,
 * decide whether a save is needed, and a download counter keeps the service in the foreground
 * while transfers run.
 */
package com.evlalor.thebestofalanwalker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a Service that downloads audio files into the cache and loads and saves the cache maps
 */

public class AudioCacheService extends Service implements TrackInfoRequest {
    //region Fields
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate and used for every receiver registration and outgoing broadcast, so the
     * broadcast methods need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads this service counts as in flight. Created lazily by trackDownloading
     * and reset to null when the last key is removed, so null and empty both mean nothing is
     * downloading.
     */
    private Set<String> downloadingSet;
    /**
     * Built once by getNotificationBuilder and shared by every download notification; callers
     * change only the content text and progress on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is held in cache. It stays empty until setFile or
     * setCurrent assigns one, and the receivers compare incoming file names against it.
     */
    private String currentFile = "";
    /**
     * Stamped by statusListener and by completed loads or merges; a value later than
     * lastSavedMillis means there are unsaved changes.
     */
    private long lastChangeMillis;
    /**
     * Copied from savingMillis when the saver reports SAVED for the file being saved.
     */
    private long lastSavedMillis;
    /**
     * When non-null, gets every status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private TrackInfoRequest.AudioCacheListener externalListener;

    // loadingFile: which file are we currently trying to load?
    private String loadingFile;

    // pendingFile: file to load as soon as the current save has finished
    private String pendingFile = "";

    // savingFile: file currently being saved, since savingMillis
    private String savingFile;
    /**
     * Time the current save was started, kept so a successful save is dated from its start rather
     * than its finish.
     */
    private long savingMillis;

    /**
     * Count of downloads that hold the foreground notification. download() raises it and
     * onDownloadFinished lowers it; the foreground state ends when it reaches zero.
     */
    private int activeDownloads;
    //endregion

    // region Notifications

    /**
     * prepares the notificationBuilder object for all download notifications
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" must match the channel created in onCreate, or the
        // notification has no channel on Android O and later.
        if (notificationBuilder == null) {
            // these things will not change for our progress notifications
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // The same builder instance is returned each time, so content text or progress set by one
        // caller carries into later builds until it is overwritten; for that reason download()
        // resets the content text to empty.
        return notificationBuilder;
    }
    //endregion

    //region Private Methods
    private void removeDownloading(String key) {
        // Null-safe. Dropping the set when it empties makes isDownloading false for every key, and
        // trackDownloading creates it again when needed.
        if (downloadingSet != null) {
            downloadingSet.remove(key);
            if (downloadingSet.isEmpty()) {
                downloadingSet = null;
            }
        }
    }

    /**
     * Called once for each download that finishes, is cancelled or fails, and also for download
     * requests that never start. Example: with two downloads running, the first call leaves the
     * count at 1 and does nothing more; the second reaches 0, starts a save if anything changed
     * and leaves the foreground.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        // Clamping keeps extra calls from pushing the count below zero, where the next download
        // would not bring it back to a positive value.
        if (activeDownloads <= 0) {
            // ensure no negative downloads
            activeDownloads = 0;

            // there could be changes to save
            saveIfChanged();

            // Passing true also removes the progress notification, which shares its id with the
            // foreground notification.
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last separator, checking for a backslash only when no forward
     * slash is present. Example: "/data/cache/a.mp3" gives "a.mp3", "a.mp3" stays as it is, and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }

        if (pos >= 0) {
            path = path.substring(pos + 1);
        }

        return path;
    }

    /**
     * marks a file as not-found
     *
     * @param context:  context of the calling activity or service
     * @param filename: the name of the file that was not found
     */
    private static void markNotFound(Context context, String filename) {
        // Stores "notfound_" plus the name as true in the service's private preferences;
        // requestMergeAndDelete reads the same key and will not ask to load that file again.
        // apply() writes in the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    //endregion

    private boolean hasChanged() {
        // Example: a status change at 5000 ms after a save dated 4000 ms gives true. Both fields
        // start at 0, so a fresh service reports no changes.
        return (lastChangeMillis > lastSavedMillis);
    }

    /**
     * Handles a merge-and-delete load. It does nothing for an empty name or the current file, and
     * it works only when the registry already holds a map for filename. That stored map takes in
     * the in-memory entries and becomes cache, registered under currentFile. The old file is then
     * deleted, marked not found and dropped from the registry. It returns true only when this
     * merge happened.
     */
    private boolean mergeCache(String filename) {
        boolean success = false;

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap loadedCache = getMap(filename);
                if (loadedCache != null) {
                    if (loadedCache != null) {
                        // Listeners are reattached so that status and delete events from the
                        // adopted map reach this service.
                        loadedCache.deleteListener = deleteListener;
                        loadedCache.cacheListener = statusListener;
                        if (loadedCache != cache && cache != null) {
                            // Skipped when the registry already holds the map in use, so a map is
                            // never merged into itself.
                            loadedCache.merge(cache);
                        }
                        cache = loadedCache;
                        // The merged map is filed under the current file's name; the entry under
                        // the merged file's own name is removed a few steps later.
                        putMap(currentFile, cache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs on a FileDeleteTask and its result is ignored.
                    File f = getFileStreamPath(filename);
                    String path = f.getAbsolutePath();
                    if (f.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                            }
                        }).execute(path);
                    }
                    // Marking the file not found stops a later requestMergeAndDelete for this name
                    // from starting another load.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Always saves the map held in cache, under whatever name is given; setFile depends on this to
     * write the old file before it switches to the new one.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Runs on the last finished download and in onDestroy, so a save happens only after some
     * status change or load since the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * The saver receives only a file name in its intent, so the map is first registered under that
     * name in the static registry.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A second save of the file already being saved is dropped. savingFile is cleared only
            // by a SAVED, CANCELLED or ERROR result from the saver.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putMap(filename, cache);
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
                savingFile = filename;
                // The start time is kept so that a change made while the save runs still counts as
                // unsaved once the save completes.
                savingMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Hands a finished download to AudioCacheUpdater when the download belongs to a cache file
     * other than the current one. Nothing is sent unless the file name, URI and path are all
     * non-empty.
     */
    private void startUpdater(String filename, String fromUri, String path, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updaterIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras, such as the autoplay flag and intent, are
                        // copied first so the updater can pass them back; the explicit puts that
                        // follow replace any keys with the same name.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.evlalor.thebestofalanwalker.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * Makes filename the current cache file. With no map registered yet, an empty one is created
     * and registered, and a load is started; its result arrives later in AudioCacheLoaderReceiver.
     * With a stored map, the listeners are reattached and, only when bMerge is set, the in-memory
     * entries are merged into it; otherwise the stored map simply replaces them.
     */
    private void setCurrent(String filename, boolean bMerge) {
        // The registry is checked first, so returning to a file already loaded in this process
        // does not read it from disk again.
        AudioCacheMap newCache = getMap(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(deleteListener);
            newCache.cacheListener = statusListener;
            putMap(filename, newCache);
            // The empty map is registered before the load starts, so a second setCurrent for the
            // same name finds it and does not start another load.
            loadFile(filename);
        } else {
            // merge the current cache into the stored one
            newCache.deleteListener = deleteListener;
            newCache.cacheListener = statusListener;
            // setFile passes false when leaving a named file; that file's entries have just been
            // saved under its own name, so they are not merged into the next file.
            if (bMerge) {
                if (newCache != null && cache != null) {
                    if (newCache != cache)
                        newCache.merge(cache);
                }
            }
        }
        // cache and currentFile are always updated together; the receivers and the download
        // requests rely on them matching.
        cache = newCache;
        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same file is already in flight.
     * loadingFile is cleared by the loader receiver when the outcome arrives, and a matching
     * pendingFile is cleared because its load has now started.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Adding a key twice has no effect, because the set holds each URI once.
     */
    private void trackDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }

        downloadingSet.add(key);
    }

    /**
     * Null-safe for both the set and the key; a null key always gives false.
     */
    final boolean isDownloading(String key) {
        return (downloadingSet != null && key != null && downloadingSet.contains(key));
    }

    //region BroadCast Handlers, Deletes, and Merges
    /**
     * handle audioCacheMap deletions
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Turns a deletion reported by the map into a DELETED broadcast, or into an ERROR
        // broadcast carrying a localized message that includes the path.
        @Override
        public final void onDeleted(String fromUri, String path, boolean bSuccess) {
            if (bSuccess) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. deleteListener is declared above it, so the listener is already set
     * when this initializer runs. onDestroy sets cache to null, which is why the public methods
     * check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Receives status upadates from cacheItems
     */
    private TrackInfoRequest.AudioCacheListener statusListener = new TrackInfoRequest.AudioCacheListener() {
        // Every item state change stamps lastChangeMillis, so hasChanged() becomes true and the
        // next saveIfChanged writes the cache. The status is sent by its enum name together with
        // the file it belongs to.
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent outIntent = new Intent();
            outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.STATUS_CHANGE");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.STATUS", status.name());
            outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILE", filename);
            broadcastManager.sendBroadcast(outIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Each outgoing intent carries CATEGORY_DEFAULT. An intent with categories matches only
     * filters that list all of them, so listeners must add that category, as the filters in
     * onCreate do.
     */
    final void broadcastLoaded(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.LOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.DOWNLOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.DELETED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sends the message under ERROR_MESSAGE and the related URI or file under FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE", errorMessage);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILE", file);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * An ERROR broadcast with an empty FILE extra and no message, used when the loader, saver or
     * downloader fails without a usable message.
     */
    final void broadcastError() {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILE", "");
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.CANCELLED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * handles broadcast messages from the cache loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results for normal loads are used only if their file is still current; a load for a file
         * the user has since moved away from is ignored. Merge-and-delete results go to mergeCache
         * and do not touch loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean bMergeAndDelete = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE", false);
                    if (bMergeAndDelete) {
                        // The change stamp makes the merged entries count as unsaved, and LOADED
                        // is broadcast only when the merge actually happened.
                        if (mergeCache(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // setCurrent with merge folds entries added while the load was running
                            // into the loaded map. If the registry still holds the placeholder map
                            // that cache already points to, no merge takes place.
                            setCurrent(filename, true);

                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // Stamping a change ensures the next saveIfChanged writes the loaded
                            // and merged state back out.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                // A cancellation counts only for the load in flight; stale results for other files
                // are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                boolean bMergeAndDelete = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is only recorded as not found, so it is
                // never requested again and no error is broadcast.
                if (bMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                boolean bMergeAndDelete = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE", false);
                // Failures during merge-and-delete are dropped without any broadcast.
                if (!bMergeAndDelete && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    //endregion

    //region Overriden Methods
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkStatus and the AudioCacheMap directory are set up before any map or download is
        // used, and broadcastManager before any receiver is registered.
        super.onCreate();
        NetworkStatus.setContext(getApplicationContext());
        AudioCacheMap.setDirectory(getCacheDir());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward, and posting to a missing channel
        // there fails, so the channel used by the shared builder is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A new map replaces the shared EMPTY sentinel so that this service never changes that
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        // Attached here as well because a map left over from earlier may lack this instance's
        // listener.
        cache.cacheListener = statusListener;
        // register broadcast listeners
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" lets startSaver accept any file name and lets the saver
                // receiver's equals checks work.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, loadFile accepts any name and the loader receiver ignores results
                // until a load has been started.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so outcomes that arrive during teardown are not
        // handled. The saver started just below therefore runs, but its result is no longer
        // received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save pending changes upon exit
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.cacheListener = null;
            cache.deleteListener = null; // remove these listeners
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * handle broadcast messages from the cache updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED means the updater has recorded a download for another cache file. The autoplay
         * intent is fired, and the download is counted as finished only if this service was
         * tracking its key; DOWNLOADED is broadcast either way. CANCELLED and ERROR only release
         * tracking.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.PATH");

                    // check for an auto-play action
                    boolean autoPlay = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // If the pending intent has been cancelled, the exception is
                                // swallowed and playback simply does not start.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isDownloading(key)) {
                        removeDownloading(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    onDownloadFinished();
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * handle broadcast messages from the downloader instance
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * AUDIO_CACHE_FILENAME holds the cache file that was current when the download was
         * requested. Events update the map when that file is still current, or when the current
         * map already reports the URI as downloaded. Example: a download requested under "a" after
         * switching to "b" gives bCurrent false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.AUDIO_CACHE_FILENAME");
            boolean bCurrent = (filename != null && filename.equals(currentFile));
            if ("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH");
                        // Setting the state goes through statusListener, which stamps a change and
                        // broadcasts STATUS_CHANGE. Tracking the URI here lets later events count
                        // the download as finished even after the file changes.
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        trackDownloading(fromUri);
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            if ("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrent || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH");
                        // The entry is marked cached before its state becomes DOWNLOADED, so
                        // listeners reacting to that state already see it cached.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // check for an auto-play action
                        boolean autoPlay = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }


                        // Computed before removeDownloading, which would otherwise make
                        // isDownloading false. Example: a download started under the current file
                        // and tracked there, after which the user switched files, has bCurrent
                        // false but isDownloading true, so it still decrements.
                        boolean decrement = (bCurrent || isDownloading(fromUri));
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            onDownloadFinished();
                        }
                    }

                    // For a download that belongs to another cache file, the updater records the
                    // path in that file. Its SAVED reply broadcasts DOWNLOADED again, counting a
                    // finish only if the key is still tracked.
                    if (!bCurrent) {
                        // the download belongs to another cache file: let the updater record it
                        String path = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH");
                        startUpdater(filename, fromUri, path, intent);
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrent || cache.isDownloaded(fromUri)) {
                        // update the notification progress bar
                        // this will be visible when the app is minimized
                        long progress = intent.getLongExtra("com.evlalor.thebestofalanwalker.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.evlalor.thebestofalanwalker.extra.TOTAL_BYTES", 0L);
                        String to = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH");
                        if (to != null) {
                            to = fileNameOf(to);
                        } else {
                            to = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(to)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrent || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    }
                    // The finish is counted even when the map was not updated, as long as the
                    // download belonged to the current file or is still tracked.
                    boolean decrement = (bCurrent || isDownloading(fromUri));
                    if (decrement) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (bCurrent || cache.isDownloaded(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast; otherwise a bare ERROR is sent.
                        String errorMessage=intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE");
                        if (errorMessage!=null && errorMessage.length()>0) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(outIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean decrement = (bCurrent || isDownloading(fromUri));
                    if (decrement) {
                        removeDownloading(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }


    /**
     * handles broadcast messages from the cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only outcomes for savingFile are handled. Whatever the outcome, savingFile is cleared
         * and a load deferred in pendingFile is started, so a load never overlaps the save that
         * came before it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Marks the cache as saved as of the save's start, so hasChanged() stays false
                    // until the next status change or load; one made while the save ran counts.
                    lastSavedMillis = savingMillis;
                    // The SAVED broadcast is sent only once lastSavedMillis has been updated, so
                    // listeners reacting to it see hasChanged() already reflecting the save.
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFile = "";
                    // pendingFile is cleared after loadFile so the deferred load starts only once.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every request sent with startService is dispatched on its action string; unknown actions
        // and START do nothing beyond keeping the service alive.
        final String action = intent.getAction();
        if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.SAVE_CACHE")) {
            // save the cache to the filesystem
            String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
            // An empty or missing file name falls back to the current file; if that is empty too,
            // startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean bIfChanged = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set and no change since the last save, nothing is
            // written; without the flag the save always starts.
            if (!bIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.LOAD_CACHE")) {
            // try to read the file from the filesystem
            String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Falls back to the current file as well; loadFile ignores an empty name and a file
            // already being loaded.
            loadFile(filename);
        } else if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.SET_ITEM")) {
            // not handled

        } else if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD")) {
            // request a download
            String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT");
            // The autoplay pending intent travels with the download and is fired by the receivers
            // once the file is stored.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.evlalor.thebestofalanwalker.AudioCache.action.DELETE")) {
            // delete a cached file
            String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // don't recreate the service after it is killed
        return START_NOT_STICKY;
    }

    //endregion

    //region Public Functions
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static registry shared by every instance and by the loader, saver and updater code that look
     * maps up by name. Empty names are ignored and a null map removes the entry; the
     * ConcurrentHashMap is created on the first put.
     */
    public static void putMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Starts or reuses a download of fromUri into the current cache. The count is raised and the
     * foreground notification shown before any checks, so each path either tracks the URI or calls
     * onDownloadFinished. Example: with no network the URI is not tracked, the final check lowers
     * the count back and false is returned. A URI already being downloaded returns true without
     * counting.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean success = false;

        if (isDownloading(fromUri)) {
            success = true;
        } else {
            // display a progress notification on the Notifications area
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // Unless overwrite is set, an entry whose file still exists is reported as
                // ALREADY_IN_CACHE and marked READY, and its count is released at once.
                if (!overwrite && cache.contains(fromUri)) {
                    String cachedPath = cache.getPath(fromUri);
                    if (new File(cachedPath).exists()) {
                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.evlalor.thebestofalanwalker.AudioCache.broadcast.ALREADY_IN_CACHE");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH", cachedPath);
                        broadcastManager.sendBroadcast(outIntent);
                        onDownloadFinished();
                        return true;
                    }
                }
                if (NetworkStatus.isAvailable()) {
                    cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created if missing; mkdirs returning false because it
                    // already exists is harmless.
                    File dir = new File(cache.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // The path is stored in the map before the intent is built, so TO_PATH and the
                    // map's entry match.
                    String path = cache.makePath(fromUri);
                    cache.setPath(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH", cache.getPath(fromUri));
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", autoPlay);
                    // The current file at request time is sent along; FileDownloaderReceiver
                    // compares it with currentFile to decide whether the result belongs to this
                    // map.
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.OVERWRITE", false);
                    // text/html is listed as unacceptable, so an HTML page served in place of
                    // audio is not accepted by the downloader.
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.evlalor.thebestofalanwalker.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloadIntent);
                    // Tracking after the service starts makes the final check skip the decrement,
                    // leaving the count to be released by the downloader's result.
                    trackDownloading(fromUri);
                    success = true;
                }
            }
        }

        // Releases the count taken above when no download was tracked, for example for a null or
        // empty URI, a missing cache or no network.
        if (!isDownloading(fromUri)) onDownloadFinished();
        return success;
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }


    /**
     * The query wrappers below return false, an empty path or CacheItem.empty() when cache is
     * null, as it is after onDestroy.
     */
    public final boolean isDownloaded(String fromUri) {
        boolean success = false;

        if (cache != null) {
            success = cache.isDownloaded(fromUri);
        }

        return success;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.contains(fromUri);
        }

        return cached;
    }

    public final String getPath(String fromUri) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(fromUri);
        }

        return path;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(fromUri);
        }

        return item;
    }

    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Switches the current cache file. The same name does nothing, and with no current file the
     * new one is adopted with merge, keeping entries gathered before any file was set. Otherwise
     * the old map is registered and saved under its own name, and the switch happens without
     * merge. Example: moving from "a" to unknown "b" saves "a", registers an empty map for "b" and
     * starts its load.
     */
    public final void setFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putMap(currentFile, cache);
                saveCache(currentFile);
            }
            setCurrent(filename, false);
        }
    }

    /**
     * A cancel is sent to FileDownloader only for entries that are QUEUED or DOWNLOADING. The
     * outcome comes back as a CANCELLED broadcast, which FileDownloaderReceiver uses to set the
     * state and release the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheItemState state = cache.getState(fromUri);
                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                    Intent intent = new Intent("com.evlalor.thebestofalanwalker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    // deletes the cached file of the given uri
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true for any URI the map contains, but only while NetworkStatus reports a
        // connection. An existing file is deleted in the background and true is returned at once,
        // with the outcome broadcast from the callback. A missing file only has its entry reset,
        // with no broadcast.
        boolean success = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkStatus.isAvailable()) {
                if (cache.contains(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    if (success) {
                                        // The entry stays in the map, marked not cached and READY,
                                        // so a later download can reuse its slot.
                                        cache.setCached(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }


    /**
     * Starts a merge-and-delete load for a file other than the current one, unless preferences
     * mark it not found. The result is handled by AudioCacheLoaderReceiver and applied through
     * mergeCache.
     */
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean bFound = (filename.length() > 0);
            if (bFound) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    // A name marked by markNotFound, either after a merge or when the loader could
                    // not find the file, is skipped for good.
                    bFound = !settings.getBoolean("notfound_" + filename, false);
                }
            }
            if (bFound) {
                if (filename != null && !filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    //endregion
}
