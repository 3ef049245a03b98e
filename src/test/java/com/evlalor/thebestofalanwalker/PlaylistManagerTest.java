package com.evlalor.thebestofalanwalker;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Each screen's playlist manager loads, expands (fetching its playlist file), saves and cancels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private HttpServer server;

    /** Serves a screen's playlist file at its http://localhost:8000/ address from tracks.xml. */
    private void serve(String path, String body) throws Exception {
        server = Host.http(8000);
        Host.reply(server, path, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void audio479764() throws Exception {
        serve("/Audio479764/remote.m3u", "#EXTM3U\n#EXTINF:1,Remote track 1\nhttp://localhost:8000/Audio479764/remote_1.ogg\n"
                + "#EXTINF:1,Remote track 2\nhttp://localhost:8000/Audio479764/remote_2.ogg\n");
        new ManagerRun(Audio479764_PlaylistManager.class, "Audio479764", Audio479764_PlaylistManager::readStatus,
                Audio479764_PlaylistManager::setCurrentPlaylist, Audio479764_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Remote track 1 REMOTE", "Remote track 2 REMOTE");
    }

    @Test
    public void audio493521() throws Exception {
        new ManagerRun(Audio493521_PlaylistManager.class, "Audio493521", Audio493521_PlaylistManager::getStatus,
                Audio493521_PlaylistManager::setLoadedPlaylist, Audio493521_PlaylistManager::getLoadedPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Track 3 ASSET", "Track 4 ASSET");
    }

    @Test
    public void audio567486() throws Exception {
        serve("/Audio567486/stream.pls", "[playlist]\nFile1=http://localhost:8000/Audio567486/stream\nTitle1=Live stream 1\n"
                + "NumberOfEntries=1\nVersion=2\n");
        new ManagerRun(Audio567486_PlaylistManager.class, "Audio567486", Audio567486_PlaylistManager::getStatus,
                Audio567486_PlaylistManager::setCurrentPlaylist, Audio567486_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Track 3 ASSET", "Live stream 1 LIVE_STREAM");
    }

    @Test
    public void audio587704() throws Exception {
        serve("/Audio587704/remote.pls", "[playlist]\nFile1=http://localhost:8000/Audio587704/remote_1.ogg\nTitle1=Remote track 1\n"
                + "File2=http://localhost:8000/Audio587704/remote_2.ogg\nNumberOfEntries=2\nVersion=2\n");
        new ManagerRun(Audio587704_PlaylistManager.class, "Audio587704", Audio587704_PlaylistManager::getStatus,
                Audio587704_PlaylistManager::setCurrentPlaylist, Audio587704_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Remote track 1 REMOTE", "Remote tracks REMOTE");
    }
}
