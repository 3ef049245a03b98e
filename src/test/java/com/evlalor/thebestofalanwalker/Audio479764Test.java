/*
 * Robolectric tests that drive Audio479764 through the Screens and Host helpers. One opens a row's
 * track info dialog from its context menu and checks the fields filled from the live stream's
 * status. The other shows dialog 3 directly with nothing pending and checks the error toast.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio479764's track-info dialog where its helpers differ from the other screens' (TrackInfoDialogTest
 * covers the rest): a live stream's status through AudioLoadCallback, and AudioTrackErrorTask.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio479764Test {
    @After
    public void close() {
        // Runs after every test, pass or fail, so an open screen can't carry into the next test.
        Screens.close();
    }

    /** The live stream's info shows its server's status page (Screens serves it) and the song under the title. */
    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        Dialog info = trackInfo(Screens.open(Audio479764.class, null), "Live stream");
        // The title field holds the track title, a blank line, then the current song.
        assertEquals("Live stream\n\nLive song", text(info, R.id.title_text));
        // The status figures appear one per line, with unique listeners in parentheses after the
        // listener count.
        assertEquals("Online\nListeners: 12 (10 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        // The artist field is hidden for this track rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream.", text(info, R.id.description_text));
    }

    /** The progress dialog shown with no track pending (as when it comes back after its fetch ended) says there is no info and closes. */
    @Test
    public void noPendingTrackShowsTheErrorToast() throws Exception {
        Audio479764 screen = Screens.open(Audio479764.class, null);
        screen.showDialog(3);
        // Lets queued work run before the toast and the dialog are checked.
        Host.deliver();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The latest dialog is the one just shown; it must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks "track info" from the row's context menu and waits for the info dialog. */
    private static Dialog trackInfo(Audio479764 screen, String title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The child index comes from the title's position in Screens.rows, which holds only while
        // every row has a child view on screen.
        recycler.getChildAt(Screens.rows(screen).indexOf(title)).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item in group 6 is selected, not just the first.
            if (item.getGroupId() == 6) screen.onContextItemSelected(item);
        }
        // Info arrives asynchronously, so this polls until the latest dialog is a showing
        // AlertDialog and fails if the limit passes.
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Also asserts the field is visible, so a hidden field fails instead of returning leftover
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
