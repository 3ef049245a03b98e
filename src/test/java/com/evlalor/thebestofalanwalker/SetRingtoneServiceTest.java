/*
 * Tests SetRingtoneService from both ends. The first test opens Audio493521 with storage granted
 * and mounted, and picks the first row's context-menu item for groups 1, 2 and 3. After each pick
 * it waits for RingtoneManager's default of the matching type, then checks that the content's
 * bytes equal the bundled asset and that the MediaStore row sits in the matching folder with its
 * flag set. The second test starts the service directly with a track that cannot be opened and
 * expects the first local broadcast to be the ERROR action. item and read are shared helpers for
 * these steps.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; the tests append "RINGTONE_SET", "ERROR",
     * "AUDIO_ITEM" and the other names to it.
     */
    private static final String P = "com.evlalor.thebestofalanwalker.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Context-menu groups 1, 2 and 3 of a screen's first (asset) track set it as each kind of sound. */
    @Test
    public void setsAScreensAssetTrackAsEachKindOfSound() throws Exception {
        // Storage is granted and mounted before the menu is used, so the picks reach the service
        // instead of the permission or no-storage paths that SoundPermissionTest covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindable(AudioService.class);
        Audio493521 screen = Host.start(Audio493521.class, null);
        Host.deliver();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The reference bytes are read from the same asset as the screen's first row, so the
        // stored sound can be compared byte for byte.
        byte[] asset = read(app.getAssets().open("Audio493521/playlist_910285_802633_493521/track_1.ogg"));
        // Index i lines up across groupsAndTypes, folders and flags. For example, i = 0 is menu
        // group 1, TYPE_RINGTONE, the Ringtones folder and IS_RINGTONE.
        int[][] groupsAndTypes = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION},
                {3, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            final int type = groupsAndTypes[i][1];
            // A fresh menu is built on each pass, as a long press would build it, because the
            // previous pass's menu item has already been used.
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            recycler.getChildAt(0).createContextMenu(menu);
            screen.onContextItemSelected(item(menu, groupsAndTypes[i][0]));
            // The service sets the default asynchronously, so this polls until the URI for this
            // type exists.
            assertTrue(Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The bytes stored behind the default URI must match the asset exactly.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH must begin with the folder for this kind, for example "Ringtones"
                // for the ringtone.
                assertTrue(row.getString(0).startsWith(folders[i]));
                // Column 1 is this pass's flag column, and 1 means the sound is marked as that
                // kind.
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void aTrackThatCantBeReadEndsInError() {
        final List<String> actions = new ArrayList<>();
        // The filter takes both outcomes, so whichever action the service broadcasts first is
        // recorded in order.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.title = "Missing";
        // This name does not exist in the asset folder given below, so reading the track fails.
        item.uri = "missing.ogg";
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio493521/playlist_910285_802633_493521")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(Host.until(() -> !actions.isEmpty(), 5000));
        // The first broadcast must be ERROR; a RINGTONE_SET arriving first fails the test.
        assertEquals(P + "ERROR", actions.get(0));
    }

    /**
     * Returns the first item in the given group. It throws, so a menu without that group fails the
     * test with the group named.
     */
    private static MenuItem item(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu group " + group);
    }

    /**
     * Copies the whole stream into memory in 8192-byte chunks and stops when read returns 0 or
     * less. The try-with-resources closes the stream even if a read fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }
    }
}
