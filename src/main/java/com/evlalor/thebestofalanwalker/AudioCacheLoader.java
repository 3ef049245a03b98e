/*
 * Handles each FILENAME request on the IntentService worker thread. A fresh AudioCacheMap reads
 * the file, and only a read that completes and was not cancelled goes to
 * AudioCacheService.putMap(). onDestroy() sets the cancelled flag from another thread, and the
 * worker checks it only after the read, so a stop during reading discards the map. The reply
 * action is the prefix plus the result word.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files and registers the map with
 * AudioCacheService.putMap() before it broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is stopped meanwhile. Every reply echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy() writes it on the main thread while onHandleIntent() reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
        // A missing or empty FILENAME skips the read and still broadcasts ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.read(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent outIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCacheLoader.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evlalor.thebestofalanwalker.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
