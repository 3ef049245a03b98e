/*
 * A started and bound Service that owns one MediaPlayer at a time. Action intents arrive in
 * onStartCommand(), which either plays the held playlist or, for another list, sends that list's
 * load PendingIntent and waits. The manager's worker later calls onPlaylistLoaded() or
 * onPlaylistExpanded(), and handOver() posts to the main thread to start the waiting PLAY.
 * startCurrent() builds and prepares a player per track, and the listeners drive completion,
 * retries through fail(), and stop(). Every state change goes through setState(), which updates
 * the playlist, broadcasts and the foreground notification.
 */
package com.evlalor.thebestofalanwalker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands it. Screens bind it to read its state
 * and start it with the action intents; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Stopped moves to Preparing in startCurrent(), Preparing to Playing in onPrepared(), Playing
     * or Preparing to Paused on PAUSE, and any state to Stopped in stop().
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These are private; screens build their intents with the get...Action() methods below.
     */
    private static final String ACTION_PLAY = "com.evlalor.thebestofalanwalker.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evlalor.thebestofalanwalker.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evlalor.thebestofalanwalker.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.evlalor.thebestofalanwalker.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.evlalor.thebestofalanwalker.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.evlalor.thebestofalanwalker.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evlalor.thebestofalanwalker.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evlalor.thebestofalanwalker.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.evlalor.thebestofalanwalker.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evlalor.thebestofalanwalker.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.evlalor.thebestofalanwalker.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE";

    /**
     * Sent through send(), which adds CATEGORY_DEFAULT, on the local broadcast manager only.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evlalor.thebestofalanwalker.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** A failing track is tried this many times more before playback stops with an ERROR broadcast. */
    private static final int MAX_RETRIES = 2;

    /** The running instance, for the playlist managers' static hand-over calls. */
    private static volatile AudioService instance;

    /** Retries of the current track after a player error; screens reset it on every hand-over. */
    public int retryCount;

    /**
     * Main-thread handler: handOver() posts here so playlist, playWhenReady and the player are
     * changed from the main thread rather than the manager's worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null when no track is loaded; startCurrent() replaces it for every track and releasePlayer()
     * frees it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track last started, kept apart from the playlist so play() can tell whether the list
     * still has the same track at the paused index.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared() until releasePlayer(); the getters and seekTo() call the player only
     * while it is set.
     */
    private boolean prepared;
    /**
     * Kept from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** A PLAY for a list not held here waits for its manager to hand that list over. */
    private boolean playWhenReady;
    /**
     * Playlist id and track index of the PLAY that waits in playWhenReady.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A pause that came while preparing leaves the track loaded but not started.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A track that played to its end clears the retry count for the next one.
            retryCount = 0;
            if (playlist == null) {
                stop();
                return;
            }
            // One track repeats itself; otherwise the playlist moves on in its play order, where
            // only ALL_TRACKS wraps. With repeat off, playback stops after the order's last track.
            int last = playlist.getCurrentIndex();
            // Example with repeat OFF: after the order's last track, next() leaves the index as it
            // was, it equals last, and playback stops. With ONE_TRACK the index is not moved and
            // equals last too, but the mode is not OFF, so the track starts again.
            if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == last) {
                stop();
                return;
            }
            startCurrent();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            fail();
            return true;
        }
    };

    /** Called on a manager's worker thread once it has loaded a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread once it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Shared by both worker-thread callbacks; with no running service the loaded list is dropped.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list a waiting PLAY named is played, at the index that PLAY asked for.
                if (service.playWhenReady && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared first so a second hand-over of the same list does not start it
                    // again.
                    service.playWhenReady = false;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy() only while it still points at this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; older versions do not use the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the previous player type stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when the extra is absent; play() falls back to index 0 when isValidIndex()
            // rejects it.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no id, or with the id of the held list, plays that list directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's list (a download finished after it was left): its manager
                // loads the list and hands it over through onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the PLAY for another list is dropped.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    playWhenReady = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A load that cannot run leaves no waiting PLAY, so no later hand-over
                        // starts anything.
                        playWhenReady = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a started player is paused; a preparing one is left alone, and the Paused state
            // makes onPrepared() skip start().
            if (state == PlaybackState.Playing) player.pause();
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // PREVIOUS and NEXT are ignored while no playlist is held.
            playlist.previous();
            startCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startCurrent();
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /** Resumes the paused track at index, or starts that track (the first when index is none). */
    private void play(int index) {
        if (playlist == null) return;
        // Example: paused on index 2, a PLAY with index 2 and the same track still there resumes;
        // a PLAY with index 3, or a list with another track at 2, restarts from a new player.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused while preparing: back to Preparing, so onPrepared() starts the track when
                // it arrives.
                setState(PlaybackState.Preparing);
            }
            return;
        }
        // An invalid index such as -1 starts the first track.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        startCurrent();
    }

    /** Loads the playlist's current track into a new player and prepares it in the background. */
    private void startCurrent() {
        // The old player is released before the new one exists; prepared stays false until
        // onPrepared(), so position and duration read -1 meanwhile.
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stop();
            return;
        }
        // currentItem is already the new track, so the notification built in setState() shows its
        // title.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder; the descriptor can be closed once
                // setDataSource() has taken it.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Remote files and live streams are opened straight from their uri.
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A player error: the track is tried again, up to MAX_RETRIES times, then playback stops. */
    private void fail() {
        // Example: with MAX_RETRIES 2, the first two errors restart the track with retryCount 1
        // and then 2, and the third stops playback, so a track gets three attempts. startCurrent()
        // may call fail() again before returning, and the count bounds that nesting.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startCurrent();
            return;
        }
        retryCount = 0;
        stop();
        // Sent after Stopped, whose handling blanks the title, so the message stays on screen.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_playing_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf() ends the started service; stop() also runs after the last track and after
        // repeated errors.
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared before release so no getter calls a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Publishes a state: on the shared playlist for its rows, by broadcast, and in the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Only Preparing and Playing keep the service in the foreground; Paused and Stopped remove
        // the notification with stopForeground(true).
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(true);
        }
    }

    private void send(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Lets a screen arm or cancel the wait for a hand-over directly.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, so a screen shows a track as playing while it loads.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True only for a live stream that is playing or preparing.
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void seekTo(int ms) {
        // Seeks before onPrepared() are ignored; the broadcast carries the requested ms, not the
        // player's position after seeking.
        if (!prepared) return;
        player.seekTo(ms);
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The repeat mode lives on the playlist, so it is lost without one; getRepeatMode() then
        // reports OFF.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }
}
