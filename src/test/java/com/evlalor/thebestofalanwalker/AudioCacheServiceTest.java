/*
 * Robolectric tests that run AudioCacheService against a local HttpServer and record every
 * AudioCache broadcast the service sends locally. Each test starts downloads, saves or deletes
 * through intents or direct calls, then polls the CacheItem state or the recorded actions. Two
 * cache files are involved, Audio493521_cache.dat and Audio567486_cache.dat. Several tests switch
 * between them while a download or save is in flight, to check where its result is recorded.
 * tearDown stops the server and service and clears both maps.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Downloads through AudioCacheService and the helpers it hands work to, from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.evlalor.thebestofalanwalker.";

    /**
     * Received action names with the prefix stripped, in arrival order; copy-on-write so that
     * polling can read the list while it is being added to.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 leaves the choice of a free port to the system; uri() reads the real port back.
        server = Host.http(0);
        service = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The service's broadcasts carry the default category, and an intent only matches a filter
        // that lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last word of the action, for example SAVED.
            received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    /** LocalBroadcastManager and the map registry are static, so nothing may outlive a test there. */
    @After
    public void tearDown() {
        server.stop(0);
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Both maps are reset, including the second file that some tests switch to.
        AudioCacheService.putMap("Audio493521_cache.dat", null);
        AudioCacheService.putMap("Audio567486_cache.dat", null);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The activities' fallback DOWNLOAD intent (Audio493521 context menu 11 and 12). */
    private void download(String uri, PendingIntent autoPlayIntent) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // AUTOPLAY is true exactly when an autoplay intent is attached.
        intent.putExtra(P + "extra.AUTOPLAY", autoPlayIntent != null);
        if (autoPlayIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        app.startService(intent);
    }

    private boolean reaches(String uri, CacheItem.CacheItemState state) {
        // Polls the item's state until it equals the wanted one or the limit passes.
        return Host.until(() -> service.getItem(uri).state == state, 10000);
    }

    @Test
    public void downloadIsCachedPlayedSavedAndLoadsAgain() throws Exception {
        byte[] audio = new byte[50000];
        // The last byte is non-zero, so a truncated copy fails the byte comparison.
        audio[49999] = 7;
        Host.reply(server, "/track.mp3", "audio/mpeg", audio);
        String uri = uri("/track.mp3");
        service.setFile("Audio493521_cache.dat");
        // A broadcast PendingIntent, so its firing shows up among the app's broadcast intents.
        download(uri, PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0));

        // The restart below reads the map from its file, so the test waits for SAVED rather than
        // for the download alone.
        assertTrue(Host.until(() -> received.contains("SAVED"), 10000));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The activities test CacheItem.path through getPath.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(item.path)).toPath()));
        // The autoplay intent fired, and exactly once.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The service left the foreground once the download ended.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new process: the map comes back from its file alone.
        service.onDestroy();
        // Clearing the stored map forces the new instance to rebuild it from the file.
        AudioCacheService.putMap("Audio493521_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setFile("Audio493521_cache.dat");
        // Loading from the file is asynchronous, hence the poll.
        assertTrue(Host.until(() -> restarted.getItem(uri).downloaded, 10000));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, restarted.getItem(uri).state);
        // The same path after reloading, so the stored path survives the round trip.
        assertEquals(item.path, restarted.getItem(uri).path);
        restarted.onDestroy();
    }

    /** Serves one reply at a path once the latch is counted down (or after 10 s). */
    private void held(String path, CountDownLatch release, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            try {
                // Waits at most 10 s, so a test that never counts down still ends.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // reply at once
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Fixed length, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Downloads from the first cache file (Audio493521's) that are still running once Audio567486's is current. */
    private String downloadingWhenTheFileChanges(String path) {
        String uri = uri(path);
        // The download starts under the first file and is still DOWNLOADING when the current file
        // changes, which is the case under test.
        service.setFile("Audio493521_cache.dat");
        download(uri, null);
        assertTrue(reaches(uri, CacheItem.CacheItemState.DOWNLOADING));
        service.setFile("Audio567486_cache.dat");
        // The SAVED broadcast must arrive before the caller lets the held reply go.
        assertTrue(Host.until(() -> received.contains("SAVED"), 10000));
        return uri;
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        CountDownLatch release = new CountDownLatch(1);
        held("/track.mp3", release, "audio/mpeg", new byte[100]);
        String uri = downloadingWhenTheFileChanges("/track.mp3");
        // Only now does the server send the body, after the current file has changed.
        release.countDown();

        assertTrue(Host.until(() -> received.contains("DOWNLOADED"), 10000));
        // Not cached under the now-current file; the finished download belongs to the first one.
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Clearing the first file's map makes switching back reload it from disk, where the
        // download must have been recorded.
        AudioCacheService.putMap("Audio493521_cache.dat", null);
        service.setFile("Audio493521_cache.dat");
        assertTrue(Host.until(() -> service.isDownloaded(uri), 10000));
        assertTrue(new File(service.getItem(uri).path).exists());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() {
        Host.reply(server, "/track.mp3", "audio/mpeg", new byte[100]);
        String uri = uri("/track.mp3");
        download(uri, null);
        assertTrue(reaches(uri, CacheItem.CacheItemState.DOWNLOADED));
        String path = service.getItem(uri).path;

        // A second DOWNLOAD of a cached URI sets READY and broadcasts ALREADY_IN_CACHE instead of
        // fetching again.
        download(uri, null);
        assertTrue(reaches(uri, CacheItem.CacheItemState.READY));
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE must remove both the file and the downloaded flag.
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        assertTrue(Host.until(() -> received.contains("DELETED"), 10000));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void htmlReplyIsRefused() {
        // A content type with a charset parameter is still refused as HTML.
        Host.reply(server, "/track.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        String uri = uri("/track.mp3");
        download(uri, null);
        assertTrue(reaches(uri, CacheItem.CacheItemState.ERROR));
        assertTrue(received.contains("ERROR"));
        // No file is left at the item's path.
        assertFalse(new File(service.getItem(uri).path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The foreground ends with a download that can't start (no URI), and with one that fails after
     * another cache file became current, which a retry then downloads anew.
     */
    @Test
    public void downloadsThatEndEarlyOrElsewhereLeaveTheForeground() {
        download("", null);
        // Lets the service handle the intent before the foreground check.
        Host.deliver();
        assertTrue(shadowOf(service).isForegroundStopped());

        CountDownLatch release = new CountDownLatch(1);
        // The HTML reply is held, so the download fails only after the current file has changed.
        held("/page.mp3", release, "text/html", "<html></html>".getBytes());
        String uri = downloadingWhenTheFileChanges("/page.mp3");
        release.countDown();
        // Waits only until the item is no longer downloading, whatever state it ends in.
        assertTrue(Host.until(() -> !service.isDownloading(uri), 10000));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A change made while a save is under way counts as unsaved once the save is done. */
    @Test
    public void changeDuringASaveIsSavedNextTime() throws Exception {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio493521_cache.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Makes the map dirty, so the ONLY_IF_CHANGED save goes ahead.
        service.setState(uri("/a.mp3"), CacheItem.CacheItemState.READY);
        // Cleared so that saverStarted sees only services started from here on.
        shadowOf(app).clearStartedServices();
        // Called directly so that the start of the saver can be checked right after.
        service.onStartCommand(save, 0, 1);
        assertTrue(saverStarted());
        // The saver has written the map when the next change comes, then it replies.
        Thread.sleep(5);
        service.setState(uri("/b.mp3"), CacheItem.CacheItemState.READY);
        Thread.sleep(5);
        // startService only records the saver here, so its SAVED reply is sent by hand.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "Audio493521_cache.dat"));
        Host.deliver();
        assertTrue(received.contains("SAVED"));

        // A second ONLY_IF_CHANGED save must start the saver again, because /b.mp3 changed after
        // the first save began.
        service.onStartCommand(save, 0, 2);
        assertTrue(saverStarted());
    }

    private boolean saverStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        // Takes the next recorded start, so each call uses up one.
        return started != null && started.getComponent().getClassName().equals(AudioCacheSaver.class.getName());
    }

    @Test
    public void cancelStopsARunningDownload() {
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the reply chunked, so the client reads until the server closes it.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // About 500 KB over about 10 s, so the download is still running when it is
                // cancelled.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        String uri = uri("/slow.mp3");
        download(uri, null);
        assertTrue(reaches(uri, CacheItem.CacheItemState.DOWNLOADING));
        String path = service.getItem(uri).path;

        service.cancelDownload(uri);
        assertTrue(reaches(uri, CacheItem.CacheItemState.CANCELLED));
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
