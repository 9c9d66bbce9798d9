/*
 * Runs a screen that lists the tracks of one playlist and drives their playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The list
 * comes either straight from resource arrays or, when it needs expanding, from a playlist manager
 * service that loads, expands and saves it and reports back through local broadcasts caught by
 * PlaylistManagerReceiver. Playback state flows the same way: the service connection adopts or
 * hands over the playlist, and AudioServiceReceiver keeps buttons, seek bar, time and title in
 * step with the service's broadcasts. Per-track context menus set a track as a ringtone,
 * notification or alarm sound after a settings-permission and storage-permission chain, share a
 * text line, manage cached downloads, or open a track-info dialog filled by background tasks.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the activity's
 * playlist and the service's.
 */
package com.jalmelin.kumpulansholawatterbaru;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * One instance serves as the click listener of every control button and, passed three times to
 * PlaylistAdapter in refreshAdapter, as that adapter's item-click and context-menu callback, so
 * row taps reach onItemClick and row menus reach onCreateTrackMenu.
 */
public class Audio529784 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled;
    /**
     * Shared by all instances, created once in the static initializer and queried by
     * isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Root of the inflated track-info layout for dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so onCreateDialog must have set it before
     * either of them can do anything.
     */
    private View trackInfoView;
    /**
     * This scroll offset and the text fields below hold the track-info dialog's content outside
     * the dialog itself; populateTrackInfo writes them, onPrepareDialog reads them, and
     * onSaveInstanceState with onCreate carries them across recreation so a rebuilt dialog 2 shows
     * the same text at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up; saved under
     * "GettingTrackInfo" so onCreate knows a fetch was in flight, and cleared when the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background info fetch started from onPrepareDialog; held so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by differsFromLastHtml: when the two are equal,
     * onPrepareDialog skips the metadata fetch and shows empty stream info. It is volatile so a
     * value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the playlist manager; it chooses
     * between loading or expanding and building the list directly, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * or refreshAdapter first finds both a playlist and a service consumes it, playing track 0 if
     * the service is free.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu is not built or has no refresh entry;
     * startRefreshSpin and stopRefreshSpin expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin asked for while refreshItem was still null, so onCreateOptionsMenu can
     * start it once the item exists; it is also saved in the instance state.
     */
    private boolean refreshProgressWanted;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it together with
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the views only then, and
     * the dialog's OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate reads AppInfo.getDefaultStationId; it is the argument given to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentIndex;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several places
     * compare it with the no_track string to tell a real title from the empty state.
     */
    private String statusText;
    /**
     * Tracks shown in the list; it may be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, and the adapter
     * is pointed at each replacement.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceHandle serviceHandle;
    /**
     * Playback service reached through playbackConnection; null until connected and again after
     * onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Cache service reached through cacheConnection; most cache actions fall back to intents sent
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Context-menu request waiting on a permission: codes 1, 2 and 3 come from the ringtone,
     * notification and alarm menu groups and become sound types 1, 2 and 4 in setAsSound. A value
     * of -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Starts as STREAM and is read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints for the control bar: normalColor for the main controls and for the "on" state of
     * shuffle and repeat, activeColor for their "off" state. Both start equal and are replaced by
     * applyColors.
     */
    private int normalColor;
    private int activeColor;
    /**
     * serviceBound is true between connection and disconnect or onStop; serviceBindRequested
     * covers the gap after bindService so onStart and playTrack do not bind twice, and onStop
     * unbinds when either one is set.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested;
    private int swatchColor;
    /**
     * Feature switches checked both when a row's context menu is built and again when one of its
     * items is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Views looked up lazily on first use; onStop clears trackTitleView and progressBar so they
     * are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinker: each tick gives the current-time view the state this flag names and
     * then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, so runnables posted through it run on
     * that thread.
     */
    private final Handler handler;
    /**
     * Ticks the runnable built in the constructor to blink the current time while playback is
     * paused.
     */
    private BlinkTimer blinker;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Cache sync pass; onStop cancels it when one is held.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it wins over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack;
    /**
     * Connection to AudioService, bound in onStart and, when not yet bound, in playTrack.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Progress loop that re-posts itself while playing; built in the constructor.
     */
    private Runnable progressUpdater;

    static {
        Audio529784.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the -1 markers for "none" (station, pending request, pending track, rotation, auto-play
     * track) and builds the service connections and timers, each of which captures this instance.
     */
    public Audio529784() {
        super();
        this.accentIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        // Both tints start from the same value; applyColors gives them their real colours once the
        // theme or toolbar swatch is known.
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareMenuVisible = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connection it stores the service, redraws the control bar, reconciles the two
        // playlists and then consumes any pending auto-play.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder exposes the service through serviceReference; the checks on
                // audioService further down allow for it coming back null.
                Audio529784.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio529784.this.serviceBound = true;
                // The redraw happens before the playlist reconciliation, so it compares against
                // whatever playlist the activity already has.
                Audio529784.this.refreshPlaybackUi();
                // A track paused on this playlist makes the current time blink, just as a Paused
                // broadcast would.
                if (Audio529784.this.audioService != null && Audio529784.this.isPlayingThisPlaylist() && Audio529784.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio529784.this.startBlinking();
                }
                if (Audio529784.this.playlist != null && Audio529784.this.audioService != null) {
                    final Playlist servicePlaylist = Audio529784.this.audioService.getPlaylist();
                    // Three cases: the service holds this same playlist, so the activity adopts
                    // the service's instance; it holds a different non-empty playlist, which both
                    // sides keep; or it holds nothing, so it is given the activity's list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio529784.this.playlist.isSamePlaylist(servicePlaylist)) {
                            // After this assignment both sides share one object, so index and
                            // state changes made by the service show up in the list directly.
                            Audio529784.this.playlist = servicePlaylist;
                            // Every hand-over of a playlist in this class sets resumePosition to 0,
                            // and most also turn auto-resume off. Keep these steps together when
                            // adding a new path that gives the service a playlist.
                            Audio529784.this.audioService.resumePosition = 0;
                            Audio529784.this.audioService.setAutoResume(false);
                            // The adapter is pointed at the adopted instance too, otherwise the
                            // rows would keep drawing the old object.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio529784.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Giving the service a list here is what lets later play and seek requests
                        // from this screen pass isPlayingThisPlaylist.
                        Audio529784.this.audioService.setPlaylist(Audio529784.this.playlist);
                        Audio529784.this.audioService.resumePosition = 0;
                        Audio529784.this.audioService.setAutoResume(false);
                    }
                    // Auto-play may interrupt only a stopped service or one paused on another
                    // playlist. Example: the service is paused on this very playlist, so the value
                    // is false and the user's paused track is not restarted; the pending flags are
                    // still cleared below, so no later auto-play happens either.
                    final boolean canAutoPlay = Audio529784.this.audioService.isStopped() || (Audio529784.this.audioService.isPaused() && !Audio529784.this.playlist.isSamePlaylist(Audio529784.this.audioService.getPlaylist()));
                    // An explicit track from the launching intent takes precedence over the plain
                    // launch auto-play of track 0.
                    if (Audio529784.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio529784.this.playTrack(Audio529784.this.autoPlayTrack);
                        }
                        Audio529784.this.autoPlayTrack = -1;
                        Audio529784.this.autoPlayPending = false;
                    }
                    else if (Audio529784.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Audio529784.this.playTrack(0);
                        }
                        Audio529784.this.autoPlayPending = false;
                    }
                }
                // Icons follow the stored preferences rather than the service's own modes.
                Audio529784.this.updateShuffleIcon(Audio529784.this.getShuffleMode());
                Audio529784.this.updateRepeatIcon(Audio529784.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio529784.this.serviceBound = false;
            }
        };
        // Connection for the cache service: on connect it selects the shared cache file and then
        // merges this screen's own cache file into it, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio529784.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio529784.this.cacheServiceBound = true;
                Audio529784.this.audioCacheService.selectCache("audio_cache.dat");
                Audio529784.this.audioCacheService.mergeAndDelete("Audio529784_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Losing the cache service clears the bound flag and the service handle, but
                // audioCacheService keeps its last reference.
                Audio529784.this.cacheServiceBound = false;
                Audio529784.this.serviceHandle = null;
            }
        };
        // Blink step: with blinkVisible false the view becomes INVISIBLE (4), with true it becomes
        // VISIBLE (0), and the flag then flips, so successive ticks alternate. It does nothing
        // until currentTimeView has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio529784.this.currentTimeView != null) {
                    final TextView view = Audio529784.this.currentTimeView;
                    int visibility;
                    if (Audio529784.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Audio529784.this.blinkVisible = !Audio529784.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and the time once, then re-posts itself on the seek bar every 1000
        // ms for as long as the service reports playing; once playback stops or the service or
        // seek bar is gone, the loop simply ends.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio529784.this.audioService != null) {
                    if (Audio529784.this.progressBar != null) {
                        final int position = Audio529784.this.audioService.getCurrentPosition();
                        // A position of -1 means the service has none; the time label then reads
                        // 0:00.
                        if (position != -1) {
                            Audio529784.this.progressBar.setProgress(position);
                            Audio529784.this.setCurrentTime(TimeFormat.format(position));
                        }
                        else {
                            Audio529784.this.progressBar.setProgress(position);
                            Audio529784.this.setCurrentTime("0:00");
                        }
                        if (Audio529784.this.audioService.isPlaying()) {
                            Audio529784.this.progressBar.postDelayed(Audio529784.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item: the title with a parenthesised list of its non-empty
     * artist, album and year joined by ", ", then the uri for remote items, all wrapped in the
     * listening_to string. Examples: title Song, artist A, year 1999 gives "Song (A, 1999)"; only
     * an album B gives "Song (B)"; no title falls back to the bare uri; a null item formats an
     * empty label.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // No parentheses at all when artist, album and year are all empty, so a title-only
                // item gives just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    // Artist leads when present; otherwise the album leads, and the year stands
                    // alone only when both are missing.
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            s += year;
                        }
                    }
                    else {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    title = s + ")";
                }
                // Remote items add their uri after a space so the shared text also says where the
                // track is played from.
                if (audioItem.isRemote()) {
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    label = title;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Storage step of the sound chain: asks for external-storage write permission, showing a
     * rationale dialog first when the platform wants one. If the permission is already granted it
     * calls setAsSound at once and clears the pending fields; otherwise the outcome arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestSoundPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // 0 is PERMISSION_GRANTED, so this branch runs while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive button, which keeps the pending fields for
                        // onRequestPermissionsResult; -2, the negative button, and any other code
                        // drop the request.
                        switch (n) {
                            default: {
                                Audio529784.this.pendingRequestCode = -1;
                                Audio529784.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio529784.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio529784.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio529784.this.pendingRequestCode = -1;
                                Audio529784.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio529784.this.pendingRequestCode = -1;
                        Audio529784.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt appears directly, with the pending request
            // code as its request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        else {
            // Request codes 1, 2 and 3 become sound types 1, 2 and 4; any other code sets nothing
            // but still clears the pending fields.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing n as its maximum age in
     * milliseconds (onCreate and onRestart use 86400000, one day). The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.LOAD", null, this, Audio529784_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529784_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream statistics. A non-empty stream
     * song title is appended after a blank line, e.g. title Radio and song X give "Radio", two
     * line separators, then "X". The statistics block has five lines: online or offline from
     * streamStatus, current and unique listeners, peak, maximum and bitrate.
     */
    private void populateTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Compared by reference with the shared empty instance, so only a result that came from a
        // fetch takes this branch.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            shoutcastText = this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property
                    + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property
                    + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property
                    + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared on every call, which hides their rows when dialog 2
        // is prepared.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path of the fetches started in onPrepareDialog: it clears the task bookkeeping at
     * once, then on the handler's thread swaps progress dialog 3 for the filled track-info dialog
     * 2 with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds
                    // a new progress dialog through onCreateDialog.
                    Audio529784.this.removeDialog(3);
                    Audio529784.this.populateTrackInfo(pendingItem, shoutcastInfo);
                    // The scroll is reset before showDialog so onPrepareDialog restores the top of
                    // the text, not the previous track's position.
                    Audio529784.this.trackInfoScrollY = 0;
                    Audio529784.this.showingTrackInfo = true;
                    Audio529784.this.showDialog(2);
                    Audio529784.this.differsFromLastHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state by tint: sequential uses activeColor and shuffle uses normalColor,
     * on the same shuffle icon.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The shuffle case keeps the icon already set and changes only the tint.
                case SHUFFLE: {
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the icon,
     * stores the mode under PLAYLIST_MODE and toasts the message when one is given.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not in the same order as the
            // activity's list, so a list whose order already matches the freshly shuffled one is
            // not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                edit.commit();
            }
        }
        // The options menu passes null here, so switching from the menu stays silent while the
        // control-bar button toasts.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Off uses the plain repeat icon in activeColor; one-track switches to the repeat-one icon and
     * all-tracks back to the plain icon, both in normalColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the icon,
     * stores the mode under REPEAT_MODE and toasts the message when there is one; the options menu
     * passes null to stay silent.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button code it receives;
     * the cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only while the service is playing this screen's playlist;
     * otherwise play shows. Visibility 8 is GONE and 0 is VISIBLE, so when both buttons exist
     * exactly one of them takes the slot.
     */
    private void updatePlayButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path it
     * resolves to exists on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true otherwise.
     */
    private boolean differsFromLastHtml(final String anObject) {
        return anObject != null && !anObject.equals(this.lastBadHtml);
    }

    /**
     * Settings step of the sound chain on API 23 and later: explains the need, then on OK opens
     * the system's write-settings screen for this app with request code 50. onActivityResult picks
     * up from there with the pending fields stored here.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    default: {
                        Audio529784.this.pendingRequestCode = -1;
                        Audio529784.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        Audio529784.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio529784.this.pendingRequestCode = -1;
                        Audio529784.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio529784.this.pendingRequestCode = -1;
                Audio529784.this.pendingTrackIndex = -1;
            }
        });
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Acts only when both a service and a new list exist; when the service has no playlist the
        // new list is handed over without any index transfer.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the activity's current instance, no index is
                // transferred; only the playback state is copied below before the hand-over.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A different playlist stays with the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there is the one the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: index 3 holds something other
                    // than the playing track, which sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the rows draw the right
                // playing or paused marker.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast so quick repeated toggles replace the shown text instead of queueing
     * several toasts; 0 is LENGTH_SHORT.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A value of -1 means take the primary text colour of the toolbar theme; any other value is
     * used directly. activeColor becomes that theme's secondary text colour with normalColor as
     * fallback, and both are then applied to each control that exists.
     */
    private void applyColors(final int n) {
        if (n == -1) {
            final int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            // If the toolbar theme cannot be resolved, normalColor keeps its previous value.
            if (themeId != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            this.normalColor = n;
        }
        // activeColor starts equal to normalColor so it has a usable value even when the theme
        // lookup below fails.
        this.activeColor = this.normalColor;
        final int themeId2 = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId2), this.normalColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.normalColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.normalColor);
        }
    }

    /**
     * Hands track n to SetRingtoneService as sound type n2 (1 ringtone, 2 notification, 4 alarm)
     * after checks in this order: external storage mounted, a playlist, a valid item, not a live
     * stream, and for ringtones a phone radio. Each failed check shows a long toast (1 is
     * LENGTH_LONG) and stops.
     */
    private void setAsSound(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                if (item != null) {
                    // Live streams are refused before anything is sent to the service.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), 1).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // pass this check on any device.
                    if (!this.hasPhoneService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type; its outcome
                    // is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), 1).show();
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one index: moves the activity's cursor, hands the whole playlist to the
     * service and sends the service's play action with TRACK_INDEX. It needs recyclerView to be
     * set, and does nothing without an adapter item at that index or without a service.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // Adapter positions match playlist indices, so the adapter confirms that the index holds
        // an item.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi write the service's
            // now-playing text, because that method updates the title whenever trackTitleView is
            // null.
            this.trackTitleView = null;
            // Binds with the same intent that started the service; the control bar is then redrawn
            // in onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for any other value, so
     * callers of setAsSound must pass one of these three.
     */
    private String getSoundTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Stores the text before touching the view, so a title set while the view is absent is still
     * saved in the instance state and shown after recreation.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a bare expander
     * with folder, modes and this class's name as id is published with setCurrentPlaylist before
     * EXPAND is sent, and the service is asked to save the result. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio529784_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio529784/playlist_970224_810505_529784";
        playlistExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The class name as id is what the playlist comparisons later use to recognise this
        // screen's playlist in the service.
        playlistExpander.id = this.getClass().getName();
        Audio529784_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529784_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529784_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529784_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529784_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529784_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Binds the playlist to the list, restores the scroll position stored by savePosition and then
     * consumes pending auto-play if the service is already connected; while audioService is null
     * the auto-play flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its item-click and context-menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio529784));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved row index comes from the activity-private preferences written by savePosition,
        // defaulting to the top.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as in onServiceConnected: an explicit track first, then track 0,
        // each only if the service is stopped or paused on another list.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing pending: returns before the clear below, leaving autoPlayPending false
                // as it already was.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameList2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Holds shuffle and repeat modes in a preferences file named for the audio activity in
     * general, while the list position uses getPreferences, which is private to this activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", 0);
    }

    /**
     * Enum.valueOf never returns null and throws on an unknown stored name, so the playlist and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's state
     * name and current index; refreshAdapter scrolls back to the row. It runs in onPause and
     * before a manual refresh, and does nothing without a layout manager.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The test used throughout to decide whether service state belongs on this screen: both
     * objects present and isSamePlaylist true for the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate grant to check, so settings count as writable.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshProgressWanted and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        boolean refreshProgressWanted = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            refreshProgressWanted = false;
        }
        this.refreshProgressWanted = refreshProgressWanted;
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the current-time label.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Also drops any remembered spin so a menu built later does not start one.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressWanted = false;
    }

    /**
     * Redraws the whole control bar from the service. With the service holding this playlist it
     * enables the seek bar, sets its maximum to the duration, fills title and times and starts the
     * progress loop if playing; otherwise it disables and zeroes everything, shows no_track, stops
     * blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        // Looked up fresh on each call because onStop clears the cached seek bar.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                // With no track loaded yet only the progress is zeroed; times and title keep their
                // previous text until a load or broadcast arrives.
                if (this.audioService.isTrackLoaded()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // A title that broadcasts already set is kept; the service text is used only
                    // when the view is not cached yet, nothing is stored, or no_track is showing.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime = null;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        this.progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime = null;
                    // A duration of -1 means none is known, shown as 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.progressBar.setProgress(0);
                }
                // The listener is attached again on every redraw; only user drags (the boolean is
                // true) seek, and only while the service still holds this playlist, though the
                // time label follows the thumb either way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean b) {
                        if (b && Audio529784.this.audioService != null) {
                            if (Audio529784.this.isPlayingThisPlaylist()) {
                                Audio529784.this.audioService.seekTo(position);
                            }
                            Audio529784.this.setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                // Disabling the seek bar keeps drags from changing a track this screen does not
                // own.
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot, then sends SAVE with
     * the JSON file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.SAVE", null, this, Audio529784_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529784_playlist.json");
        Audio529784_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Blinking stops only when the time view is known, and the view is forced VISIBLE so a pause
     * that ends mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative positions such as RecyclerView's -1 for no position are ignored; any other tap
     * plays the tapped track.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the track index as each item's id and the group id as its action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * reads both back, so these numbers must stay in step with its switch.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries under a generic header, but
                // no track-info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check made later in
            // setAsSound.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio529784_activity_title);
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

    /**
     * Asks the shared checker whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio529784.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50): if writing is now
     * allowed and a request is pending, it moves on to the storage permission step; if not, the
     * request is dropped. Every code, 50 included, is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id; a null view does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or 0 without
                // a playlist; unlike playTrack it does not bind, so it does nothing before the
                // service is connected.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes to the service; otherwise
                // it only moves the activity playlist's cursor and redraws the rows, without
                // starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            else if (id == R.id.next) {
                // Next follows the same rule as previous, advancing with MANUAL as the reason when
                // the service is not involved.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    default: {
                        return;
                    }
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, with the item id being the track index set in
     * onCreateTrackMenu; an id of -1 goes to the superclass. Most groups return true directly,
     * while download-and-play and the play groups break out of the switch to the analytics calls
     * at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Sound groups 1 to 3 start the permission chain: the write-settings step first
                // when writing is not allowed, otherwise straight to the storage permission; the
                // group number doubles as the request code.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, itemId);
                        }
                        else {
                            this.requestSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, itemId);
                        }
                        else {
                            this.requestSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, itemId);
                        }
                        else {
                            this.requestSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // Share text comes from the same label builder used by the
                                // options-menu share, falling back to the app name.
                                final String label = this.buildTrackLabel(item);
                                String s;
                                if (label.length() == 0) {
                                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
                                }
                                else {
                                    s = label;
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                // Track info: the chosen item is parked in pendingItem and dialog 3 is shown;
                // onPrepareDialog then starts the matching fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            this.pendingItem = item2;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Download then play: builds a PendingIntent that will start AudioService on this
                // index with the playlist id, the manager's action prefix, the title and a pending
                // load intent for the saved playlist, and hands it to the cache service, either
                // directly or through a DOWNLOAD intent with AUTOPLAY set. Only downloadable items
                // that are not live streams qualify.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(itemId);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIdGenerator, so the system does not match it to an
                            // earlier one built from an equal intent.
                            final int requestCode = NotificationIdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item3.title;
                            final Intent intent2 = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio529784_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                            }
                            // The load intent lets the play request bring the saved playlist back,
                            // since this screen may be gone by the time the download finishes.
                            final Intent loadIntent = Audio529784_PlaylistManager.createLoadIntent(this, "Audio529784_playlist.json");
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item3.uri, false, true, service);
                            }
                            else {
                                final Intent intent3 = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item3.uri);
                                intent3.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                intent3.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent3);
                            }
                            break;
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling a download needs the connected cache service; without it the
                    // choice is consumed with no effect.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item4 = this.playlist.getItem(itemId);
                        if (item4 != null) {
                            this.audioCacheService.cancelDownload(item4.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not connected.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item5.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item5.uri);
                                this.startService(intent4);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // Pause and stop (groups 16 and 17) act only on the row that is the current track
                // of the playlist the service holds; other rows ignore them.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        final Intent intent5 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent5);
                        return true;
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        final Intent intent6 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent6);
                        return true;
                    }
                    return true;
                }
                // Restart from zero: for the current track it seeks the player to 0 and clears the
                // stored progress; for any other row it clears only the stored progress, which
                // needs the cache service. The rows are redrawn when anything changed.
                case 18: {
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Queues a download without auto-play, directly or through a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item7 = this.playlist.getItem(itemId);
                        if (item7 != null && item7.isDownloadable() && !item7.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item7.uri);
                                return true;
                            }
                            final Intent intent7 = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item7.uri);
                            intent7.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                            this.startService(intent7);
                            return true;
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the track through playTrack.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    break;
                }
            }
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in a fixed order: inflate and wire the control bar, prepare the list,
     * restore saved dialog and refresh state, read the auto-play extras, obtain a playlist, then
     * set the volume stream, load the ad and apply colours. Binding to the playback service is
     * left to onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio529784_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The list is required here: later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentIndex == -1) {
            this.accentIndex = AppInfo.getDefaultStationId(this);
        }
        // True when the saved state shows a track-info fetch was running; together with
        // showingTrackInfo it changes the age passed to loadPlaylist.
        boolean fetchingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState, "LastBad7Html"
            // included.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Only a fresh start that did not come from a notification sets this flag; after a
        // rotation (saved state present) or a notification tap it stays false.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle: an expandable playlist is loaded from its saved JSON, while a
        // plain one is built synchronously from the resource arrays and shown at once.
        if (!Audio529784_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio529784_track_types, R.array.Audio529784_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long n;
                if (!this.showingTrackInfo && !fetchingTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead while the
                    // track-info dialog is showing or being fetched.
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander a = new Playlist.PlaylistExpander(this);
                a.folder = "Audio529784/playlist_970224_810505_529784";
                final Playlist.PlaylistExpander a2 = a.fromResources(this, R.array.Audio529784_track_files, R.array.Audio529784_track_titles, R.array.Audio529784_track_descriptions, R.array.Audio529784_track_types);
                a2.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                a2.shuffleMode = this.getShuffleMode();
                a2.repeatMode = this.getRepeatMode();
                a2.id = this.getClass().getName();
                this.playlist = a2.build();
                this.refreshAdapter();
            }
        }
        else {
            // The manager is already busy, so its broadcast will deliver the playlist; on a fresh
            // start the flags are computed here, and an expansion in progress starts the spinner.
            if (bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio529784_track_types, R.array.Audio529784_track_files));
            }
            if (Audio529784_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyColors(-1);
    }

    /**
     * Builds dialog 2, the track-info sheet whose OK button and cancel both clear
     * showingTrackInfo, and dialog 3, an indeterminate progress dialog whose cancel stops the
     * running fetch and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio529784.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio529784.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task held, cancelling leaves pendingItem and the dialog
                        // registration as they are.
                        if (Audio529784.this.infoTask != null) {
                            Audio529784.this.infoTask.cancel(true);
                            Audio529784.this.infoTask = null;
                            Audio529784.this.pendingItem = null;
                            Audio529784.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action (2 is
     * SHOW_AS_ACTION_ALWAYS) only when shareMenuVisible, and keeps refresh only when needRefresh,
     * replaying a remembered spin on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            // refreshItem is assigned only here, so spins requested before the menu exists are
            // deferred through refreshProgressWanted.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressWanted) {
                this.startRefreshSpin();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that leave handled false, both shuffle items included after
     * applying their mode, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            // Saves the scroll position first so the list returns to it once the expanded playlist
            // arrives.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text: with a loaded track, the service's now-playing text wrapped in
            // listening_to plus a remote item's uri; otherwise the label of the playlist's current
            // item; and if that is empty, listening_to with the app name.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String s;
                if (string.length() == 0) {
                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
                }
                else {
                    s = string;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingItem; dialog 2 fills its views from the stored
     * track-info fields.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams fetch stream metadata unless the uri matches lastBadHtml, in
                    // which case the info dialog opens right away with empty stream data.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.differsFromLastHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio529784_MetadataListener(this, pendingItem));
                            this.infoTask = fetchTask;
                            fetchTask.execute(new String[] { pendingItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        return;
                    }
                    else {
                        this.pendingItem = pendingItem;
                        // Asset and file fetches share this callback, which ignores the returned
                        // TrackInfo and shows the item's own title and description with empty
                        // stream data.
                        final TrackInfoCallback onTrackInfoListener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                Audio529784.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                            }
                        };
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask infoTask = new AssetInfoTask(onTrackInfoListener);
                            this.infoTask = infoTask;
                            try {
                                final String fileName = pendingItem.uri;
                                // The asset path is folder plus "/" plus uri; e.g. a uri track.mp3
                                // opens "Audio529784/playlist_970224_810505_529784/track.mp3", and
                                // an empty folder uses the uri alone.
                                final String folder = (this.playlist != null) ? this.playlist.folder : "Audio529784/playlist_970224_810505_529784";
                                String s;
                                if (folder != null && !"".equals(folder)) {
                                    s = folder + "/" + fileName;
                                }
                                else {
                                    s = fileName;
                                }
                                infoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio529784.this.removeDialog(3);
                                            Audio529784.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final FileInfoTask infoTask2 = new FileInfoTask(onTrackInfoListener);
                            this.infoTask = infoTask2;
                            infoTask2.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio529784.this.removeDialog(3);
                            Audio529784.this.pendingItem = null;
                            Toast.makeText(Audio529784.this, R.string.error_could_not_get_selected_item, 0).show();
                        }
                    });
                }
            }
            return;
        }
        // Each optional section has a heading, a divider and a text view that are shown (0) or
        // hidden as GONE (8) together, depending on whether its text is empty; the title instead
        // falls back to track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(0);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(8);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(0);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    // The scroll offset is applied in a post, so it runs after the new text is in
                    // place rather than during this call.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio529784.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.shuffle_mode_off;
                if (this.getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(checkedId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result: request codes 1 to 3 call setAsSound with types 1, 2 and 4 when
     * the first result is 0 (granted); an empty result array, as for an interrupted request, does
     * nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable screen, acts on the manager's stored status: EXPANDED starts a
     * new expansion and SAVED reloads the saved JSON with a one-day age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio529784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
                return;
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

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirror of the restore in onCreate; the track-info scroll is read from the live view only
     * while the dialog is showing, otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressWanted);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is done or pending, registers the
     * three local receivers if absent, and redraws the control bar, which shows the no-track state
     * until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The same connection object is used for every bind, so onStop can unbind it regardless of
        // whether onStart or playTrack made the request.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }
        // Each receiver is registered only while its field is null; onStop clears the fields so
        // the next onStart registers them again.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is neither saving, loading nor
     * expanding, cancels the cache sync, unbinds, stops blinking, unregisters the receivers and
     * forgets cached views so the next onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio529784_PlaylistManager.isSavingOrExpanding(this) && !Audio529784_PlaylistManager.isLoadingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds also when only a bind was requested, and clears both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(0);
            }
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The spinner is stopped here and its pending request dropped; an expansion still running
        // will deliver its result after the next onStart.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshSpin();
    }

    /**
     * n is the toolbar swatch used for the control bar background and is ignored when -1; n2 goes
     * to applyColors, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.swatchColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        defaultEnabled = true;
    }

    /**
     * Turns AudioService broadcasts into control-bar updates, ignoring every one of them unless
     * the service currently holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio529784.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing: shows the coming title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing: {
                        if (Audio529784.this.audioService != null) {
                            Audio529784.this.setTrackTitle(Audio529784.this.audioService.getNowPlayingText());
                        }
                        Audio529784.this.updatePlayButtons(true);
                        Audio529784.this.stopBlinking();
                        if (Audio529784.this.progressBar != null) {
                            Audio529784.this.progressBar.setProgress(0);
                        }
                        Audio529784.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: resets the progress, shows play and blanks a real title while
                    // leaving no_track in place.
                    case Stopped: {
                        Audio529784.this.resetProgress();
                        Audio529784.this.updatePlayButtons(false);
                        Audio529784.this.stopBlinking();
                        if (Audio529784.this.statusText != null && !Audio529784.this.statusText.equals(Audio529784.this.getString(R.string.no_track))) {
                            Audio529784.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: a full redraw restarts the progress loop and the duration display.
                    case Playing: {
                        Audio529784.this.refreshPlaybackUi();
                        Audio529784.this.updatePlayButtons(true);
                        Audio529784.this.stopBlinking();
                        break;
                    }
                    // Paused: play shows again and the current time starts blinking until playing,
                    // preparing or stopping ends it.
                    case Paused: {
                        Audio529784.this.updatePlayButtons(false);
                        Audio529784.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so they reflect the new state.
                final RecyclerView.Adapter adapter = Audio529784.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio529784.this.progressBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    Audio529784.this.progressBar.setProgress(intExtra2);
                    Audio529784.this.setCurrentTime(TimeFormat.format(intExtra2));
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track; a real text arriving while the service
                // is stopped and a real title is shown becomes an empty title.
                String fixTitle;
                if ((fixTitle = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT")) != null && fixTitle.length() != 0) {
                    if (Audio529784.this.audioService != null && Audio529784.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio529784.this.statusText != null && !Audio529784.this.statusText.equals(Audio529784.this.getString(R.string.no_track))) {
                        fixTitle = "";
                    }
                }
                else {
                    fixTitle = Audio529784.this.getString(R.string.no_track);
                }
                Audio529784.this.setTrackTitle(fixTitle);
            }
            else if (!"com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action) && "com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio529784.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's, takes the stored shuffle and repeat modes, is reconciled with the service and
     * shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service gets the new list only if
                // it had none or held the one this screen showed until now.
                final boolean handToService = Audio529784.this.audioService != null && (Audio529784.this.audioService.getPlaylist() == null || Audio529784.this.audioService.getPlaylist().isSamePlaylist(Audio529784.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio529784.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio529784.this.getShuffleMode();
                final Playlist loaded = Audio529784_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio529784.this.playlist = loaded;
                    Audio529784.this.playlist.repeatMode = repeatMode;
                    Audio529784.this.playlist.shuffleMode = shuffleMode;
                    // Index and state are reconciled with the service before the adapter shows the
                    // new list.
                    Audio529784.this.syncWithServicePlaylist(Audio529784.this.playlist);
                    Audio529784.this.refreshAdapter();
                    Audio529784.this.updateShuffleIcon(Audio529784.this.getShuffleMode());
                    Audio529784.this.updateRepeatIcon(Audio529784.this.getRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio529784.this.savePlaylist();
                    if (handToService) {
                        Audio529784.this.audioService.setPlaylist(Audio529784.this.playlist);
                        Audio529784.this.audioService.resumePosition = 0;
                    }
                    Audio529784.this.refreshPlaybackUi();
                    // As in onServiceConnected, a paused track on the new list resumes the
                    // blinking time.
                    if (Audio529784.this.audioService != null && Audio529784.this.isPlayingThisPlaylist() && Audio529784.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio529784.this.startBlinking();
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is built from the resources instead.
                Audio529784.this.expandPlaylist();
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean handToService2 = Audio529784.this.audioService != null && (Audio529784.this.audioService.getPlaylist() == null || Audio529784.this.audioService.getPlaylist().isSamePlaylist(Audio529784.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio529784.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio529784.this.getShuffleMode();
                final Playlist expanded = Audio529784_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio529784.this.playlist = expanded;
                    Audio529784.this.playlist.repeatMode = repeatMode2;
                    Audio529784.this.playlist.shuffleMode = shuffleMode2;
                    Audio529784.this.syncWithServicePlaylist(Audio529784.this.playlist);
                    Audio529784.this.refreshAdapter();
                    Audio529784.this.updateShuffleIcon(Audio529784.this.getShuffleMode());
                    Audio529784.this.updateRepeatIcon(Audio529784.this.getRepeatMode());
                    if (handToService2) {
                        Audio529784.this.audioService.setPlaylist(Audio529784.this.playlist);
                        Audio529784.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                Audio529784.this.stopRefreshSpin();
            }
            else if (!"com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status; only ERROR_EXPANDING changes the UI, by
                // stopping the spinner.
                final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio529784.this.stopRefreshSpin();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache service's per-track status in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * every step dereferences it.
         */
        Audio529784 activity;

        /**
         * Walks the playlist on the background thread, stopping early once cancelled. For tracked
         * items it keeps the available mark only while caching is on and the file exists, turns
         * DOWNLOADED entries that are not available into available or NONE, and, with a service,
         * re-queues QUEUED items when auto-download is on, resets stale PLAYING or STREAMING marks
         * and stamps the current item. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrentPlaylist, so while the
                    // service plays another list no row counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // Example: an entry marked available whose file was deleted,
                                    // or with caching switched off, is marked unavailable.
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Auto-download re-queues QUEUED items that are downloadable and
                                // not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise; this runs
                            // whether or not the item was tracked.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only availability is reconciled; consistent entries are
                    // skipped with continue, so changed is set only for real updates.
                    final int count2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (this.activity.audioCacheService.isTracked(uri2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getItem(uri2);
                                if (cacheItem2.available) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the background pass changed
         * something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
