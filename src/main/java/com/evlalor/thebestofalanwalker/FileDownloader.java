/*
 * Runs each download request on the IntentService's single worker thread, writing to a .part file
 * that is renamed to the target only after the whole body has arrived, and reports every stage by
 * local broadcast. Cancels bypass that queue: onStartCommand records them in a map that the worker
 * checks before it starts and after each read, so a cancel can stop the download already running.
 * Every broadcast copies all extras of the request, so receivers can match it to their own request
 * by FROM_URI and TIMESTAMP.
 */
package com.evlalor.thebestofalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, sending the
 * Accept header ACCEPT_HEADER and refusing replies typed as one of UNACCEPTABLE_MIME_TYPES. The
 * file is written beside TO_PATH and renamed to it only when complete. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when unknown), then DOWNLOADED, CANCELLED or ERROR,
 * each carrying all the request's extras (AUDIO_CACHE_FILENAME, TO_PATH and the auto-play fields).
 * <p>
 * CANCEL acts in onStartCommand on the main thread, so it reaches the download that is running:
 * a download of FROM_URI requested no later than the cancel's TIMESTAMP stops at its next read,
 * or before it starts if it is still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evlalor.thebestofalanwalker.FileDownloader.action.CANCEL";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Apart from the first chunk, which always broadcasts, PROGRESS goes out at most once per this
     * many milliseconds.
     */
    private static final long PROGRESS_MILLIS = 500;

    /** Cancel TIMESTAMP by source URI, written on the main thread and read by the worker. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is the only place a cancel can reach a download that is already running, because
        // onStartCommand runs on the main thread while the worker is busy. A cancel without
        // TIMESTAMP is stamped with the current time, which covers every request stamped earlier.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra("com.evlalor.thebestofalanwalker.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // CANCEL is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.TO_PATH");
        String result = "ERROR";
        if (fromUri != null && toPath != null) {
            // A request cancelled while still queued opens no connection and broadcasts only
            // CANCELLED, without DOWNLOADING.
            if (isCancelled(intent)) {
                result = "CANCELLED";
            } else {
                broadcast("DOWNLOADING", intent);
                // Because the data is written beside the target, TO_PATH only ever holds a
                // complete download.
                File part = new File(toPath + ".part");
                try {
                    result = download(intent, part);
                    // A failed rename counts as ERROR even though every byte arrived. After a
                    // rename the delete below finds nothing; otherwise it drops the partial data.
                    if ("DOWNLOADED".equals(result) && !part.renameTo(new File(toPath))) {
                        result = "ERROR";
                    }
                } catch (IOException e) {
                    result = "ERROR";
                }
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
        }
        broadcast(result, intent);
    }

    /** Fetches into part; returns DOWNLOADED, CANCELLED or ERROR (a refused reply). */
    private String download(Intent intent, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI")).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A status other than 200, or a refused Content-Type, returns ERROR before the part
            // file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isUnacceptable(connection.getContentType(),
                    intent.getStringArrayListExtra("com.evlalor.thebestofalanwalker.extra.UNACCEPTABLE_MIME_TYPES"))) {
                return "ERROR";
            }
            // getContentLength is -1 when the length is unknown; it is clamped here to 0, which
            // TOTAL_BYTES then carries.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A blocked read can hold off a cancel for up to the read timeout. Returning from
                // inside the loop still closes both streams and disconnects.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(intent)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // For example, chunks read at t, t+250 and t+520 ms broadcast at t and at
                    // t+520.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_MILLIS) {
                        lastProgress = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.evlalor.thebestofalanwalker.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.evlalor.thebestofalanwalker.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        // A cancel stamped 1000 stops requests stamped 900 or 1000 but not 1100. A request without
        // TIMESTAMP reads as 0, so any cancel for its URI covers it.
        Long cancelMillis = cancels.get(intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI"));
        return cancelMillis != null
                && cancelMillis >= intent.getLongExtra("com.evlalor.thebestofalanwalker.extra.TIMESTAMP", 0L);
    }

    /** The MIME type of a Content-Type header, without parameters, is listed; no header passes. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Only the lower-cased part before the first ';' is looked up: "Text/HTML; charset=UTF-8"
        // becomes "text/html", so listed types must be lower case to match.
        return unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    private void broadcast(String result, Intent request) {
        Intent outIntent = new Intent("com.evlalor.thebestofalanwalker.FileDownloader.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
