package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The playlist screens' jobs, run on each screen of {@link Screens#ALL} as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private static final Map<String, List<String>> TITLES = new HashMap<>();
    static {
        TITLES.put("Audio479764", Arrays.asList("Track 1", "Track 2", "Remote track 1", "Remote track 2", "Live stream"));
        TITLES.put("Audio493521", Arrays.asList("Track 1", "Track 2", "Track 3", "Track 4"));
        TITLES.put("Audio567486", Arrays.asList("Track 1", "Track 2", "Track 3", "Live stream 1"));
        TITLES.put("Audio587704", Arrays.asList("Track 1", "Track 2", "Remote track 1", "Remote tracks"));
    }
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        Screens.close();
    }

    /** The list shows the screen's tracks; an expanded list is saved, and a second open loads it. */
    @Test
    public void listShowsItsTracksAndIsLoadedAgainWithinADay() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            String name = cls.getSimpleName();
            File file = new File(app.getFilesDir(), name + "_playlist.json");
            List<String> actions = managerBroadcasts(name);
            Activity screen = Screens.open(cls, null);
            assertEquals(name, TITLES.get(name), Screens.rows(screen));
            if (actions.isEmpty()) {
                // Built at once from the resource arrays: nothing is expanded or saved.
                assertFalse(name, file.exists());
                continue;
            }
            assertTrue(name, Host.until(file::exists, 5000));
            Host.finish(screen);
            actions.clear();
            screen = Screens.open(cls, null);
            assertEquals(name, TITLES.get(name), Screens.rows(screen));
            assertTrue(name + actions, actions.contains("PLAYLIST_LOADED") && !actions.contains("PLAYLIST_EXPANDED"));
        }
    }

    /** Refresh shows the spinner until the list is expanded again; a list built at once offers no refresh. */
    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            String name = cls.getSimpleName();
            List<String> actions = managerBroadcasts(name);
            Activity screen = Screens.open(cls, null);
            Menu menu = shadowOf(screen).getOptionsMenu();
            MenuItem refresh = menu.findItem(R.id.refresh);
            if (actions.isEmpty()) {
                assertNull(name, refresh);
                continue;
            }
            Host.until(() -> refresh.getActionView() == null, 5000);
            actions.clear();
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertNotNull(name, refresh.getActionView());
            assertTrue(name, Host.until(() -> refresh.getActionView() == null, 5000));
            assertTrue(name + actions, actions.contains("PLAYLIST_EXPANDED"));
            assertEquals(name, TITLES.get(name), Screens.rows(screen));
        }
    }

    /** Tapping a row plays its track; title, times, seek bar and buttons follow. */
    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = open(cls, null);
            ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
            Host.deliver();
            AudioService service = Host.service(AudioService.class);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals("Track 2", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals("0:03", text(screen, R.id.time_total));
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(3000, bar.getMax());
            assertFalse(shown(screen, R.id.play));
            assertTrue(shown(screen, R.id.pause));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("0:01", text(screen, R.id.time_current));
            assertEquals("0:01", TimeFormat.format(bar.getProgress()));
            menu(screen, R.id.stop);
        }
    }

    /** Play, pause, next, previous and stop change what the service plays, as the screen shows it. */
    @Test
    public void transportButtonsDriveTheService() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            String name = cls.getSimpleName();
            Activity screen = open(cls, null);
            AudioService service = Host.service(AudioService.class);
            click(screen, R.id.play);
            assertEquals(name, AudioService.PlaybackState.Playing, service.getState());
            assertEquals(name, "Track 1", text(screen, R.id.track_title));
            click(screen, R.id.pause);
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            assertTrue(name, shown(screen, R.id.play));
            click(screen, R.id.play);
            assertEquals(name, AudioService.PlaybackState.Playing, service.getState());
            assertTrue(name, shown(screen, R.id.pause));
            click(screen, R.id.next);
            assertEquals(name, "Track 2", text(screen, R.id.track_title));
            click(screen, R.id.prev);
            assertEquals(name, "Track 1", text(screen, R.id.track_title));
            menu(screen, R.id.stop);
            assertEquals(name, AudioService.PlaybackState.Stopped, service.getState());
            assertTrue(name, shown(screen, R.id.play));
            assertEquals(name, "0:00", text(screen, R.id.time_current));
        }
    }

    /** Dragging the seek bar moves playback and the current time. */
    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = open(cls, null);
            click(screen, R.id.play);
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            bar.setProgress(2000);
            drag.onProgressChanged(bar, 2000, true);
            drag.onStopTrackingTouch(bar);
            Host.deliver();
            assertEquals(cls.getSimpleName(), 2000, Host.service(AudioService.class).getCurrentPosition());
            assertEquals("0:02", text(screen, R.id.time_current));
            menu(screen, R.id.stop);
        }
    }

    /** Go to current track only says there is none, even while a track plays. */
    @Test
    public void gotoCurrentTrackToasts() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = open(cls, null);
            click(screen, R.id.play);
            menu(screen, R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            menu(screen, R.id.stop);
        }
    }

    /** The track the launching intent names plays once the list shows. */
    @Test
    public void launchingIntentsTrackPlays() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = open(cls, new Intent(app, cls).putExtra("AutoPlayTrack", 2));
            Host.deliver();
            String title = TITLES.get(cls.getSimpleName()).get(2);
            assertEquals(cls.getSimpleName(), title, Host.service(AudioService.class).getNowPlayingText());
            assertEquals(title, text(screen, R.id.track_title));
            menu(screen, R.id.stop);
        }
    }

    /**
     * A screen opened while another screen's list plays leaves that playback alone: its controls stay
     * empty and its seek bar disabled while that list moves on, and its next button moves only its own list.
     */
    @Test
    public void anotherScreensPlaybackIsLeftAlone() throws Exception {
        AudioService service = Host.service(AudioService.class);
        for (int i = 0; i < Screens.ALL.size(); i++) {
            Activity other = open(Screens.ALL.get(i), null);
            click(other, R.id.play);
            Host.finish(other);
            Playlist playing = service.getPlaylist();
            Activity screen = open(Screens.ALL.get((i + 1) % Screens.ALL.size()), null);
            String name = screen.getClass().getSimpleName();
            click(screen, R.id.next);
            assertEquals(name, "Track 1", service.getNowPlayingText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            Host.deliver();
            assertEquals(name, "Track 2", service.getNowPlayingText());
            assertTrue(name, playing == service.getPlaylist() && service.isPlaying());
            assertEquals(name, app.getString(R.string.no_track), text(screen, R.id.track_title));
            assertFalse(name, screen.findViewById(R.id.seekbar).isEnabled());
            assertTrue(name, shown(screen, R.id.play));
            menu(screen, R.id.stop);
            Host.finish(screen);
        }
    }

    /** Opens a screen whose tracks last three seconds. */
    private static Activity open(Class<? extends Activity> cls, Intent intent) throws Exception {
        Activity screen = Screens.open(cls, intent);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        return screen;
    }

    private List<String> managerBroadcasts(String screen) {
        final String prefix = "com.evlalor.thebestofalanwalker." + screen + ".PlaylistManager.broadcast.";
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(prefix + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return actions;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.deliver();
    }

    private static void menu(Activity screen, int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        Host.deliver();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
