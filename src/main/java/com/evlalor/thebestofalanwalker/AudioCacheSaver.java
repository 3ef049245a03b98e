/*
 * An IntentService that queues FILENAME requests and handles them one at a time on its worker
 * thread, writing the map it finds registered with AudioCacheService. onStartCommand() enters the
 * foreground with the notification from notification() before each request is queued. onDestroy()
 * sets a cancelled flag that the worker checks before writing. The reply carries only FILENAME.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap()) to that file in the app's
 * files and broadcasts SAVED; ERROR when there is no map or the write fails, CANCELLED when the
 * service is stopped first. Started as a foreground service, so each start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile: onDestroy() sets it on the main thread and onHandleIntent() reads it on the
     * worker.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The plain notification the saver and AudioCacheUpdater show while they are in the foreground. */
    static Notification notification(Context context) {
        // Uses the notification channel id "audio_cache" and a title from resources; the
        // notification has no text, no action and no intent.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // A stop wins over a present map: nothing is written then.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result word, for example ...broadcast.SAVED.
        Intent outIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCacheSaver.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
