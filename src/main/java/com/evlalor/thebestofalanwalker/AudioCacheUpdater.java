/*
 * Handles each request on the IntentService worker thread. It picks the map registered for
 * AUDIO_CACHE_FILENAME, or else reads a new one from that file, marks KEY as downloaded at PATH
 * and writes the whole map back. A new map read here is written but never registered with
 * AudioCacheService. onDestroy() sets the cancelled flag, which the worker checks once before any
 * work.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download KEY at PATH as DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one (its registered map, else the file, else a
 * new map), saves that file and broadcasts SAVED with the request's extras (KEY, PATH and the
 * auto-play fields); ERROR when it fails, CANCELLED when the service is stopped first. Started as
 * a foreground service, so each start enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification but under its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.KEY");
        String path = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // A new map has no cacheListener, so setState() below notifies nobody; a
                    // registered map's listener does hear of the change.
                    map = new AudioCacheMap(null);
                    try {
                        map.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // a file not written yet starts empty
                    }
                }
                map.setCached(key, true);
                map.setPath(key, path);
                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent outIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCacheUpdater.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the reply, so receivers find the same KEY, PATH and
        // filename.
        outIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
