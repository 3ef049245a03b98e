/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, an optional
 * asset folder and the sound type from extras, then opens the track from the app's assets or over
 * its URL. The bytes are then written to a media-store entry flagged with the matching kind, and
 * that entry is made the default. On Android 10 and up the store creates the file; before that the
 * file is written to the public folder directly.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification (2) or alarm (4) sound: copies it into the
 * shared folder for that kind of sound, adds it to the media store flagged as that kind and makes
 * it the default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra keys read here and the broadcast actions sent.
     */
    private static final String PREFIX = "com.evlalor.thebestofalanwalker.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone; any value other than ringtone or notification
        // picks the alarms folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The file name is the last path segment of the track's URI; for example, a URI ending in
        // /sounds/beep.mp3 gives beep.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For types 1, 2 and 4 exactly one of these kind flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Stays ERROR unless the copy finishes and the default is set.
        String action = "ERROR";
        // An asset path gets the folder prepended when one is given; any other track is opened as
        // a URL. The try closes the input stream on every path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            // Since Android 10 the media store places the file itself; before, it is written to
            // the shared folder and its path given to the store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, so nothing is written and the result stays
                // ERROR.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // The result of mkdirs is ignored; if the folder can't be made, the
                // FileOutputStream throws and the catch leaves ERROR.
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // The file is written even if this insert returns null, but then the default is
                // not set.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                        target.getAbsolutePath()), values);
            }
            if (out != null) {
                try {
                    byte[] buffer = new byte[8192];
                    // The loop ends when read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed before the default is set, so all data has been written when the
                    // entry becomes the default.
                    out.close();
                }
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too (for example, the NullPointerException from a missing
            // item extra), so the broadcast below is still sent.
            e.printStackTrace();
        }
        // Sent only through the app's local broadcast manager, with the default category so
        // filters that list it match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
