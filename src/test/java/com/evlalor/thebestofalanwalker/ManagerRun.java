package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives one screen's playlist manager through the intents the screens send (LOAD, EXPAND, SAVE,
 * CANCEL) and checks its broadcasts and stored status: not found, expanded and saved, fresh, stale,
 * cancelled. The managers are four separate classes with different member names, hence the functions.
 */
final class ManagerRun {
    private static final String P = "com.evlalor.thebestofalanwalker.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> manager;
    private final String screen, prefix, file;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> stage;
    private final Supplier<Playlist> current;
    private final List<Intent> broadcasts = new ArrayList<>();

    ManagerRun(Class<? extends IntentService> manager, String screen, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> stage, Supplier<Playlist> current) {
        this.manager = manager;
        this.screen = screen;
        this.prefix = P + screen + ".PlaylistManager.";
        this.file = screen + "_playlist.json";
        this.status = status;
        this.stage = stage;
        this.current = current;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs every step; expected = "title type" of each track after expansion. */
    void run(String... expected) throws Exception {
        send(load(null), 1, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen + "/playlist_910285_802633_" + screen.substring(5);
        builder.id = P + screen;
        stage.accept(builder.build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        // A PLAY of this list's second track waits in the player for the list (as after a download).
        AudioService player = Host.service(AudioService.class);
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + screen).putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), 0)), 0, 1);
        send(expand, 2, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertEquals(P + screen, broadcasts.get(broadcasts.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current.get();
        assertEquals(Arrays.asList(expected), tracks(expanded));
        assertEquals(builder.name, expanded.folder);
        // The player got the expanded list and plays that track.
        assertSame(expanded, player.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());

        send(load(null), 1, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = current.get();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSame(expanded) && expanded.folder.equals(loaded.folder));
        assertEquals(tracks(expanded), tracks(loaded));
        send(intent("SAVE").putExtra(EXTRA + "FILENAME", file), 1, "PLAYLIST_SAVED", PlaylistStatus.SAVED);

        File saved = new File(app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        send(load(null), 1, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        send(load(0L), 1, "PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // A cancel lasts for the rest of the manager's life, so it comes last. An EXPAND after it
        // is reported once, as cancelled; the LOAD behind it tells when the manager is done with it.
        app.startService(intent("CANCEL"));
        Host.deliver();
        int before = broadcasts.size();
        app.startService(expand);
        send(load(0L), 2, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        List<String> errors = new ArrayList<>();
        for (Intent error : broadcasts.subList(before, broadcasts.size()))
            errors.add(error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /** A LOAD; maxAge null = no extra, so the manager's one-day default applies. */
    private Intent load(Long maxAge) {
        Intent intent = intent("LOAD").putExtra(EXTRA + "FILENAME", file);
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intent, waits for its broadcasts and checks the last one and the stored status. */
    private void send(Intent intent, int replies, String last, PlaylistStatus expected) {
        int before = broadcasts.size();
        app.startService(intent);
        assertTrue(intent.getAction(), Host.until(() -> broadcasts.size() >= before + replies, 10000));
        Intent reply = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + last, reply.getAction());
        if (reply.hasExtra(EXTRA + "STATUS"))
            assertEquals(expected.name(), reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status.apply(app));
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            tracks.add(playlist.getItem(i).title + " " + playlist.getItem(i).type);
        return tracks;
    }
}
