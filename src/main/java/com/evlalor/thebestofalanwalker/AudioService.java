package com.evlalor.thebestofalanwalker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current track of the playlist a screen hands it. */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int retryCount;

    // SKELETON(service): bodies to be written.
    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public PlaybackState getState() { throw new UnsupportedOperationException(); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    public void setPlayWhenReady(boolean playWhenReady) { throw new UnsupportedOperationException(); }
    public int getCurrentPosition() { throw new UnsupportedOperationException(); }
    public int getDuration() { throw new UnsupportedOperationException(); }
    public boolean isPlaying() { throw new UnsupportedOperationException(); }
    public boolean isPaused() { throw new UnsupportedOperationException(); }
    public boolean isStreaming() { throw new UnsupportedOperationException(); }
    public boolean isPrepared() { throw new UnsupportedOperationException(); }
    public boolean isStopped() { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public String getNowPlayingText() { throw new UnsupportedOperationException(); }
    public void seekTo(int ms) { throw new UnsupportedOperationException(); }
    public String getPlayAction() { throw new UnsupportedOperationException(); }
    public String getPauseAction() { throw new UnsupportedOperationException(); }
    public String getStopAction() { throw new UnsupportedOperationException(); }
    public String getPreviousAction() { throw new UnsupportedOperationException(); }
    public String getNextAction() { throw new UnsupportedOperationException(); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    public Playlist.PlaybackMode getPlaybackMode() { throw new UnsupportedOperationException(); }
}
