/*
 * Checks the shuffle and repeat modes on every screen. The test starts playback so AudioService
 * holds the playing list, turns both modes off through the menu, and then steps buttons and menu
 * items through the combinations. After each step, shows compares the service's modes and the
 * icons. Finally it opens the screen again and checks that the icons and the checked options-menu
 * items still show SHUFFLE and ALL_TRACKS. click also checks the toast that each button press
 * shows.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
    @After
    public void close() {
        // Stops the server that Screens.open starts.
        Screens.close();
    }

    /**
     * Shuffle and repeat, from the buttons and the options menu, reach the playing list, light
     * their icons and are kept in the settings that a reopened screen shows.
     */
    @Test
    public void buttonsAndMenuSetModesThatAReopenedScreenKeeps() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            screen.findViewById(R.id.play).performClick();
            AudioService service = Host.service(AudioService.class);
            // The modes are read from the service, so the list must be prepared before any are set
            // or checked.
            Host.until(() -> service.isPrepared(), 5000);
            // Both modes are reset through the menu first, because the end of the test shows that
            // modes persist into a reopened screen.
            menu(screen, R.id.shuffle_mode_off);
            menu(screen, R.id.repeat_mode_off);
            shows(screen, Playlist.PlaybackMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
            click(screen, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            shows(screen, Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.OFF);
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
            // different toast at each step.
            click(screen, R.id.indicator_repeat, R.string.repeating_current_song);
            shows(screen, Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
            click(screen, R.id.indicator_repeat, R.string.repeating_all_songs);
            shows(screen, Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
            click(screen, R.id.indicator_repeat, R.string.repeat_is_off);
            // With repeat already off, turning shuffle off returns to the starting state of
            // SEQUENTIAL and OFF.
            click(screen, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
            shows(screen, Playlist.PlaybackMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
            menu(screen, R.id.repeat_mode_single);
            shows(screen, Playlist.PlaybackMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
            menu(screen, R.id.shuffle_mode_on);
            menu(screen, R.id.repeat_mode_all);
            shows(screen, Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

            // The screen is reopened while the settings hold SHUFFLE and ALL_TRACKS, the last
            // modes set above.
            Activity reopened = Screens.open(cls, null);
            icons(reopened, Playlist.PlaybackMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
            Menu options = new MenuBuilder(reopened);
            // The menu is created and then prepared, in the order the framework uses, before its
            // checked states are read.
            reopened.onCreateOptionsMenu(options);
            reopened.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    private static void click(Activity screen, int button, int message) {
        screen.findViewById(button).performClick();
        // The latest toast must be this button's message; a missing toast would not equal the
        // string.
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
    }

    /** The playing list (the screen's own) has the modes, and the icons show them. */
    private static void shows(Activity screen, Playlist.PlaybackMode shuffle, Playlist.RepeatMode repeat) {
        AudioService service = Host.service(AudioService.class);
        assertEquals(shuffle, service.getPlaybackMode());
        assertEquals(repeat, service.getRepeatMode());
        icons(screen, shuffle, repeat);
    }

    /** A mode that is on takes the play button's colour; repeating one track has its own icon. */
    private static void icons(Activity screen, Playlist.PlaybackMode shuffle, Playlist.RepeatMode repeat) {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffleIcon = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeatIcon = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // A mode counts as lit when its icon's colour filter equals the play button's. For
        // example, SEQUENTIAL expects the shuffle icon's filter to differ.
        assertEquals(shuffle == Playlist.PlaybackMode.SHUFFLE, play.getColorFilter().equals(shuffleIcon.getColorFilter()));
        assertEquals(repeat != Playlist.RepeatMode.OFF, play.getColorFilter().equals(repeatIcon.getColorFilter()));
        // The repeat icon's drawable must come from the repeat-one resource only for ONE_TRACK,
        // and from the plain repeat resource otherwise.
        assertEquals(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());
    }
}
