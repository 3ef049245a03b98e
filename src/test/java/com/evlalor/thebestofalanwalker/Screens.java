/*
 * Serves the test resources over local HTTP and opens playlist screens the way the tests need
 * them. serve starts one shared HttpServer and keeps it in a static field, and close stops it and
 * clears that field, so each test that serves must call close before the next test can bind port
 * 8000 again. open always calls serve first and makes every media source report a one-second
 * length. It then lets AudioService bind, starts the activity and waits until rows returns titles.
 */
package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a playlist screen as a user would: every track plays for a second, as the device's decoder
 * would report it, and the screens' playlist files (tracks.xml) and the live stream's status page
 * are served at http://localhost:8000/ from src/test/resources/localhost.
 */
public final class Screens {
    /** The playlist screens; a job's test loops over them. */
    public static final List<Class<? extends Activity>> ALL = Arrays.<Class<? extends Activity>>asList(
            Audio479764.class, Audio493521.class, Audio567486.class, Audio587704.class);
    /**
     * The single server shared by serve and close; it is null whenever nothing is serving.
     */
    private static HttpServer server;

    private Screens() {
    }

    /** Serves src/test/resources/localhost (the playlist files, the live stream's status page) on localhost:8000. */
    public static void serve() throws IOException {
        // A repeated serve call returns here, so port 8000 is never bound twice within one test.
        if (server != null) {
            return;
        }
        server = Host.http(8000);
        server.createContext("/", exchange -> {
            // The request path is resolved under the resources folder, so
            // "/Audio587704/tracks.xml" reads
            // "src/test/resources/localhost/Audio587704/tracks.xml".
            File file = new File("src/test/resources/localhost", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer that no body follows. A missing file therefore gets
            // a bare 404, and an existing but empty file gets a bare 200.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Stops serving; call after each test that served. */
    public static void close() {
        if (server != null) {
            server.stop(0);
            // Clearing the field lets the next serve call start a new server instead of returning
            // early.
            server = null;
        }
    }

    /** Opens a screen (intent may be null) and waits until its list shows. */
    public static <A extends Activity> A open(Class<A> cls, Intent intent) throws IOException {
        serve();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The values are a duration of 1000 ms and a preparation delay of 0, so every
                // track prepares at once and lasts one second.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Host.bindable(AudioService.class);
        final A screen = Host.start(cls, intent);
        // The list fills after the activity has started, so this waits, with a limit of 5000,
        // rather than reading rows at once.
        Host.until(() -> !rows(screen).isEmpty(), 5000);
        return screen;
    }

    /** The titles the screen's list shows, in order. */
    public static List<String> rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out as children are read, not every adapter item, so a long list
        // can return fewer titles than it holds.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
