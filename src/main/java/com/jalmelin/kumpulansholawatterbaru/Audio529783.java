package com.jalmelin.kumpulansholawatterbaru;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Audio list screen. It shows the configured playlist, drives AudioService through bound calls and
 * start intents, and exchanges playlist loads, saves and expansions with
 * Audio529783_PlaylistManager through local broadcasts. The controls follow the service only while
 * it plays a playlist matching ours.
 */
public class Audio529783 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private boolean configChanging;        // activity destroyed due to configuration change
    private boolean autoPlayPending;    // true to autoplay on startup
    /**
     * -1 means none. It is read from the AutoPlayTrack extra on every onCreate, including
     * restores.
     */
    private int autoPlayTrack = -1;        // track to start playing automatically
    private static boolean enabledFlag = true;
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private String statusText;            // text in title bar
    private TextView titleView;            // title bar
    /**
     * -1 until onCreate loads the default. Share messages fall back to this station's name.
     */
    int stationId = -1;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // optional features
    private boolean ringtoneEnabled = false;
    /**
     * All four context-menu actions start disabled. With them false, onCreateTrackMenu adds only
     * track info, and groups 1 to 4 do nothing when selected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only for the material theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    // custom window color support
    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    /**
     * Gives audio_event: Audio lower-cased, with _event appended.
     */
    private static String getEventName() {
        String name = "Audio";
        return(name.toLowerCase() + "_event");
    }

    // start the refresh progress once the action item is ready
    private boolean refreshSpinning;
    /**
     * Saved and restored so onCreateOptionsMenu keeps or removes the refresh item after
     * recreation.
     */
    private boolean needRefresh;            // podcast progress needs 'refresh' action item

    String trackTitle;                // title of track, if getting track info or showing track info dialog
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;                // inflated view for track info dialog
    int trackInfoScrollY;                    // scroll position of track info dialog
    private boolean playlistExpandable;        // true if playlist uses direct expansion or replacement
    /**
     * Non-null while the progress dialog (id 3) is preparing or waiting. It is saved across
     * recreation, and its presence on restore makes onCreate request the stored playlist with max
     * age 0.
     */
    AudioItem pendingItem;                // item we are getting info about
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;            // true if track info dialog currently showing
    /**
     * isNewBadHtml compares item uris against this value, and a live uri equal to it skips the
     * metadata fetch. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    // request code for storage access permission
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, -1 means no pending save. Both are set before any
     * permission prompt and cleared on denial, cancel or completion.
     */
    private int pendingTrackIndex = -1; // pending request index for saving ringtone from context menu

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // toast for showing messages
    private Toast toast = null;

    // default and active icon tints
    private int defaultTint = -536870913;
    private int activeTint = -536870913;

    // toolbar color, if custom
    private int toolbarColor;

    // music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // 'refresh' action item
    private MenuItem refreshItem;

    // playlist, service and cache service
    private Playlist playlist;
    /**
     * serviceBindRequested is set as soon as binding is requested, and serviceBound only once connected.
     * onStart binds only when both are false.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    // UI views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // cache sync worker task
    private CacheSyncTask cacheTask;

    // cleared when the cache service disconnects
    private ServiceHandle pendingCacheItem;

    // visibility state of the blinking currentTime view
    private boolean blinkVisible = false;

    // handler for posting runnables
    private final Handler handler = new Handler();

    // display rotation at creation
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cache the local broadcast manager
        localBroadcastManager  = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio529783_activity_title);

        // hook up control listeners
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of replacing it with
            // the stub's inflated id.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // get the RecyclerView & associated layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the default station id
        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }

        // check for track info dialog being active on last exit
        boolean showingTrackInfoOnStart = false;
        if (savedInstanceState != null) {
            // restore track info if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key differs from the field name. onSaveInstanceState writes the same
            // LastBad7Html key, so rename both together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info request survived recreation. This makes the stored playlist load below use a
            // max age of 0.
            if (pendingItem != null) {
                showingTrackInfoOnStart = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // retrieve title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            // see if we were expecting to need a 'refresh' action item
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // get configured playlist loading and expansion policy
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get autoplay settings from the launching intent
        boolean fromNotification = false;
        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            // get specific track to auto-play, if any
            autoPlayTrack = requestIntent.getIntExtra("AutoPlayTrack", -1);

            // no autoplay on startup when launched from a notification
            fromNotification = requestIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch. It never happens after recreation from saved
        // state or when the activity is opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. The result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio529783_PlaylistManager.isLoading(this)) {
            // see if configured playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529783_track_types, R.array.Audio529783_track_files);
            if (playlistExpandable) {

                // an expandable playlist needs the 'refresh' action
                needRefresh = true;

                // attempt to load the playlist from storage
                long maxAge = (showingTrackInfo || showingTrackInfoOnStart) ? 0 : DateUtils.DAY_IN_MILLIS;
                // Max age is 0 when the track info dialog was showing or pending, and one day
                // otherwise.
                loadPlaylist(maxAge);
            }
            else {

                // expand playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist. Keep the two equal.
                expander.folder = "Audio529783/playlist_970224_810505_529783";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio529783_track_files,
                        R.array.Audio529783_track_titles,
                        R.array.Audio529783_track_descriptions,
                        R.array.Audio529783_track_types);
                resourceExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // id is the activity class name, which is also set in expandPlaylist.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                // set adapter for the RecyclerView
                refreshAdapter();
            }
        }
        else {

            // check for restored instance state
            if (savedInstanceState == null) {

                // the manager is busy with the playlist; get its expansion policy from our resources
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529783_track_types, R.array.Audio529783_track_files);
            }

            // if we are still expanding, start the refresh action
            if (Audio529783_PlaylistManager.isExpanding(this)) {
                // In onCreate the options menu does not exist yet, so refreshItem is null and this
                // only sets refreshSpinning for onCreateOptionsMenu to act on.
                updateRefreshItem();
            }
        }

        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize ad view
        AdHelper.loadContentAd(Audio529783.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get current rotation
        Display display = ((WindowManager)Audio529783.this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read only when a Display is available. Otherwise the value stays -1.
            lastRotation = display.getRotation();
        }

        // apply default icon tints
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // initialize ad view
        AdHelper.loadContentAd(Audio529783.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // cancel any active task
        if (pendingTask != null) {
            // cancel(true) may interrupt the running task. The item it was fetching for is dropped
            // as well.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind to the main audio service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // create the broadcast receiver
        if (audioReceiver == null) {
            // These receivers hear only broadcasts sent through LocalBroadcastManager. The null
            // checks pair with onStop, which unregisters and nulls each receiver.
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // create the ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // create the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update the seek/time bar and play/pause buttons
        updateSeekAndControls();
    }


    @Override
    protected void onStop() {

        // allow base class to do its work
        super.onStop();

        // if this a 'dynamic' podcast list, save the expanded playlist
        if (playlistExpandable && !Audio529783_PlaylistManager.isSaving(this)
                && !Audio529783_PlaylistManager.isLoading(this)) {
            // Skipped while the manager is saving, loading or expanding, so no second save is
            // queued while one is running and a save never races a load.
            savePlaylist();
        }

        // cancel the cache synchronize task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // stop the time blinker; onServiceConnected starts it again when paused
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // unbind the player service
        if (serviceBound || serviceBindRequested) {
            // Both flags drop so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // unregister receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // forget cached UI references
        titleView = null;
        // Code that needs these views later looks them up again.
        seekBar = null;

        // hide the refresh icon if visible
        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the list position and playback state
        savePlaybackState();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it when the activity
        // is torn down for a configuration change.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track item if a track info pending
        if (pendingItem != null) {
            // Written only when non-null, so getParcelable returns null on restore otherwise.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // save track info dialog if any
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Captured only while the dialog shows with its scroll view. Otherwise the
                // restored value falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // save the refresh spinning state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // save the following so that we have them if needed to start the refresh action item
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save displayed text, if any
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restored in onCreate
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // if needed, see if the playlist was updated while we were in the background
        if (playlistExpandable) {

            AdHelper.refresh();

            // see if the playlist was modified while we were in the background
            PlaylistStatus status = Audio529783_PlaylistManager.getStatus(this);
            // EXPANDED sends a new expand request. SAVED reloads the stored file, which is
            // accepted only if under one day old.
            if (status == PlaylistStatus.EXPANDED) {

                // playlist has been fully expanded, re-use it
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                // the playlist was saved; re-read it if it is not too old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // broadcast receiver for ringtone setter service events
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action)) {
                // error
            }
        }
    }

    // broadcast receiver for cache service events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // cache broadcasts are ignored
        }
    }

    // hand the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a newly loaded playlist to the service and keeps the service's current track. It
        // returns early, without handing anything over, when the service holds a playlist that is
        // neither ours nor a match for the loaded one. A service with no playlist simply gets the
        // loaded one.
        if (audioService != null && loadedPlaylist != null) {

            // reset to new playlist
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.validate();
                if (!p.isSameInstance(playlist)) {
                    if (!p.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // we reloaded the audioService playlist, so preserve
                    // the current playing track we were playing
                    int track = p.getCurrentIndex();
                    // The service's remembered index is kept only while its item still equals the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded playlist, first as an item and then by uri. No current item leaves
                    // -1, which is not a valid index, so the loaded playlist's own index stands.
                    if (track == -1 ||
                            !AudioItem.areSame(p.getItem(track),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = loadedPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                track = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(track)) {
                        loadedPlaylist.setCurrentIndex(track);
                    }
                }

                // siphon the remainder playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // update the service playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // broadcast receiver for playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // see if the service uses our playlist
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // playlist loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Order matters here. samePlaylist was computed above, before playlist is
                // replaced, so it tells whether the service was using the old list or had none.
                // Moving that check after the assignment would compare the service against the new
                // list.
                Playlist loadedPlaylist = Audio529783_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    // set playlist
                    playlist = loadedPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the service playlist
                    syncServicePlaylist(playlist);

                    // update the RecyclerView adapter
                    refreshAdapter();

                    // update the mode indicators above the progress bar
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // we just loaded the current playlist, so update and resave
                    savePlaylist();

                    // update the service playlist, keeping the current track
                    if (samePlaylist) {

                        // set service playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // update UI
                    updateSeekAndControls();

                    // update the blinker if paused
                    if (audioService != null) {
                        // Paused playback of our list starts the blinker.
                        if (isPlaybackActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // fully expand the playlist
                expandPlaylist();
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // see if the service uses our playlist
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // playlist expanded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as PLAYLIST_LOADED without a save, because the expand request already
                // asked the manager to save.
                Playlist loadedPlaylist = Audio529783_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    // set playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the service playlist
                    syncServicePlaylist(playlist);

                    // update the RecyclerView adapter
                    refreshAdapter();

                    // update the mode indicators above the progress bar
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // update the service playlist, keeping the current track
                    if (samePlaylist) {

                        // set service playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // remove the refresh action item
                hideRefreshItem();
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // playlist has been saved
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.ERROR".equals(action)) {

                // unexpected error
                String status = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only expansion errors change the UI: they stop the refresh spin.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:

                            // stop the refresh indicator
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // broadcast receiver for AudioService events
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // ignore events unless the service uses our playlist
            String action = intent.getAction();
            // Every service event is dropped unless the service plays a playlist that matches
            // ours.
            if (!isPlaybackActive()) {
                return;
            }

            // see if state has changed
            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {

                // handle state change
                String state = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must be a PlaybackState constant name.
                // valueOf throws on null or unknown text.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing:

                        // show the title of the track being prepared
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        // initialize UI as appropriate
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:

                        // change UI as appropriate
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        // initialize the seekbar and current time
                        if (seekBar == null) {
                            // Looked up again because onStop clears seekBar.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // reset the title text if we were showing an error
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // An error or track title is cleared, while a no_track title is kept
                            // as it is.
                            setTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // update visuals
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rows are redrawn after every state change so the list reflects the new
                    // state.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {

                // handle seek position changed
                if (seekBar != null) {
                    // Position updates apply only while seekBar is cached. A missing extra reads
                    // as 0.
                    int progress = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // handle text change for what we're playing
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. When the service is stopped and the title
                // shows anything but no_track, the title is blanked instead of showing the new
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                        // reset the title text if we were showing an error
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitle(text);
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {

                // show error message in title bar
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitle(text);
                }
            }
        }
    }

    // create service connection to utilize AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // connected to the service
            ServiceBinder binder = (ServiceBinder)service;
            // serviceBound becomes true only here, once the connection arrives.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // update the seek/time bar and play/pause buttons
            updateSeekAndControls();

            // see if service is playing in this player activity
            if (audioService != null && isPlaybackActive()) {

                // see if we are paused
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    // update the blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // if we have a playlist and the service is bound, handle playlist auto play, or
            // autoplay on startup if not
            if (playlist != null && audioService != null) {

                // reset the playlist using current preferences
                Playlist p = audioService.getPlaylist();
                // An absent or empty service playlist gets ours. A matching one replaces ours, so
                // the list shows the service's current index and state. A non-matching service
                // playlist is left alone.
                if (p == null || p.size() == 0) {

                    // give our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(p)) {

                    // use the loaded playlist
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // pass new playlist to the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // auto play only when the service is stopped, or paused on another playlist
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // if we are supposed to auto play a specific track, instruct the service to do that
                if (autoPlayTrack >= 0) {

                    // play the specified track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // reset flags
                    autoPlayTrack = -1;
                    // A specific track from the intent takes precedence over start-up auto-play.
                    // Both flags are cleared after the first attempt, so a later reconnect does
                    // not play again.
                    autoPlayPending = false;
                }

                // see if we are also supposed to autoplay the first track on startup and
                // there was no specific track requested
                else if (autoPlayPending) {

                    // attempt to play the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // synchronize the shuffle and repeat mode icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // create service connection to utilize cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // connected to the service
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // select the cache file and merge our own cache file into it
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529783_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // allow base class to add it's items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // see if playlist has share action
        if (shareInActionBar) {
            // Share stays in the menu only when shareInActionBar is set, and it then always shows
            // on the toolbar.
            MenuItem item = menu.findItem(R.id.share);

            // cast full share action onto toolbar
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            // remove
            menu.removeItem(R.id.share);
        }

        // note if we need to use a 'refresh' action item
        if (needRefresh) {

            // use a 'refresh' item to indicate download progress
            refreshItem = menu.findItem(R.id.refresh);

            // if flagged to start, cast the refresh action onto the toolbar
            if (refreshSpinning) {
                // A spin requested before the menu existed starts now that refreshItem is set.
                updateRefreshItem();
            }
        }
        else {

            // remove 'refresh' item
            refreshItem = null;
            // Without an expandable playlist there is no refresh action. refreshItem stays null,
            // so updateRefreshItem only sets the flag.
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // check if a track info dialog
        if (id == 2) {
            // Dialog id 2 is track info and id 3 is the 'getting track info' progress dialog.
            // showDialog, removeDialog and onCreateDialog must all use the same numbers.
            if (showingTrackInfo && trackInfoView != null) {

                // populate the track info dialog with data
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String info;
                    // Each section below shows only for a non-empty value and otherwise hides its
                    // heading, line and text together. The title always shows, falling back to
                    // track_has_no_title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        info = trackTitle;
                    }
                    else {
                        info = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(info);
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out. Scrolling
                            // before layout has no content to move.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // execute track info task
            final AudioItem item = pendingItem;
            // Runs while the progress dialog is prepared. Live items fetch stream metadata unless
            // isNewBadHtml reports the uri equal to lastBadHtml. A null uri is never new, so it is
            // never fetched.
            if (item != null) {

                // is this a live stream?
                if (item.type.isLiveStream()) {

                    // get shout info for the item
                    if (isNewBadHtml(item.uri)) {

                        // set pending item
                        pendingItem = item;

                        // load the metadata from the radio station
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio529783_MetadataListener(this, item));
                        pendingTask = fetchTask;
                        // Keeping pendingTask lets onDestroy and the progress dialog's cancel stop
                        // the fetch.
                        fetchTask.execute(new String[]{item.uri});
                    }
                    else {

                        // do not retry fetch for previously rejected host
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {

                    // set pending item
                    pendingItem = item;

                    // create callback for when metadata is received
                    TrackInfoCallback listener = new Audio529783_TrackInfoCallback(this, item);

                    // read info from an asset, or else from the file itself
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Audio529783/playlist_970224_810505_529783";
                            // Asset names get the playlist folder as a prefix. For example, folder
                            // audio and file a.mp3 give audio/a.mp3. A null or empty folder leaves
                            // the name unchanged.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Pending state is cleared here and the default track info is
                            // posted, so the dialog swap happens after onPrepareDialog returns.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio529783_TrackInfoDefaultsTask(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    // With no item to look up, such as after a restore without one, the progress
                    // dialog is removed on a later pass of the message loop rather than from
                    // inside its own preparation.
                    handler.post(new Audio529783_TrackInfoErrorTask(this));
                }
            }
        }
    }

    // show track info dialog for specified track
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // clear pending state
        pendingTask = null;
        // Cleared at once, on the calling thread, before the UI work is posted.
        pendingItem = null;

        // change from 'getting info' dialog to 'track info' dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // dismiss the 'getting track info' dialog
                    removeDialog(3);

                    // populate the track title
                    String crlf = System.getProperty("line.separator");
                    // A stream title, when present, goes below the item title after two line
                    // separators. Title T and stream S give T, a blank line, then S. A null or
                    // empty() result gives just the item title and empty shoutcast text.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackTitle = (info.getSongTitle().length() > 0 ?
                            item.title + crlf + crlf + info.getSongTitle() : item.title);

                        // populate the shoutcast info
                        StringBuilder s = new StringBuilder();
                        // The shoutcast block has five lines, joined by line separators. It shows
                        // online or offline first (online when streamStatus is non-zero), then
                        // current and unique listeners, peak, maximum and bitrate.
                        s.append(getString((info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
                        s.append(crlf);
                        s.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        s.append(crlf);
                        s.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        s.append(crlf);
                        s.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        s.append(crlf);
                        s.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackShoutcast = s.toString();
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // track artist currently not available
                    trackArtist = "";
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // reset the scroll position
                    trackInfoScrollY = 0;

                    // show the result
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // view.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // create context menu for each audio item
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // if playlist exists and track is valid...
        if (playlist != null && playlist.isValidIndex(position)) {

            // get specified track
            AudioItem item = playlist.getItem(position);

            // show the track title as the context menu title
            if (item != null) {
                // Every entry uses the track position as its item id and the action as its group:
                // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
                // onContextItemSelected relies on this layout.
                menu.setHeaderTitle(item.title);

                // add track info item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add ringtone setter item
            if (ringtoneEnabled && hasTelephony()) {
                // Ringtone needs both the flag and telephony.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // add notification sound setter item
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // add alarm sound setter item
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // track share menu item
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // get menu id
        int id = item.getItemId();
        boolean okay = true;
        // The item id is the playlist position and the group is the action. An id of -1 or an
        // unknown group goes to the base class.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Both paths reach
                        // requestStorageForSave with the same group and position, either directly
                        // or after the settings screen.
                        if (canWriteSettings()) {
                            requestStorageForSave(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSave(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSave(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4:
                    // share track
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {

                                // get track label for sharing
                                String label = buildTrackLabel(audioItem);
                                // A track with no label falls back to the station name.
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to, AppInfo.getAppName(Audio529783.this, stationId));
                                }

                                // create share intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                            }
                            else {

                                // error
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            // error
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // show share window if intent set
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:

                    // show track info for selected track
                    if (playlist != null) {

                        // valid track?
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // set pending item and show 'getting track info' dialog while
                            // we retrieve track info
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:

                    // download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Play and load PendingIntents each get their own request code from
                            // NotificationIdGenerator.next(). PendingIntent matching ignores
                            // extras, so with a reused code and flags 0 a later request would get
                            // back an earlier intent that still carries the earlier TRACK_INDEX.
                            int requestCode = NotificationIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529783_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio529783_PlaylistManager.createLoadIntent(this, "Audio529783_playlist.json");
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:

                    // download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same download path as above, without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:

                    // cancel the download of the track
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service. There is no intent fallback.
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:

                    // play the track
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays our playlist and this position is
                // its current track.
                case 16:

                    // pause the track if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:

                    // stop the track if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:

                    // rewind the track to the start
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the service only for its current track of our playlist. The
                        // cached position is reset in both cases when the cache service is bound.
                        // Rows are redrawn only when something was reset.
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(id), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(id), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    // delete the downloaded file of the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    okay = false;
                    break;
            }
        }
        else {
            okay = false;
        }

        // allow base class to handle context menu item selection
        if (!okay) {
            return(super.onContextItemSelected(item));
        }

        return(true);
    }

    /**
     * Example: title Song with album A and year 1999 gives "Song (A, 1999)". Album, artist and
     * year join with commas in that order. Remote items add their uri after a space. With no
     * title, the uri alone is used. The result is always wrapped by the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        // initialize track label
        StringBuilder trackLabel = new StringBuilder();

        // get a label for the track
        if (audioItem != null) {
            String s = audioItem.title;
            if (s != null && s.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel.append(s);
                    trackLabel.append(" (");
                    if (hasAlbum) {
                        trackLabel.append(album);
                        if (hasArtist) {
                            trackLabel.append(", ").append(artist);
                        }
                        if (hasYear) {
                            trackLabel.append(", ").append(year);
                        }
                    }
                    else if (hasArtist) {
                        trackLabel.append(artist);
                        if (hasYear) {
                            trackLabel.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        trackLabel.append(year);
                    }
                    trackLabel.append(")");
                }
                else {
                    trackLabel.append(s);
                }

                // append the uri of remote files
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel.append(" ");
                    }
                    trackLabel.append(audioItem.uri);
                }
            }
            else {
                s = audioItem.uri;
                if (s != null && s.length() > 0) {
                    trackLabel.append(audioItem.uri);
                }
            }
        }

        // return the constructed track label
        return(getString(R.string.listening_to, trackLabel.toString()));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        // give our playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        // start playing track
                        Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {

                        // pause playing track
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {

                        // stop playing track
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Prev and next go to the service only when it plays our playlist. Otherwise they
                // just move our selection and redraw the rows without playing.
                case R.id.prev:

                    // see if the service uses our playlist
                    if (isPlaybackActive()) {

                        // skip to the previous track
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {

                        // see if we have a playlist specified
                        if (playlist != null) {

                            // select previous track
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:

                    // see if the service uses our playlist
                    if (isPlaybackActive()) {

                        // skip to the next track
                        Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {

                        // see if we have a playlist specified
                        if (playlist != null) {

                            // select next track
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:

                    // toggle the shuffle indicator
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // toggle the repeat indicator
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // update the menu indicators
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Exactly one radio item is checked, mirroring the stored modes.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:

                    // paint indicator with the active tint
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // SEQUENTIAL and unknown modes take the active tint. SHUFFLE keeps the current
                    // drawable and takes the default tint.
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:

                    // paint indicator with the default tint
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // paint indicator with the active tint
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unknown modes take the active tint. ONE_TRACK and ALL_TRACKS take the
            // default tint, with the repeat-one drawable used only for ONE_TRACK.
            switch (repeatMode) {
                case OFF:

                    // paint indicator with the active tint
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:

                    // paint indicator with the default tint
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:

                    // paint indicator with the default tint
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // paint indicator with the active tint
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns the SharedPreferences for the this activity
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this fixed-name file. List position and playback state
        // use getPreferences, a separate file named after the activity class.
        SharedPreferences prefs = getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", Context.MODE_PRIVATE);
        return(prefs);
    }

    // write preferences
    @SuppressLint("ApplySharedPref")
    private void savePlaybackState() {

        // get first visible item position
        int listTop;
        if (layoutManager != null) {
            // There is no fully visible row when the list is empty or one row is taller than the
            // view. NO_POSITION then saves 0.
            listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listTop == RecyclerView.NO_POSITION) {
                listTop = 0;
            }

            // get handle to private preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listTop);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns. ApplySharedPref is suppressed for that.
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With prefs present, the default argument makes mode non-null, so the fallback below
            // runs only when getPrefs returns null. A stored string that is not a ShuffleMode
            // constant name makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // get playlist mode if no preference yet set
        if (mode == null) {

            // get shuffle mode
            if (playlist != null) {

                // from playlist
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {

                // from the audio service
                mode = audioService.getShuffleMode();
            }
            else {

                // default shuffle mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(mode);
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getShuffleMode: OFF is the default name, and an unknown stored name
            // throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // get fallback repeat mode
        if (mode == null) {

            // get repeat mode from existing playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)  {

                // from the audio service
                mode = audioService.getRepeatMode();
            }
            else {

                // default repeat mode
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return(mode);
    }

    @SuppressLint("ApplySharedPref")
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {

        // cache the mode value
        if (playlist != null) {

            // update our playlist
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {

            // update service playlist
            audioPlaylist.shuffleMode = mode;
            // With no playlist of ours, the service playlist is always reshuffled. Otherwise it is
            // reshuffled only when hasSameOrder says it differs from ours, which was already
            // reshuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        // update UI
        updateShuffleIcon(mode);

        // update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show toast if indicated
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    @SuppressLint("ApplySharedPref")
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {

        // update service
        if (audioService != null) {
            // The service gets the repeat mode through setRepeatMode, not through its playlist.
            audioService.setRepeatMode(mode);
        }

        // update current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update UI
        updateRepeatIcon(mode);

        // update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show toast if indicated
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    // show a toast with specified message
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            // cache the toast
            if (toast == null) {
                // One toast is reused, so a new message replaces the old text instead of queueing.
                toast = Toast.makeText(Audio529783.this, "", Toast.LENGTH_SHORT);
            }

            // show the toast
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:

                // save the playback state
                savePlaybackState();

                // redownload the playlist and merge changes
                expandPlaylist();

                // CAPTURE EVENT
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:

                // share current track
                String message = "";
                // A service title equal to the no_track text is not used. Remote items add their
                // uri after a space. The playlist is consulted only when the service has no track.
                if (audioService != null && audioService.isTrackLoaded()) {

                    // create share intent for current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // add uri of remote files
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null) {

                    // create share intent from playlist
                    if (playlist.getCurrentIndex() != -1) {
                        // An index of -1 means there is no current track, so no label is built.
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildTrackLabel(audioItem);
                    }
                }

                // finish building share message
                if (message.length() == 0) {
                    // An empty message falls back to the station for stationId.
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                // start the share activity
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled false passes the item on to super, and this method then returns super's
                // result. Shuffle items always go on, while repeat items go on only without a
                // playlist.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:

                // from options menu; goto current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:

                // allow base class to process request
                handled = false;
                break;
        }

        // Returns false only when the item was not handled here and super also declines it.
        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return(false);

        return(true);
    }

    @Override
    public void onItemClick(int position) {

        // play the clicked track
        if (position >= 0) {
            // Negative positions are ignored.
            playTrack(position);
            // CAPTURE EVENT
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // set or update the adapter of the recycler view
    private void refreshAdapter() {

        // make sure we have a recycler view to update
        if (recyclerView == null) {
            return;
        }

        // refresh the adapter's dataset
        if (recyclerView.getAdapter() == null) {

            // create recycler view adapter
            int rowId = R.layout.audio_list_row_audio529783;
            // This activity serves as the adapter's click and context-menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowId);
            recyclerView.setAdapter(adapter);
        }
        else {

            // re-use existing recycler view adapter instance
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore previous scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaybackState. The default of 0 scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // if we have a playlist and the service is bound, handle playlist auto play, or
        // autoplay on startup if not
        if (playlist != null && audioService != null) {

            // if we are supposed to auto play a specific track, instruct the service to do that
            if (autoPlayTrack >= 0) {

                // see if the service already uses our playlist
                boolean okay = playlist.isSamePlaylist(audioService.getPlaylist());

                // if service stopped, or paused on another playlist,
                // start playing desired track
                if (audioService.isStopped() || (audioService.isPaused() && !okay)) {
                    // As in onServiceConnected, this plays only when the service is stopped or
                    // is paused on another playlist. The flags are cleared even when nothing is
                    // played, so auto-play is attempted once.
                    playTrack(autoPlayTrack);
                }

                // reset flags
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            // see if we are also supposed to autoplay the first track on startup and
            // if no track specified
            else if (autoPlayPending) {

                // see if the service already uses our playlist
                boolean okay = playlist.isSamePlaylist(audioService.getPlaylist());

                // if service stopped, or paused on another playlist,
                // start playing desired track
                if (audioService.isStopped() || (audioService.isPaused() && !okay)) {
                    playTrack(0);
                }

                // reset flag
                autoPlayPending = false;
            }
        }
    }

    // expand playlist and merge changes
    private void expandPlaylist() {

        // redownload the playlist and merge changes
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio529783_PlaylistManager.class);

        // inject any programmatic playlist specifications
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio529783/playlist_970224_810505_529783";
        expander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expanded = expander.build();
        // The manager's current playlist is replaced before the EXPAND request is sent. It carries
        // the stored modes and the same key and id as onCreate, while the resource ids
        // travel as extras.
        Audio529783_PlaylistManager.setPlaylist(expanded);

        // attempt to expand audio file resources into full playlist
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529783_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529783_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529783_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529783_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529783_playlist.json");
        // This asks the manager to save after expanding into the same file loadPlaylist reads. The
        // PLAYLIST_EXPANDED handler accordingly has no savePlaylist call.
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the refresh icon
        updateRefreshItem();
    }

    // ask the playlist manager to read the playlist from storage
    private void loadPlaylist(long maxAgeInMilliseconds) {

        // load playlist from storage
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.LOAD",
            null, this, Audio529783_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
            "Audio529783_playlist.json");
        // Max age is 0 when onCreate found the track info dialog showing or pending. Otherwise it
        // is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    // save current playlist to default internal file
    private void savePlaylist() {

        // save current playlist
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.SAVE",
            null, this, Audio529783_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
            "Audio529783_playlist.json");
        // Our playlist is published to the manager before the SAVE request, so the manager saves
        // this instance.
        Audio529783_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // show the 'refresh' item progress, or flag it to start once the item is ready
    private void updateRefreshItem() {
        // Without the menu item yet, the spin is remembered in refreshSpinning and started from
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    // stop the 'refresh' item progress
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when the item is missing, so a later menu creation does not
        // start spinning.
        refreshSpinning = false;
    }

    // update the current track's seek and time configuration to match the
    // current audio service state (if currently playing); also update the
    // play/pause button selection
    private void updateSeekAndControls() {
        // Looked up on every call because onStop clears seekBar. The listener below is replaced on
        // each call.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // see if the service uses our playlist
            boolean inActiveShow = (audioService != null && isPlaybackActive());
            if (inActiveShow) {

                // point fields to on-screen views
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // update title bar
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    // get current position
                    String time;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows as 0 and "0:00". The same holds for
                    // duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // set total time
                    int duration = audioService.getDuration();
                    time = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTime(time);

                    // see if we are currently playing
                    if (audioService.isPlaying()) {

                        // start track progress tracker
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {

                    // disable seek progress
                    seekBar.setProgress(0);
                }

                // handle seek bar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // fromUser filters out the ticker's own setProgress calls. The service
                        // seeks only while it plays our playlist, but the time label follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                // synchronize the play/pause button display
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // display the play button in 'stopped' mode
                updatePlayPauseButtons(false);

                // set the current time
                setCurrentTime("0:00");

                // set the total time
                setTotalTime("0:00");

                // set title to indicate nothing currently playing
                setTitle(getString(R.string.no_track));

                // With no active playback of ours, the time shows "0:00" and does not blink.
                stopBlink();

                // notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // update current UI to reflect current track progress
    private Runnable progressRunnable = new Runnable() {

        // Ticks once per 1000 ms while the service reports playing. The first post comes from
        // updateSeekAndControls. It stops rescheduling when playback stops or when seekBar is
        // null.
        @Override
        public void run() {

            // see if we're playing
            if (audioService != null) {
                if (seekBar != null) {

                    // get current position
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // see if still playing
                    if (audioService.isPlaying()) {

                        // post self after one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // update title bar with specified text
    private void setTitle(String text) {

        // cache for restore
        statusText = text;

        // set the title bar text
        if (titleView == null) {
            // titleView is looked up lazily. playTrack and onStop null it so it is found again.
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // replace the old time indicator with the new one
    private void setCurrentTime(String time) {

        // set the current time
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {

            // replace the current time
            currentTimeView.setText(time);
        }
    }

    // replace the old time indicator with the new one
    private void setTotalTime(String time) {

        // set the total time
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {

            // replace the total time
            totalTimeView.setText(time);
        }
    }

    // play specified track of current playlist
    private void playTrack(int position) {

        // select this item as the current item
        if (playlist != null) {
            // The selection moves even when no service is bound.
            playlist.setCurrentIndex(position);
        }

        // attempt to play the specified track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is sent when the adapter is missing or has no item at this position.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {

                // give our playlist to the service
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // start playing specified track
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
                startService(intent);

                // forget the cached title view
                titleView = null;

                // if service needs to be brought up, bind to it now...
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Reached only when audioService is still held but the binding dropped, as
                    // after onStop or a disconnect. The play intent is reused for the bind.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                // otherwise just start updating now
                else {
                    updateSeekAndControls();
                }
            }
        }
    }

    // update the icon and text tints of the music controls
    private void applyThemeColors(int color) {

        // get the default icon tint from the toolbar theme
        if (color == -1) {
            // -1 means resolve from the toolbar theme. As an ARGB int, -1 is also opaque white, so
            // a white color passed in is treated the same way. If no theme resolves, defaultTint
            // keeps its previous value.
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                defaultTint = color;
            }
        }
        else {
            defaultTint = color;
        }

        // active icon color
        activeTint = defaultTint;
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The active tint is derived from the default tint. It stays equal to it when the
            // theme does not resolve.
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), defaultTint);
        }

        // color play and pause icons with default tint
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        // color prev and next buttons with default tint
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        // color shuffle and repeat indicators with active tint
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // color total duration with the default tint
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * A vibrantColor of -1 means none, so the controls keep their background.
     * defaultBackgroundColor is passed on, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int defaultBackgroundColor) {

        // color music controls with vibrant color, if any
        if (vibrantColor != -1) {

            // set toolbar color
            toolbarColor = vibrantColor;

            // set background color for music controls
            LinearLayout musicControlsGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsGroup != null) {
                musicControlsGroup.setBackgroundColor(toolbarColor);
            }
        }

        // apply icon tints
        applyThemeColors(defaultBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // show a confirmation dialog with OK and cancel buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. Callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    // ask for permission to write system settings
    private void requestWriteSettings(final int type, final int position) {

        // save the request
        pendingRequestCode = type;
        // The pending values must survive the trip to the settings screen. Only the negative
        // button, another button or cancel clears them.
        pendingTrackIndex = position;

        // prompt for permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // show manage write settings screen
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(settings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        // clear the pending if any
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:

                        // clear the pending if any
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // cancel clears the pending if any
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                // clear the pending if any
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // create the dialog
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is not consulted. canWriteSettings is checked again on return, and only a
            // granted permission continues to the storage step with the saved group and position.
            case 50:

                // come back from settings
                if (canWriteSettings()) {

                    // if write setting permission was needed for a pending save
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                        // continue the save with the storage permission check
                        requestStorageForSave(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {

                    // write setting permission was denied; clear any pending save request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // pass the activity results on
        super.onActivityResult(requestCode, resultCode, data);
    }

    // return true if can write settings (always true on API < 23)
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. The version check short-circuits
        // before it on older systems, where write-settings access needs no runtime grant.
        return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    // return true if we are running on a phone
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone entry and blocks type 1.
        return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // set the specified type of ringtone for the specified playlist item index
    private void saveRingtone(int index, int type) {

        // make sure external storage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // get currently specified item
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                // Checks run in this order: external storage mounted, playlist present, valid
                // index, item not live, then telephony. The telephony check applies to type 1
                // only, so notification (2) and alarm (4) skip it.
                if (item != null) {

                    // can't set live stream as system default ringtone
                    if (!(item.type.isLiveStream())) {

                        // can only set ringtones on devices with telephony
                        if (hasTelephony() || type != 1) {

                            // create intent to set the ringtone
                            Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {

                            // error
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        // error
                        String text = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    // error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {

                // error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            // error
            String text = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    // request storage permission for saving a ringtone
    private void requestStorageForSave(final int code, final int index) {

        // cache any pending item request
        pendingRequestCode = code;
        // The menu group (1, 2 or 3) is cached here and is also used as the permission request
        // code. onRequestPermissionsResult maps it back. For example, alarm for track 5 stores 3
        // and 5 and ends in saveRingtone(5, 4).
        pendingTrackIndex = index;

        // see if we have write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // check if we should show a dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // prompt for permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The rationale dialog requests again with pendingRequestCode, which
                            // equals code here.
                            case DialogInterface.BUTTON_POSITIVE:

                                // request storage permission
                                ActivityCompat.requestPermissions(Audio529783.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // clear the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:

                                // clear the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // cancel clears the pending item
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // clear the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // create the dialog
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {

                // request write storage permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }
        }

        // save the ringtone
        else {
            // Groups map to ringtone types: 1 to 1, 2 to 2, and 3 to 4. getTypeName accepts only
            // 1, 2 and 4.
            switch (code) {
                case 1:
                    saveRingtone(index, 1);
                    break;

                case 2:
                    saveRingtone(index, 2);
                    break;

                case 3:
                    saveRingtone(index, 4);
                    break;

                default:
                    break;
            }
            // Cleared right after a direct save, which needs no permission round-trip.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // permission request for writing ringtone file to storage
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // grantResults is empty when the request was interrupted, so an empty array counts as
        // denied.
        switch (requestCode) {
            case 1:

                // if granted, set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:

                // if granted, set the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:

                // if granted, set the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request, if any
        pendingRequestCode = -1;
        // Pending values are cleared for every request code, including ones passed on to the base
        // class.
        pendingTrackIndex = -1;
    }

    /**
     * Only types 1, 2 and 4 have names. Any other value throws IllegalArgumentException, so the
     * error toasts in saveRingtone assume one of these.
     */
    private String getTypeName(int type) {
        int id = 0;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(getString(id));
    }

    // create any dynamic dialog
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // trackInfoView is replaced on every creation. onPrepareDialog and onSaveInstanceState
            // read the current one.
            case 2:

                // inflate the track info dialog content view from the layout resource
                trackInfoView = LayoutInflater.from(Audio529783.this)
                    .inflate(R.layout.audio_track_info, null);

                return(new android.support.v7.app.AlertDialog.Builder(Audio529783.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps a later save from restoring
                            // the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create());

            case 3:

                // create and configure the 'getting track info' progress dialog
                ProgressDialog dialog = new ProgressDialog(Audio529783.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This acts only while a task is pending. removeDialog discards the
                        // managed dialog, so the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return(dialog);
        }

        return(super.onCreateDialog(id));
    }

    // return true if the cached file for the specified path exists
    private boolean cachedFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise it
        // checks the file at the service's path for it.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Brings the cache service's record of each playlist item in line with the playlist, off the
     * main thread. activity must be assigned before execute, because doInBackground reads it with
     * no null check. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio529783 activity;

        @Override
        protected final Object doInBackground(Object[] param) {

            // reset the playlist cache status if cache service connected
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Offline keeping and auto-download settings are read once per run.
                boolean offline = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Without our playlist in the service, currentItem is AudioItem.empty(), so no
                    // item is treated as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // get current item
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // make sure cache status matches the playlist
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {

                        // get an item for the index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // see if this file is cached locally
                            String url = item.uri;
                            boolean current = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {

                                // get cached item
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // update availability of the cached file
                                if (cacheItem.available) {
                                    // A pinned item stays available only while offline keeping is
                                    // on and its file exists. Otherwise it is marked unavailable.
                                    if (!(offline && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item becomes available when kept
                                    // offline with its file present. Otherwise its status resets
                                    // to NONE.
                                    if (offline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Only queued items are sent for download, and only downloadable,
                                // non-live ones. A PLAYING or STREAMING mark on anything other
                                // than the service's current track of our playlist is reset to
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {

                                    // start downloading this file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {

                                    // not the current track any more
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // pass the state of the current track along to the cache
                            if (samePlaylist && current) {

                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status. continue moves on without marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // make sure cache status matches the playlist
                    int size = activity.playlist.size();
                    // With no player service no track is current, so only availability is
                    // reconciled. The continue statements skip items that need no change, so
                    // changed stays false for them.
                    for (int i = 0; i < size && !isCancelled(); ++i) {

                        // get an item for the index
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // see if this file is cached locally
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {

                                // get cached item
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // update availability of the cached file
                                if (cacheItem.available) {
                                    if (offline && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offline && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can read it as a Boolean.
            return(new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for a completed run that changed something.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {

                // notify adapter of the changes
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // task was cancelled
        @Override
        protected final void onCancelled() {
        }
    }

    // return true if the url differs from the last bad one
    private boolean isNewBadHtml(String html) {

        // return new state
        return(html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stops the blinking and shows the time, once setCurrentTime has looked up currentTimeView. A
     * paused track starts the blinker instead.
     */
    private void stopBlink() {

        // update the blinker and show the time field
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // toggles the visibility of the current time field
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets visibility from blinkVisible and then flips it, so the time
            // alternates between shown and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // show pause while our playlist is playing, else play
    private void updatePlayPauseButtons(boolean isPlaying) {

        // playing our playlist?
        boolean playbackActive = (isPlaying && isPlaybackActive());

        // toggle play and pause button visibility
        boolean playVisible = !playbackActive;
        // Exactly one of play and pause is visible. Pause shows only while isPlaying is true and
        // the service plays our playlist.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        boolean pauseVisible = playbackActive;
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // return true if the service uses our playlist
    private boolean isPlaybackActive() {

        // see if the service has our playlist
        boolean isPlaying = (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
        // False when the service or our playlist is missing, or when isSamePlaylist rejects the service's
        // playlist.
        return(isPlaying);
    }
}
