/*
 * Checks the background tasks that fetch track and stream information; each runs with
 * AsyncTask.execute and is waited for with Host.until, since the work runs on other threads.
 * MetadataFetchTask is pointed at a local HTTP server whose page it parses into a FetchResult, or
 * it reports a failure code through the callback. The tag tasks read title, album, artist and year
 * from ShadowMediaMetadataRetriever, which returns values registered for an exact data source.
 * Each test therefore registers tags under the same source the task opens. Servers a test starts
 * are stopped after it.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    /**
     * Every server a test starts, so stopServers can free their ports even when an assertion
     * failed.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** What a stream-info callback was told: the result, and onError's stream address and code if called. */
    private static class Reported implements TrackInfoRequest.Callback {
        /**
         * Stays null until onResult, which fetch() waits on.
         */
        FetchResult result;
        /**
         * onError's first argument, which the tests compare with the stream address they passed.
         */
        String stream;
        /**
         * Stays 0 when onError is never called.
         */
        int errorCode;

        @Override
        public void onResult(FetchResult result) {
            this.result = result;
        }

        @Override
        public void onError(String html, int errorCode) {
            this.stream = html;
            this.errorCode = errorCode;
        }
    }

    /** The stream URI of a server on 127.0.0.1 whose status page is the given body. */
    private String streamServing(String statusPage) throws Exception {
        HttpServer server = Host.http(0);
        servers.add(server);
        // Only /7.html answers, so parsed values prove the task fetched that path from the
        // stream's host and port.
        Host.reply(server, "/7.html", "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
        // Port 0 gave a free port; the stream path differs from the status page path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static Reported fetch(String streamUri) {
        final Reported reported = new Reported();
        // Every outcome, failures included, ends in onResult, so the wait (up to 10 s) is on the
        // result rather than the error code.
        new MetadataFetchTask(reported).execute(streamUri);
        assertTrue(Host.until(() -> reported.result != null, 10000));
        return reported;
    }

    @Test
    public void statusPageGivesTheStreamStatus() throws Exception {
        Reported reported = fetch(streamServing(
                "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>"));

        // Worked example: the first six comma fields give 12 listeners, online 1, peak 30, max
        // 100, 9 unique and bitrate 128.
        FetchResult result = reported.result;
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.currentUnique);
        assertEquals(128, result.bitrate);
        // The title is the rest after the sixth comma, so its own comma stays in it.
        assertEquals("Artist - Song, Live", result.getSongTitle());
        // Code 0 shows onError was not called.
        assertEquals(0, reported.errorCode);
    }

    @Test
    public void replyThatIsNoStatusPageGivesEmptyAndAnErrorCode() throws Exception {
        String stream = streamServing("<html><body>Not found</body></html>");
        Reported reported = fetch(stream);
        // Every failure gives the same empty instance; a page without the comma fields gives -1.
        assertSame(FetchResult.empty(), reported.result);
        assertEquals(-1, reported.errorCode);
        assertEquals(stream, reported.stream);

        // Seven fields, none numeric, give -3.
        stream = streamServing("<html><body>a,b,c,d,e,f,g</body></html>");
        reported = fetch(stream);
        assertSame(FetchResult.empty(), reported.result);
        assertEquals(-3, reported.errorCode);
        assertEquals(stream, reported.stream);

        // No server at all: no reply, a code the callbacks keep no address for.
        HttpServer gone = Host.http(0);
        int port = gone.getAddress().getPort();
        gone.stop(0);
        stream = "http://127.0.0.1:" + port + "/";
        reported = fetch(stream);
        assertSame(FetchResult.empty(), reported.result);
        // A failed connection gives -2.
        assertEquals(-2, reported.errorCode);
        assertEquals(stream, reported.stream);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content doesn't matter; the file only supplies a real descriptor and length.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever matches by descriptor, offset and length, so these must equal what
        // the task passes for afd.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        final List<TrackMetadata> delivered = new ArrayList<>();
        // The callback is delivered::add, so each result is appended.
        new AssetMetadataTask(delivered::add).execute(afd);
        assertTrue(Host.until(() -> !delivered.isEmpty(), 10000));

        TrackMetadata tags = delivered.get(0);
        assertEquals("Tone", tags.title);
        assertEquals("Tests", tags.album);
        assertEquals("Sox", tags.artist);
        assertEquals("2020", tags.year);
    }

    @Test
    public void remoteFileTagsAreReadAndNoneGivesNull() {
        String tagged = "http://127.0.0.1:8000/tagged.mp3";
        // A URL with an empty header map is the source the task must open for these tags to be
        // found.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");

        final List<TrackMetadata> delivered = new ArrayList<>();
        new StreamMetadataTask(delivered::add).execute(tagged);
        new StreamMetadataTask(delivered::add).execute("http://127.0.0.1:8000/untagged.mp3");
        // Waits for both results; the checks below take the tagged task's result to be first.
        assertTrue(Host.until(() -> delivered.size() == 2, 10000));

        assertEquals("Sox", delivered.get(0).artist);
        // Only the artist was registered, so the album is null.
        assertNull(delivered.get(0).album);
        // A source with no registered tags gives a null result rather than empty metadata.
        assertNull(delivered.get(1));
    }

    @Test
    public void cancelledTaskDeliversNothing() {
        String tagged = "http://127.0.0.1:8000/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");

        final List<TrackMetadata> delivered = new ArrayList<>();
        final StreamMetadataTask task = new StreamMetadataTask(delivered::add);
        task.execute(tagged);
        // Cancelled right after execute, before the result can come back.
        task.cancel(true);
        // A cancelled task also reaches FINISHED, so this waits without needing a delivery.
        assertTrue(Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));

        // A cancelled task does not call the callback.
        assertTrue(delivered.isEmpty());
    }
}
