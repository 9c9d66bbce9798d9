package com.jalmelin.kumpulansholawatterbaru;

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
 * Implements the button click listener for the control bar and the adapter's row click and context
 * menu callbacks, so PlaylistAdapter routes row taps and long presses back into this activity.
 */
public class Audio529773
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // Constants ///////////////////////////////////////////////////////////////

    private static final String KEY_POSITION = "listIndex";
    /**
     * KEY_POSITION, KEY_PLAYER_STATE and KEY_CURRENT_TRACK are keys in the activity's own
     * getPreferences store, written together by savePlaylistPosition; KEY_POSITION is read back in
     * refreshPlaylistAdapter to restore the list scroll.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the track info dialog contents; onSaveInstanceState writes them and onCreate reads
     * them back, so a dialog open during recreation reappears with the same text and scroll
     * offset.
     */
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * These three keys carry the refresh action state (progressRequested, refreshNeeded,
     * playlistExpandable) across recreation, so the menu shows the same refresh or progress state
     * after a rotation.
     */
    private static final String BUNDLE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * One file name serves the LOAD, SAVE and EXPAND requests to the playlist manager, so the file
     * written after an expansion or on onStop is the one a later load reads.
     */
    private static final String PLAYLIST_FILENAME = "Audio529773_playlist.json";
    /**
     * Maximum age handed to the LOAD request: 86400000 ms is 24 × 60 × 60 × 1000, one day.
     * onCreate passes 0 instead while a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Intent extras read in onCreate: a track index to play at once (-1 when absent), and a flag
     * that suppresses the automatic play of track zero when the activity is opened from the
     * notification.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * BUNDLE_KEY_LAST_BAD7_HTML saves lastErrorHtml, the stream address compared in
     * isNewErrorHtml, so a restored activity keeps skipping the fetch for that address.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Keys in the getPrefs file holding the enum name of the shuffle and repeat modes;
     * getShuffleMode and getRepeatMode parse them back with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Request code for the write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_CHECK_SETTINGS_FOR_RINGTONE_WRITE = 50;

    /**
     * Ids for the managed showDialog mechanism: DIALOG_PROGRESS is shown first, its
     * onPrepareDialog starts the lookup, and showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;


    // Static members //////////////////////////////////////////////////////////

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;


    // Members /////////////////////////////////////////////////////////////////

    private int lastRotation = -1;
    /**
     * Index of a track to play once the playlist and the service are both ready; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistAdapter runs with both present consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start not launched from the notification; requests playing track zero when
     * no explicit autoPlayTrack is set, and is cleared after the first attempt.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Views

    private int controlColor = -536870913;
    /**
     * Vibrant toolbar color from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;

    /**
     * View references looked up lazily with findViewById; trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrack, forcing a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; non-null only after onCreateOptionsMenu ran with refreshNeeded true,
     * which showRefreshAction and hideRefreshAction rely on.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once refreshItem is found.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean refreshNeeded;

    // Broadcast receivers and local broadcast manager

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and nulls it, and the null check in onStart prevents a double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside the app process; all three receivers are registered through
     * this one manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Metadata gatherer

    TrackInfoTask metadataTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHandle trackInfoLoader;
    /**
     * Address of a live stream whose info was last looked up; volatile because background lookup
     * code in the class may touch it. isNewErrorHtml returns false for this address, which skips
     * the network fetch.
     */
    volatile String lastErrorHtml;

    // Audio service connection

    private AudioService audioService;
    /**
     * Receives the AudioService instance, reconciles the activity's playlist with the service's
     * one, and consumes any pending auto-play; onServiceConnected arrives asynchronously after
     * bindService.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; audioService is still null-checked
            // below in case that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // When service connects, refresh UI.
            refreshPlayerUi();
            // The blinking time marks a paused track; onStop stops the blinker, so a reconnection
            // must restart it when the service is still paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null) progressBlinker.start();
            }

            // If playlist loaded and not same as the service's one.
            if (playlist != null && audioService != null)
            {
                // A service playlist that is empty counts the same as having none: the activity's
                // playlist is handed to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // With the same content, the activity adopts the service's instance so its
                    // track order and current index match what is actually playing; with different
                    // content the service keeps its own playlist and the activity keeps its own.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // If same content but different order.
                        playlist = servicePlaylist;

                        // Resets the service's resume position and auto-resume flag, as every
                        // place here that hands the service a playlist does.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Refresh the list.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // If service has no playlist, set it.
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play now if a play command was waiting for the service
                // to connect. As in refreshPlaylistAdapter, only a stopped service, or one paused
                // on a different playlist, is taken over.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit index from the intent wins over the pending track zero. Both flags
                // are cleared even when canAutoPlay is false, so the attempt happens at most once;
                // for example a service paused on this same playlist gives canAutoPlay false,
                // nothing plays, and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Clearing autoPlayPending here as well stops refreshPlaylistAdapter from
                    // later playing track zero after this explicit index was handled.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play track zero
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * True from bindService until onStop; it keeps onStart and playTrack from binding twice while
     * a connection is pending, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    ///////////////////////////////////////////////////////////////////////////
    // Audio cache service connection and support

    private AudioCacheService audioCacheService;
    /**
     * Background task that reconciles cache states with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;


    /**
     * On connection, selects the shared cache file and then calls mergeAndDelete with this
     * activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529773_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // A disconnected cache service also invalidates trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
     * and replaced by the service's instance in onServiceConnected when the content matches.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle; compared with the no_track string to decide whether
     * the title currently shows a status such as an error.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves the default station id; used for the app name in share text
     * fallbacks.
     */
    int appNameRes = -1;

    /**
     * Pending sound request: code 1 ringtone, 2 notification, 3 alarm (the same numbers as the
     * context menu groups), plus the track index. Both stay -1 when nothing is pending, and they
     * carry the request through the explanation dialog, the settings screen and the runtime
     * permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single reused Toast, so a quick series of shuffle or repeat changes replaces the text
     * instead of queueing toasts.
     */
    private Toast toast = null;


    /**
     * Color for shuffle and repeat indicators in their off state; applyColorScheme recomputes it
     * from the toolbar theme.
     */
    private int indicatorColor = -536870913;

    /**
     * Context menu feature flags; they start false, and onCreateTrackMenu adds, and
     * onContextItemSelected acts on, an entry only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * When true the share item is shown as a toolbar action with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareVisible = false;

    /**
     * Contents of the track info dialog: filled by showTrackInfo, read by onPrepareDialog, and
     * carried across recreation through the bundle keys above.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from linked files that the playlist manager loads or expands,
     * rather than being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * The item whose info lookup is under way. It must be set before showDialog(DIALOG_PROGRESS),
     * and it is cleared when the lookup finishes, fails or is cancelled; a restored non-null value
     * makes onCreate avoid re-expanding the playlist.
     */
    AudioItem pendingItem;
    /**
     * Current phase of the time blink; flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks run on the UI thread and may touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The inflated track info layout; kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    // Methods /////////////////////////////////////////////////////////////////

    public Audio529773()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView()
    {
        // Supplies the layout holding the recycler, the music controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Parent creation flow
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio529773_activity_title);

        // Include music controls in toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the toolbar through a ViewStub; the stub may be absent
        // from the layout, so each step is guarded.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub, so later lookups of R.id.music_controls still find it.
            stub.setInflatedId(View.NO_ID);

            // inflate replaces the stub with the controls and returns them; only when it returns
            // null is the stub hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize view field references

        if (playButton == null)
        {
            // Button fields start null on a new instance; each later user such as
            // updatePlayButtons repeats this null-then-lookup step, so the order of first use does
            // not matter.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // Find RecyclerView and set properties

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of the list itself when the adapter's rows
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get app name resource
        if (appNameRes == -1)
        {
            // Resolved once; appNameRes feeds the share text fallbacks.
            appNameRes = AppInfo.getDefaultStationId(this);
        }

        // Restore from bundle if not restarting
        boolean waitingForTitle = false;
        // A null bundle means a fresh start; otherwise the dialog and refresh state saved in
        // onSaveInstanceState is restored.
        if (savedInstanceState != null)
        {
            // Get possible metadata state
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            // waitingForTitle marks a track info dialog that is open or still being fetched; it
            // later makes the playlist load from the saved file without expanding.
            waitingForTitle = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // A lookup in progress when the activity was destroyed also counts as waiting, even
            // when the dialog itself was not yet shown.
            if (pendingItem != null)
            {
                waitingForTitle = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restore text info if not empty
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // Restoring through setTrackTitle stores statusText again and writes it into the title
            // view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore expansion state info
            progressRequested = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS);
            // progressRequested is restored so onCreateOptionsMenu expands the refresh action once
            // the menu exists.
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check the intent for auto-play
        boolean fromNotification = false;
        Intent i = getIntent();
        // Reads the auto-play extras; with no extra, autoPlayTrack stays -1 and fromNotification
        // false.
        if (i != null)
        {
            autoPlayTrack = i.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = i.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play the first track on a fresh start that didn't come from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is already loading or expanding, its broadcast will deliver
        // the playlist, so no new request is started here.
        if (!Audio529773_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check for directly linked local playlist files
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529773_track_types, R.array.Audio529773_track_files);

            // If a linked file was found, continue on to expand and populate playlist for display
            if (playlistExpandable)
            {
                // Keeps the refresh item in the menu for expandable playlists.
                refreshNeeded = true;

                // Try to expand the playlist.
                boolean expandNow = true;

                // If showing track info, just load the existing file without expanding
                if (showingTrackInfo || waitingForTitle)
                {
                    expandNow = false;
                }
                // Example: a fresh start asks for a file up to one day old, while a recreation
                // with showingTrackInfo true passes 0, so an open dialog's item is not disturbed
                // by re-expansion.
                loadPlaylistFile(expandNow ? PLAYLIST_MAX_AGE_MILLISECS : 0);
            }

            // Create the playlist directly
            else
            {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same folder as expandPlaylist uses, so the playlist built here and the expanded one
                // share one asset folder.
                builder.folder = "Audio529773/playlist_970224_810505_529773";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio529773_track_files,
                        R.array.Audio529773_track_titles, R.array.Audio529773_track_descriptions,
                        R.array.Audio529773_track_types);
                // The builder takes the saved shuffle and repeat modes, so the first display
                // already matches the indicators.
                resourceBuilder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the activity class name, the same value expandPlaylist gives its
                // playlist.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // The service is usually not yet bound in onCreate, so auto-play normally waits
                // for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }

        // Otherwise, the playlist file is handled by the playlist manager
        else
        {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedInstanceState == null)
            {
                // Set if expandable for when the playlist is loaded
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529773_track_types, R.array.Audio529773_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show progress indicator until load event is complete
            if (Audio529773_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet in onCreate, so this only sets progressRequested for
                // onCreateOptionsMenu to act on.
                showRefreshAction();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set last rotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            // Display rotation at creation time.
            lastRotation = d.getRotation();
        }

        // Set the default color scheme
        applyColorScheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hooks up receivers for playlist and player commands and binds the
     * player service.
     */
    @Override
    protected void onStart()
    {
        // Binding and registration happen here and are undone in onStop, so they run on every
        // return to the foreground.
        super.onStart();

        // Get the player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind audio service if not already bound.

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart or a playTrack before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent svc = new Intent(Audio529773.this, AudioService.class);
            // The bind intent carries the START action and player type 0 as extras.
            svc.setAction("com.jalmelin.kumpulansholawatterbaru.audio.action.START");
            svc.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running; audioService stays
            // unusable until onServiceConnected fires.
            bindService(svc, playerConnection, BIND_AUTO_CREATE);
        }

        // Hook up receiver for player state, position and text updates

        if (audioServiceReceiver == null)
        {
            // One filter covers state, text, position, track and error broadcasts from the
            // service.
            IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            // The default category matches intents that set no category as well, since category
            // matching only requires the intent's categories to be in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results arrive here, though SetRingtoneReceiver takes no action on them.
        if (setRingtoneReceiver == null)
        {
            // Receive set ringtone results
            IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            // Register to receive playlist status updates.
            IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // NOT_LOADED is answered by starting an expansion in PlaylistManagerReceiver.
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, so it shows the idle state; onServiceConnected
        // calls refreshPlayerUi again.
        refreshPlayerUi();
    }

    /**
     * When the user presses a button on the screen, send command to player service to affect
     * playback.
     */
    @Override
    public void onClick(View v)
    {
        // Clicks are routed by view id; a null view is ignored.
        if (v == null)
        {
            return;
        }

        Intent i;

        int id = v.getId();
        // Play hands the activity's playlist to the service and starts at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play)
        {
            // Tell service that playback should be started.
            if (audioService != null)
            {
                // Any playlist the service was holding is replaced by this one.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // The intent uses the action string and class the service reports, and is started
                // explicitly against that class.
                i = new Intent(audioService.getPlayAction(), null, Audio529773.this, audioService.getClass());
                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                startService(i);

                // Both return values are discarded.
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause is sent only while the service is connected; otherwise the click does nothing.
            if (audioService != null)
            {
                i = new Intent(audioService.getPauseAction(), null, Audio529773.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            // If player service is available...
            if (audioService != null)
            {
                // Tell service that playback should be stopped.
                i = new Intent(audioService.getStopAction(),
                        null, Audio529773.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves the playback; otherwise only the
            // activity's cursor moves and the list redraws its highlighted row, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                // Previous is handled by audio service if it is playing this playlist.
                i = new Intent(audioService.getPreviousAction(),
                        null, Audio529773.this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                // Move playlist to previous track.
                playlist.previous();

                // Refresh the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Full refresh so the old and new current rows both redraw.
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous; the local path advances with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist())
            {
                // Next is handled by audio service if it is playing this playlist.
                i = new Intent(audioService.getNextAction(),
                        null, Audio529773.this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                // Move playlist to next track.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // A toggle: any mode other than SEQUENTIAL counts as on, so the next press
                // switches it to SEQUENTIAL.
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through repeat modes.
            Playlist.RepeatMode currentMode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step stores the mode and shows its
            // toast. For example two presses starting from OFF end on ALL_TRACKS.
            switch (currentMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        // The scroll position and current track are written on each pause, so they are current
        // before onStop or destruction.
        super.onPause();

        // Save the current state of the playlist so it can be restored later.
        savePlaylistPosition();

        // Flag it as not retaining instance
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist if needed, unbinds the player service and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Don't save playlist while the playlist manager is busy
        if (playlistExpandable && !Audio529773_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529773_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Saves only an expandable playlist and only while the manager is neither saving,
            // loading nor expanding, so the write does not overlap another use of the same file.
            savePlaylistFile();
        }

        // If cache task scheduled, cancel it
        if (cacheTask != null)
        {
            // Cancellation interrupts the task; its loop also checks isCancelled each iteration.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // stop the time blinker; onServiceConnected starts it again when paused
        if (progressBlinker != null) progressBlinker.stop();
        // Leaves the time visible, so it is not stuck hidden mid-blink while stopped.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // If player service is bound or a bind is in flight...
        if (serviceBound || serviceBinding)
        {
            // Unbind from player service
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again; audioService itself keeps
            // its reference until onDestroy.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers

        if (audioServiceReceiver != null)
        {
            // Unregistering here pairs with onStart; broadcasts sent while stopped are missed,
            // which onRestart partly catches up on by reading the manager's status.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI
        trackTitleView = null;
        // Both views are looked up again on next use.
        seekBar = null;

        // Collapses any refresh progress and clears progressRequested.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // If metadata task is running, stop it
        if (metadataTask != null)
        {
            // Cancels an info lookup still running so it cannot post results into a destroyed
            // activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared so a later configuration of dialogs does not see a lookup as pending.
        pendingItem = null;

        // Clear references
        audioService = null;

        // Do base destruction
        super.onDestroy();
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart()
    {
        // Runs before onStart when returning from the stopped state.
        super.onRestart();

        // Load a saved playlist file if necessary
        if (playlistExpandable)
        {
            // Refreshes ads on return.
            AdHelper.refresh();

            // Re-expand if expansion happened in the background.
            PlaylistStatus playlistAction = Audio529773_PlaylistManager.readStatus(this);
            // Receivers were unregistered while stopped, so the manager's last status is read
            // directly: EXPANDED re-runs the expansion, SAVED reloads the file with the one-day
            // limit; any other status does nothing here.
            if (playlistAction == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            // Load the playlist from file
            else if (playlistAction == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The base class saves view and managed dialog state first.
        super.onSaveInstanceState(savedInstanceState);

        // Save metadata state

        if (pendingItem != null)
        {
            // Written only when a lookup is in progress; onCreate reads null otherwise.
            savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(BUNDLE_KEY_LAST_BAD7_HTML, lastErrorHtml);

        savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view at save time, so the restored
        // dialog reopens at the same place in the description.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save expansion state information

        savedInstanceState.putBoolean(BUNDLE_KEY_START_PROGRESS, progressRequested);
        // Restored in onCreate so the refresh item reappears after recreation.
        savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save text status
        savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried over a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Items are inflated first and then removed or adjusted by the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Removing an id the menu lacks is a no-op.
            menu.removeItem(R.id.share);
        }

        // Show refresh menu action if expandable
        if (refreshNeeded)
        {
            // Get refresh action item
            refreshItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed (from onCreate or a restore) is
            // applied now that refreshItem is known.
            if (progressRequested)
            {
                // Hide the refresh button, show progress
                showRefreshAction();
            }
        }

        // Otherwise, remove it
        else
        {
            // Nulling refreshItem makes showRefreshAction only record requests while there is no
            // refresh item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Hands the inflated menu to the base class overload with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The check marks are recomputed from the stored preferences each time the menu opens, so
        // they follow changes made with the toolbar indicators.
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            // The submenu shows SEQUENTIAL as off and any other mode as on.
            if (subMenu != null)
            {
                // ...check the proper submenu
                MenuItem subItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Check the repeat item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode both check the off item.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here fall through to the base class at the end.
        boolean itemHandled = false;
        int id = item.getItemId();
        // The share text is built from, in order: the service's now-playing text plus a remote
        // item's link, the activity's current item, or the app name. Example: title "Song A" with
        // remote address U gives the listening_to text for "Song A", then a space and U.
        if (id == R.id.share)
        {
            // Display share chooser.
            String activityName = "";
            // The service's text is used only when a track is loaded in it.
            if (audioService != null && audioService.isTrackLoaded())
            {
                // Playback service is accessible
                String title = audioService.getNowPlayingText();
                // The placeholder no_track text never becomes part of a share message.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    activityName = getString(R.string.listening_to, title);
                }

                // If the track can be shared, add its link to the sharing message.
                AudioItem item1 = audioService.getCurrentItem();
                // Only remote items add their link; local items share the title alone.
                if (item1 != null && item1.isRemote())
                {
                    if (activityName.length() > 0)
                    {
                        activityName += " ";
                    }
                    activityName += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Playback service is not available, but we have loaded the playlist and know the track.
                activityName = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Fallback when nothing could be named: the share text names the app instead.
            if (activityName.length() == 0)
            {
                activityName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, activityName);
            startActivity(sendIntent);
            itemHandled = true;
        }
        else if (id == R.id.repeat_mode_single)
        {
            // Repeat choices require a playlist; without one they fall through to the base class.
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // itemHandled stays false, so after applying the mode the item is also passed to the
            // base class below.
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        }
        else if (id == R.id.refresh)
        {
            // Track any unsaved positions.
            savePlaylistPosition();

            // Create the playlist file
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            itemHandled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            // This item only reports that no current track is available.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        }
        else if (id == R.id.stop)
        {
            // If player service is available...
            if (audioService != null)
            {
                // Tell service that playback should be stopped.
                Intent i = new Intent(audioService.getStopAction(),
                        null, Audio529773.this, audioService.getClass());
                startService(i);
            }
            itemHandled = true;
        }

        // Send command to toolbar if not handled locally.
        if (!itemHandled)
        {
            // Base class handling covers items such as toolbar navigation.
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the activity title resource.
        return getString(R.string.Audio529773_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad once the base class reports the delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Playlist manager support

    /**
     * Asks the playlist manager service to load the saved playlist file.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Asks the manager to read PLAYLIST_FILENAME; the answer arrives as PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED which triggers expandPlaylist.
        Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.action.LOAD",
                null, Audio529773.this, Audio529773_PlaylistManager.class);
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit the manager applies to the saved file.
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Calls the playlist manager service to expand the playlist and write a file.
     */
    private void expandPlaylist()
    {
        // Uses the application context for the explicit intent to the manager.
        Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio529773_PlaylistManager.class);

        // Hand an empty playlist with the current settings to the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio529773/playlist_970224_810505_529773";
        builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The new playlist reaches the manager through its static setter rather than the intent;
        // the intent carries only the resource array ids and file name below.
        Audio529773_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass resource IDs
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529773_track_files);
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529773_track_titles);
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529773_track_descriptions);
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529773_track_types);

        // Pass the file name to save
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the file once expanded, so the next load finds it.
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of
        // which hide the progress shown next.
        startService(i);

        // Show progress indicator on menu item.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylistFile()
    {
        // The playlist goes through the manager's static setter, which must be filled before
        // startService so the manager saves this playlist.
        Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.action.SAVE",
                null, Audio529773.this, Audio529773_PlaylistManager.class);
        i.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The current activity playlist, which may be null.
        Audio529773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows progress on the refresh action, or remembers to do so once the action exists.
     */
    private void showRefreshAction()
    {
        // With the refresh item known, its action view is expanded right away and the request is
        // marked done; otherwise the request waits in progressRequested.
        if (refreshItem != null)
        {
            // Expanding the item's action view replaces the refresh button while work is in
            // progress.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        }
        else
        {
            progressRequested = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapsing is skipped when no refresh item exists, but the pending request is cleared in
        // both cases.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRequested = false;
    }

    private void refreshPlaylistAdapter()
    {
        // Called from onCreate and from the manager receiver, possibly before the list exists.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its item click and context menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio529773.this, playlist,
                    R.layout.audio_list_row_audio529773));
        }
        else
        {
            // Refresh the adapter.
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences p = this.getPreferences(0);
        // getPreferences(0) opens the activity's private preference file (mode 0 is MODE_PRIVATE),
        // where savePlaylistPosition stored the scroll index.
        if (p != null)
        {
            int firstVisibleItemPosition = p.getInt(KEY_POSITION, 0);

            if (layoutManager != null)
            {
                // Restores the first completely visible row saved on pause; 0 when none was saved.
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }

        // Auto-play a track index, if specified.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Same takeover rule as onServiceConnected: play only when the service is stopped,
                // or paused on a different playlist. A service playing anything, or paused on this
                // playlist, is left alone.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // Reset auto-play state data.
                autoPlayTrack = -1;
            }

            // Or autoplay track 0, if pending.
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the pending play waits
            // for onServiceConnected.
            autoPlayPending = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// PlaylistAdapter.ContextMenuListener implementation

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The menu stays empty for an invalid position or a missing playlist.
        boolean shouldCreateMenu = false;

        // Create a context menu only for a valid track
        if (playlist != null && playlist.isValidIndex(position))
        {
            shouldCreateMenu = true;
        }

        if (shouldCreateMenu)
        {
            // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3
            // alarm, 4 share) and its item id is the track position, which onContextItemSelected
            // switches on and uses as the index.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; a null item gets the generic
                // title and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Try to change the ringtone.
            if (ringtoneAllowed)
            {
                // Only offer the ringtone if the device has telephony.
                if (hasTelephony())
                {
                    // The ringtone entry is offered only on devices that report a phone radio.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Try to set the notification sound.
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Try to set the alarm sound.
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share playlist item
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// PlaylistAdapter.ItemClickListener implementation

    @Override
    public void onItemClick(int position)
    {
        // If a track isn't plugged in...
        if (position < 0)
        {
            // A negative position means the tapped row has no track; nothing is played.
            return;
        }

        // Start playing it.
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }


    ///////////////////////////////////////////////////////////////////////////
    ///// Broadcast Receiver for handling information from the audio service

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // One receiver handles all five service broadcasts.
            String action = intent.getAction();

            // Only handle broadcasts for this playlist
            if (!isPlayingThisPlaylist())
            {
                // Broadcasts about any other playlist are ignored, including errors and text
                // changes, as are all broadcasts while the service is disconnected.
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action))
            {
                // Handle the state change.
                String statusParam = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                // The state extra carries the enum name of AudioService.PlaybackState.
                switch (AudioService.PlaybackState.valueOf(statusParam))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the position reset to the
                        // start.
                        updatePlayButtons(true);
                        // Only Paused starts the blinker.
                        stopTitleBlink();

                        // Reset seek timer
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the once-a-second
                        // progress polling.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // Paused shows the play button and blinks the time; other states stop the
                        // blink.
                        if (progressBlinker != null) progressBlinker.start();
                        break;

                    case Stopped:
                        // If seekbar not registered due to pending service connection, do it now
                        if (seekBar == null)
                        {
                            // The seek bar may have been nulled in onStop or not yet looked up, so
                            // it is found again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        // If stopping, and title text is a status, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Example: after an error message was shown, a stop blanks the title,
                            // while the no_track placeholder is kept.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh list adapter to update buttons and current row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws rows so the current row's buttons and highlight follow the new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                // Audio service has updated the time position.
                if (seekBar != null)
                {
                    // Updates are dropped while the seek bar has not been looked up;
                    // refreshPlayerUi sets it again.
                    int mSeconds = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mSeconds);
                    setCurrentTimeText(TimeFormat.format(mSeconds));
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Audio service has updated now playing text.
                String newText = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped and the title shows a status is replaced by a blank.
                if (newText == null || newText.length() == 0)
                {
                    // Use default when text is empty.
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the text while stopped.
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action))
            {
                // Playback service reported error
                String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");

                // If there was a detailed error message, show it in the now playing text view.
                if (errorMessage != null)
                {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Broadcast receiver for the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver for a playlist manager service.
     * <p/>
     * This gets called when the playlist manager has loaded, expanded or saved a playlist
     * so the activity can update UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results while the activity is started.
            String action = intent.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: false with no service
                // or a service holding other content, true when the service holds no playlist or
                // the same content.
                boolean isSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isSamePlaylist = false;
                }

                // Get persisted repeat and shuffle modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Load playlist as main one.
                Playlist result = Audio529773_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, adapter and indicators unchanged.
                if (result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update the audio service playlist.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    refreshPlaylistAdapter();

                    // Update shuffle/repeat indicators so UI shows proper state.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back at once, with the preference modes applied.
                    savePlaylistFile();

                    // audioService is non-null here, because isSamePlaylist is false whenever it
                    // is null.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Redraws the control bar against the new playlist instance.
                    refreshPlayerUi();

                    // Make sure the time is blinking if the service paused this playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, without the immediate save, since the manager
                // was asked to save after expanding.
                boolean isSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isSamePlaylist = false;
                }

                // Get persisted repeat and shuffle modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Load playlist as main one.
                Playlist result = Audio529773_PlaylistManager.getCurrentPlaylist();
                if (result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update the audio service playlist.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    refreshPlaylistAdapter();

                    // Update shuffle/repeat indicators so UI shows proper state.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The service takes the new instance only when it held the same content or
                    // none.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hide progress indicator on menu item
                hideRefreshAction();
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds the name of a PlaylistStatus; only an expansion error
                // changes the UI.
                String statusString = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Ends the progress started by expandPlaylist.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///// AudioActivity member functions

    /**
     * Builds the analytics event name for this activity type.
     *
     * @return An analytics event name.
     */
    private static String analyticsEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Sends a message to the audio service to play the selected track.
     *
     * @param trackIndex The index of the item to be played.
     */
    private void playTrack(int trackIndex)
    {
        // If playlist exists, set the new track in it.
        if (playlist != null)
        {
            // The cursor moves even if the steps below do not start playback.
            playlist.setCurrentIndex(trackIndex);
        }

        // Check if track has data.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; a missing adapter or item means nothing is sent to
        // the service.
        AudioItem audioItem = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null)
        {
            // Request the track from the player.
            audioService.setPlaylist(playlist);
            // Resets the service's resume data before the new play request.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, Audio529773.this, audioService.getClass());
            // The service plays the track at this index in the playlist just handed to it.
            i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Nulling the title view makes refreshPlayerUi overwrite the title with the new
            // track's text.
            trackTitleView = null;

            // If service not bound...
            if (!serviceBound)
            {
                // Bind to player service.
                serviceBinding = true;
                // The same play intent doubles as the bind intent when no connection exists;
                // serviceBinding stops a second bind.
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound the bar is refreshed now; otherwise onServiceConnected does
                // it.
                refreshPlayerUi();
            }
        }
    }


    private void refreshPlayerUi()
    {
        // The seek bar is looked up on each call; a layout without it leaves the bar untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // User can interact with seeker if player and audio file are available.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            // Idle state: no seeking, zero times, the no_track title, play button shown, and a
            // list redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Refresh the list adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }

        // Otherwise, set up playback position and seeking callbacks.
        else
        {
            // Seeking is enabled whenever the service plays this playlist, even before a track is
            // loaded.
            seekBar.setEnabled(true);

            // If a track is loaded, show its position and duration
            if (audioService.isTrackLoaded())
            {
                // The bar's range is the track duration, so progress values are positions in the
                // same unit.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was not looked up yet, no status was
                // recorded, or it shows no_track; a status such as an error message stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 marks an unknown position; the bar and label then show the start.
                int mTrackPosition = audioService.getCurrentPosition();
                String mLabelCurrent;
                if (mTrackPosition != -1)
                {
                    seekBar.setProgress(mTrackPosition);
                    mLabelCurrent = TimeFormat.format(mTrackPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    mLabelCurrent = "0:00";
                }
                setCurrentTimeText(mLabelCurrent);

                // -1 duration shows 0:00.
                int mTrackDuration = audioService.getDuration();
                String mLabelTotal;
                if (mTrackDuration != -1)
                {
                    mLabelTotal = TimeFormat.format(mTrackDuration);
                }
                else
                {
                    mLabelTotal = "0:00";
                }
                setTotalTimeText(mLabelTotal);
                if (audioService.isPlaying())
                {
                    // Starts the once-a-second position update; progressRunnable reposts itself
                    // while the service keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar arg0)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act; programmatic setProgress calls from the service updates
                    // do not seek back.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            // Chooses play or pause button from the service's playing state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops silently when the service or seek bar is gone; it reposts only while playing,
            // so a pause ends the polling.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // One second between updates.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Sets the track name in the activity's textview.
     *
     * @param text The track name.
     */
    private void setTrackTitle(String text)
    {
        // statusText records every title set here, including error and blank texts, for the status
        // checks elsewhere.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the current track position time in the activity's
     * TextView.
     *
     * @param time Time in a mm:ss format.
     */
    private void setCurrentTimeText(String time)
    {
        // Looked up lazily and kept until the activity ends.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the TextView that displays the total audio track
     * time.
     *
     * @param duration A string of the tracks's duration.
     */
    private void setTotalTimeText(final String duration)
    {
        // Load the view if it hasn't been loaded already.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Sets up a repeating timer to change the time visibility
     * so that the time appears to blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time between visible and invisible; nothing happens until the
            // time view has been looked up.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows either the play or the pause button.
     *
     * @param isPlaying True if player is actively playing, otherwise false.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the playing playlist is this one; exactly
        // one of the two buttons is visible whenever both exist.
        boolean pauseVisible = isPlaying && isPlayingThisPlaylist();

        // Update play button.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // GONE removes the hidden button from layout, so the visible one takes its place.
            playButton.setVisibility((pauseVisible ? View.GONE : View.VISIBLE));
        }

        // Update pause button.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility((pauseVisible ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleTextColor)
    {
        // -1 means no vibrant color was found; the toolbar color is then kept.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            // Apply the toolbar color to the music controls toolbar.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs in both cases; -1 falls back to the theme's text color.
        applyColorScheme(vibrantTitleTextColor);
    }

    private void applyColorScheme(int vibrantTitleTextColor)
    {
        // Without a swatch color the controls use the primary text color of the toolbar theme;
        // with no toolbar theme controlColor keeps its current value.
        if (vibrantTitleTextColor == -1)
        {
            // Without a swatch color, use the toolbar theme's text color.
            int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else
        {
            // The swatch's title text color contrasts with the vibrant background painted behind
            // the controls.
            controlColor = vibrantTitleTextColor;
        }
        // Indicators start with the control color and, with a toolbar theme, switch to its
        // secondary text color so inactive indicators look dimmer than active ones.
        indicatorColor = controlColor;

        // Derive the indicator color from the toolbar theme, if there is one.
        int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        // getSecondaryTextColor receives controlColor as its second argument.
        if (toolbarThemeResId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeResId), controlColor);
        }

        // Apply the calculated color to all hard coded controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(controlColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(controlColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track position set in onCreateTrackMenu.
        int itemIndex = item.getItemId();

        // Ignore an unknown item ID.
        if (itemIndex == -1)
        {
            // -1 is not a track position, so the base class handles it.
            return super.onContextItemSelected(item);
        }

        // React to the context menu item chosen by the user in the Audio Activity.
        switch (item.getGroupId())
        {
            case 1:
                // Set chosen song as ringtone.
                if (ringtoneAllowed)
                {
                    // Ringtone, notification and alarm share one path: with settings writable, go
                    // straight to the storage permission step; otherwise ask for write-settings
                    // first, which returns through onActivityResult.
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(1, itemIndex);
                    }
                    else
                    {
                        // The settings prompt records the request, so it can continue after the
                        // user returns.
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                // Set chosen song as notification tone.
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                // Set chosen song as alarm sound.
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4:
                // Share chosen song via text message.
                if (shareAllowed)
                {
                    // i stays null when the playlist or item is missing, and only a toast is
                    // shown.
                    Intent i = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String eventMessage = buildNowPlayingText(audioItem);
                            if (eventMessage.length() == 0)
                            {
                                eventMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, eventMessage);
                        }
                        else
                        {
                            Toast.makeText(Audio529773.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio529773.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;

            // The info entry only sets pendingItem and opens the progress dialog; onPrepareDialog
            // starts the actual lookup.
            case 6:
                // Fetch the track info, showing progress meanwhile.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup. With it null, the progress dialog hands off to
                        // UnableToGetTrackInfoRunnable instead.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11:
                // Download the chosen item into the cache and play it afterwards.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Downloading applies only to remote items that are not live streams.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse an existing one.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download completes.
                        Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            // The playlist id is added only when a playlist exists.
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529773_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                        }
                        // A LOAD intent for the saved playlist file is wrapped as a PendingIntent
                        // inside the play intent, under its own request code.
                        Intent loadIntent = Audio529773_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                        // Flags 0 create the PendingIntent or reuse a matching one.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service receives the download request directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same address and the play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // Start download service.
                                Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                // AUTOPLAY true makes this the download-then-play variant of the
                                // request.
                                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the chosen item into the cache.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // The queued download applies to remote items that are not live streams;
                    // AUTOPLAY false below.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            // Start download service.
                            Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            case 13:
                // Uncache a media item.
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling a download needs the cache service bound; otherwise the entry
                    // does nothing.
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the track.
            case 14:
            case 15:
                // Start playback of the track.
                playTrack(itemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
            {
                // Toggle pause for the audio item if it is the current track.
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is the current track; for other rows they do nothing.
                    boolean mainPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (mainPlaylistPlaying && playlist.isCurrentIndex(itemIndex))
                    {
                        // Start the player service with the PAUSE action.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case 17:
            {
                // Stop playback for the audio item if it is the current track.
                if (audioService != null && playlist != null)
                {
                    boolean mainPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (mainPlaylistPlaying && playlist.isCurrentIndex(itemIndex))
                    {
                        // Start the player service with the STOP action.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }

            case 18:
            {
                // Reset the playback position of the item.
                if (audioService != null && playlist != null)
                {
                    // cleared tracks whether any reset happened, so the list only redraws after a
                    // change.
                    boolean cleared = false;
                    // For the current track the player also seeks to 0; for any other row only the
                    // cached progress is reset, which needs the cache service.
                    boolean mainPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (mainPlaylistPlaying && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        }
                        cleared = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Example: a non-current row with the cache service bound gets progress 0
                        // and the list redraws; without the cache service nothing changes.
                        audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        cleared = true;
                    }
                    if (cleared)
                    {
                        // Refresh the adapter.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete the cached copy.
                if (playlist != null)
                {
                    // Deletion goes straight to the bound cache service, or starts it with a
                    // DELETE intent carrying the address.
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Start cache service with the delete action.
                            Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class and return its result.
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when its conditions skipped
        // the action.
        return true;
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "T", album "A", no artist, year "Y", remote address U gives the
        // listening_to text for "T (A, Y) U"; a title alone gives just "T".
        String trackName = "";
        if (item != null)
        {
            String mainTitle = item.title;
            // Details are added only when there is a title; an item without one is named by its
            // address instead.
            if (mainTitle != null && mainTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the order album, artist, year, joined by ", " inside one pair of
                // parentheses.
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Build a title with detailed info
                    mainTitle += " (";
                    if (hasAlbum)
                    {
                        mainTitle += album;
                        if (hasArtist)
                        {
                            mainTitle += ", ";
                            mainTitle += artist;
                        }
                        if (hasYear)
                        {
                            mainTitle += ", ";
                            mainTitle += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        mainTitle += artist;
                        if (hasYear)
                        {
                            mainTitle += ", ";
                            mainTitle += year;
                        }
                    }
                    else if (hasYear)
                    {
                        mainTitle += year;
                    }
                    mainTitle += ")";
                }
                // The link follows a space after the title for remote items only.
                trackName = mainTitle;

                // Add the link if the item can be shared.
                if (item.isRemote())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else
            {
                // If no title is available, just share the item's URI
                trackName = item.uri;
                // A null or empty address leaves an empty name inside the listening_to text.
                if (trackName == null || trackName.length() <= 0)
                {
                    trackName = "";
                }
                else
                {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    private void requestSetSoundPermission(int i, int index)
    {
        // Stores the request before any dialog, because the permission answer arrives in a
        // separate callback.
        pendingRequestCode = i;
        pendingTrackIndex = index;

        // Writing the sound needs external storage write permission; once granted the sound is set
        // right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user and request the permission afterwards.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio529773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Reset the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                // Reset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        i);

                // The request is resolved in onRequestPermissionsResult.
            }
        }
        else
        {
            // pendingRequestCode was just set to i, so this picks the sound type from the request.
            switch (pendingRequestCode)
            {
                case 1:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so a later result cannot repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound types; an empty result array from a cancelled request fails
        // the length check.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; write access is checked again because that setting is what
        // the screen changes.
        if (requestCode == REQUEST_CHECK_SETTINGS_FOR_RINGTONE_WRITE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // With settings now writable, continues to the storage permission step for the
                    // same request.
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Without write access the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to grant the permission to write system settings.
     *
     * @param requestCode A constant identifying the permission request.
     * @param index       The index of the playlist to set as a ringtone or notification sound.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Stored for onActivityResult, which resumes the request after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Prompt the user to explain the requirement.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the write-settings toggle for this app.
                                intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                                startActivityForResult(intent, REQUEST_CHECK_SETTINGS_FOR_RINGTONE_WRITE);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Reset the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Before API level 23 (M) apps have no runtime switch for writing system settings, so
        // access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and switches on which button was pressed; dismissing
        // the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        // Assume telephony unless the device reports no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }


    private void setItemAsSound(int position, int ringtoneType)
    {
        String audioPlaylistPath;

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // The playlist folder goes with the item so the service can locate it.
                audioPlaylistPath = playlist.folder;
                // An invalid position gives a null item and the could-not-get toast.
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (audioItem != null)
                {
                    // A live stream can't be used as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio529773.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Avoid trying to make the ringtone if the telephony service isn't available.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // A ringtone is refused on a device without telephony, even if the
                            // menu entry was reached.
                            Toast.makeText(Audio529773.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Put the item into the service intent.
                        Intent intent = new Intent(Audio529773.this, SetRingtoneService.class);
                        // The service receives the item, its folder and the RingtoneManager type.
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER",
                                audioPlaylistPath);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        // Do it with a service.
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio529773.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio529773.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio529773.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Return the resource string containing the sound type name.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            default:
                // Callers pass only the three RingtoneManager types used here; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeName);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Metadata lookup task

    /**
     * Creates the track info dialog and the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are created once per id and then reused; onPrepareDialog runs before
        // each showing.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops a later recreation from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task is running: it cancels the task,
                        // forgets the item and removes the dialog so the next request builds a
                        // fresh one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // DIALOG_TRACK_INFO fills its rows from the trackInfo fields; DIALOG_PROGRESS starts the
        // lookup.
        super.onPrepareDialog(id, dialog);

        // The rows are filled only while showingTrackInfo is set and the layout exists.
        if (id == DIALOG_TRACK_INFO)
        {
            // Exit if not showing track info or the view was not inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            // Title
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                // An empty title shows track_has_no_title instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleView.setText(trackInfoTitle);
                }
                else
                {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each of artist, album, year, station info and description shows its heading,
            // separator line and text only when non-empty; otherwise all three are GONE. Example:
            // showTrackInfo sets artist, album and year to "", so only title, station info and
            // description can appear.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null)
                {
                    artistView.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null)
                {
                    albumView.setVisibility(View.GONE);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null)
                {
                    yearView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null)
                {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The scroll offset is restored only when there is a description, the part that can
            // grow long enough to scroll.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Scroll the view to the last saved position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after layout, when the scroll view knows
                        // its content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null)
                {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }

        // If metadata requested...
        else if (id == DIALOG_PROGRESS)
        {
            // Copied to a local because the field can be cleared while the lookup runs.
            AudioItem pendingItemLocal = pendingItem;
            if (pendingItemLocal == null)
            {
                // Without an item the failure runnable is posted instead of starting a lookup.
                if (mainHandler != null) mainHandler.post(new UnableToGetTrackInfoRunnable(Audio529773.this));
                return;
            }

            // Get shoutcast specific info if the item is a live stream.
            if (pendingItemLocal.type.isLiveStream())
            {
                // A live stream fetches station info only when its address differs from
                // lastErrorHtml; the same address shows the dialog at once with empty station
                // info.
                if (isNewErrorHtml(pendingItemLocal.uri))
                {
                    pendingItem = pendingItemLocal;
                    MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchListener(this, pendingItemLocal));
                    metadataTask = fetchTask;
                    fetchTask.execute(pendingItemLocal.uri);
                }

                // Otherwise, show the info without station details.
                else
                {
                    // ShoutcastInfo.empty() leads showTrackInfo to leave the station text empty.
                    showTrackInfo(pendingItemLocal, ShoutcastInfo.empty());
                }
                return;
            }

            pendingItem = pendingItemLocal;
            // Asset and file lookups report through the same callback bound to this item.
            TrackInfoCallback callback = new TrackInfoResultCallback(this, pendingItemLocal);

            // If asset file, try to get info from file directly.
            if (pendingItemLocal.isAsset())
            {
                // Start the track info task.
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                metadataTask = assetTask;
                try
                {
                    // Try to get asset info.
                    String relativePath = pendingItemLocal.uri;
                    // Example: folder F and item address "a.mp3" open the asset "F/a.mp3"; with an
                    // empty folder the address is used as given.
                    String folder = (playlist != null) ? playlist.folder
                            : "Audio529773/playlist_970224_810505_529773";
                    if (folder != null && !"".equals(folder))
                    {
                        relativePath = folder + '/' + relativePath;
                    }
                    // The task receives an open file descriptor for the asset; opening it can
                    // throw before the task starts.
                    assetTask.execute(getAssets().openFd(relativePath));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // On failure the lookup state is cleared and the dialog is fed empty info, so
                    // the progress dialog does not hang.
                    metadataTask = null;
                    pendingItem = null;

                    if (mainHandler != null)
                    {
                        mainHandler.post(new ApplyEmptyTrackInfoRunnable(Audio529773.this, pendingItemLocal));
                    }
                }
            }

            // Otherwise, load info out of a linked audio file.
            else
            {
                // Start the track info task.
                FileInfoTask fileTask = new FileInfoTask(callback);
                metadataTask = fileTask;
                // Non-asset items pass their address to the file task.
                fileTask.execute(pendingItemLocal.uri);
            }
        }
    }

    void showTrackInfo(final AudioItem pendingItemLocal, final ShoutcastInfo theInfo)
    {
        // Clear the finished metadata request.
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            // Callers can be lookup callbacks off the main thread, so all dialog and field work is
            // posted to the main handler.
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Clear the "getting track info" progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    // Assign the title, if available.
                    final ShoutcastInfo info = theInfo;
                    String title = "";
                    String stationInfo;
                    // Compared by identity with ShoutcastInfo.empty(); that value, or null, gives
                    // the item title alone and no station text.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // Get platform line-separator.
                        String lineBreak = System.getProperty("line.separator");

                        // Append song title to title, if available.
                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: station title "Radio" and song "Tune" give "Radio", two
                            // line breaks, then "Tune".
                            title = pendingItemLocal.title + lineBreak + lineBreak + info.getSongTitle();
                        }
                        else
                        {
                            title = pendingItemLocal.title;
                        }

                        // Create station info string.
                        stationInfo =
                                // Status: Online/Offline
                                getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +

                                        // Current listeners
                                        getString(R.string.metadata_current_listeners, info.currentListeners,
                                                info.uniqueListeners) + lineBreak +

                                        // Peak listeners
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +

                                        // Max listeners
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +

                                        // Bitrate
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Without station info the title is the item title and the station text is
                        // empty, which hides its row.
                        title = pendingItemLocal.title;
                        stationInfo = "";
                    }

                    // Show the title and shoutcast info
                    trackInfoTitle = title;
                    // Station text lines: online or offline from streamStatus being non-zero,
                    // current and unique listeners, peak, maximum, and bitrate.
                    trackInfoShoutcast = stationInfo;

                    // Clear other fields
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item itself, not from the lookup.
                    trackInfoDescription = pendingItemLocal.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills the views from the fields
                    // set just above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(pendingItemLocal.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String htmlUrl)
    {
        // A null address is never new; any non-null address other than lastErrorHtml is.
        return htmlUrl != null && !htmlUrl.equals(lastErrorHtml);
    }


    private boolean isPlayingThisPlaylist()
    {
        // All three must hold: a connected service, a playlist, and the service holding the same
        // content.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopTitleBlink()
    {
        // Stops the blink and restores visibility only once the time view has been looked up.
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // Off uses the dimmer indicator color with the plain icon; SHUFFLE keeps the current
            // icon tinted in the control color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            // Set the playlist to preferred mode.
            playlist.shuffleMode = mode;
            // The activity's own list is reshuffled when shuffle is turned on; turning it off only
            // changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different instance from the activity's and is updated on
        // its own.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            // Set the shuffle mode.
            servicePlaylist.shuffleMode = mode;

            // Shuffle the tracks unless they are in the same order as this playlist.
            boolean sameOrder = (playlist != null && servicePlaylist.hasSameOrder(playlist));
            // The service's list is shuffled only when its order differs from the activity's, so
            // the two stay aligned when the service already holds an instance in this order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameOrder)
            {
                servicePlaylist.shuffle();
            }
        }

        // Update UI indicator.
        updateShuffleIndicator(mode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // The enum name is stored so getShuffleMode can parse it back; commit writes
                // synchronously.
                edit.putString(PREFS_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // OFF uses the dim color; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
            // keeps the plain icon, both tinted in the control color.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            // The mode goes to the service, the activity's playlist and the preferences, so a
            // reconnect or reload picks it up.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Stored by enum name for getRepeatMode.
                edit.putString(PREFS_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }


    private void showToast(String mesage)
    {
        if (mesage == null || mesage.length() <= 0)
        {
            return;
        }
        // Created once with empty text and reused, so a new message replaces the visible one.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(mesage);
            toast.show();
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this shared named preference file.
        return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String value = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        // If null, get from last playlist used.
        if (repeatMode == null)
        {
            // Get from the current activity playlist.
            if (playlist != null)
            {
                // The fallbacks below are reached only when the preferences object is null.
                repeatMode = playlist.repeatMode;
            }

            // If playlist is not defined, get from service.
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                // Assign default value.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key yields SEQUENTIAL; the same valueOf rule applies.
            String value = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(value);
        }

        // If null, get from last playlist used.
        if (playlistMode == null)
        {
            // Get from the current activity playlist.
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }

            // If playlist is not defined, get from service.
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                // Assign default value.
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager == null)
        {
            return;
        }
        // NO_POSITION, when no row is completely visible, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
        {
            position = 0;
        }

        // The same private activity preference file refreshPlaylistAdapter reads the position
        // from.
        SharedPreferences p = getPreferences(0);
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putInt(KEY_POSITION, position);

                // If playlist exists, store its state.
                if (playlist != null)
                {
                    // Stores the playback state name and current index next to the scroll
                    // position.
                    e.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    e.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current
     * track index and playback state when the content matches the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called with the freshly loaded playlist; nothing happens without a service or a
        // playlist.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        // A service without a playlist simply receives the new one below.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.validate();
            // When the service already holds the activity's playlist instance, no index correction
            // is needed; only the playback state is copied.
            if (!currentPlaylist.isSameInstance((Object) playlist))
            {
                // Leave the service alone if the content differs.
                if (!currentPlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Update current track index
                int playingTrackIndex = currentPlaylist.getCurrentIndex();
                // The index is recomputed when the service's index is unset or points at an item
                // other than the one it is playing. Example: index 2 while another item plays
                // leads to a search of the new playlist.
                if (playingTrackIndex == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem()))
                {
                    // Current track index not set or detached, so look up the playing item.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        // Searches first for the item itself, then for any item with the same
                        // address.
                        playingTrackIndex = newPlaylist.indexOf(playingItem);

                        // Try to match by URI if unable to find the exact track object.
                        if (playingTrackIndex == -1)
                        {
                            // -1 again leaves the new playlist's index unchanged below.
                            playingTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                    else
                    {
                        playingTrackIndex = -1;
                    }
                }
                // Only a valid index is applied.
                if (newPlaylist.isValidIndex(playingTrackIndex))
                {
                    newPlaylist.setCurrentIndex(playingTrackIndex);
                }
            }

            // Keep the service's playback state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Assign playlist content to the audio service
        audioService.setPlaylist(newPlaylist);
        // Resets the resume position after the hand-over, as elsewhere.
        audioService.resumePosition = 0;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Cache synchronization task
    //
    // This walks the playlist and makes the cache states match the cached files
    // and the currently playing item.

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are walked; the task reads them from the
         * background thread.
         */
        Audio529773 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] in)
        {
            // Returns whether any cache state changed, which decides whether onPostExecute redraws
            // the list.
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Get the client side cache settings.
                boolean clientSideCachingEnabled = CacheSettings.isCachingEnabled();
                // Controls whether queued downloads are restarted below.
                boolean queuedCachingEnabled = CacheSettings.isAutoDownloadEnabled();

                // If audio player exists, iterate tracks looking for a currently playing service match.
                if (owner.audioService != null)
                {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another playlist playing, an empty item is used, so no row matches as
                    // current.
                    AudioItem currentItem = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    // Stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        // Get audio track at the specified index.
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemPath = audioItem.uri;
                            // Marks the row the service is playing, if any.
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            // Try to fix the state for any non-synced items.
                            if (owner.audioCacheService.isTracked(itemPath))
                            {
                                // Only tracked items have cache states to fix.
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

                                // Check if a cached item's file is still valid.
                                if (cacheItem.available)
                                {
                                    // An item marked available is downgraded when caching is off
                                    // or its file is gone.
                                    boolean validDownload =
                                            clientSideCachingEnabled && owner.cacheMatchesItem(cacheItem.fileName);

                                    if (!validDownload)
                                    {
                                        owner.audioCacheService.setAvailable(itemPath, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet marked available becomes
                                    // available if its file exists, or returns to NONE otherwise.
                                    boolean validDownload =
                                            clientSideCachingEnabled && owner.cacheMatchesItem(cacheItem.fileName);

                                    // Mark the item as cached if the file exists, otherwise set it to NONE.
                                    if (validDownload)
                                    {
                                        owner.audioCacheService.setAvailable(itemPath, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState playerState = cacheItem.state;
                                // Queued downloads restart only for remote, non-live items while
                                // auto download is enabled.
                                if (queuedCachingEnabled && playerState == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart queued downloads.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (playerState == CacheItem.CacheState.PLAYING ||
                                        playerState == CacheItem.CacheState.STREAMING)
                                {
                                    // Force a stop if the player isn't playing this item.
                                    if (!isPlayingThisPlaylist ||
                                            !isCurrentItem)
                                    {
                                        // A stale PLAYING or STREAMING state on any row the
                                        // service is not playing becomes STOPPED.
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // If playing this playlist and track, set the cache item's play or pause state.
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                // The current row takes STREAMING or PLAYING while playing, PAUSED
                                // while paused; in other states it keeps what the earlier steps
                                // left.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }

                                // Otherwise, check for pause state.
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Synchronize without currently playing track.
                    int size = owner.playlist.size();
                    // Without the player service only the file availability checks run.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        // Get audio track at the specified index.
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemPath = audioItem.uri;

                            // Try to fix the state for any non-synced items.
                            if (owner.audioCacheService.isTracked(itemPath))
                            {

                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

                                // Check if a cached item's file is still valid.
                                if (cacheItem.available)
                                {
                                    boolean validDownload =
                                            clientSideCachingEnabled && owner.cacheMatchesItem(cacheItem.fileName);

                                    if (!validDownload)
                                    {
                                        owner.audioCacheService.setAvailable(itemPath, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validDownload =
                                            clientSideCachingEnabled && owner.cacheMatchesItem(cacheItem.fileName);

                                    // Mark the item as cached if the file exists, otherwise set it to NONE.
                                    if (validDownload)
                                    {
                                        owner.audioCacheService.setAvailable(itemPath, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute's cast.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Refresh the list unless cancelled.
            if (!isCancelled() && (Boolean) result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean cacheMatchesItem(String fileName)
    {
        boolean foundItem = false;
        // A null or empty name, or no cache service, counts as no file.
        if (audioCacheService != null && fileName != null && fileName.length() > 0)
        {
            // The cache service maps the file name to a path, and only the file's existence is
            // checked.
            if (new File(audioCacheService.getFilePath(fileName)).exists())
            {
                foundItem = true;
            }
        }
        return foundItem;
    }
}
