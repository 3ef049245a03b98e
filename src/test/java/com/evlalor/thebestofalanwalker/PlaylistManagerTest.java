package com.evlalor.thebestofalanwalker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen's playlist manager loads, expands (fetching its playlist file), saves and cancels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @After
    public void stopServer() {
        Screens.close();
    }

    @Test
    public void audio479764() throws Exception {
        Screens.serve();
        new ManagerRun(Audio479764_PlaylistManager.class, "Audio479764", Audio479764_PlaylistManager::readStatus,
                Audio479764_PlaylistManager::setCurrentPlaylist, Audio479764_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Remote track 1 REMOTE", "Remote track 2 REMOTE",
                        "Live stream LIVE_STREAM");
    }

    @Test
    public void audio493521() throws Exception {
        new ManagerRun(Audio493521_PlaylistManager.class, "Audio493521", Audio493521_PlaylistManager::getStatus,
                Audio493521_PlaylistManager::setLoadedPlaylist, Audio493521_PlaylistManager::getLoadedPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Track 3 ASSET", "Track 4 ASSET");
    }

    @Test
    public void audio567486() throws Exception {
        Screens.serve();
        new ManagerRun(Audio567486_PlaylistManager.class, "Audio567486", Audio567486_PlaylistManager::getStatus,
                Audio567486_PlaylistManager::setCurrentPlaylist, Audio567486_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Track 3 ASSET", "Live stream 1 LIVE_STREAM");
    }

    @Test
    public void audio587704() throws Exception {
        Screens.serve();
        new ManagerRun(Audio587704_PlaylistManager.class, "Audio587704", Audio587704_PlaylistManager::getStatus,
                Audio587704_PlaylistManager::setCurrentPlaylist, Audio587704_PlaylistManager::getCurrentPlaylist)
                .run("Track 1 ASSET", "Track 2 ASSET", "Remote track 1 REMOTE", "Remote tracks REMOTE");
    }
}
