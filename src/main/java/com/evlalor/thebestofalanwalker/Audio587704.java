/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, drives playback by
 * sending action intents to a bound AudioService, and mirrors the service's state from local
 * broadcasts on the seek bar, time labels, title line and play/pause buttons. The playlist is
 * either built inline from resource arrays or loaded and expanded in the background by
 * Audio587704_PlaylistManager, which hands results back through a static current-playlist slot and
 * broadcasts. The playlist and audioService fields are shared by many paths, and many actions
 * first check isPlayingThisPlaylist, meaning the service holds the same playlist as this screen.
 * onCreate builds or requests the playlist, onStart binds the service and registers receivers,
 * onServiceConnected reconciles the two playlists, and onStop saves, unbinds and unregisters;
 * context-menu entries add a track-info dialog, system-sound setting behind permission prompts,
 * and download-cache actions.
 */
package com.evlalor.thebestofalanwalker;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio587704 extends AndromoActivity
        implements
            View.OnClickListener
            ,PlaylistAdapter.TrackClickListener
            ,PlaylistAdapter.TrackContextMenuListener
        {

    /**
     * Entry point for a tap on a playlist row, called by PlaylistAdapter through the
     * TrackClickListener interface. Playback goes through playTrackAt, which moves the playlist
     * cursor and sends the play action to the service, and a play event is then logged under the
     * fixed labels shown.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        // A negative index is dropped here. Any non-negative index is passed on, and playTrackAt
        // then returns without playing when the adapter has no item at that position.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio587704");
    } // FUNC




    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * a Groups constant as its group id, which is exactly what onContextItemSelected decodes, so
     * the two methods must change together. An invalid index or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);

        // The track-info entry is offered only when the item exists; otherwise the header falls
        // back to a generic title and only the sound and share entries can appear.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Groups.TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Ringtone also needs a phone radio, because setAsRingtoneType refuses TYPE_RINGTONE where
        // hasTelephony is false. Notification, alarm and share depend only on their flags, and all
        // four flags are checked again when an entry is selected.
        if (ringtoneAllowed) {
            if(hasTelephony())
                menu.add(Groups.RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
            menu.add(Groups.NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(Groups.ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(Groups.SHARE, trackIndex, 0, R.string.audio_context_menu_share);
    } // FUNC



    //
    //  Constants
    //

    // request codes
    final int REQUEST_CODE_NOT_SET = -1;
    /**
     * Codes 1 to 3 go out with the storage permission request and come back in
     * onRequestPermissionsResult, while 50 is used with startActivityForResult for the
     * write-settings screen and comes back in onActivityResult. pendingRequestCode holds one of 1
     * to 3 or REQUEST_CODE_NOT_SET, so the two ranges must not overlap.
     */
    final int WRITE_FOR_RINGTONE = 1;
    final int WRITE_FOR_NOTIFICATION = 2;
    final int WRITE_FOR_ALARM = 3;
    final int WRITE_SETTINGS = 50;

    // context menu groups
    static class Groups {
        /**
         * Group ids tag each context-menu entry by action. onContextItemSelected switches on the
         * group id and reads the item id as the track index, so these values must stay distinct
         * from each other and from the numeric group cases 11 to 19 handled there.
         */
        final static int RINGTONE = 1;
        final static int NOTIFICATION_SOUND = 2;
        final static int ALARM_SOUND = 3;
        final static int SHARE = 4;
        final static int TRACK_INFO = 6;
    } // END CLASS

    // dialog IDs
    final int DLG_TRACK_INFO = 2;
    /**
     * Ids for the framework's managed dialogs: showDialog creates each one through onCreateDialog
     * and runs onPrepareDialog on every show, and removeDialog discards it so the next show builds
     * it again.
     */
    final int DLG_GETTING_TRACK_INFO = 3;

    // analytic keys
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string resource doubles as the analytics title, so renaming the
        // screen also renames its analytics label.
        return getString(R.string.Audio587704_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean enabledByDefault = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable passes the
     * current activity and a fixed style name to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    } // FUNC

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }





    //region DATA
    //
    // Data
    //

    int appNameId = -1;

    // save state for user needing to give grant permission
    private int pendingRequestCode = REQUEST_CODE_NOT_SET;
    /**
     * The pending pair remembers which sound type and track a permission prompt was for, because
     * the answer arrives later in onRequestPermissionsResult or onActivityResult. Both are set
     * together before any prompt and reset to -1 on cancel, denial or completion; -1 in either
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    // broadcast receive stuff
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop cycle never registers the same receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // broadcast helper
    private LocalBroadcastManager broadcastManager;

    // bound audio player service
    private AudioService audioService;

    // audio cache service
    private AudioCacheService cacheService;

    // and of course, a handler
    private final Handler handler = new Handler();

    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. bindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still on its way, and onStop unbinds whenever it is set,
     * connected or not.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: onCreateTrackContextMenu uses them to decide which
     * entries to add, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon; when
     * false, share is removed from the menu altogether.
     */
    private boolean shareOnToolbar = true;

    /**
     * Cached views filled lazily by the get...TextView helpers. onStop and playTrackAt clear
     * trackTitleView so the next lookup runs findViewById again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by blinkHandler after every toggle, so successive runs alternate visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // color for icons
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors are recomputed by applyThemeColors. activeColor tints the playback controls and
     * enabled indicators; inactiveColor tints shuffle and repeat while they are off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;

    // last display rotation
    private int lastRotation = -1;

    // current track, if user needs us to auto-play it after we finish things
    private int autoPlayTrack = -1;


    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat changes replaces
     * the text in place instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Null until the static playlist is built in onCreate or a loaded or expanded playlist arrives
     * through PlaylistManagerReceiver. onServiceConnected may replace it with the service's own
     * object when the two are the same playlist, after which this field and the service hold one
     * instance.
     */
    private Playlist playlist;
    //endregion

    //region Status Update Stuff
    //
    // Status Update Stuff
    //
    private String statusText;

    // currently viewing track info
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog. They are written by showTrackInfo or
     * PendingTrackInfoItem.onCompleted, read by onPrepareDialog, and saved and restored by key so
     * the dialog can be rebuilt after a rotation; an empty or null field hides its section.
     */
    int trackInfoScrollY;   // scroll state for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set to the item before DLG_GETTING_TRACK_INFO is shown, and onPrepareDialog reads it to
     * start the fetch. It is cleared when a result arrives, when the progress dialog is cancelled
     * and in onDestroy, and it is saved in the bundle so a fetch in flight during a rotation is
     * started again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task currently running, if any; the progress dialog's cancel listener and
     * onDestroy cancel it through this reference.
     */
    InfoTask currentTask;

    // stream uri for which no new track info is fetched
    volatile String lastBadHtml;
    //endregion

    // we can auto expand a playlist
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks refreshPlaylistView or onServiceConnected to start track 0 once both
     * playlist and service are present. onCreate resets it to false, and it is cleared again after
     * use.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework retains a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainedConfig;

    // list showing the playlist
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistView
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // refresh action
    private MenuItem refreshMenuItem;
    /**
     * progressWanted remembers that the refresh spinner should appear although the menu item does
     * not exist yet; onCreateOptionsMenu turns the spinner on once the item is found. It is saved
     * across rotation under StartProgressWhenActionReady.
     */
    private boolean progressWanted;
    /**
     * needRefreshAction keeps the refresh item in the options menu; it is true only for expandable
     * playlists, since only those can be reloaded.
     */
    private boolean needRefreshAction;

    // audio cache stuff
    private CacheSyncTask cacheSyncTask;
    private TrackInfoRequest pendingCacheItem;
    private boolean cacheBound;

    //region Dialog Creators
    //
    // Dialog Creators
    //
    private void showConfirmDialog
            (
                    String what,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener
            )
    {
        // Both buttons share one click listener, which tells them apart by its which argument, and
        // back or outside taps reach the cancel listener. The callers rely on this to clear their
        // pending request state on every path except an accepted prompt.
        android.support.v7.app.AlertDialog.Builder
                builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(what)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // FUNC
    //endregion

    //region UI Helpers
    //
    // UI Helpers
    //
    private TextView getCurrentTimeTextView() {
        // Looked up only on first use; if the layout has no such view the field stays null, and
        // every caller checks for that.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById
                    (R.id.time_current);
        return currentTimeView;
    } // FUNC

    private void setCurrentTimeText(String label) {
        TextView tv = getCurrentTimeTextView();
        if (tv != null)
            tv.setText(label);
    } // FUNC

    private TextView getTrackTitleTextView() {
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        return trackTitleView;
    } // FUNC

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because updateSeekBarState and the
        // broadcast handlers compare it with the no_track string and onSaveInstanceState keeps it
        // across a rotation.
        statusText = title;
        TextView tv = getTrackTitleTextView();

        if (tv != null)
            tv.setText(title);
    } // FUNC

    private TextView getTotalTimeTextView() {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        return totalTimeView;
    } // FUNC

    private void setTotalTimeText(String label) {
        TextView tv = getTotalTimeTextView();
        if (tv != null)
            tv.setText(label);
    } // FUNC

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when asked for and the
     * service holds this screen's playlist; for example, if another screen's playlist is playing,
     * showPause true still leaves play visible here.
     */
    private void updatePlayPauseButtons
            (boolean showPause)
    {
        // only if the correct current playlist is showing
        showPause =
                showPause &&
                        isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        } // if

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        } // if
    } // FUNC

    private SeekBar seekBar;
    /**
     * The runnable that BlinkHandler repeats while playback is paused: each run applies the
     * current blinkVisible, so the elapsed-time label appears and disappears in turns. It reads
     * only the cached field, so it does nothing before currentTimeView has been looked up.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            TextView tv = currentTimeView;
            if (tv != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                tv.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            } // if
        } // run

    });

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service holds this playlist the controls show live values; otherwise everything is zeroed,
     * the title shows no_track and the list is redrawn. The seek bar is looked up on every call
     * because onStop clears the cached one.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;


        // if we are on the right track, show those details
        if(audioService != null && (isPlayingThisPlaylist())) {

            seekBar.setEnabled(true);

            // Duration and position are asked for only once the service reports prepared; before
            // that the bar stays enabled at zero.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when there is none yet or it is the
                // placeholder, so a title set by a now-playing broadcast is kept. playTrackAt
                // nulls trackTitleView to force this refresh after a new track starts.
                if (trackTitleView == null ||    statusText==null ||  statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService
                            .getNowPlayingText());

                String timeLabel;
                int pos = audioService.getCurrentPosition();

                // A position of -1 means the service has none: the bar sits at 0 and the label
                // reads 0:00. The duration below follows the same -1 rule.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeLabel = TimeFormat.format(pos);
                }
                else {
                    seekBar.setProgress(0);
                    timeLabel = "0:00";
                }

                setCurrentTimeText(timeLabel);

                pos = audioService.getDuration();
                timeLabel = "0:00";

                if (pos != -1)
                    timeLabel = TimeFormat.format(pos);

                setTotalTimeText(timeLabel);
                // While playing, progressUpdater is posted one second out and keeps re-posting
                // itself until playback stops or the service is gone.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } // if
            else
                seekBar.setProgress(0);

            // The listener is attached on every call. Only changes made by the user seek the
            // service, and only while this playlist is the one playing; otherwise a drag just
            // moves the time label.
            seekBar.setOnSeekBarChangeListener
                    (new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormat.format(progress));

                            } // if
                        } // onProgressChanged
                    }); // new OnSeekBarChangeListener


                    // Passing the service's playing flag lets updatePlayPauseButtons apply the
                    // same-playlist check again.
                    updatePlayPauseButtons(audioService.isPlaying());
        } // if audio service
        else {
            // Reached when no service is bound or it holds another playlist: controls are disabled
            // and zeroed, blinking stops, and the list is redrawn so no row keeps a now-playing
            // mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();

        } // else
    } // FUNC

    /**
     * The view is forced visible after stopping so that it never stays hidden while not paused,
     * whatever the last toggle left behind.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } // if
    } // FUNC

    /**
     * Null or empty messages are ignored. The Toast is created on first use with empty text and
     * reused after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        } // if
    } // FUNC

    /**
     * Self-scheduling tick for the seek bar and elapsed-time label. It posts itself again only
     * while the service is playing, so one pause or stop ends the chain and updateSeekBarState
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                String timeLabel;

                if (pos != -1) {
                    timeLabel = TimeFormat.format(pos);
                }
                else {
                    timeLabel = "0:00";
                }

                seekBar.setProgress(pos);
                setCurrentTimeText(timeLabel);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } // if
        } // run
    }; // progressUpdater

    /**
     * Sets activeColor and inactiveColor, then tints the controls. A primaryColor of -1 means no
     * color was supplied: the text color of the toolbar theme is used if that attribute resolves,
     * and otherwise activeColor keeps its previous value. inactiveColor is a dimmed form of
     * activeColor when the theme resolves and the same color otherwise.
     */
    private void applyThemeColors
            (
                    int primaryColor
            )
    {
        // the color comes from the toolbar theme when none is given
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId
                    (this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor
                        (ThemeUtils.wrap(this, themeRes));
                activeColor = primaryColor;
            } // if
        } // if
        else
            activeColor = primaryColor;

        // Starting from activeColor means that without a toolbar theme both states share one
        // color, and only the drawables tell the shuffle and repeat states apart.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveResourceId
                (this, R.attr.toolbar_theme);

        if (themeRes != 0)
            inactiveColor = ThemeUtils.getDimColor
                    (ThemeUtils.wrap(this, themeRes), activeColor);

        // Playback buttons and the title and time text take activeColor; shuffle and repeat start
        // in inactiveColor, and updateShuffleIcon and updateRepeatIcon recolor them for the real
        // modes once the service connects.
        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(activeColor,   PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(activeColor,   PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(activeColor,   PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(activeColor,   PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(inactiveColor,   PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(activeColor);

    } // FUNC
    //endregion

    //region Lifecycle Overrides
    //
    // Lifecycle Overrides
    //

    @Override
    public void onCreate
        (Bundle savedInstanceState)
    {
        // The base class must run first; the broadcast manager is fetched next because onStart
        // uses it to register the receivers.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587704_activity_title);

        // The controls are inflated into the stub. setInflatedId(View.NO_ID) makes the inflated
        // root keep the id from its own layout, and the stub is hidden when inflation yields
        // nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);

            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        } // if


        // All control buttons report to this activity's onClick, which dispatches on the view id;
        // buttons missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);

        if (ibPrev != null)
            ibPrev.setOnClickListener(this);

        ImageButton ibNext = (ImageButton) findViewById(R.id.next);

        if (ibNext != null)
            ibNext.setOnClickListener(this);


        ImageButton ib = (ImageButton) findViewById
                (R.id.indicator_shuffle);

        if (ib != null)
            ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.indicator_repeat);

        if (ib != null)
            ib.setOnClickListener(this);

        // The layout must contain the recycler: it is used without a null check here and in
        // several later methods. Fixed size tells RecyclerView that adapter changes do not alter
        // the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once per instance and used as the fallback share text when a share has no track
        // details.
        if (appNameId == -1)
            appNameId = AppInfo.getNameId
                    (this);

        boolean gettingTrackInfo = false;
        Bundle b;

        // Restores the state written in onSaveInstanceState, so the keys must match there. A
        // restored pending item marks a fetch interrupted by the restart and later chooses a zero
        // maximum age for the playlist load.
        if (savedInstanceState != null) {
            b = savedInstanceState;

            showingTrackInfo = b.getBoolean
                    ("ShowingTrackInfo");
            lastBadHtml = b.getString
                    ("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) b.getParcelable
                    ("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = b.getString
                    ("TrackInfoTitle");
            trackInfoAlbum = b.getString
                    ("TrackInfoAlbum");
            trackInfoArtist = b.getString
                    ("TrackInfoArtist");
            trackInfoYear = b.getString
                    ("TrackInfoYear");
            trackInfoShoutcast = b.getString
                    ("TrackInfoShoutcast");
            trackInfoDescription = b.getString
                    ("TrackInfoDescription");
            trackInfoScrollY = b.getInt
                    ("TrackInfoScrollY", 0);

            statusText = b.getString("StatusText");

            // The restored title is pushed into the view straight away, before any service state
            // is known.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWanted = b.getBoolean
                    ("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean
                    ("NeedRefreshAction");
            playlistExpandable = b.getBoolean
                    ("PlaylistIsExpandable");
        } // if

        // track to auto-play, passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here, so of the intent's requests only an explicit
        // AutoPlayTrack extra starts playback.
        autoPlayPending = false;

        // an expandable playlist is loaded in the background,
        // otherwise we create the static playlist inline from
        // the resources
        if(!Audio587704_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only while the playlist manager is idle does this screen decide how to get its
            // playlist: an expandable one is requested from a saved file in the background, and a
            // fixed one is built right here from the resource arrays. While the manager is already
            // loading or expanding, the playlist stays null and arrives later through
            // PlaylistManagerReceiver.
            playlistExpandable =
                    Playlist.isExpandable
                            (
                                    this,
                                    R.array.Audio587704_track_types,
                                    R.array.Audio587704_track_files
                            );

            // Expandable playlists get the refresh action and a background load, and the outcome
            // of that load is handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                // can only refresh if it's expandable
                needRefreshAction = true;

                // One day is the maximum age of a saved playlist. A maximum age of 0 is passed
                // instead while track info is shown or being fetched.
                startPlaylistLoad
                    (
                        (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L
                    );
            } // if
            else {
                // create static list from the resources
                Playlist.PlaylistBuilder
                        builder =  new Playlist.PlaylistBuilder(this);

                // The same name literal is used in expandPlaylist and as the asset-folder fallback
                // in onPrepareDialog, so all three must stay identical.
                builder.name = "Audio587704/playlist_910285_802633_587704";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources
                                (
                                        this,
                                        R.array.Audio587704_track_files,
                                        R.array.Audio587704_track_titles,
                                        R.array.Audio587704_track_descriptions,
                                        R.array.Audio587704_track_types
                                );

                // The stored shuffle and repeat modes apply from the start, and the id is the
                // activity's class name, the same id expandPlaylist gives its playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // A static playlist has no broadcast to wait for, so the adapter is attached here;
                // autoplay still needs the service to connect.
                refreshPlaylistView();
            } // else
        } // if
        else {
            // A fresh start during a background load recomputes the flags from the resources;
            // after a restart they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable
                                (
                                        this,
                                        R.array.Audio587704_track_types,
                                        R.array.Audio587704_track_files
                                );

                needRefreshAction = playlistExpandable;
            } // if

            // If an expansion is running the refresh spinner is requested; showRefreshItem stores
            // the request in progressWanted when the menu item is not created yet.
            if (Audio587704_PlaylistManager.isExpanding(this))
                showRefreshItem();
        } // else


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner
                (
                        this,
                        (LinearLayout) findViewById(R.id.contentAdLayout)
                );

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the swatch's contrast color.
        applyThemeColors(-1);
    } // FUNC



    @Override
    protected Dialog onCreateDialog
        (int id)
    {
        // Called by the framework once per id until removeDialog is used; the content is filled
        // later by onPrepareDialog, which runs on every show.
        Dialog result = null;

        switch (id) {
            case DLG_TRACK_INFO: {

                LayoutInflater     li = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView     = li.inflate
                        (
                                R.layout.audio_track_info,
                                null
                        );

                android.support.v7.app.AlertDialog.Builder
                    builder = new android.support.v7.app.AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                result = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            } // onClick
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } // onCancel
                        })
                        .create();
            } // case
            break;

            case DLG_GETTING_TRACK_INFO: {
                // An indeterminate spinner with no buttons; it closes through removeDialog once
                // the fetch reports back, or through the back key, which runs the cancel listener.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task, forgets the pending item and discards the dialog, so
                // the next request builds a fresh one. Nothing happens here when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // if we cancel, then we are no
                        // longer looking to show track info
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        } // if
                    } // onCancel
                });

                result = progressDialog;
            } // case
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        } // switch

        return result;
    } // FUNC

    @Override
    protected void onPrepareDialog
        (int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            // Fills the info dialog each time it is shown, but only while showingTrackInfo is
            // true. The title always shows, falling back to track_has_no_title; every other
            // section shows its heading, divider and text only for a non-empty value and is set
            // GONE otherwise, so an empty artist leaves no gap.
            case DLG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv =
                            (TextView) trackInfoView.findViewById
                                    (R.id.title_text);

                    if (tv != null)
                        tv.setText
                        (
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                        );

                    // Artist
                    View    section;
                    View    line;

                    section =
                            trackInfoView.findViewById
                                    (R.id.artist_heading);
                    line =
                            trackInfoView.findViewById
                                    (R.id.artist_line);
                    tv =
                            (TextView) trackInfoView.findViewById
                                    (R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        } // if
                    } // if
                    else {
                        if (section != null)
                            section.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } // else

                    // Album
                    section =
                            trackInfoView.findViewById
                                (R.id.album_heading);
                    line =
                            trackInfoView.findViewById
                                    (R.id.album_line);
                    tv =
                            (TextView) trackInfoView.findViewById
                                    (R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        } // if
                    } // if
                    else {
                        if (section != null)
                            section.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } // else

                    // Year
                    section =
                            trackInfoView.findViewById
                                (R.id.year_heading);
                    line =
                            trackInfoView.findViewById
                                (R.id.year_line);
                    tv =
                            (TextView) trackInfoView.findViewById
                                (R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        } // if
                    } // if
                    else {
                        if (section != null)
                            section.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } // else

                    // Shoutcast

                    section =
                            trackInfoView.findViewById
                                (R.id.shoutcast_heading);

                    line =
                            trackInfoView.findViewById
                                (R.id.shoutcast_line);

                    tv =
                            (TextView) trackInfoView.findViewById
                                (R.id.shoutcast_text);

                    // The stream-status section is filled for live streams: showTrackInfo sets it
                    // to the multi-line status text, while tag results set it to an empty string,
                    // which hides it.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        } // if
                    } // if
                    else {
                        if (section != null)
                            section.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } // else

                    // Description

                    section =
                            trackInfoView.findViewById
                                (R.id.description_heading);

                    line   =   trackInfoView.findViewById
                                (R.id.description_line);

                    tv  =
                            (TextView) trackInfoView.findViewById
                                (R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is restored after layout by posting to the view;
                            // trackInfoScrollY is 0 for a new result and the saved offset after a
                            // rotation.
                            final ScrollView   scroll =
                                    (ScrollView) trackInfoView.findViewById
                                        (R.id.scrollview);

                            if(scroll!=null){
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            } // if
                        } // if
                    } // if
                    else {
                        if (section != null)
                            section.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } // else
                } // if

            } // case
            break;

            // Runs every time the progress dialog is shown and starts the fetch for
            // pendingTrackInfoItem. Live streams fetch stream status with MetadataFetchTask unless
            // isNewStatus says the uri needs none, in which case the empty result is shown at
            // once; other items read tags with AssetMetadataTask from an opened asset or
            // StreamMetadataTask from the uri.
            case DLG_GETTING_TRACK_INFO: {
                // if we have a currently pending track info item then we are
                // fetching information
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if(isNewStatus(item.uri)) {
                            pendingTrackInfoItem = item;
                            // Audio587704_LoadCallback receives the stream status for this item;
                            // the tag tasks report to PendingTrackInfoItem instead.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio587704_LoadCallback(this, item));
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } // if
                        else
                            showTrackInfo(item, FetchResult.empty());
                    } // if
                    else {
                        // launch the task
                        pendingTrackInfoItem = item;
                        PendingTrackInfoItem
                            listener = new PendingTrackInfoItem(item);

                        // Asset paths are prefixed with the playlist folder when one is set. For
                        // example, folder "music" with uri "a.mp3" opens "music/a.mp3". Before the
                        // playlist is back (a rotation during the fetch), the screen's folder is used.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            currentTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio587704/playlist_910285_802633_587704";
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + item.uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } // try
                            catch (IOException ex) {
                                // If the asset cannot be opened, no task runs: the pending state
                                // is cleared and the dialog opens with only the item's own title
                                // and description.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, FetchResult.empty());
                                        }
                                    });
                                } // if
                            } // catch
                        } // if
                        else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } // else
                    } // else
                } // if
                else {
                    // post to handler so that any currently running handler can complete
                    if (handler != null) {
                        // With nothing pending there is nothing to fetch, so the spinner is
                        // dismissed instead of being left open.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog
                                        (DLG_GETTING_TRACK_INFO);
                            } // run
                        }); // post
                    } // if handler
                } // else


            } // case
            break;

            default:
                break;
        } // switch
    } // FUNC

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner into the same container used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner
                (
                        this,
                        (LinearLayout) findViewById(R.id.contentAdLayout)
                );
    } // FUNC

    @Override
    protected void onDestroy() {
        // Any running fetch is cancelled, and the pending item and service reference are dropped
        // before the base class finishes destroying the activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        } // if

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // FUNC

    @Override
    public boolean onCreateOptionsMenu
        (Menu menu)
    {
        MenuInflater    inflater            = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnToolbar set, share is forced onto the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if (shareOnToolbar) {
            MenuItem mi = menu.findItem(R.id.share);

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                } // if

            } // if
        } // if
        // take it off the menus
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // showRefreshItem and hideRefreshItem can swap the spinner layout in and out, and a
        // spinner requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWanted)
                showRefreshItem();
        } // if
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // else

        return super.onCreateOptionsMenu
                (inflater, menu, true);
    } // FUNC


    /**
     * Restores the plain refresh icon and drops any spinner request made before the menu existed.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressWanted = false;
    } // FUNC

    /**
     * With the item present, the spinner layout replaces its icon at once; without it,
     * progressWanted asks onCreateOptionsMenu to do this later. For example, when onCreate finds
     * an expansion running, progressWanted is set and the spinner appears once the menu is
     * inflated.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWanted = false;
        } // if
        else
            progressWanted = true;
    } // FUNC

    @Override
    public boolean onOptionsItemSelected
        (MenuItem item)
    {
        // handled false sends the item on to the base class as well. The shuffle cases always do
        // so after applying the mode, and the repeat cases only when there is no playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast, whatever is playing.
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                        .show();
                break;

            case R.id.share: {

                // Share text comes from the service when it has a prepared track: listening_to
                // with the now-playing title unless that is empty or the placeholder, then a space
                // and the uri for a remote item. For example, title T with remote uri U gives
                // listening_to of T, a space, then U. Otherwise the playlist's current item is
                // formatted by buildNowPlayingText, and empty text falls back to listening_to with
                // the app name.
                String          nowPlaying = "";

                if (audioService != null &&
                    audioService.isPrepared())
                {
                    String trackTitle =
                            audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            (trackTitle.length() > 0) &&
                            (!trackTitle
                                    .equals(getString(R.string.no_track)))) {
                        nowPlaying = getString
                                (R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService
                            .getCurrentItem();

                    if (currentItem != null &&
                        currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    } // if
                } // if
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = buildNowPlayingText
                                (playlist.getCurrentItem());
                } // else


                if (nowPlaying.length() == 0)
                    nowPlaying = getString
                            (R.string.listening_to,
                                    AppInfo.getName
                                            (this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra
                        (
                                Intent.EXTRA_TEXT,
                                nowPlaying
                        );
                startActivity(intent);
            }
            break;

            case R.id.refresh:
                // The list position is saved before the playlist is replaced by the expanded one,
                // so refreshPlaylistView can scroll back to the same row afterwards.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio587704");
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode
                            (
                                    Playlist.RepeatMode.OFF,
                                    null
                            );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode
                        (
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                        );
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode
                        (
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                        );
                else
                    handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action, as the stop button does.
                    Intent intent = new Intent
                            (
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                    startService(intent);
                } // if
            }
            break;

            default:
                handled = false;
                break;
        } // switch

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;

    } // FUNC

    @Override
    public boolean onPrepareOptionsMenu
        (Menu menu)
    {

        MenuItem    mi;
        SubMenu     sm;

        // Marks the checked entry in each submenu from the stored modes, read afresh from
        // preferences each time the menu is about to show.
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem subMenu =
                        sm.findItem
                            (
                                getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off :
                                    R.id.shuffle_mode_on
                            );
                if (subMenu != null)
                    subMenu.setChecked(true);
            } // if
        } // if

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuID = R.id.repeat_mode_off;

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                } // switch

                MenuItem subMenu = sm.findItem(subMenuID);
                if (subMenu != null)
                    subMenu.setChecked(true);
            } // if
        } // if

        return super.onPrepareOptionsMenu(menu);
    } // FUNC


    //endregion

    //region Import/Export
    //
    // Import/Export
    //
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file under PLAYLIST_MODE and
        // REPEAT_MODE; the list position and player state go to the activity's own getPreferences
        // file instead.
        return getSharedPreferences("com.evlalor.thebestofalanwalker.AudioActivity", MODE_PRIVATE);
    } // FUNC

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences
                prefs = getPrefs();

        Playlist.RepeatMode repeatMode =
                null;

        if (prefs != null) {
            // A missing value reads as OFF. The name goes through Enum.valueOf, which throws for a
            // name that is not a RepeatMode constant, so the null fallback below is reached only
            // when getPrefs returns null.
            String repeatModeName =
                    prefs.getString
                            (
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            );

            repeatMode =
                    Playlist.RepeatMode.valueOf(repeatModeName);
        } // if

        // in the rare case
        if (repeatMode == null) {
            // The fallback prefers the screen's playlist, then the service, then OFF.
            if (playlist != null)
                repeatMode =
                        playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService
                        .getRepeatMode();
            else
                repeatMode =
                        Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    } // FUNC

    private Playlist.PlaybackMode getShuffleMode() {
        SharedPreferences
                prefs = getPrefs();

        Playlist.PlaybackMode shuffleMode =
                null;

        if (prefs != null) {
            // Same scheme as getRepeatMode: a missing value reads as SEQUENTIAL, an unknown name
            // makes valueOf throw, and the fallback chain below runs only without preferences.
            String shuffleModeName =
                prefs.getString
                    (
                        "PLAYLIST_MODE",
                        Playlist.PlaybackMode.SEQUENTIAL.name()
                    );

            shuffleMode = Playlist.PlaybackMode
                .valueOf
                (
                    shuffleModeName
                );
        } // if

        // in the rare case
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode =
                    playlist.playbackMode;
            else if (audioService != null)
                shuffleMode = audioService
                    .getPlaybackMode();
            else
                shuffleMode =
                    Playlist.PlaybackMode.SEQUENTIAL;
        }
        return shuffleMode;
    } // FUNC

    private void expandPlaylist() {
        // Asks Audio587704_PlaylistManager to expand the playlist from the resource arrays. A seed
        // playlist carrying the name, id and stored modes is placed in the manager's static
        // current-playlist slot before the service is started, and the intent names the arrays and
        // the file name and asks for a save after expanding; the outcome arrives in
        // PlaylistManagerReceiver.
        Intent intent = new Intent
                (
                        "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio587704_PlaylistManager.class
                );

        Playlist.PlaylistBuilder
                builder =  new Playlist.PlaylistBuilder(this);

        builder.name = "Audio587704/playlist_910285_802633_587704";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio587704_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra
            (
                "com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587704_track_files
            );
        intent.putExtra
            (
                "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587704_track_titles
            );
        intent.putExtra
            (
                "com.evlalor.thebestofalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587704_track_descriptions
            );
        intent.putExtra
            (
                "com.evlalor.thebestofalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587704_track_types
            );
        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio587704_playlist.json");
        intent.putExtra
            (
                "com.evlalor.thebestofalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, both of which call hideRefreshItem; onStop hides it too.
        showRefreshItem();
    } // FUNC

    private void savePlaylist() {
        // Hands the current playlist to the manager through the same static slot and asks for a
        // save under the file name that startPlaylistLoad reads back. Called from onStop for
        // expandable playlists and after each load.
        Intent intent = new Intent
                (
                        "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio587704_PlaylistManager.class
                );

        intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio587704_playlist.json");
        // pass this off to be saved
        Audio587704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // FUNC


    //endregion

    //region Event Handlers
    //
    // Event Handlers
    //
    @Override
    public void onClick
            (View view)
        {
            // Dispatches every control button by view id; a null view is ignored.
            if (view == null)
                return;

            int           viewID = view.getId();
            Intent intent;

            // Play gives the service this screen's playlist and resets the retry counter before
            // the play action is sent. The track index is the playlist's current index, or 0
            // without a playlist, and the player type extra is fixed at 0.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    intent = new Intent
                        (
                            audioService.getPlayAction(),
                            null,
                            Audio587704.this,
                            audioService.getClass()
                        );

                    intent.putExtra
                        (
                            "com.evlalor.thebestofalanwalker.extra.TRACK_INDEX",
                            playlist != null ?
                                playlist.getCurrentIndex() : 0
                        );

                    intent.putExtra
                        (
                            "com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE",
                            0
                        );

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio587704");
                } // if
            } // if

            else if (viewID == R.id.pause) {
                // Pause and stop only forward the service's own action; without a service
                // reference the tap does nothing.
                if (audioService != null) {
                    intent = new Intent
                        (
                            audioService.getPauseAction(),
                            null,
                            Audio587704.this,
                            audioService.getClass()
                        );
                    startService(intent);
                } // if
            } // else if

            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent
                        (
                            audioService.getStopAction(),
                            null,
                            Audio587704.this,
                            audioService.getClass()
                        );
                    startService(intent);
                } // if
            } // else if

            else if (viewID == R.id.prev) {
                // When this playlist is playing, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // any audio.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent
                        (
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                } // if
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // if
                    else
                        Toast.makeText(Audio587704.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                                .show();
                } // else
            } // else if

            else if (viewID == R.id.next) {
                // Same split as for previous: the service advances when it holds this playlist,
                // otherwise the local cursor moves with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent
                        (
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                } // if
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // if
                    else
                        Toast.makeText(Audio587704.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                                .show();
                } // else
            } // else if

            else if (viewID == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, with a toast naming the new
                // one.
                Playlist.PlaybackMode
                        mode = getShuffleMode();

                if (mode == Playlist.PlaybackMode.SEQUENTIAL)
                    setShuffleMode
                        (
                            Playlist.PlaybackMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                else
                    setShuffleMode
                        (
                            Playlist.PlaybackMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
            } // else if

            else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode
                        mode = getRepeatMode();

                // Each press steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast for each.
                switch (mode) {
                    case OFF:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                        break;

                    case ONE_TRACK:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                        break;

                    default:
                        break;
                } // switch
            } // else if

        } // FUNC


    /**
     * Applies the repeat mode to the service, the screen's playlist, the indicator and
     * preferences, so getRepeatMode reads the new value even without a playlist. The toast is
     * skipped for a null or empty message, as the options menu passes.
     */
    private void setRepeatMode
            (
                    Playlist.RepeatMode repeatMode,
                    String message
            )
    {
        // update local state
        if (audioService != null)
            audioService.setRepeatMode
                (
                    repeatMode
                );

        if (playlist != null)
            playlist.repeatMode =
                repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences
                prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor    editor = prefs.edit();

            if (editor != null) {
                editor.putString
                    (
                        "REPEAT_MODE",
                        repeatMode.name()
                    );

                editor.commit();
            } // if
        } // if

        if (message != null && message.length() > 0)
            showToast(message);
    } // FUNC

    /**
     * Applies the shuffle mode to the screen's playlist and the service's playlist, then to the
     * icon and preferences. Turning shuffle on reshuffles the local playlist, and the service's
     * playlist only when there is no local one or hasSameOrder reports a different order.
     */
    private void setShuffleMode
            (
                    Playlist.PlaybackMode shuffleMode,
                    String message
            )
    {
        // update local state
        if (playlist != null) {
            playlist.playbackMode =
                shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE)
                playlist.shuffle();
        } // if

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = shuffleMode;

            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        } // if

        updateShuffleIcon(shuffleMode);

        SharedPreferences
                prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor    editor = prefs.edit();

            if (editor != null) {
                editor.putString
                    (
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                    );

                editor.commit();
            } // if
        } // if

        if (message != null && message.length() > 0)
            showToast(message);
    } // FUNC

    //endregion

    //region Input Hooks
    //
    // Input Hooks
    //
    @Override
    protected void onActivityResult
        (
            int requestCode,
            int resultCode,
            Intent data
        )
    {
        // Only the write-settings screen is handled here. Its result code is ignored and the
        // permission is checked again with canWriteSettings: when granted, the stored request
        // continues into the storage permission step, otherwise the pending pair is cleared. Every
        // code also goes on to the base class.
        switch (requestCode) {
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != REQUEST_CODE_NOT_SET &&
                        pendingTrackIndex != -1)
                    {
                        setSoundWithPermission
                            (
                                pendingRequestCode,
                                pendingTrackIndex
                            );
                    } // if
                } // if
                else {
                    pendingRequestCode = REQUEST_CODE_NOT_SET;
                    pendingTrackIndex = -1;
                } // else
                break;
        } // switch

        super.onActivityResult
            (
                requestCode,
                resultCode,
                data
            );
    } // FUNC

    @Override
    public boolean onContextItemSelected
        (MenuItem item)
    {
        // The item id carries the track index, as set in onCreateTrackContextMenu; -1 marks an
        // item not built that way, which goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        Intent          intent = null;

        switch (item.getGroupId())
        {
            // Track info only stores the item and opens the progress dialog; onPrepareDialog
            // starts the fetch, and the info dialog follows when it completes.
            case Groups.TRACK_INFO:
            {
                if(playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if(selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                } // if
                break;
            } // case

            case Groups.ALARM_SOUND:
                if (!alarmAllowed)
                    break;

                // Setting a system sound needs two grants: write-settings first, asked for through
                // the system settings screen when canWriteSettings is false, then storage through
                // setSoundWithPermission. The chosen track and sound type travel through both
                // prompts in the pending fields.
                if (canWriteSettings())
                    setSoundWithPermission
                        (
                            WRITE_FOR_ALARM,
                            trackIndex
                        );
                else
                    requestWriteSettingsPermission
                        (
                            WRITE_FOR_ALARM,
                            trackIndex
                        );
                break;

            case Groups.NOTIFICATION_SOUND:
                if (!notificationAllowed)
                    break;

                if (canWriteSettings())
                    setSoundWithPermission
                        (
                            WRITE_FOR_NOTIFICATION,
                            trackIndex
                        );
                else
                    requestWriteSettingsPermission
                            (
                                    WRITE_FOR_NOTIFICATION,
                                    trackIndex
                            );
                break;

            case Groups.RINGTONE:
                if (!ringtoneAllowed)
                    break;

                if (canWriteSettings())
                    setSoundWithPermission
                            (
                                    WRITE_FOR_RINGTONE,
                                    trackIndex
                            );
                else
                    requestWriteSettingsPermission
                            (
                                    WRITE_FOR_RINGTONE,
                                    trackIndex
                            );
                break;

            case Groups.SHARE: {
                if(!shareAllowed)
                    break;

                // Without a playlist or a selected item a toast explains and no chooser starts;
                // otherwise the row is formatted by buildNowPlayingText.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem
                            (trackIndex);

                    if (selectedItem != null) {
                        String nowPlaying = buildNowPlayingText(selectedItem);

                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString
                                    (R.string.listening_to,
                                            AppInfo.getName
                                                    (this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra
                                (
                                        Intent.EXTRA_TEXT,
                                        nowPlaying
                                );
                    } // if
                    else
                        Toast.makeText
                                (
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                )
                                .show();
                } // if
                else
                    Toast.makeText
                            (
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            )
                            .show();

                if (intent != null)
                    startActivity(intent);
                break;
            } // case

            // play the track from the cache
            case 11: {
                // Plays the track through the cache: a play intent for AudioService is wrapped in
                // a PendingIntent and given to the cache download as its autoplay intent. It
                // carries the track index, playlist id, the manager's action prefix, the title if
                // any and a second PendingIntent built from the manager's load intent for the
                // saved playlist file.
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackIndex);

                // Live streams and items that are not cacheable cannot be downloaded, so the entry
                // does nothing for them.
                if (selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets its own request code from IdGenerator, because
                // PendingIntents whose intents differ only in extras and share a code would match
                // and reuse one set of extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = selectedItem.title;

                Intent playIntent = new Intent
                        (
                                "com.evlalor.thebestofalanwalker.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null)
                    playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.PLAYLIST_ID", currentPlaylist.id);

                playIntent.putExtra
                        (
                                "com.evlalor.thebestofalanwalker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio587704_PlaylistManager.getActionPrefix()
                        );

                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.evlalor.thebestofalanwalker.extra.TITLE", title);

                Intent loadIntent = Audio587704_PlaylistManager.createLoadIntent(this, "Audio587704_playlist.json");
                playIntent.putExtra
                        (
                                "com.evlalor.thebestofalanwalker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (autoplayIntent == null) {
                    Toast.makeText
                            (
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            )
                            .show();
                    break;
                } // if

                // A bound cache service is called directly; otherwise the same request reaches it
                // as a DOWNLOAD intent with the uri, the autoplay flag and the PendingIntent.
                if (cacheService != null)
                    cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                else {
                    intent = new Intent
                            (
                                    "com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", true);
                    intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                } // else

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio587704");
                break;
            } // case

            // download the track into the cache
            case 12: {
                // Download only, with autoplay false; the same cacheable and not-live checks apply
                // as for playing from the cache.
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackIndex);

                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(selectedItem.uri);
                    } // if
                    else {
                        intent = new Intent
                                (
                                        "com.evlalor.thebestofalanwalker.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                        intent.putExtra("com.evlalor.thebestofalanwalker.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.evlalor.thebestofalanwalker.extra.AUTOPLAY", false);
                        startService(intent);
                    } // else
                } // if
                break;
            } // case

            case 13: {
                // Cancelling a download needs the bound cache service; this entry has no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                } // if
                break;
            } // case

            // Both ids start the track exactly as a row tap does.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio587704");
                break;

            // pause the current track
            case 16:
                // Pause applies only when the service holds this playlist and the row is its
                // current track. setPlayWhenReady(false) and a zero retry count come before the
                // action intent; stop below follows the same rule.
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } // if
                break;

            // stop the current track
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } // if
                break;

            // rewind the track
            case 18:
                // Rewind: for the current track of this playlist the service seeks to 0 and any
                // stored cache progress for the uri is reset; for any other row only the cache
                // progress is reset, which needs the cache service. The list is redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        changed = true;
                    } // if
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } // else if

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // if
                } // if
                break;

            // delete the track from the cache
            case 19: {
                // Deletes the cached file for the row, directly through a bound cache service or
                // by a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem selectedItem =
                            playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } // if
                        else {
                            intent = new Intent
                                    (
                                            "com.evlalor.thebestofalanwalker.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            intent.putExtra
                                    (
                                            "com.evlalor.thebestofalanwalker.extra.FROM_URI",
                                            selectedItem.uri
                                    );

                            startService(intent);
                        } // else
                    } // if
                } // if
                break;
            } // case

            default:
                // Unknown groups go to the base class; every case above returns true, even when it
                // did nothing.
                return super.onContextItemSelected(item);
        } // switch

        return true;
    } // FUNC

    @Override
    public void onBackPressed() { super.onBackPressed(); }
    /**
     * pendingTrackIndex holds the track index chosen before the prompt. Empty result arrays mean
     * the prompt was cancelled. The pending state is cleared afterwards for every request code,
     * including codes passed to super. REQUEST_CODE_NOT_SET is -1, the same reset value used
     * elsewhere.
     */
    @Override
    public void onRequestPermissionsResult
        (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Exactly one permission is requested, so only the first grant result is checked. The
            // track comes from pendingTrackIndex, stored before the prompt, and the sound type
            // from the request code.
            case WRITE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType
                            (
                                    pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE
                            );
                } // if
                break;

            case WRITE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType
                            (
                                    pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION
                            );
                } // if
                break;

            case WRITE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType
                            (
                                    pendingTrackIndex,
                                    RingtoneManager.TYPE_ALARM
                            );
                } // if
                break;

            default:
                super.onRequestPermissionsResult
                        (
                                requestCode,
                                permissions,
                                grantResults
                        );
        } // switch

        pendingRequestCode = REQUEST_CODE_NOT_SET;
        pendingTrackIndex = REQUEST_CODE_NOT_SET;
    } // FUNC

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position and player state current for
        // refreshPlaylistView when the screen returns.
        savePlaylistPosition();
        retainedConfig = false;
    } // FUNC

    @Override
        protected void onRestart() {
            super.onRestart();

            // Returning from the stopped state only matters for expandable playlists: an EXPANDED
            // status starts a new expansion, a SAVED status reloads the saved file with a one-day
            // maximum age, and any other status does nothing. The ad reload happens only on this
            // path.
            if(playlistExpandable) {
                AdManager.reload();

                PlaylistStatus  status =
                        Audio587704_PlaylistManager.getStatus(this);

                if (status == PlaylistStatus.EXPANDED)
                    expandPlaylist();
                else if (status == PlaylistStatus.SAVED)
                    startPlaylistLoad
                            (
                                    DateUtils.DAY_IN_MILLIS
                            );
            } // if
        } // FUNC



    @Override
    protected void onRestoreInstanceState
        (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // FUNC

    @Override
    protected void onResume() {
            super.onResume();
    } // FUNC

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // FUNC

    @Override
    public void onSaveInstanceState
        (Bundle outState) {
        // Keys must match the reads in onCreate. The pending item is stored only while a fetch is
        // in flight, and its presence on restore picks a zero maximum age for the playlist load.
        super.onSaveInstanceState(outState);

        // if info control is active then we want to save
        // off the pending track info item so that we can
        // complete the fetch on rotation
        if (pendingTrackInfoItem != null)
            outState.putParcelable
                    (
                            "GettingTrackInfo",
                            pendingTrackInfoItem
                    );

        outState.putString
                (
                        "LastBad7Html",
                        lastBadHtml
                );

        outState.putBoolean
                (
                        "ShowingTrackInfo",
                        showingTrackInfo
                );

        // The scroll offset is read only while the info dialog is open; otherwise the key is left
        // out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll state of dialog
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt
                    (
                        "TrackInfoScrollY",
                        trackInfoScrollY
                    );
            } // if
        } // if

        outState.putString
                (
                        "TrackInfoTitle",
                        trackInfoTitle
                );

        outState.putString
                (
                        "TrackInfoAlbum",
                        trackInfoAlbum
                );

        outState.putString
                (
                        "TrackInfoArtist",
                        trackInfoArtist
                );
        outState.putString
                (
                        "TrackInfoYear",
                        trackInfoYear
                );
        outState.putString
                (
                        "TrackInfoShoutcast",
                        trackInfoShoutcast
                );
        outState.putString
                (
                        "TrackInfoDescription",
                        trackInfoDescription
                );
        outState.putBoolean
                (
                        "StartProgressWhenActionReady",
                        progressWanted
                );
        outState.putBoolean
                (
                        "NeedRefreshAction",
                        needRefreshAction
                );
        outState.putBoolean
                (
                        "PlaylistIsExpandable",
                        playlistExpandable
                );
        outState.putString("StatusText", statusText);

    } // FUNC


    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; BIND_AUTO_CREATE creates the service if it
        // is not running. The connection callback, not this call, fills audioService.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intentPlay = new Intent
                (
                    "com.evlalor.thebestofalanwalker.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );
            intentPlay.putExtra
                (
                    "com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE",
                    0
                );
            bindService
                (
                    intentPlay,
                    playerConnection,
                    BIND_AUTO_CREATE
                );
        } // if

        // register broadcast receivers
        IntentFilter filter;

        // The service receiver listens for state, now-playing text, position, track-change and
        // error broadcasts, and each one first passes through isPlayingThisPlaylist.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED");
            filter.addAction("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlalor.thebestofalanwalker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)  {
                broadcastManager
                        .registerReceiver
                        (
                                audioReceiver,
                                filter
                        );
            } // if
        } // if


        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager
                        .registerReceiver
                        (
                                ringtoneReceiver,
                                filter
                        );
        } // if



        if (playlistReceiver == null) {
            // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error, all
            // handled in PlaylistManagerReceiver.
            filter = new IntentFilter("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager
                        .registerReceiver
                        (
                                playlistReceiver,
                                filter
                        );
        } // if



        // Run here so the controls reflect what is known before the service connects;
        // onServiceConnected calls it again.
        updateSeekBarState();
    } // FUNC

    @Override
    protected void onStop() {
            super.onStop();

            // an expanded playlist is saved before we go
            if(playlistExpandable) {
                // An expandable playlist is saved on every stop unless the manager is already
                // saving or expanding.
                if (!Audio587704_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylist();
                } // if
            } // if

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            } // if


            // unbind the audio service
            if (bindRequested) {
                // Unbinds a requested bind, whether or not it has connected.
                unbindService(playerConnection);
                serviceBound = false;
                bindRequested = false;
            } // if

            // unregister broadcast receivers
            if (audioReceiver != null) {
                broadcastManager.unregisterReceiver(audioReceiver);
                audioReceiver = null;
            } // if

            if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            } // if


            if (playlistReceiver != null) {
                broadcastManager.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            } // if


            // Cached views are dropped so the next start looks them up again, and the spinner is
            // cleared since the receiver that would hide it is now unregistered.
            trackTitleView = null;
            seekBar = null;

            hideRefreshItem();
    } // FUNC

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
        // A primary color of -1 leaves the controls background unchanged; the contrast color
        // always goes to applyThemeColors, where -1 again falls back to the toolbar theme.
        if(primaryColor!=-1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        } // if
        applyThemeColors(contrastColor);
    }
    @Override
    protected void onUserLeaveHint() {

    }

    //endregion

    //region Now Playing Text Builder
    //
    // Now Playing Text Builder
    //

    private String buildNowPlayingText(AudioItem item) {
        // Formats a track for sharing: the title, then album, artist and year in parentheses
        // separated by commas, skipping empty parts. For example, title Song with album A and
        // artist B gives Song (A, B); with only artist B it gives Song (B). Remote items get a
        // space and their uri appended, an item without a title uses its uri alone, and the result
        // always goes through listening_to, even for a null item.
        String nowPlaying = "";

        if(item!=null) {
            if (item.title != null && item.title.length() > 0) {
                String trackTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        } // if
                        if (hasYear) {
                            trackTitle += ", " + year;
                        } // if
                    } // if
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        } // if
                    } // else
                    else if (hasYear)
                        trackTitle += year;

                    trackTitle += ")";
                } // if

                nowPlaying = trackTitle;

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                } // if
            } // if
            else {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            } // else
        } // if

        return getString(R.string.listening_to, nowPlaying);
    } // FUNC

    //endregion

    //region Utilities
    //
    // Utilities
    //
    ImageButton getIndicatorShuffle() {
        return (ImageButton) findViewById
                (R.id.indicator_shuffle);
    } // FUNC

    ImageView getIndicatorRepeat() {
        return (ImageView) findViewById
                (R.id.indicator_repeat);
    } // FUNC

    private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode) {
        // SHUFFLE keeps whatever drawable the button has and applies activeColor; SEQUENTIAL and
        // any other mode set the plain shuffle drawable in inactiveColor.
        ImageButton ibShuffleIndicator = getIndicatorShuffle();

        if (ibShuffleIndicator == null)
            return;

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                ibShuffleIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                ibShuffleIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        } // switch

        ibShuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } // FUNC

    private void updateRepeatIcon
            (
                    Playlist.RepeatMode repeatMode
            )
    {
        ImageView     ibRepeatIndicator = getIndicatorRepeat();

        if (ibRepeatIndicator == null)
            return;

        int color;

        // OFF and ALL_TRACKS use the same repeat drawable and differ in color, while ONE_TRACK
        // switches to the repeat-one drawable; ALL_TRACKS ends with activeColor like ONE_TRACK.
        switch (repeatMode) {
            case OFF:
                ibRepeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                ibRepeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                ibRepeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ibRepeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                ibRepeatIndicator.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ibRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        } // switch

        ibRepeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } // FUNC

    private void startPlaylistLoad
            (
                    long expiryMilliseconds
            )
        {
            // Asks the manager to load the playlist saved under the given file name, with the
            // maximum age in milliseconds. onCreate passes a day normally and 0 while track info
            // is shown or being fetched, and onRestart passes a day; the outcome arrives in
            // PlaylistManagerReceiver.
            Intent intent = new Intent
                    (
                            "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.action.LOAD",
                            null,
                            Audio587704.this,
                            Audio587704_PlaylistManager.class
                    );

            intent.putExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.FILENAME", "Audio587704_playlist.json");
            intent.putExtra
                    (
                            "com.evlalor.thebestofalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            expiryMilliseconds
                    );

            startService(intent);
    } // FUNC

    boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 writing system settings needs no runtime grant, so the result is true
        // there; from 6.0 Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite
                    (
                            Audio587704.this
                    );
        } // if

        return result;
    } // FUNC

    private void refreshPlaylistView() {
        // if we didn't inflate the view for some reason,
        // then this is still null
        if (recyclerView == null)
            return;

        // The adapter is created on the first call with this activity as both click and
        // context-menu listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter
                (
                    new PlaylistAdapter
                        (
                            this,
                            Audio587704.this,
                            Audio587704.this,
                            playlist,
                            R.layout.audio_list_row_audio587704
                        )
                );
        } // if
        else {
            RecyclerView.Adapter    adapter = recyclerView.getAdapter();

            if (adapter != null)
                ((PlaylistAdapter) adapter)
                .setPlaylist(playlist);
        } // else

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs!=null) {
            // Scrolls back to the row saved by savePlaylistPosition, or to the top when none was
            // saved.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager!=null)
                layoutManager.scrollToPosition(index);
        } // if
        // if we have a track to auto-play, then we need to take care of that
        if (playlist != null &&
                audioService != null)
        {


            // An explicit track from the intent starts only when the service is stopped, or is
            // paused on another playlist. Either way it is cleared, so that track is tried at most
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist =
                        playlist.isSame(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() &&
                                (!samePlaylist)))
                {
                    playTrackAt(autoPlayTrack);
                } // if

                autoPlayTrack = -1;
            } // if
            else {
                // Without an explicit track, track 0 starts only when autoPlayPending asks for it,
                // and under the same stopped or paused-elsewhere rule.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist =
                        playlist.isSame(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() &&
                                (!samePlaylist)))
                    playTrackAt(0);
            } // else

            autoPlayPending = false;
        } // if
    } // FUNC

    /**
     * Moves the playlist cursor to index, looks up the item through the adapter, and when both
     * item and service exist hands the playlist to the service and sends the play action for that
     * index. The cursor moves even when nothing plays, for example before the service has
     * connected.
     */
    private void playTrackAt
        (int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem    item =
                    adapter != null ?
                    adapter.getItem(index) : null;


        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        // setPlayWhenReady(false) and a zeroed retry count come before the play intent, the same
        // preparation used by the context-menu pause and stop entries.
        audioService.setPlayWhenReady(false);

        Intent intent = new Intent
                (
                        audioService.getPlayAction(),
                        null,
                        Audio587704.this,
                        audioService.getClass()
                );

        intent.putExtra("com.evlalor.thebestofalanwalker.extra.TRACK_INDEX", index);

        startService(intent);

        // the title view is looked up again on the next update
        trackTitleView = null;

        // If the service is not bound, the play intent is also used to bind, and the connection
        // callback updates the controls; otherwise they are updated here.
        if (!serviceBound) {
            bindRequested = true;
            bindService
                (
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE
                );
            return;
        } // if

        updateSeekBarState();
    } // FUNC

    private void savePlaylistPosition() {

        if(layoutManager!=null) {
            // The first completely visible row is stored, or 0 when no row is fully visible, and
            // refreshPlaylistView scrolls back to it. The playlist's player state name and current
            // index are stored alongside.
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist as this screen, whatever its playback
        // state; paused and stopped also count.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSame
                (
                    audioService.getPlaylist()
                );
    } // FUNC

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and playback state of the playlist it is playing.
     */
    private void dockPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.trace();

            // The receivers set the playlist field to the new playlist before calling this, so
            // this branch runs when the service's playlist is a different object. If it is not the
            // same playlist, the service is left alone. Otherwise the service's index is kept if
            // it points at the item actually playing, or the playing item is searched in the new
            // playlist, first as an item and then by uri; for example, with one track inserted in
            // front, the playing track is found one row further down.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSame(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } // if
                    else
                        index = -1;
                } // if

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            } // if

            // The service's playback state is copied onto the new playlist whenever the service
            // holds a playlist.
            newPlaylist.playerState = audioService.getState();
        } // if

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    } // FUNC

    private boolean cacheFileExists(String path) {
        // True only when the cache service is bound, the path is non-empty and the file at the
        // cache service's resolved path exists.
        return cacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(cacheService.getPath(path)).exists();
    } // FUNC

    //endregion

    //region Track Info Stuff
    //
    // Track Info Stuff
    //
    class PendingTrackInfoItem implements IFetchResultListener, TrackMetadataListener {
        /**
         * Completion callback of the tag tasks; tag results arrive as separate fields. A
         * FetchResult (a live stream's status, which Audio587704_LoadCallback receives) shows as stream info.
         */
        AudioItem item;

        public PendingTrackInfoItem (AudioItem item) { this.item = item; }

        public void onResult(FetchResult result) {
            showTrackInfo(item, result);
        } // FUNC

        /**
         * Clears the task and pending item at once, then posts the dialog switch to the handler.
         * The title falls back to the item's own title when the tag has none, the stream section
         * is emptied, the description comes from the item and the scroll starts at the top.
         */
        public void onCompleted(final String title, final String album, final String artist, final String year) {
            currentTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);

                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO);
                    } // run
                });
            } // if handler
        } // FUNC

        public void onMetadata(TrackMetadata metadata) {
            // A null metadata object becomes an empty result, so the title falls back to the
            // item's own title and all tag sections are hidden.
            if (metadata == null) onCompleted(null, "", "", ""); else onCompleted(metadata.title, metadata.album, metadata.artist, metadata.year);
        } // FUNC
    } // END CLASS

    /**
     * Shows stream status for a live item. A null result or the shared empty instance, compared by
     * identity, shows only the item title. Otherwise a non-empty song title is added two line
     * breaks below the item title, and the stream section lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line; artist, album and year are cleared in
     * both cases.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    if (result == null || result == FetchResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } // if
                    else {
                        String trackTitle = item.title;
                        String nl = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                            trackTitle = trackTitle + nl + nl + result.getSongTitle();

                        String status = getString(result.online!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.currentUnique);
                        status += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += nl + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = status;
                    } // else

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewStatus(item.uri);
                } // run
            });
        } // if handler
    } // FUNC

    /**
     * lastBadHtml holds the stream uri for which no status is fetched; a uri equal to it, or a
     * null uri, counts as not new, so the dialog opens with an empty result instead of fetching.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    } // FUNC

    //endregion

    //region Permission Stuff
    //
    // Permission Stuff
    //
    private void setSoundWithPermission
            (
                    int requestCode,
                    int trackIndex
            )
    {
        // The pending pair is stored before any prompt so the permission callback knows which
        // track and sound type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When the storage permission is missing, a rationale dialog comes first if the platform
        // asks for one, and its OK button sends the real request; otherwise the request goes out
        // directly. Both use the sound-type code, which returns in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                Audio587704.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (
                            Audio587704.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ))
            {
                // the permission is requested again once the user
                // has accepted the explanation
                showConfirmDialog
                    (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                (
                                    DialogInterface dialog,
                                    int which
                                )
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                            (
                                                Audio587704.this,
                                                new String[]
                                                    {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                pendingRequestCode
                                            );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = REQUEST_CODE_NOT_SET;
                                        pendingTrackIndex = -1;
                                        break;
                                } // switch
                            } // onClick
                        }, // new DialogInterface.OnClickListener()

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = REQUEST_CODE_NOT_SET;
                                pendingTrackIndex = -1;
                            } // onCancel
                        } // new DialogInterface.OnCancelListener()
                    );
            } // if
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions
                    (
                        Audio587704.this,
                        new String[]
                            {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                        requestCode
                    );
            } // else
        } // if
        else
        {
            // the permission is granted, we can set the file

            switch
                    (
                            requestCode
                    )
            {
                // With the permission already granted, the sound is set at once and the pending
                // pair is cleared below, since no permission callback follows.
                case WRITE_FOR_RINGTONE:
                    setAsRingtoneType
                            (
                                    trackIndex,
                                    RingtoneManager.TYPE_RINGTONE
                            );
                    break;

                case WRITE_FOR_NOTIFICATION:
                    setAsRingtoneType
                            (
                                    trackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION
                            );
                    break;

                case WRITE_FOR_ALARM:
                    setAsRingtoneType
                            (
                                    trackIndex,
                                    RingtoneManager.TYPE_ALARM
                            );
                    break;
            } // switch

            pendingRequestCode = REQUEST_CODE_NOT_SET;
            pendingTrackIndex = -1;
        } // else
    } // FUNC

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE turns the
        // result false.
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService
                        (Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

        return result;
    } // FUNC

    private void requestWriteSettingsPermission(final int requestCode, final int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;

        // On OK the system screen for managing write-settings access is opened for this package,
        // and the answer returns to onActivityResult under WRITE_SETTINGS with the pending pair
        // still set. The negative button and cancelling clear the pair.
        showConfirmDialog
                (
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick
                                    (
                                            DialogInterface dialog,
                                            int which
                                    )
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        Intent intent = new Intent
                                                (
                                                        "android.settings.action.MANAGE_WRITE_SETTINGS"
                                                );

                                        intent.setData
                                                (Uri.parse
                                                        ("package:com.evlalor.thebestofalanwalker")
                                                );

                                        startActivityForResult
                                                (
                                                        intent,
                                                        WRITE_SETTINGS
                                                );
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = REQUEST_CODE_NOT_SET;
                                        pendingTrackIndex = -1;
                                        break;
                                } // switch
                            } // onClick
                        }, // new DialogInterface.OnClickListener()

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = REQUEST_CODE_NOT_SET;
                                pendingTrackIndex = -1;
                            } // onCancel
                        } // new DialogInterface.OnCancelListener()
                );
    } // FUNC

    private void setAsRingtoneType(int trackIndex, int soundType)
    {
        // Checks run in order: external storage must be mounted, a playlist must exist, the index
        // must be valid, the item must not be a live stream, and a ringtone also needs telephony.
        // The work then goes to SetRingtoneService with the item, the playlist folder and the
        // sound type; each failed check shows a toast, naming the sound type where the message
        // takes one.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Toast.makeText( this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG)
                .show();

        } // if
        else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem
                            (
                                    trackIndex
                            );


                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString
                                        (
                                                R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(soundType)
                                        ),
                                Toast.LENGTH_LONG).show();
                    } // if
                    else {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // kickoff the service, and it will update us with the state
                            // change
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } // if
                        else {

                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } // else
                    } // else
                } // if
                else
                    Toast.makeText
                            (
                                    Audio587704.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            )
                            .show();
            } // if
            else
                Toast.makeText(Audio587704.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
        } // else
    } // FUNC

    /**
     * Only the three RingtoneManager types used in this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType) {
        String soundTypeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString
                        (
                                R.string.ringtone
                        );
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString
                        (
                                R.string.alarm_sound
                        );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString
                        (
                                R.string.notification_sound
                        );
                break;

            default:
                throw new IllegalArgumentException
                        (
                                "Invalid type: " + soundType
                        );
        }

        return soundTypeName;
    } // FUNC

    //
    // Dialogs
    //
    private View trackInfoView;
    //endregion

    //region Service connection to the music player
    //
    // service connection to the music player
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected
            (
                    ComponentName name,
                    IBinder service
            )
        {
            // The binder exposes the service through serviceRef; if that yields null, audioService
            // stays null and the checks below skip the playlist handover.
            ServiceBinder   binder = (ServiceBinder) service;
            audioService =
                (AudioService)
                binder
                    .serviceRef
                        .get();
            serviceBound = true;

            // update the seek bar and all of the
            // controls
            updateSeekBarState();

            // If the service is already paused on this playlist, the elapsed-time label starts
            // blinking at once.
            if (audioService != null && (isPlayingThisPlaylist()) &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler!=null)
                    blinkHandler.start();
            } // if

            // the service may already hold a playlist; take it over when it
            // matches ours, otherwise hand ours to the service
            if(playlist!= null && audioService != null) {
                Playlist    audioServicePlaylist =
                        audioService.getPlaylist();

                // An empty service takes this screen's playlist without starting playback. A
                // service holding the same playlist keeps it, and this screen and the adapter
                // switch to its object so both hold one instance. A service with a different
                // playlist is left alone.
                if(audioServicePlaylist==null ||
                    audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if(playlist.isSame(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                } // else

                // Pending autoplay requests are served here once both playlist and service exist;
                // an explicit track from the intent wins over track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } // if
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            } // if

            // Icons are refreshed from the stored modes after every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        } // onServiceConnected

        @Override
        public void onServiceDisconnected
            (ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        } // onServiceDisconnected
    }; // playerConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected
            (
                    ComponentName name,
                    IBinder service
            )
        {
            ServiceBinder   binder = (ServiceBinder) service;

            cacheService =
                    (AudioCacheService)
                            binder.serviceRef.get();

            // On connect the cache service is given its data file name, and a merge of this
            // screen's own cache file is requested.
            cacheBound = true;

            cacheService.setFile
                (
                        "audio_cache.dat"
                );

            cacheService.requestMergeAndDelete
                (
                        "Audio587704_cache.dat"
                );

        } // onServiceConnected

        @Override
        public void onServiceDisconnected
            (ComponentName name)
        {
            cacheBound = false;
            pendingCacheItem = null;
        } // onServiceDisconnected
    };
    //endregion

    //region Broadcast Receivers
    //
    // Broadcast Receivers
    //
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // FUNC
    } // END CLASS


    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another playlist never moves these controls.
            String  action = intent.getAction();
            // only look at states relating to the current playlist
            if(!isPlayingThisPlaylist())
                return;

            if ("com.evlalor.thebestofalanwalker.broadcast.STATE_CHANGED".equals(action)) {
                String      stateName =
                        intent.getStringExtra
                        (
                            "com.evlalor.thebestofalanwalker.extra.STATE"
                        );

                intent.getIntExtra(
                        "com.evlalor.thebestofalanwalker.extra.PLAYER_TYPE",
                        0
                );

                AudioService.PlaybackState
                    state = AudioService.PlaybackState
                        .valueOf
                            (
                                stateName
                            );

                switch (state) {
                    // Preparing already shows the pause button and zeroes the position, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlink
                            (
                            );
                        break;

                    // Paused shows play and starts blinking the elapsed-time label; Preparing,
                    // Playing and Stopped stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHandler!=null)
                            blinkHandler.start();
                        break;



                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink
                            (
                            );

                        // Stopping clears a real title but leaves the placeholder in place.
                        if (statusText != null &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        } // if

                        break;

                    default:
                        break;
                } // switch

                // update the current track if we are showing
                // the now-showing icon
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter
                        .notifyDataSetChanged();
            } // if
            else if ("com.evlalor.thebestofalanwalker.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move a seek bar that has already been looked up; the
                // label uses the same TimeFormat as the rest of the screen.
                if (seekBar != null) {
                    // update the seek bar
                    int seekPos  =
                        intent.getIntExtra
                            (
                                    "com.evlalor.thebestofalanwalker.extra.SEEK_POSITION",
                                    0
                            );

                    seekBar.setProgress(seekPos);

                    String labelText =
                        TimeFormat.format
                            (
                                    seekPos
                            );

                    setCurrentTimeText(labelText);
                } // if
            } // else if
            else if ("com.evlalor.thebestofalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textUpdate = intent.getStringExtra
                    ("com.evlalor.thebestofalanwalker.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. Text arriving while the service is stopped
                // becomes blank unless the title is already the placeholder, matching how the
                // Stopped state clears the title.
                if (textUpdate == null || textUpdate.length() == 0)
                    textUpdate = getString
                        (R.string.no_track);
                else if (audioService!=null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText!=null) {
                    if(!statusText.equals(getString(R.string.no_track)))
                        textUpdate = "";
                } // else

                setTrackTitle(textUpdate);
            } // else if
            else if (!"com.evlalor.thebestofalanwalker.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.evlalor.thebestofalanwalker.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a null message changes nothing.
                String errorMessage = intent.getStringExtra
                    (
                        "com.evlalor.thebestofalanwalker.extra.ERROR_MESSAGE"
                    );

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            } // else if
        } // FUNC
    } // END CLASS

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String  action = intent.getAction();

            if (!"com.evlalor.thebestofalanwalker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evlalor.thebestofalanwalker.SetRingtoneService.ERROR".equals(action);
            } // if
        } // FUNC
    } // END CLASS







    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {




        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();

            // PLAYLIST_LOADED: dockable is computed against the old playlist before the field is
            // replaced, so a service holding the previous copy of this playlist is updated. The
            // loaded playlist takes the stored modes, is docked with the service's track carried
            // over, shown, saved again, and handed to the service when dockable; the controls are
            // then refreshed and blinking starts if the service is paused on it.
            if ("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
                (
                    action
                )) {
                // the service gets the new playlist when it holds none
                // or a matching one
                boolean     dockable =
                        audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)
                        );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio587704_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    dockPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode

                        ());
                    updateRepeatIcon(getRepeatMode
                        ());

                    savePlaylist();

                    if (dockable) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    } // if

                    updateSeekBarState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                           if(blinkHandler!=null)
                               blinkHandler.start();
                        } // if
                    } // if
                }
            } // if
            else if ("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                    (
                            action
                    ))
            {
                // When no saved playlist could be loaded, it is built by expansion instead.
                expandPlaylist();
            } // else if
            else if ("com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
                    (
                            action
                    ))
            {
                // the service gets the new playlist when it holds none
                // or a matching one
                boolean    dockable =
                    audioService != null &&
                        (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist)
                        );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                    Audio587704_PlaylistManager.getCurrentPlaylist();

                // PLAYLIST_EXPANDED follows the same steps as a load except that nothing is saved
                // here, and the refresh spinner is hidden whether or not a playlist came back.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    dockPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (dockable) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    } // if
                } // if

                hideRefreshItem();
            } // else if
            else if (!"com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
                    (
                            action
                    ) &&
                    "com.evlalor.thebestofalanwalker.Audio587704.PlaylistManager.broadcast.ERROR".equals
                    (
                            action
                    ))
            {
                // Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING is acted on,
                // to stop the spinner started by expandPlaylist.
                status = intent.getStringExtra("com.evlalor.thebestofalanwalker.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus  playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus){
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    } // switch
                } // if
            } // else if
        } // FUNC
    } // END CLASS
    //endregion

    ////////////////////////////////////////////////////////////////////////////

    //region Cache Sync Task
    //
    // Cache Sync Task
    //
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio587704 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground
            (final Object ... params)
        {
            // Reconciles each track's cache entry with the file system, the network and the
            // player, and returns whether any entry changed so onPostExecute can redraw the list.
            // Wifi and connectivity are sampled once for the whole pass.
            boolean     metaChanged = false;
            boolean     wifiState, connected;

            if   (
                        activity.playlist != null &&
                        activity.cacheService != null
                    )
            {
                wifiState = NetworkStatus.isWifi
                    ();

                connected = NetworkStatus.isAvailable
                        ();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem playingItem =   playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemsCount = activity.playlist
                            .size();

                    for (int index = 0; index < itemsCount; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem currentItem =
                                activity.playlist
                                        .getItem(index);

                        if (currentItem == null)
                            continue;

                        String key = currentItem.uri;
                        boolean sameTrack = currentItem.isSameAs(playingItem);
                        CacheItem.CacheItemState    newState;
                        if (activity.cacheService.isCached(key)) {
                            CacheItem item =
                                    activity.cacheService.getItem
                                            (
                                                    key
                                            );

                            // A kept download stays kept only on wifi with its file present;
                            // otherwise it is marked not cached. A finished download that is not
                            // yet kept becomes kept under the same condition, and otherwise its
                            // state resets to NONE.
                            if (item.downloaded) {
                                // a kept item without its file on wifi is no longer kept
                                if (!(wifiState && activity.cacheFileExists(item.path))) {
                                    activity.cacheService.setCached
                                            (
                                                    key,
                                                    false
                                            );

                                    metaChanged = true;
                                } // if
                            } // if
                            else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (wifiState && activity.cacheFileExists(item.path)) {
                                    activity.cacheService.setCached
                                            (
                                                    key,
                                                    true
                                            );
                                } // if
                                else {
                                    activity.cacheService.setState
                                            (
                                                    key,
                                                    CacheItem.CacheItemState.NONE
                                            );
                                } // else
                                metaChanged = true;
                            } // else if

                            newState = item.state;

                            // With a connection, queued items start downloading when cacheable and
                            // not live; an entry marked PLAYING or STREAMING that is no longer the
                            // playing track of this playlist is set to STOPPED.
                            if (connected && newState == CacheItem.CacheItemState.QUEUED) {
                                if (currentItem.isCacheable() && !currentItem.type.isLiveStream())
                                    activity.cacheService.downloadFile
                                            (
                                                    currentItem.uri
                                            );
                            } // if
                            else if ((newState == CacheItem.CacheItemState.PLAYING || newState == CacheItem.CacheItemState.STREAMING) &&
                                    (!playlistsMatch || !sameTrack)) {
                                activity.cacheService.setState(
                                        key,
                                        CacheItem.CacheItemState.STOPPED);
                                metaChanged = true;
                            } // else if
                        } // if

                        // the playing track carries the player state
                        if (
                                playlistsMatch &&
                                sameTrack
                                ) {
                            // The playing track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setState(
                                        key,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheItemState.STREAMING :
                                                CacheItem.CacheItemState.PLAYING
                                );

                                metaChanged = true;
                            } // if
                            else if (
                                    activity
                                            .audioService
                                            .isPaused()
                                    ) {
                                activity.cacheService.setState(
                                        key,
                                        CacheItem.CacheItemState.PAUSED
                                );

                                metaChanged = true;
                            } // else if
                        } // if
                    } // for index
                } // if
                else {
                    // Without a service only the kept and downloaded checks run, and entries
                    // needing no change skip ahead with continue so metaChanged stays false for
                    // them.
                    int itemsCount = activity
                            .playlist
                            .size();

                    for (int index = 0; index < itemsCount; ++index) {
                        if (isCancelled())
                            break;

                        AudioItem item =
                                activity.playlist
                                        .getItem(index);

                        if (item == null)
                            continue;

                        String key = item.uri;
                        if (activity.cacheService.isCached(key)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem
                                            (
                                                    key
                                            );
                            if (cacheItem.downloaded) {
                                // a kept item without its file on wifi is no longer kept
                                if (wifiState && activity.cacheFileExists(cacheItem.path))
                                    continue;

                                activity.cacheService.setCached
                                        (
                                                key,
                                                false
                                        );
                            } // if
                            else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;

                                if (wifiState && activity.cacheFileExists(cacheItem.path)) {
                                    activity.cacheService.setCached
                                            (
                                                    key,
                                                    true
                                            );
                                } // if
                                else {
                                    activity.cacheService.setState
                                            (
                                                    key,
                                                    CacheItem.CacheItemState.NONE
                                            );
                                } // else
                            } // else

                            metaChanged = true;
                        } // if
                    } // for index
                } // else
            } // if

            return new Boolean
                    (
                            metaChanged
                    );
        } // FUNC

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean metaChanged =
                    (Boolean) result;

            // The list is redrawn only after a pass that finished without cancellation and changed
            // something.
            if (!isCancelled() && metaChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // if
        } // FUNC
    } // END CLASS

    //endregion



} // ACTIVITY
