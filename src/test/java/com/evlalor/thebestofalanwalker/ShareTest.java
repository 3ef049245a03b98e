/*
 * Checks, for every screen, the text that sharing sends. For each row it shares from context-menu
 * group 4, waits until AudioService plays that row, shares again from the options menu, and then
 * presses next so the following row plays on the next pass. sent takes the next started activity
 * and matches its text against a regular expression. contextItem is reused by SoundPermissionTest.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Stops the server that Screens.open starts, so the next test can serve on port 8000 again.
     */
    @After
    public void close() {
        Screens.close();
    }

    /**
     * Sharing a track from its context menu, and sharing what's playing from the options menu,
     * send "Listening to" the track's title; a remote track adds its URI.
     */
    @Test
    public void sharesEachTrackAndWhatsPlaying() throws Exception {
        for (Class<? extends Activity> cls : Screens.ALL) {
            Activity screen = Screens.open(cls, null);
            List<String> rows = Screens.rows(screen);
            AudioService service = Host.service(AudioService.class);
            // Playback starts from the first row, which the loop's waits on service titles rely
            // on.
            screen.findViewById(R.id.play).performClick();
            for (int i = 0; i < rows.size(); i++) {
                String title = rows.get(i);
                String text = Pattern.quote(screen.getString(R.string.listening_to, title))
                        + (title.startsWith("Track ") ? "" : " http://localhost:8000/" + cls.getSimpleName() + "/\\S+");
                screen.onContextItemSelected(contextItem(screen, i, 4));
                sent(screen, text);
                // The options-menu share describes what is playing, so it waits, with a limit of
                // 5000, until the service is prepared on this row's title.
                assertTrue(Host.until(() -> service.isPrepared() && title.equals(service.getNowPlayingText()), 5000));
                shadowOf(screen).clickMenuItem(R.id.share);
                sent(screen, text);
                // Advances playback so that row i + 1 is playing on the next pass.
                screen.findViewById(R.id.next).performClick();
            }
        }
    }

    private static void sent(Activity screen, String text) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The sent text is the assertion message, so a mismatch shows what was actually shared.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).matches(text));
    }

    /** The context-menu item of a row's group, as a long press offers it. */
    static MenuItem contextItem(Activity screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returns null when the row has no item in this group.
        return null;
    }
}
