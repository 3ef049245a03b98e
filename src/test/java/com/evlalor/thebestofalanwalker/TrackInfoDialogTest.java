/*
 * Drives the track-info flow on each screen: a pick from context-menu group 6, a progress dialog
 * while the tags are fetched, then an info dialog whose sections are read. tag registers a tag for
 * a screen's bundled track_1.ogg, and ask picks the menu item. info waits for the info dialog, and
 * sections and shown read each view's text, or null when it is hidden. hold blocks AsyncTask's
 * serial executor with a latch so a test decides when the fetch may run. The server field serves
 * the live stream's status page in the failed-fetch test, and stopServers stops it together with
 * Screens' server.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The track-info dialog of each screen: context-menu group 6 on a row, progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    /**
     * Description that every bundled track shows as its last section.
     */
    private static final String BUNDLED = "A one-second tone, bundled.";
    /**
     * Only the failed-fetch test creates this server; it stays null otherwise.
     */
    private HttpServer server;

    @After
    public void stopServers() {
        Screens.close();
        // It is stopped only when that test created it.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A tagged asset shows its tags (Audio493521 blanks them, Audio587704 prefers the tag title),
     * an untagged one its title and description only.
     */
    @Test
    public void assetTrackInfoShowsTheTrackAndItsTags() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            String name = cls.getSimpleName();
            // Tags are registered before the screen opens, so they are in place when the fetch
            // reads them.
            tag(name, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
            tag(name, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
            tag(name, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
            tag(name, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            Activity screen = Screens.open(cls, null);

            ask(screen, "Track 1");
            Dialog dialog = info();
            // Audio493521 shows no tags even though they are registered.
            boolean tags = cls != Audio493521.class;
            // The screen name is the assertion message, so a failure shows which screen it was.
            assertEquals(name, cls == Audio587704.class ? "Tone" : "Track 1", shown(dialog, R.id.title_text));
            // The order is artist, album, year, status block and description. The status block is
            // hidden, or null, for bundled tracks.
            assertEquals(name, Arrays.asList(tags ? "Sox" : null, tags ? "Tests" : null, tags ? "2020" : null, null, BUNDLED),
                    Arrays.asList(sections(dialog)));
            close(dialog);

            // No tags were registered for Track 2, so only its title and description show.
            ask(screen, "Track 2");
            dialog = info();
            assertEquals(name, "Track 2", shown(dialog, R.id.title_text));
            assertEquals(name, Arrays.asList(null, null, null, null, BUNDLED), Arrays.asList(sections(dialog)));
            close(dialog);
        }
    }

    /** A remote file shows its tags; a live stream its song title and the status page's numbers. */
    @Test
    public void remoteFileAndLiveStreamInfo() throws Exception {
        // The retriever's metadata is looked up by URL with empty headers, so this registration
        // matches only a source set that way.
        String remote = "http://localhost:8000/Audio587704/remote_1.ogg";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // The remote rows appear only after the list has been expanded, hence expanded instead of
        // Screens.open.
        Activity screen = expanded(Audio587704.class, "Remote track 1");
        ask(screen, "Remote track 1");
        Dialog dialog = info();
        assertEquals("Remote track 1", shown(dialog, R.id.title_text));
        assertEquals(Arrays.asList("Sox", null, null, null, "Tracks listed by a remote PLS playlist."),
                Arrays.asList(sections(dialog)));

        screen = expanded(Audio567486.class, "Live stream 1");
        ask(screen, "Live stream 1");
        dialog = info();
        // A live stream's title is followed by a blank line and the song title from the status
        // page.
        assertEquals("Live stream 1\n\nLive song", shown(dialog, R.id.title_text));
        // These figures come from the status page that the shared server serves for Audio567486.
        assertEquals(Arrays.asList(null, null, null, "Online\nListeners: 12 (10 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", "A live stream listed by a remote PLS playlist."),
                Arrays.asList(sections(dialog)));
    }

    /**
     * An asset that can't be opened: Audio493521 only drops the progress dialog, the others show
     * the track without tags. A live stream whose server doesn't answer, or answers with no status
     * page, shows without the status block.
     */
    @Test
    public void failedFetchesShowTheTrackAlone() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            ((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.ogg";
            ask(screen, "Track 1");
            // The latest dialog at this point is the progress dialog that ask just showed.
            Dialog progress = ShadowDialog.getLatestDialog();
            Host.deliver();
            assertFalse(progress.isShowing());
            if (cls == Audio493521.class) {
                // For Audio493521 no info dialog follows, so the latest dialog is still the
                // progress dialog.
                assertSame(progress, ShadowDialog.getLatestDialog());
                continue;
            }
            Dialog dialog = info();
            assertEquals("Track 1", shown(dialog, R.id.title_text));
            assertEquals(Arrays.asList(null, null, null, null, BUNDLED), Arrays.asList(sections(dialog)));
            close(dialog);
        }

        Activity screen = expanded(Audio567486.class, "Live stream 1");
        // The shared server is stopped so that port 8000 is free for this test's own server, which
        // lacks the status page.
        Screens.close();
        server = Host.http(8000);
        // First the stream's server closes the connection unanswered, then it serves a page that is no status page.
        server.createContext("/7.html", HttpExchange::close);
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // The old context is removed first, because HttpServer refuses to create a second
                // context with the same path.
                server.removeContext("/7.html");
                Host.reply(server, "/7.html", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            ask(screen, "Live stream 1");
            Dialog dialog = info();
            assertEquals("Live stream 1", shown(dialog, R.id.title_text));
            // Index 3 is the status block, which must be hidden in both passes.
            assertNull(sections(dialog)[3]);
            close(dialog);
        }
    }

    /**
     * A rotation while a bundled track's tags are read, before an expanded list is back from its
     * manager: the progress dialog comes back, reads them again and shows them.
     */
    @Test
    public void rotationWhileReadingTagsShowsThemOnceRead() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            String name = cls.getSimpleName();
            tag(name, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
            Activity screen = Screens.open(cls, null);
            // The gate is closed before the pick, so the fetch waits behind it until after the
            // rotation.
            CountDownLatch gate = hold();
            try {
                ask(screen, "Track 1");
                // The screen is recreated while the fetch is still blocked.
                Host.recreate(screen);
            } finally {
                // The gate is always opened, even if a step fails, so the serial executor is not
                // left blocked for later work.
                gate.countDown();
            }
            Dialog dialog = info();
            assertEquals(name, "Track 1", shown(dialog, R.id.title_text));
            // Only the artist was registered. Audio493521 hides it, and the others show it.
            assertEquals(name, cls == Audio493521.class ? null : "Sox", shown(dialog, R.id.artist_text));
            close(dialog);
        }
    }

    /** Cancelling the progress dialog before the fetch has run: no info dialog follows. */
    @Test
    public void cancellingTheProgressDialogShowsNoInfo() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            // The fetch waits until the dialog is cancelled.
            CountDownLatch gate = hold();
            // This latch runs after everything already queued on the serial executor, so once it
            // reaches zero the fetch has finished.
            CountDownLatch after = new CountDownLatch(1);
            try {
                ask(screen, "Track 1");
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressDialog);
                // The dialog is cancelled while the fetch is still held behind the gate.
                progress.cancel();
                Host.deliver();
                assertFalse(progress.isShowing());
            } finally {
                gate.countDown();
                // This task is queued behind the fetch, so its countdown marks that the fetch has
                // finished.
                AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
            }
            assertTrue(Host.until(() -> after.getCount() == 0, 5000));
            Host.deliver();
            // The latest dialog is still the progress dialog, so no info dialog was shown after
            // the cancel.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    /** Registers a tag of a screen's bundled track_1.ogg, as the device's decoder would read it. */
    private static void tag(String screen, int key, String value) throws IOException {
        // All assets are read from the one resource APK, each time through a new descriptor; the
        // offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The path is built from the screen name, for example
        // "Audio493521/playlist_910285_802633_493521/track_1.ogg".
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(
                screen + "/playlist_910285_802633_" + screen.substring(5) + "/track_1.ogg");
        // The key is the transformed descriptor together with the asset's offset and length, so
        // each screen's track_1.ogg gets its own tags.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        // Closing the descriptor does not affect the key that has already been registered.
        afd.close();
    }

    /** Holds AsyncTask's serial executor, so fetches wait behind it, until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // This task occupies the single serial thread until the latch opens, and later AsyncTask
        // work queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed.
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Opens a screen and waits until its list has been expanded to show the row. */
    private static Activity expanded(Class<? extends Activity> cls, String row) throws Exception {
        final Activity screen = Screens.open(cls, null);
        assertTrue(Host.until(() -> Screens.rows(screen).contains(row), 10000));
        return screen;
    }

    /** Asks for a row's track info as a user does, through context-menu group 6. */
    private static void ask(Activity screen, String row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must be one of the laid-out rows, because its position among the children
        // selects the view that builds the menu.
        recycler.getChildAt(Screens.rows(screen).indexOf(row)).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no track info for " + row);
    }

    /** The info dialog, once it shows. */
    private static Dialog info() {
        // ProgressDialog is not a support AlertDialog, so this waits, with a limit of 10000, past
        // the progress dialog until the info dialog shows.
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** Artist, album, year, status block and description as shown; null for a hidden section. */
    private static String[] sections(Dialog dialog) {
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = shown(dialog, ids[i]);
        }
        return texts;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, which is how the tests tell hidden sections
        // apart.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.deliver();
    }
}
