/*
 * Drives AudioService the way the screens do, by starting it with action intents through Host, and
 * checks both its getters and the local broadcasts it sends. setUp gives every track a one-second
 * ShadowMediaPlayer duration, with one failing address. It also records every broadcast into a
 * shared list that heard() reads and empties. Time moves only when play() advances the main
 * looper, so track ends, scheduled errors and retries happen at the tested offsets. Each test
 * first sets a playlist, then sends play, pause or stop with a track index and asserts on the
 * outcome.
 */
package com.evlalor.thebestofalanwalker;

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
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service driven by the intents the screens send, as their receivers see it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses; heard() strips it plus "broadcast."
     * to get an action's last word.
     */
    private static final String P = "com.evlalor.thebestofalanwalker.";
    /**
     * The same address that playlist("A", "Bad") builds, so that track gets the failing media
     * info.
     */
    private static final String BAD = "http://127.0.0.1:9/Bad.mp3";

    /**
     * Filled by the receiver on the main looper, so it only grows while Host.deliver or play run
     * looper work.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts a second; the bad one fails 100 ms into playback.
        final ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 100 ms into each play of that source, and every retry asks the provider
        // again, so each attempt fails the same way.
        bad.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource equality compares the address, so any player set to BAD gets the
                // failing info. Every other source gets a fresh one-second info with no
                // preparation delay, which lets prepare finish within one delivery.
                return source.equals(DataSource.toDataSource(BAD)) ? bad : new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // A filter rejects any intent category it doesn't list, so adding the default one lets
        // broadcasts that carry it still match; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Host keeps this as the one instance that send() hands intents to, so assertions read the
        // same service the intents changed.
        service = Host.service(AudioService.class);
    }

    private static Playlist playlist(String id, String... titles) {
        String[] files = new String[titles.length];
        String[] descriptions = new String[titles.length];
        String[] types = new String[titles.length];
        // Worked example: titles "One" and "Two" give files .../One.mp3 and .../Two.mp3, and "Bad"
        // gives exactly BAD.
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1:9/" + titles[i] + ".mp3";
            descriptions[i] = "";
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistBuilder(id, "Audio493521/playlist_test")
                .addTracks(files, titles, descriptions, types).build();
    }

    private void send(String action, int index) {
        // The explicit component lets Host.deliver find the service class. deliver then runs
        // onStartCommand and the looper work it posts, so a zero-delay prepare is done on return.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        Host.deliver();
    }

    private void play(int ms) {
        // Advances the main looper's clock by ms and runs what falls due, which is how the shadow
        // players' playback, completion and scheduled errors move forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts since the last call, each as its action's last word and its one telling extra. */
    private List<String> heard() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, P + "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
            String action = intent.getAction().substring((P + "broadcast.").length());
            String text = intent.getStringExtra(P + "extra.STATE");
            if (text == null) text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (text == null) text = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // A seek position wins over any text extra and is read as an int, so 400 gives
            // "POSITION_CHANGED 400".
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) text = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            list.add(text == null ? action : action + " " + text);
        }
        // Clearing here makes each call report only what came after the previous one.
        broadcasts.clear();
        return list;
    }

    @Test
    public void playsTheTrackAScreenAsksForAndTellsTheScreens() {
        // Audio493521's bundled list, as its screen builds it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = P + "Audio493521";
        builder.name = "Audio493521/playlist_910285_802633_493521";
        service.setPlaylist(builder.fromResources(app, R.array.Audio493521_track_files, R.array.Audio493521_track_titles,
                R.array.Audio493521_track_descriptions, R.array.Audio493521_track_types).build());
        // No track is prepared yet, so the duration reads -1.
        assertEquals(-1, service.getDuration());
        send(service.getPlayAction(), 1);

        assertTrue(service.isPrepared());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        assertEquals(1000, service.getDuration());
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        // Preparing comes before the track change and the text, and Playing comes once the
        // zero-delay prepare completes.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED Track 2", "STATE_CHANGED Playing"), heard());

        service.seekTo(400);
        // seekTo is called directly, but its broadcast still needs the looper run by deliver.
        Host.deliver();
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), heard());
    }

    @Test
    public void pausesResumesWhereItWasAndStops() {
        service.setPlaylist(playlist("A", "One", "Two"));
        send(service.getPlayAction(), 0);
        play(300);
        send(service.getPauseAction(), 0);
        // While paused, the extra 300 ms of looper time must not move the position.
        play(300);
        assertTrue(service.isPaused());
        assertEquals(300, service.getCurrentPosition());

        // The play button sends the list's current index: the paused track goes on.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Still 300: the play action resumed the paused track instead of restarting it.
        assertEquals(300, service.getCurrentPosition());

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop nothing is prepared, so the position reads -1, like the duration before the
        // first play.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesOnAtTheEndOfATrackAsTheRepeatModeSays() {
        Playlist list = playlist("A", "One", "Two");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // One lasts 1000 ms, so at 1000 ms it completes and the service moves to Two.
        play(1000);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Repeat off: the last track ends playback.
        play(1000);
        assertTrue(service.isStopped());
        // The index stays on the last track rather than wrapping.
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        play(1000);
        // With ALL_TRACKS, the end of Two wraps to index 0.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drops the earlier broadcasts so heard() shows only what the one-track replay sent.
        broadcasts.clear();
        play(1000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(heard().contains("STATE_CHANGED Playing"));
    }

    @Test
    public void retriesAFailingTrackThenStopsWithAnError() {
        service.setPlaylist(playlist("A", "Bad"));
        send(service.getPlayAction(), 0);
        play(100);
        // After the first failure at 100 ms, one retry is already counted.
        assertEquals(1, service.retryCount);
        // Each further attempt fails 100 ms after it starts, so 1000 ms leaves room for the
        // remaining retries to run out.
        play(1000);

        assertTrue(service.isStopped());
        List<String> heard = heard();
        int tries = 0;
        for (String s : heard) if (s.equals("STATE_CHANGED Preparing")) tries++;
        // Three prepares: the first play and two retries.
        assertEquals(3, tries);
        // Stopped is announced just before the error, and the error message names the track title.
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));
        assertEquals("ERROR " + app.getString(R.string.error_playing_track, "Bad"), heard.get(heard.size() - 1));
    }

    @Test
    public void playsAnotherScreensListOnceItsManagerHasLoadedIt() throws Exception {
        Playlist saved = playlist(P + "Audio493521", "One", "Two", "Three");
        // Writes the list under the file name the load intent below points at, so the manager's
        // load has something to read.
        new Playlist.PlaylistLoader(saved).save(app, "Audio493521_playlist.json");
        service.setPlaylist(playlist("A", "One"));

        // As the screen builds it for a download-and-play: the service holds another list.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        // The service holds list "A", whose id differs, so it can get the saved list only through
        // this pending load intent.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio493521_PlaylistManager.createLoadIntent(app, "Audio493521_playlist.json"), 0));
        app.startService(intent);

        // Loading runs off the main thread, so this keeps delivering and polling for up to 5 s.
        assertTrue(Host.until(() -> service.isPlaying(), 5000));
        assertEquals(saved.id, service.getPlaylist().id);
        // Index 2 of One, Two, Three.
        assertEquals("Three", service.getNowPlayingText());

        // A screen's hand-over clears play-when-ready: a list loaded after it doesn't start by itself.
        send(service.getStopAction(), 0);
        service.setPlaylist(playlist("A", "One"));
        service.onStartCommand(intent, 0, 1);
        // Drops any start queued by onStartCommand, so only the direct onPlaylistLoaded call below
        // brings the list in.
        shadowOf(app).clearStartedServices();
        service.setPlayWhenReady(false);
        AudioService.onPlaylistLoaded(saved);
        Host.deliver();
        // With play-when-ready cleared, the loaded list is held but not started.
        assertTrue(service.isStopped());
    }
}
