/*
 * Shows one audio playlist as a scrolling list with music controls, and plays it through a bound
 * AudioService. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded or expanded by a playlist manager service that answers with local broadcasts handled in
 * PlaylistManagerReceiver. onStart binds the audio service and registers the broadcast receivers,
 * and onStop unbinds and unregisters them, so service and manager updates reach the screen only
 * between those calls. Commands go to the service as intents, and refreshPlaybackUi together with
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * the service state. Row context menus set a track as ringtone, notification or alarm sound after
 * permission checks, share it, show track info, or drive cache downloads through the cache service
 * or through intents when it is not connected.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio493521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so one value is shared by every instance of this screen.
     */
    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once through
     * AppInfo.getNameId, and the share actions use it for their fallback text.
     */
    int appNameId = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private int swatchColor;
    /**
     * Request code of a set-sound action waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing is waiting. It survives the storage permission
     * dialog and the system write-settings screen.
     */
    private int pendingRequest = -1;
    /**
     * Playlist position that goes with pendingRequest; -1 when nothing is waiting. Both fields are
     * set together and cleared together.
     */
    private int pendingItem = -1;
    /**
     * The playlist this screen shows. When the service already holds a playlist with the same
     * content, this field is switched to the service's own instance so both share one current
     * index.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colour for active icons and labels, ARGB with alpha 0xdf. applyColors replaces it from the
     * toolbar theme or from the swatch colour.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Colour for inactive indicators such as shuffle off or repeat off; applyColors derives it
     * from iconColor.
     */
    private int dimColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; the
     * audioService reference itself is not cleared when the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call, so onStart and playTrack never bind twice; onStop
     * unbinds only when it is true and then resets both flags.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Options menu item that hosts the refresh progress view; null before the menu is created and
     * whenever the refresh item is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate the context menu entries and their handlers; all start enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean playlistExpandable;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * When true, the first track is started once the playlist and the service are both available;
     * cleared after use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It takes priority over
     * autoPlayFirst and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcast;
    private boolean retaining;
    /**
     * Visibility the blink runnable applies on its next tick; the runnable flips it after each
     * tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved and
     * restored with the instance state and compared against the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * looper of the UI thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; setTrackInfo fills them and they are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible; cleared by the dialog's OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog should be running a
     * fetch, and it is saved so a fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching track info; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * Volatile so a value written on one thread is seen by the UI thread; isNewHtml compares a
     * stream URI with it before fetching metadata again.
     */
    volatile String lastBadHtml;
    private TrackInfoRequest trackInfoRequest;
    /**
     * Connection to the audio service; on connect it reconciles the service's playlist with this
     * screen's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; if get() yields null, the null
            // checks that follow skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws the controls first so they show the service state before the playlist
            // hand-over below.
            refreshPlaybackUi();

            // A service paused on this screen's playlist restarts the blinking time label,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist without
                // starting playback.
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // Same content: adopt the service's instance and give it to the adapter, so
                    // the list marks the track the service is on. A different playlist in the
                    // service is left alone.
                    if (playlist.isSame(playing)) {
                        playlist = playing;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }

                // Auto-play runs only once the service is connected; both requests are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are redrawn from the stored modes, which getPlaybackMode and getRepeatMode
            // read from preferences.
            updateShuffleIcon(getPlaybackMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; code that needs a live service still checks audioService for
            // null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the cache service reference for the context menu actions and the cache sync
            // task.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Points the cache service at its shared data file, then asks it to merge in and
            // delete this screen's own cache file.
            cacheService.setFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio493521_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears trackInfoRequest together with the connection flag.
            trackInfoRequest = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once per second. It reposts itself only while the
     * service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getCurrentPosition();
            // -1 means the position is unknown; the bar receives -1, which ProgressBar clamps to
            // 0, and the label shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the "listening to" share text for a track. Example: title "Song", artist "A", no
     * album, year "2015" gives "Song (A, 2015)"; a remote item adds a space and its URI. With no
     * title, only the URI is used, and with neither the text inside the string resource is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty; each present value after the first is joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Inside this branch the title is never empty, so a remote item always reads as
                // title, one space, then URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always formatted through the listening_to resource, even when the inner
        // text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once external storage may be written. Request codes map to
     * sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm); getSoundTypeName
     * knows only types 1, 2 and 4.
     */
    private void setItemAs(int request, int position) {
        pendingRequest = request;
        pendingItem = position;
        // Without storage permission the request and position stay in pendingRequest and
        // pendingItem until the answer comes back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the rationale dialog comes first; only its OK button goes
            // on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button asks for the permission. Negative or cancel
                        // drop the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The pending request number is the permission request code, so
                            // onRequestPermissionsResult can tell which sound type to set.
                            ActivityCompat.requestPermissions(Audio493521.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                            return;
                        }
                        pendingRequest = -1;
                        pendingItem = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingItem = -1;
                    }
                });
                return;
            }
            // First request, no rationale needed: ask straight away; the answer returns through
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Permission already granted: act now. Any other request number does nothing, and the
        // pending state is cleared either way.
        switch (request) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingItem = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON if it is no
     * older than maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.LOAD", null, this,
                Audio493521_PlaylistManager.class);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio493521_playlist.json");
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields. With a fetch result the title gets two line separators and the
     * stream's song title appended, for example "Radio" plus "Tune" shows "Radio", a blank line,
     * then "Tune", and the stream section lists status, listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void setTrackInfo(AudioItem item, FetchResult result) {
        String info;
        // FetchResult.empty() is compared by reference, so only that exact instance or null counts
        // as no stream data.
        if (result != null && result != FetchResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.currentUnique))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        // Artist, album and year are blanked here, so their dialog sections hide unless later set
        // another way.
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch: clears the task and pending item at once, then on the UI thread
     * swaps the progress dialog for the info dialog with its scroll position reset to the top.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog so it is built again for the
                    // next fetch.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on shows the shuffle icon in iconColor; sequential and any other mode show it in
     * dimColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback mode to this screen's playlist and to the service's playlist, stores it
     * under PLAYLIST_MODE and shows the optional message.
     */
    private void setPlaybackMode(Playlist.PlaybackMode mode, String message) {
        if (playlist != null) {
            playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = mode;
            // When both fields hold the same playlist instance it has already been shuffled above,
            // hasSameOrder is then true, and it is not shuffled a second time.
            if (mode == Playlist.PlaybackMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaybackMode sees the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat off shows the plain repeat icon dimmed, repeat one the repeat-one icon, and repeat
     * all the plain icon; any other value falls back to the dimmed plain icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, stores it under REPEAT_MODE and
     * shows the optional message; the same preference drives getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist; otherwise
     * play shows. Button views are looked up lazily and cached in their fields.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * cache service turns the name into a path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml still null,
     * every non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package; on return,
     * onActivityResult with request code 50 re-runs the pending action if the permission is now
     * held.
     */
    private void requestWriteSettings(int request, int position) {
        pendingRequest = request;
        pendingItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.evlalor.thebestofalanwalker"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingRequest = -1;
                pendingItem = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingItem = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist. If the service holds a
        // playlist, its state is copied over; a different instance must have the same content, or
        // the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.trace();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item matches what the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist by equality and then by URI; for example an item missing by
                    // equality but found by URI at index 2 selects index 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so it always gets the new one, with
            // its retry count reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the icon colour from the text colour of the toolbar theme; any other value is used
     * as is. dimColor is then derived from it through the same theme, and both are pushed to the
     * controls, with shuffle and repeat starting dimmed.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeRes));
            }
        } else {
            iconColor = color;
        }
        dimColor = iconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            dimColor = ThemeUtils.getDimColor(ThemeUtils.wrap(this, themeRes), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone for ringtones; the first failed check shows a toast and stops. Otherwise
     * SetRingtoneService does the work with the item, the playlist folder and the sound type.
     */
    private void setSound(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; a device whose phone type is none cannot take
                    // one.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist index is moved even when nothing else happens; playback starts only if the
     * adapter returns an item for the index and the service is connected. The play intent carries
     * the index, then the UI is refreshed, or a bind is made if the service is not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The play intent itself is used to bind; onServiceConnected then refreshes the
                // UI.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio");
        return sb.toString().toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found, so the text is saved and restored
     * anyway.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. A playlist holding only name, modes and id is given to the manager first as the loaded
     * one. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio493521_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio493521/playlist_910285_802633_493521";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackMode = getPlaybackMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio493521_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio493521_track_files);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio493521_track_titles);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio493521_track_descriptions);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio493521_track_types);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio493521_playlist.json");
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls to the row stored
     * by savePosition, then runs any pending auto-play. Needs the recycler, which onCreate sets.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio493521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another playlist. A service paused on this playlist or playing anything is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any auto-play request the method ends here and the flags stay as they
                // are.
                if (!autoPlayFirst) {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Settings file named after the shared audio activity, so shuffle and repeat choices are read
     * and written in one place; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.evlalor.thebestofalanwalker.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only when no
     * preferences object is returned; a stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSettings();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Fallbacks work as in getRepeatMode, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        SharedPreferences preferences = getSettings();
        Playlist.PlaybackMode mode;
        if (preferences != null) {
            mode = Playlist.PlaybackMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaybackMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackMode;
            }
            if (audioService != null) {
                return audioService.getPlaybackMode();
            }
            mode = Playlist.PlaybackMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences for refreshList; with a playlist it also stores the player state name and
     * current track.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist has the same content as this
     * screen's; most playback UI and broadcast handling depends on it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings permission checked
     * here; on older versions this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType returning PHONE_TYPE_NONE means the device has no telephony radio.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        // A missing telephony service counts as having a phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available the spinner shows now; otherwise the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request so a menu created later does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service. With a
     * service playing this playlist and prepared, the bar gets the duration and position and the
     * progress loop starts; otherwise the controls reset to a disabled, no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is known, or the status is the no_track text, so error
                    // messages stay visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only when the service is on this
                // playlist; programmatic setProgress calls from the loop and broadcasts just move
                // the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPause(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows are redrawn so none of them still shows a playing state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts, so the
     * manager has it when it runs.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.action.SAVE", null, this,
                Audio493521_PlaylistManager.class);
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio493521_playlist.json");
        Audio493521_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible after stopping, whatever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title and type reported to analytics for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio493521_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the screens that count as parents of this one, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parent checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. Once the permission is held, setItemAs runs
     * again and may still ask for storage permission; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItem != -1) {
                    setItemAs(pendingRequest, pendingItem);
                }
            } else {
                pendingRequest = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play and pause and stop need a connected service; previous
     * and next fall back to moving the local playlist index when the service is on another
     * playlist; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int vId = view.getId();
        Intent intent;

        if (vId == R.id.play) {
            if (audioService == null) return;
            // The service is given this screen's playlist before the play intent, so Play always
            // plays this list from its current index, or 0 with no playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
            // Logs a Play event under the Audio category for this screen.
            Analytics.logEvent("Audio", "Play", "Audio493521");
        } else if (vId == R.id.pause) {
            if (audioService == null) return;
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (vId == R.id.stop) {
            if (audioService == null) return;
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (vId == R.id.prev) {
            // When the service is on this playlist it moves the track; otherwise only the
            // highlighted row changes and nothing starts playing.
            if (isCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.next) {
            if (isCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the move came from the user and not from a track
                // ending.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.indicator_shuffle) {
            Playlist.PlaybackMode mode = getPlaybackMode();
            String message;
            if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                mode = Playlist.PlaybackMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
                setPlaybackMode(mode, message);
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
                setPlaybackMode(mode, message);
            }
        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            String message;
            // Each press advances one step in the cycle and shows a toast naming the new mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * Each context menu item carries the track position as its item id and the action as its group
     * id; onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6. Handled items return true, an
     * item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);
        Intent intent;
        int groupId = menuItem.getGroupId();
        AudioItem item;
        boolean match;

        switch (groupId) {
        case 1:
            if (!ringtoneEnabled) return true;
            // Setting a system sound needs write-settings access first; without it the request and
            // position wait until onActivityResult.
            if (canWriteSettings()) setItemAs(1, position);
            else requestWriteSettings(1, position);
            break;

        case 2:
            if (!notificationEnabled) return true;
            if (canWriteSettings()) setItemAs(2, position);
            else requestWriteSettings(2, position);
            break;

        case 3:
            if (!alarmEnabled) return true;
            if (canWriteSettings()) setItemAs(3, position);
            else requestWriteSettings(3, position);
            break;

        case 4:
            if (!shareEnabled) return true;
            intent = null;
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    String message = describeItem(selectedItem);
                    // Falls back to a message naming the app when the description is empty.
                    if (message.length() == 0) {
                        String appName = AppInfo.getName(this, appNameId);
                        message = getString(R.string.listening_to, appName);
                    }
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", message);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;

        // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts the
        // matching info fetch.
        case 6:
            if (playlist == null) return true;
            item = playlist.getItem(position);
            if (item != null) {
                item.type.isLiveStream();
                pendingTrackItem = item;
                showDialog(3);
            }
            break;

        // Download and then play: a PendingIntent to start AudioService on this track, carrying
        // the playlist id, manager prefix, title and a PendingIntent that reloads the playlist, is
        // given to the cache download with autoplay on. Live streams and non-cacheable items are
        // ignored.
        case 11:
            if (playlist == null) return true;
            item = playlist.getItem(position);
            if (item == null) return true;
            if (!item.isCacheable()) return true;
            if (item.type.isLiveStream()) return true;
            // Each PendingIntent gets a fresh request code from IdGenerator, so it is not matched
            // to and replaced by an earlier PendingIntent built from an equal intent.
            int requestCode = IdGenerator.next();

            String title_ =item.title;
            Intent playIntent_ = new Intent("com.evlalor.thebestofalanwalker.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", position);
            playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
                playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_ID", playlist.id);
            }
            String managerPrefix = Audio493521_PlaylistManager.getPrefix();
            playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
            if (title_ != null && !title_.isEmpty()) {
                playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.TITLE", title_);
            }
            Intent loadIntent_ = Audio493521_PlaylistManager.createLoadIntent(this, "Audio493521_playlist.json");
            PendingIntent loadServiceIntent_ = PendingIntent.getService(this, IdGenerator.next(),
                    loadIntent_, 0);
            playIntent_.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent_);
            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent_, 0);
            if (pi == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // A connected cache service is called directly; otherwise the same request goes out as
            // a DOWNLOAD intent with the play PendingIntent as extra.
            if (cacheService != null) {
                String fromUri = item.uri;
                boolean download = false;
                boolean autoPlay = true;
                cacheService.download(fromUri, download, autoPlay, pi);
            } else {
                Context context_ = getApplicationContext();
                intent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD", null, context_,
                        AudioCacheService.class);
                String fromUri_ = item.uri;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri_);
                boolean autoPlay_ = true;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", autoPlay_);
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT", pi);

                startService(intent);
            }
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio493521");
            break;

        // Download only, without autoplay; the same cacheable and non-live checks apply.
        case 12:
            if (playlist == null) return true;
            item = playlist.getItem(position);
            if (item == null) return true;
            if (!item.isCacheable()) return true;
            if (item.type.isLiveStream()) return true;
            if (cacheService != null) {
                String fromUri = item.uri;
                cacheService.downloadFile(fromUri);
            } else {
                Context context = getApplicationContext();
                intent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD", null, context,
                        AudioCacheService.class);
                String fromUri2 = item.uri;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri2);
                boolean autoPlay = false;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", autoPlay);
                startService(intent);
            }
            break;

        // Cancelling needs a connected cache service; there is no intent fallback here.
        case 13:
            if (playlist == null || cacheService == null) return true;
            item = playlist.getItem(position);
            if (item == null) return true;
            cacheService.cancelDownload(item.uri);
            break;

        // Both groups play the track from the row, as a plain row tap does.
        case 14:
        case 15:
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio493521");
            break;

        // Pause applies only to the row the service is currently on within this playlist; any
        // other row is ignored.
        case 16:
            if (audioService == null) return true;
            if (playlist == null) return true;
            match = playlist.isSame(audioService.getPlaylist());
            if (match && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            } else {
                return true;
            }

        // Stop follows the same rule as pause: only the service's current row on this playlist.
        case 17:
            if (audioService == null) return true;
            if (playlist == null) return true;
            match = playlist.isSame(audioService.getPlaylist());
            if (match && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return true;
            }
            break;

        // Rewind: the current track seeks to 0, and the cached progress for the track's URI is
        // reset when the cache service is connected. With a non-current track and no cache service
        // nothing changes and rows are not redrawn.
        case 18:
            if (audioService == null) return true;
            if (playlist == null) return true;
            match = playlist.isSame(audioService.getPlaylist());
            boolean rewound;

            if (match && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setPlayWhenReady(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                }

                rewound = true;
            } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);

                rewound = true;
            } else rewound = false;

            if (!rewound) return true;
            RecyclerView.Adapter adapter_ = recycler.getAdapter();
            if (adapter_ != null) {
                adapter_.notifyDataSetChanged();
            }
            break;

        // Deletes the cached copy through the cache service, or through a DELETE intent when it is
        // not connected.
        case 19:
            if (playlist == null) return true;
            item = playlist.getItem(position);
            if (item == null) return true;
            if (cacheService != null) {
                String fromUri = item.uri;
                cacheService.deleteCachedFile(fromUri);
            } else {
                Context context = getApplicationContext();
                intent = new Intent("com.evlalor.thebestofalanwalker.AudioCache.action.DELETE", null, context,
                        AudioCacheService.class);
                String fromUri2 = item.uri;
                intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", fromUri2);
                startService(intent);
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved dialog and refresh
     * state, then either starts a playlist load, builds the playlist from resources, or waits for
     * a load already running. Colours are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio493521_activity_title);
        // The controls are inflated into the stub only if it is still present in the layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        int layoutRes;
        View inflated;
        if (v != null) {
            layoutRes = R.layout.music_controls;
            v.setLayoutResource(layoutRes);
            // The inflated controls keep the root id from their own layout.
            v.setInflatedId(View.NO_ID);
            inflated = v.inflate();
            // Hides the stub when inflation returns no view.
            if (inflated == null) v.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);

        // The recycler must exist in the layout; later code calls it without null checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Keys here mirror onSaveInstanceState; a saved pending track item means an info fetch was
        // under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text so the controls show it before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new load starts; the running job's
        // broadcast updates the list.
        boolean loading = Audio493521_PlaylistManager.isLoadingOrExpanding(this);

        if (!loading) {
            // Whether the playlist can be expanded is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio493521_track_types, R.array.Audio493521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age passed to the load. A max age of 0 is passed instead
                // when restoring a track info dialog or a pending info request.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built from the resource arrays on the spot
                // and shown, with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio493521/playlist_910285_802633_493521";
                builder = builder.fromResources(this, R.array.Audio493521_track_files,
                        R.array.Audio493521_track_titles,
                        R.array.Audio493521_track_descriptions,
                        R.array.Audio493521_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackMode = getPlaybackMode();
                builder.repeatMode = getRepeatMode();

                builder.id = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio493521_track_types, R.array.Audio493521_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps the refresh spinner running until it finishes.
            boolean expanding = Audio493521_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshProgress();
            }
        }

        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayoutContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayoutContent);

        // Reads the current rotation from the default display.
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info is fetched. Each is created once, onPrepareDialog fills it before every show, and
     * removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == 2) {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (dialogId == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            int messageId = R.string.getting_track_info;
            String message = getString(messageId);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and drops the pending item, so it is
            // not restarted after recreation.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Inflates the options menu, pins share to the toolbar with its icon, and keeps the refresh
     * item only when the playlist is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuRes = R.menu.audio_list_options_menu;
        inflater.inflate(menuRes, menu);
        if (shareAsAction) {
            int itemId = R.id.share;
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                int shareShow = 2;
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(shareShow);
                if (item != null) {
                    int shareShow_ =2;
                    item.setShowAsAction(shareShow_);
                    int iconRes = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconRes);
                }
            }
        } else {
            int removeId = R.id.share;
            menu.removeItem(removeId);
        }
        if (needRefreshAction) {
            int refreshId = R.id.refresh;
            refreshItem = menu.findItem(refreshId);
            // Starts a spinner requested before the menu existed.
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshItem = null;
            int removeRefreshId= R.id.refresh;
            menu.removeItem(removeRefreshId);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference so later callbacks skip service work.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text and
     * remote URI, else from the playlist's current item, else from the app name; refresh saves the
     * scroll position and expands the playlist; the mode items set shuffle or repeat without a
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent msgIntent;
        int id = menuItem.getItemId();

        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            handled = true;

            String message_ = "";
            // The service is used only once prepared; a now-playing text equal to no_track is not
            // shared.
            if (audioService != null && audioService.isPrepared()) {
                String title_ = audioService.getNowPlayingText();
                if (title_ != null && title_.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!title_.equals(noTrack)) {
                        message_ = getString(R.string.listening_to, title_);
                    }
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (message_.length() > 0) {
                        message_ += " ";
                    }
                    message_ += current.uri;
                }
            } else if (playlist != null) {
                int idx = playlist.getCurrentIndex();
                if (idx != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    message_ = describeItem(item);
                }
            }
            String msgBody_ = message_.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, appNameId)) : message_;

            msgIntent = new Intent("android.intent.action.SEND");
            String type = "text/plain";
            msgIntent.setType(type);
            String extra = "android.intent.extra.TEXT";
            msgIntent.putExtra(extra, msgBody_);

            startActivity(msgIntent);
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so refreshList can scroll back after the expanded
            // list arrives.
            handled = true;
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio493521");
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.PlaybackMode mode_ = Playlist.PlaybackMode.SEQUENTIAL;
            String message_ = null;
            setPlaybackMode(mode_, message_);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.PlaybackMode mode_ = Playlist.PlaybackMode.SHUFFLE;
            String message_ = null;
            setPlaybackMode(mode_, message_);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat mode items take effect only when a playlist exists.
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode_ = Playlist.RepeatMode.OFF;
                String message_ = null;
                setRepeatMode(mode_, message_);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode_ = Playlist.RepeatMode.ONE_TRACK;
                String message_ = null;
                setRepeatMode(mode_, message_);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode_ = Playlist.RepeatMode.ALL_TRACKS;
                String message_ = null;
                setRepeatMode(mode_, message_);
            }
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(msgIntent);
            }
        }

        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(menuItem);
            if (parentHandled) return true;
            return false;
        } else return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Dialog 2 gets its title and shows each section only when its text is non-empty, hiding
     * heading, divider and text together otherwise. Dialog 3 starts the fetch for
     * pendingTrackItem, or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                int viewId = R.id.title_text;
                TextView tv = (TextView) trackInfoView.findViewById(viewId);
                String t;
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t = trackInfoTitle;
                    } else {
                        t = getString(R.string.track_has_no_title);
                    }
                    tv.setText(t);
                }

                View heading = null;
                View line = null;
                TextView textView = null;
                viewId = R.id.artist_heading;
                heading = trackInfoView.findViewById(viewId);
                viewId = R.id.artist_line;
                line = trackInfoView.findViewById(viewId);
                viewId = R.id.artist_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                String value_ = "";
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    value_ = trackInfoArtist;
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value_);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                viewId = R.id.album_heading;
                heading = trackInfoView.findViewById(viewId);
                viewId = R.id.album_line;
                line = trackInfoView.findViewById(viewId);
                viewId = R.id.album_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                value_ = "";
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    value_ = trackInfoAlbum;
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value_);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                viewId = R.id.year_heading;
                heading = trackInfoView.findViewById(viewId);
                viewId = R.id.year_line;
                line = trackInfoView.findViewById(viewId);
                viewId = R.id.year_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                value_ = "";
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    value_ = trackInfoYear;
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value_);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                viewId = R.id.shoutcast_heading;
                heading = trackInfoView.findViewById(viewId);
                viewId = R.id.shoutcast_line;
                line = trackInfoView.findViewById(viewId);
                viewId = R.id.shoutcast_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                value_ = "";
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    value_ = trackInfoShoutcast;
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value_);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                viewId = R.id.description_heading;
                heading = trackInfoView.findViewById(viewId);
                viewId = R.id.description_line;
                line = trackInfoView.findViewById(viewId);
                viewId = R.id.description_text;
                textView = (TextView) trackInfoView.findViewById(viewId);
                value_ = "";
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    value_ = trackInfoDescription;
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(value_);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        viewId = R.id.scrollview;
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(viewId);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            // Nothing to fetch, for example after the fetch finished before recreation; the dialog
            // is removed on a later loop pass, after preparation ends.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                // Live streams fetch stream metadata from the URI unless it equals lastBadHtml, in
                // which case the dialog opens with an empty result right away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        IFetchResultListener listener = new Audio493521_LoadCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    // For files, the listener opens the info dialog with an empty fetch result, so
                    // the dialog carries the item's title and description.
                    pendingTrackItem = item;
                    TrackMetadataListener listener = new TrackMetadataListener() {
                        @Override
                        public final void onMetadata(TrackMetadata metadata) {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;

                        // Asset path is the playlist folder plus "/" plus the item URI, for
                        // example folder "music" and "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the URI alone.
                        final String fileName = item.uri;
                        String folder_ = playlist.folder;
                        String fullPath_;
                        if (folder_ != null && !"".equals(folder_)) {
                            fullPath_ = folder_ + "/" + fileName;
                        } else {
                            fullPath_ = fileName;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(fullPath_);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are read by URI.
                        final StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; unknown repeat values fall back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.PlaybackMode mode = getPlaybackMode();
                id = mode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem curr = sub.findItem(id);
                if (curr != null) curr.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem curr = sub.findItem(id);
                if (curr != null) curr.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setItemAs and map to sound types 1, 2 and 4; other codes go
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // An empty result (the dialog was interrupted) sets nothing.
            // The pending request is cleared in every case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSound(pendingItem, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSound(pendingItem, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSound(pendingItem, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequest = -1;
        pendingItem = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: an EXPANDED manager status expands
     * again, and a SAVED status reloads the file if it is under a day old. Ads are reloaded in
     * this path too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) return;
        AdManager.reload();
        PlaylistStatus status = Audio493521_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's current scroll offset is read only
     * while the info dialog is showing, otherwise the last stored value stays.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            int id = R.id.scrollview;
            View sv = trackInfoView.findViewById(id);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action unless already bound or binding, registers
     * the three local receivers if not yet registered, then redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.evlalor.thebestofalanwalker.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver handles them.
            IntentFilter audioFilter = new IntentFilter("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evlalor.thebestofalanwalker.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String next = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistFilter.addAction(next);
            next = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistFilter.addAction(next);
            next = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistFilter.addAction(next);
            next = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.ERROR";
            playlistFilter.addAction(next);
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels cache
     * syncing, unbinds, unregisters all receivers, drops cached views and hides the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio493521_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags end false, so the next onStart binds again.
            bindRequested = serviceBound;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch colour other than -1 becomes the controls' background; showOver then sets the icon
     * colour, with -1 meaning the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int showOver) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) v.setBackgroundColor(this.swatchColor);
        }
        applyColors(showOver);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout to the superclass.
     */
    @Override
    protected void setContentView() {
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * A negative position is ignored; otherwise the tapped row plays and a Play event is logged.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio493521");
    }

    /**
     * Builds a row's context menu: group id is the action, item id the position, which
     * onContextItemSelected reads back. Track info comes only with a real item; ringtone also
     * needs a phone; the other entries follow their flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        int resId;
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            resId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(resId);
        }

        if (ringtoneEnabled && hasPhone()) {
            resId = R.string.audio_context_menu_ringtone;
            menu.add(1, position, 0, resId);
        }

        if (notificationEnabled) {
            resId = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, resId);
        }

        if (alarmEnabled) {
            resId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, position, 0, resId);
        }

        if (shareEnabled) {
            resId = R.string.audio_context_menu_share;
            menu.add(4, position, 0, resId);
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads and updates.
         */
        Audio493521 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkStatus.isAvailable();
                boolean wifiAvailable = NetworkStatus.isWifi();

                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding.
                    boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is in the service, AudioItem.empty() stands in for the
                    // current item in the comparison below.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;

                        String key = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);

                        if (activity.cacheService.isCached(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            if (item.downloaded) {
                                // A file marked downloaded stays cached only with a network and
                                // the file present; otherwise it is unmarked.
                                if (!(networkAvailable && activity.isCachedFileAvailable(item.path))) {
                                    activity.cacheService.setCached(key, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (networkAvailable && activity.isCachedFileAvailable(item.path)) {
                                    activity.cacheService.setCached(key, true);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState state = item.state;
                            // Queued items start downloading only on Wi-Fi and only when cacheable
                            // and not live.
                            if (wifiAvailable && state == CacheItem.CacheItemState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING
                                    || state == CacheItem.CacheItemState.STREAMING) && (!isPlaying || !isCurrent)) {
                                activity.cacheService.setState(key, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isPlaying && isCurrent) {
                            CacheItem.CacheItemState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) newState = CacheItem.CacheItemState.STREAMING;
                                else newState = CacheItem.CacheItemState.PLAYING;
                            } else {
                                // Neither playing nor paused: the current track's cache state is
                                // left unchanged.
                                if (!activity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheItemState.PAUSED;
                            }
                            activity.cacheService.setState(key, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded and DOWNLOADED checks run; playback
                    // states are not touched.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;

                        String key = track.uri;
                        if (activity.cacheService.isCached(key)) {
                            CacheItem item = activity.cacheService.getItem(key);
                            if (item.downloaded) {
                                if (networkAvailable && activity.isCachedFileAvailable(item.path)) continue;
                                activity.cacheService.setCached(key, false);
                            } else {
                                if (item.state != CacheItem.CacheItemState.DOWNLOADED) continue;
                                if (networkAvailable && activity.isCachedFileAvailable(item.path)) {
                                    activity.cacheService.setCached(key, true);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheItemState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for the raw AsyncTask result, which onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter_ = activity.recycler.getAdapter();
                if (adapter_ != null) adapter_.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentPlaylist = isCurrentPlaylist();
            if (!currentPlaylist) return;

            if ("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED".equals(action)) {
                String extra = "com.evlalor.thebestofalanwalker.extra.STATE";
                String stateStr = intent.getStringExtra(extra);
                String playerExtra = "com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE";
                intent.getIntExtra(playerExtra, 0);
                // valueOf throws if the state extra is null or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                // Stopped resets the bar and time, shows play, stops blinking, and blanks the
                // title unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    String time = "0:00";
                    setCurrentTime(time);
                    updatePlayPause(false);
                    stopBlink();
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the new title and pause button and resets the time to 0:00.
                case Preparing:
                    String title = null;
                    if (audioService != null) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String startTime = "0:00";
                    updatePlayPause(true);
                    stopBlink();
                    int position = 0;
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                    }
                    setCurrentTime(startTime);
                    break;

                // Playing runs a full refresh, which also restarts the one-second progress loop.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPause(true);
                    stopBlink();
                    break;

                // Paused shows play and starts the time label blinking.
                case Paused:
                    updatePlayPause(false);
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                    break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String extra = "com.evlalor.thebestofalanwalker.extra.SEEK_POSITION";
                    int position = intent.getIntExtra(extra, 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormat.format(position);
                    setCurrentTime(timeStr);
                }

            } else if ("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = "com.evlalor.thebestofalanwalker.extra.NOW_PLAYING_TEXT";
                String nowPlaying = intent.getStringExtra(extra);
                // An empty or missing text shows no_track. When the service is stopped and the
                // title shows something else, the new text is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null) {
                        String stopText = getString(R.string.no_track);
                        if (!statusText.equals(stopText)) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evlalor.thebestofalanwalker.broadcast.ERROR".equals(action)) {
                String extra = "com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE";
                String errorMsg = intent.getStringExtra(extra);
                // An error message replaces the title; a missing message leaves it.
                if (errorMsg != null) setTrackTitle(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isError is only checked when the action is not RINGTONE_SET.
            String action = intent.getAction();
            String ringStr = "com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET";
            String errorStr = "com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR";
            boolean isRingtoneSet = false;
            boolean isError = false;

            isRingtoneSet = ringStr.equals(action);
            if (!isRingtoneSet) {
                isError = errorStr.equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the shown one, a
     * failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String expandedStr = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            String loadedStr = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String notLoadedStr = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            String savedStr = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.PLAYLIST_SAVED";
            String errorStr = "com.evlalor.thebestofalanwalker.Audio493521.PlaylistManager.broadcast.ERROR";
            PlaylistStatus status = null;

            if (loadedStr.equals(action)) {
                // && binds tighter than ||: wasPlaying is true when the service exists and either
                // has no playlist or one with the same content as the old playlist. For example, a
                // service holding another list gives false, so the new playlist is not forced on
                // it.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode pbMode = getPlaybackMode();
                Playlist loaded = Audio493521_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded playlist takes the stored modes, not those saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = pbMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back so the saved file reflects it.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on the new playlist restarts the blinking time label.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if (notLoadedStr.equals(action)) {
                // No saved playlist could be loaded, so one is built from resources.
                expandPlaylist();
            } else if (expandedStr.equals(action)) {
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode pbMode = getPlaybackMode();
                Playlist loaded = Audio493521_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = pbMode;

                    syncPlaylistWithService(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaybackMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            } else {
                boolean saved = savedStr.equals(action);
                if (saved) {
                } else if (errorStr.equals(action)) {
                    String extra = "com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS";
                    String statusName = intent.getStringExtra(extra);
                    if (statusName != null) {
                        // valueOf throws if the status extra names no status.
                        status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                        }
                    }
                }
            }
        }
    }
}
