/*
 * Runs a music-list screen that loads or builds a track playlist, binds to a playback service and
 * keeps a seek bar, time labels, play and pause buttons and a track list in step with that
 * service. Playlist loading and expansion run in a separate manager service. Its results come back
 * as local broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to
 * the playback service. Playback changes arrive through AudioServiceReceiver, and progressUpdater
 * polls the position once a second while a track plays. Context menu items set a track as a
 * ringtone, notification or alarm sound (after the write-settings and storage permission steps),
 * share it, show its details in dialogs, or drive caching and playback. Shuffle and repeat choices
 * live in shared preferences and are copied onto both the screen's playlist and the service's
 * playlist.
 */
package com.evlalor.thebestofalanwalker;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the track click and context menu
 * listener for PlaylistAdapter rows, so every user action on the screen is routed back into this
 * class.
 */
public class Audio567486 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance and used only by isParentReachable to decide whether the up
     * navigation target can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means the application name resource has not been looked up yet; onCreate resolves it
     * once, and the share actions use it to build fallback text when a track gives no description.
     */
    int appNameId = -1;
    /**
     * Track whose details are being fetched for the info dialog. It is set before showDialog(3),
     * saved as "GettingTrackInfo" so a recreated screen restarts the fetch, and cleared once the
     * result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch for the info dialog; it is cancelled when the progress dialog is
     * cancelled and in onDestroy, and nulled once a result is delivered.
     */
    InfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewHtml; it is written to and read back from the
     * saved instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is open. onPrepareDialog fills the dialog only when
     * it is set, the dialog's OK and cancel handlers clear it, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays. They are held in fields and saved in the bundle so
     * the dialog can be refilled after recreation; a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 in both fields means no ringtone request is in progress. Otherwise they hold the menu
     * group (1 ringtone, 2 notification, 3 alarm) and the track index while permission prompts and
     * the write-settings screen are shown, and every end of those flows resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Null until cacheConnection reports a connection; the cache sync task and the download menu
     * actions check it and fall back to plain service intents when it is missing.
     */
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set together with audioCacheService by cacheConnection and cleared when that connection
     * drops.
     */
    private boolean cacheBound;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls, so the starting
     * values only apply until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only after onServiceConnected; serviceBindRequested is set as soon
     * as bindService is called, so onStart and playTrack never bind twice and onStop knows whether
     * there is a binding to release.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean retainedState;
    /**
     * These switches decide which context menu entries onCreateTrackContextMenu adds and whether
     * the toolbar share action is shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track resources need expanding by the playlist manager service rather than
     * being built directly; it decides whether onRestart reloads and whether onStop saves the
     * playlist, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Asks for track 0 to be played once both a playlist and the service are present; onCreate
     * sets it to false and it is cleared by whichever of refreshList or onServiceConnected acts on
     * it first.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the paused-time blink: when true the next tick shows the current time label, when
     * false it hides it.
     */
    private boolean blinkState = false;
    private BlinkHandler blinker;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    /**
     * True means the refresh spinner is wanted but the refresh menu item does not exist yet, so
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh menu item stays in the options menu; it is set only when the
     * playlist is expandable and is kept across recreation.
     */
    private boolean needRefresh;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Runnable progressUpdater;
    private int toolbarColor;
    /**
     * Created when the activity object is constructed, so runnables posted from metadata callbacks
     * run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by refreshList or onServiceConnected, when both a playlist and the service exist, and
     * it takes priority over autoPlayPending.
     */
    private int autoPlayTrack;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell whether a
     * real title is showing, and it is saved so the title returns after recreation.
     */
    private String statusText;
    private TrackInfoRequest pendingTrackRequest;
    private ServiceConnection cacheConnection;
    private ServiceConnection playerConnection;

    /**
     * Builds all callbacks here, so each one can reach the activity's fields while the activity
     * itself owns them for its whole life.
     */
    public Audio567486() {
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Binding callbacks for the playback service; they are attached by bindService in onStart
        // and playTrack.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service instance, and the result may be
                // null; each later use of audioService in this callback is guarded.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                // Refreshes the controls before the playlist handoff below, so the seek bar and
                // title reflect whatever the service is already doing.
                refreshPlayerUi();
                // When the screen reconnects to a service that is paused on this screen's own
                // playlist, the time label resumes blinking.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no playlist yet: it gets this screen's list but is told not
                    // to start playing on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                    } else if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending autoplay is used here: an explicit track index beats
                    // autoPlayPending's track 0. Both are cleared so refreshList will not start
                    // playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The icons follow the stored preference values, not the service's modes.
                updateShuffleIcon(getPlaylistMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays, so later code can
                // still call the object it points to.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Points the cache service at the shared cache file and passes this screen's own
                // cache file name to requestMergeAndDelete.
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setFile("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Audio567486_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // A track request made through the cache service cannot finish once the connection
                // is gone, so it is dropped.
                pendingTrackRequest = null;
            }
        };
        // Each blinker tick flips the current time label between visible and invisible, which
        // makes the position flash while playback is paused; stopBlinking ends this and leaves the
        // label visible.
        blinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (blinkState) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    blinkState = !blinkState;
                }
            }
        });
        // Polls the service for its position and reposts itself every 1000 ms only while the
        // service reports playing, so the loop ends by itself on pause or stop. refreshPlayerUi
        // restarts it, and with seekBar set to null by onStop no repost happens.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the bar is still set to
                    // -1 but the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expects a ringtone type of 1, 2 or 4, not a menu group; menu group 3 (alarm) is mapped to 4
     * before reaching here, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds the "listening to" share text. With a title, any album, artist and year are added in
     * brackets, joined by ", ": for example title "Song" with artist "A" and year "2001" gives
     * "Song (A, 2001)". Remote items also get their uri after a space. With no title the uri alone
     * is used, and a null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Takes a menu group (1, 2 or 3) and also uses it as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the right sound type. If the storage
     * permission is already granted, the sound is set at once and the pending fields are reset.
     */
    private void requestRingtonePermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog is shown first. OK then
            // requests the permission with the stored type, while Cancel, any other button or
            // backing out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio567486.this.pendingPermissionType = -1;
                                Audio567486.this.pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio567486.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio567486.this.pendingPermissionType);
                                break;
                            default:
                                Audio567486.this.pendingPermissionType = -1;
                                Audio567486.this.pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio567486.this.pendingPermissionType = -1;
                        Audio567486.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once and
                // onRequestPermissionsResult finishes the work.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            switch (type) {
                case 1:
                    this.setAsRingtone(track, 1);
                    break;
                case 2:
                    this.setAsRingtone(track, 2);
                    break;
                // Menu group 3 means alarm, which is ringtone type 4 in setAsRingtone and
                // getRingtoneTypeName.
                case 3:
                    this.setAsRingtone(track, 4);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the pending request, then on OK opens the system screen that grants this package
     * permission to modify system settings, with request code 50; onActivityResult resumes the
     * flow when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio567486.this.pendingPermissionType = -1;
                        Audio567486.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evlalor.thebestofalanwalker"));
                        Audio567486.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio567486.this.pendingPermissionType = -1;
                        Audio567486.this.pendingPermissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio567486.this.pendingPermissionType = -1;
                Audio567486.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed as
     * the MAX_AGE_MILLISECS extra: onCreate and onRestart pass 86400000 (24 hours), and onCreate
     * passes 0 while a track info dialog is being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.LOAD", null, this, Audio567486_PlaylistManager.class);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio567486_playlist.json");
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 there is no runtime check for writing system settings, so permission is
        // assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A null value never counts as new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean isNew;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Decides whether service events and controls apply to this screen: true only when the service
     * exists and holds a playlist that isSame judges equal to this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent;
        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist())) {
            playingCurrent = true;
        } else {
            playingCurrent = false;
        }

        return playingCurrent;
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks that
     * the file at the service-resolved path exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. If the service has no playlist, the
        // new one is handed over without any index matching.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service already holds the very same instance as this screen's current
                // playlist, index matching is skipped. When it plays a different list, the method
                // returns without touching the service, so another screen's playback is not
                // replaced.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri; for example, after a reload that moved the
                    // playing track from index 3 to 5, indexOf yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state into the new list so the row icons and
                // savePlaybackState see the same state as the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR stops the spinner only
     * for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated directly only when it exists and either has no playlist
                // or plays an equal one; a service playing another screen's list keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                // The stored modes are read before the playlist is replaced, so the user's choices
                // override whatever modes the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio567486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back with the current modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the track resources
                // through the manager service.
                expandPlaylist();
            } else if ("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio567486_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not an expanded playlist came back, so the spinner started by
                // expandPlaylist always ends on this broadcast.
                stopRefreshProgress();
            } else if (!"com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must name a PlaylistStatus constant, since valueOf
                        // rejects anything else. Only ERROR_EXPANDING needs a spinner to be
                        // stopped; load and save errors change nothing on screen.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.STATE");
                    intent.getIntExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name, because valueOf
                    // rejects other values.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: its text is shown, the pause button
                        // appears, blinking stops and the position resets to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the time label blinking; Playing
                        // and Preparing stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Row icons depend on the player state, so the whole list is redrawn after
                    // every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.evlalor.thebestofalanwalker.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED".equals(action)) {
                    // TRACK_CHANGED needs no action here; an error message, when present, replaces
                    // the track title.
                    if ("com.evlalor.thebestofalanwalker.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's records with the files on disk, the network and the playback
     * state in the background, and returns whether any record changed so onPostExecute can redraw
     * the list. The activity field must be set before execute, because both phases read everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567486 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean didChange = false;
            int count;

            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Network and Wi-Fi status are sampled once per run, so every track in a run is
                // judged against the same state.
                boolean networkAvailable = NetworkStatus.isAvailable();
                boolean wifi = NetworkStatus.isWifi();
                boolean isCurrentPlaylist;
                AudioItem current;
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service plays this
                    // list; otherwise the empty item is used as the comparison value.
                    current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A record marked downloaded is unmarked when the network is down
                                // or its file is missing, for example after the file was deleted
                                // outside the app.
                                if (cacheItem.downloaded) {
                                    if (!networkAvailable || !activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(trackUri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheItemState.NONE);
                                    }

                                    didChange = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued downloads start only on Wi-Fi and only for cacheable
                                // tracks that are not live streams.
                                if (wifi && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheItemState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; any other service state leaves its record
                            // alone.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheItemState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file and network checks run, and
                    // no playback markers are touched.
                    count = activity.playlist.size();

                    for (int k = 0; k < count && !isCancelled(); ++k) {
                        current = activity.playlist.getItem(k);
                        if (current != null) {
                            String uri = current.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!networkAvailable || !activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (networkAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }

                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean) result;

            // A cancelled run, or a screen whose list view is gone, gets no redraw even if records
            // changed.
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * A value of -1 means the colour is taken from the toolbar theme's text colour; any other
     * value is used directly. The inactive colour is a dimmed form of the active one when the
     * toolbar theme resolves, and otherwise equals it.
     */
    private void applyToolbarColors(int primaryColor) {
        int foregroundTheme;
        if (primaryColor == -1) {
            foregroundTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (foregroundTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, foregroundTheme));
            }
        } else {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        foregroundTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (foregroundTheme != 0) {
            this.inactiveColor = ThemeUtils.getDimColor(ThemeUtils.wrap(this, foregroundTheme), this.activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active colour; the
        // shuffle and repeat indicators start inactive until updateShuffleIcon and
        // updateRepeatIcon recolour them by mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Fills the info dialog fields from a stream metadata result. For a non-empty result the title
     * becomes the item title, a blank line and the stream's song title (for example "Track",
     * newline, newline, "Song"), and the stats text gets five lines: online status, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are cleared so their
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, FetchResult result) {
        String shoutcastText;
        if (result != null && result != FetchResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.currentUnique))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Delivers a fetch result from a metadata callback. The task and pending item are cleared at
     * once, and the dialog work is posted to the handler so the progress dialog is removed and
     * dialog 2 is shown from that thread; onPrepareDialog then fills dialog 2 from the fields that
     * setTrackInfo wrote.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio567486.this.removeDialog(3);
                    Audio567486.this.setTrackInfo(item, result);
                    Audio567486.this.trackInfoScrollY = 0;
                    Audio567486.this.showingTrackInfo = true;
                    Audio567486.this.showDialog(2);
                    Audio567486.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE tints it with the
     * active colour. Any other mode resets the icon to inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Updates the screen's list, the service's list, the icon and the stored preference in that
     * order. Turning shuffle on shuffles the screen's list, and the service's list is shuffled
     * only when it does not already have the same order as the screen's list.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // Stored by constant name under PLAYLIST_MODE, which getPlaylistMode reads back with
        // valueOf.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu actions pass null, so only the toolbar shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Maps each repeat mode to an icon and colour: ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS and ONE_TRACK end up in the active colour while OFF uses the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service receives the mode first, then the screen's playlist, and the choice is stored
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button id to tell them
     * apart; backing out of the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is reported and the service is playing this
     * screen's list; the play button takes the opposite state, so exactly one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentList;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            isPlayingCurrentList = true;
        } else {
            isPlayingCurrentList = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrentList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrentList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * ringtoneType is 1, 2 or 4. Checks run in order: external storage mounted, a playlist
     * present, a valid track index, not a live stream, and, for type 1 only, telephony. Each
     * failure shows its own toast, and only a track passing all of them is handed to
     * SetRingtoneService with its folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while scroll and track
     * position are kept by savePlaybackState in getPreferences, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evlalor.thebestofalanwalker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF and is parsed with valueOf, so an unknown stored name
     * throws. The playlist, then the service, then OFF are used only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.PlaybackMode playbackMode = (prefs != null)
                ? Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()))
                : null;

        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.playbackMode;
            } else if (audioService != null) {
                playbackMode = audioService.getPlaybackMode();
            } else {
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return playbackMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for refreshList to
     * scroll back to. It also saves the player state name and current track index when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItemPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Sets the current index before handing the list to the service, so the service sees it. The
     * item is read through the adapter, and nothing is sent without both an adapter item and a
     * service. For example, index 5 with no adapter still moves the playlist's current index but
     * starts nothing.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setPlayWhenReady(false);
            // The play intent names the track index and targets the service's own class and play
            // action.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            // Binds if no binding exists yet; when already bound, the controls are refreshed at
            // once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE reports that there is none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is not found, so the text still reaches
        // onSaveInstanceState.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Seeds the manager with an empty playlist that carries the screen's name, modes and id. The
     * manager reads the track files, titles, descriptions and types from the resource arrays and
     * saves the result afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED
     * broadcast or by an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567486_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio567486/playlist_910285_802633_567486";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio567486_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567486_track_files);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567486_track_titles);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567486_track_descriptions);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567486_track_types);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio567486_playlist.json");
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later just gives it the current playlist, then scrolls
     * to the row saved by savePlaybackState.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio567486));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // A pending autoplay starts only when the service is stopped, or paused on a different
            // list, so it never interrupts playback already running. Either way the request is
            // used up.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * seekBar is looked up fresh on each call because onStop clears it. When the service is not
     * playing this list, every control is reset to its idle state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // The bar's maximum is the service duration, in the same units as the position
                // passed to setProgress and TimeFormat.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no text is set, or the no_track text is showing, so an error message already
                    // on screen is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }

                    this.setTotalTime(time);
                    // Starts the once-a-second progress loop only while playing; progressUpdater
                    // reposts itself from then on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. A user drag seeks only when this list
                // is playing, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * With the refresh menu item present the spinner is shown and progressRunning becomes false;
     * without it, progressRunning is set to true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean needsPendingRefresh;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            needsPendingRefresh = false;
        } else {
            needsPendingRefresh = true;
        }

        this.progressRunning = needsPendingRefresh;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressRunning = false;
    }

    /**
     * The playlist is passed to the manager through its static current-playlist slot before the
     * SAVE service starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.action.SAVE", null, this,
                Audio567486_PlaylistManager.class);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio567486_playlist.json");
        Audio567486_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Forces the label visible, since the blinker may stop during its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio567486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative indexes, which mean no row, are ignored; otherwise the track plays and a Play event
     * is logged.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio567486");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id encodes the track index; onContextItemSelected decodes both. The ringtone entry
     * appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 comes from the write-settings screen. If the permission is now held, the
     * ringtone flow continues with the stored type and track; if not, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service only when it plays this list; otherwise they just move this list's index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio567486");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the playlist's own field.
                if (this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
            }
        }

    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu and the group id selects the
     * action; -1 means no track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            AudioItem track;
            Intent shareIntent = null;
            Intent serviceIntent = null;

            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    if (this.ringtoneEnabled) {
                        // Groups 1 to 3 first make sure system settings can be written, then go
                        // through the storage permission flow, which ends in setAsRingtone.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: // Share
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String shareText = this.describeTrack(track);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to,
                                            AppInfo.getName(this, this.appNameId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Only records the track and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: // Track info
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            this.pendingTrackItem = track;
                            this.showDialog(3);
                        }
                    }
                    return true;

                case 11: // Download and play
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null
                                && track.isCacheable()
                                && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with equal intents and request codes would
                            // otherwise be the same token and overwrite each other's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.evlalor.thebestofalanwalker.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio567486_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio567486_PlaylistManager.createLoadIntent(this,
                                    "Audio567486_playlist.json");
                            // The play intent carries a PendingIntent that loads this screen's
                            // saved playlist, along with the playlist id and the manager's action
                            // prefix.
                            playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The cache service downloads and then fires the play intent;
                                // without a bound cache service the same request is sent as a
                                // DOWNLOAD intent with autoplay extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio567486");
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    break;

                case 12: // Download
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null
                                && track.isCacheable()
                                && !track.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }

                    break;

                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }

                    break;

                case 14:
                case 15: // Play
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio567486");
                    return true;

                case 16: // Pause
                    if (this.audioService != null
                            && this.playlist != null) {
                        // Pause, stop and reset act only when the chosen row is the current track
                        // of the list the service is playing.
                        boolean isCurrentTrack = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
                    break;

                case 17: // Stop
                    if (this.audioService != null
                            && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached progress is cleared;
                // for other tracks only the cached progress is cleared, and that needs the cache
                // service.
                case 18: // Reset the track position
                    if (this.audioService != null
                            && this.playlist != null) {
                        boolean isCurrentTrack = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

                        boolean didChange = false;

                        if (isCurrentTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            didChange = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            didChange = true;
                        }

                        if (didChange) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19: // Delete from cache
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", track.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group reports the item as handled, even when its checks let nothing
            // happen.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets things up in order: the inflated controls and their listeners, the list view, the
     * restored dialog and title state, the autoplay extra, and then the playlist. Each step must
     * come before the next because refreshList and setTrackTitle need the views to exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio567486_activity_title);
        // Inflates the shared music controls into the stub; a failed inflation hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }
        // Set when a track info fetch was interrupted by recreation, so the playlist reload below
        // passes 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while a fixed one is built straight from the resource arrays and
        // shown at once. When the manager is busy, this screen just waits for its broadcasts.
        if (!Audio567486_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567486_track_types, R.array.Audio567486_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.refreshPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio567486/playlist_910285_802633_567486";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio567486_track_files, R.array.Audio567486_track_titles, R.array.Audio567486_track_descriptions, R.array.Audio567486_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackMode = this.getPlaylistMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // Without saved state the expandable and refresh flags are computed here, because they
            // could not be restored; the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567486_track_types, R.array.Audio567486_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio567486_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation when the screen is created.
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details and keeps its view in trackInfoView for onPrepareDialog and
        // for saving the scroll position; closing it clears showingTrackInfo so it is not reopened
        // after recreation. Dialog 3 is the spinner shown while details load, and cancelling it
        // cancels the running fetch.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio567486.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio567486.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio567486.this.trackInfoTask != null) {
                            Audio567486.this.trackInfoTask.cancel(true);
                            Audio567486.this.trackInfoTask = null;
                            Audio567486.this.pendingTrackItem = null;
                            Audio567486.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed. If the spinner was
        // asked for before the menu existed, it starts now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch so its callback does not post dialog work after the
     * screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Each handled item returns true; the shuffle items leave handled false, so after
            // changing the mode they also pass through the base class handler.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before expanding so refreshList can scroll back after the
            // list is replaced, and logs a Refresh event.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio567486");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text and, for remote items, its uri when the
            // service has a prepared track; otherwise it describes this playlist's current track,
            // and with nothing known it falls back to the app name.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll row and player state each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainedState = false;
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is true. Each section (artist, album, year,
     * stream stats, description) is shown with its text when non-empty and has its heading, rule
     * and text hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description text is laid
                            // out; an immediate scrollTo would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio567486.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Dialog 3 starts the fetch that fits the pending track. Live streams use the stream
            // metadata fetch when isNewHtml accepts the uri, and otherwise show an empty result at
            // once. Assets are read through an asset file descriptor, and other tracks use the
            // stream metadata task. With no pending track the spinner is removed.
            if (id == 3) {
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            final IFetchResultListener infoListener = new Audio567486_LoadCallback(this, pendingItem);
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(infoListener);
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        this.showTrackInfo(pendingItem, FetchResult.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingItem;
                    // Results reach the UI through the handler: the spinner is removed and dialog
                    // 2 opens with title, album, artist, year and description, with the stats
                    // section emptied.
                    final TrackMetadataListener metadataListener = new TrackMetadataListener() {
                        @Override
                        public final void onMetadata(final TrackMetadata metadata) {
                            Audio567486.this.trackInfoTask = null;
                            Audio567486.this.pendingTrackItem = null;
                            if (Audio567486.this.handler != null) {
                                Audio567486.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio567486.this.removeDialog(3);
                                        Audio567486.this.trackInfoTitle = pendingItem.title;
                                        Audio567486.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                        Audio567486.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                        Audio567486.this.trackInfoYear = metadata != null ? metadata.year : "";
                                        Audio567486.this.trackInfoShoutcast = "";
                                        Audio567486.this.trackInfoDescription = pendingItem.description;
                                        Audio567486.this.trackInfoScrollY = 0;
                                        Audio567486.this.showingTrackInfo = true;
                                        Audio567486.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (pendingItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingItem.uri;
                            // Before the playlist is back (a rotation during the fetch), the screen's folder is used.
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio567486/playlist_910285_802633_567486";
                            // Builds the asset path from the folder and the track uri: folder "F"
                            // with uri "a.mp3" gives "F/a.mp3", and a null or empty folder leaves
                            // the uri alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio567486.this.removeDialog(3);
                                        Audio567486.this.setTrackInfo(pendingItem, FetchResult.empty());
                                        Audio567486.this.trackInfoScrollY = 0;
                                        Audio567486.this.showingTrackInfo = true;
                                        Audio567486.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    final StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio567486.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items from the stored modes each time the menu is shown,
     * so they agree with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem(this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // requestCode is the menu type passed from requestRingtonePermission. grantResults can be
        // empty when the request is interrupted, hence the length check.
        switch (requestCode) {
            // Each request code maps a menu group to a sound type, with group 3 mapping to type 4
            // for alarms. A denial does nothing, and the pending fields are reset at the end in
            // every case.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list a saved playlist is reloaded when it is at most one day old, and
        // an expanded one that was never saved is expanded again.
        if (this.playlistExpandable) {
            AdManager.reload();
            final PlaylistStatus status = Audio567486_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears the flag.
        this.retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is saved only while a fetch is running, so onCreate can tell whether
        // to restart it.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the preferred player type each time the screen starts.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a binding exists or is already requested;
        // onServiceConnected then finishes the playlist handoff.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.evlalor.thebestofalanwalker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, so a null field
        // means it is free to register.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.evlalor.thebestofalanwalker.Audio567486.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes the controls at once from whatever service reference exists; the connection
        // callback refreshes them again when binding completes.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio567486_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again; with seekBar null a pending
        // progressUpdater run stops reposting.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        // -1 means no toolbar colour was found and the control background is left unchanged; the
        // foreground colour, which may also be -1, decides between theme and given colours in
        // applyToolbarColors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout that the base activity places when it sets up its content
        // view.
        this.setContentView(R.layout.audio_main);
    }
}
