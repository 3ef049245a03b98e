package com.evlalor.thebestofalanwalker;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a playlist screen as a user would: every track plays for a second, as the device's decoder
 * would report it, and the screens' playlist files (tracks.xml) and the live stream's status page
 * are served at http://localhost:8000/.
 */
public final class Screens {
    /** The playlist screens; a job's test loops over them. */
    public static final List<Class<? extends Activity>> ALL = Arrays.<Class<? extends Activity>>asList(
            Audio479764.class, Audio493521.class, Audio567486.class, Audio587704.class);
    private static HttpServer server;

    private Screens() {
    }

    /** Serves the screens' playlist files and the live stream's status page on localhost:8000. */
    public static void serve() throws IOException {
        if (server != null) {
            return;
        }
        server = Host.http(8000);
        text("/Audio479764/remote.m3u", "#EXTM3U\n#EXTINF:1,Remote track 1\nhttp://localhost:8000/Audio479764/remote_1.ogg\n"
                + "#EXTINF:1,Remote track 2\nhttp://localhost:8000/Audio479764/remote_2.ogg\n");
        text("/Audio567486/stream.pls", "[playlist]\nFile1=http://localhost:8000/Audio567486/stream\nTitle1=Live stream 1\n"
                + "NumberOfEntries=1\nVersion=2\n");
        text("/Audio587704/remote.pls", "[playlist]\nFile1=http://localhost:8000/Audio587704/remote_1.ogg\nTitle1=Remote track 1\n"
                + "File2=http://localhost:8000/Audio587704/remote_2.ogg\nNumberOfEntries=2\nVersion=2\n");
        text("/7.html", "<html><body>12,1,30,100,10,128,Live song</body></html>");
    }

    private static void text(String path, String body) {
        Host.reply(server, path, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops serving; call after each test that served. */
    public static void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Opens a screen (intent may be null) and waits until its list shows. */
    public static <A extends Activity> A open(Class<A> cls, Intent intent) throws IOException {
        serve();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Host.bindable(AudioService.class);
        final A screen = Host.start(cls, intent);
        Host.until(() -> !rows(screen).isEmpty(), 5000);
        return screen;
    }

    /** The titles the screen's list shows, in order. */
    public static List<String> rows(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
