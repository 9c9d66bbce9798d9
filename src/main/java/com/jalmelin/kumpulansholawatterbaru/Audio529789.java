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
 * Acts as its own click listener for every player control button and as the adapter's item-click
 * and context-menu listener, so all user input funnels into onClick, onItemClick and
 * onCreateTrackMenu here.
 */
public class Audio529789 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region |  Fields

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it whether a parent screen can
     * be reached, passing the fixed theme name "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Dominant color from the toolbar swatch, used as the music controls' background; stays 0
     * until onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and restored in onCreate; several paths compare it with the no_track
     * string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; nearly every control path checks it
     * for null, because the UI is drawn before the bind completes.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager, between onStart and
     * onStop; the null test in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null while no cache service is connected; the download and delete menu actions then fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first in onCreate, because onStart and onStop register and unregister every
     * receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it so its loop stops between items and its result
     * is dropped.
     */
    private CacheSyncTask metadataTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog: saved in the bundle, reapplied after the
     * description is set, and reset to 0 each time new details are shown.
     */
    int trackInfoScrollY;
    /**
     * These six texts are the contents of the track-info dialog; fillTrackInfo writes them, the
     * bundle carries them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind progress dialog 3; it is saved as a parcelable
     * so a recreated activity still treats the request as pending, and it is cleared once details
     * are shown, the fetch is cancelled, or opening an asset fails.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task currently running for pendingTrackItem; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Stream uri recorded by ShoutcastResultHandler.onError for codes -3 and -1; isNewMetadataHtml
     * compares against it so a second request for the same uri shows the dialog with empty
     * metadata instead of fetching again. Marked volatile and saved under the bundle key
     * "LastBad7Html".
     */
    volatile String lastMetadataHtml;
    /**
     * True when the track resources must be expanded by the playlist manager; decided in onCreate
     * or restored from the bundle, it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from the notification; the first of
     * onServiceConnected or refreshPlaylistView that finds both service and playlist ready tries
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Created and configured in onCreate; several methods dereference it without a null check, so
     * it must exist before the service connects or any broadcast arrives.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, found only when needRefreshAction is set; null means the
     * menu has not been built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator request made before the menu existed; onCreateOptionsMenu
     * checks it and starts the indicator once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected and by a staged playlist in PlaylistManagerReceiver, so holders of an
     * older reference may see stale data.
     */
    private Playlist playlist;
    private ServiceHandle cacheSession;

    /**
     * Cached control views are looked up lazily; onStop nulls the seek bar and title fields so the
     * next lookup finds the views of the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.getDefaultStationId; the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int themeResource = -1;
    /**
     * Request held across the WRITE_SETTINGS screen and the storage-permission dialog; -1 means
     * nothing pending. Codes 1, 2 and 3 map to sound types 1, 2 and 4 when the service is started.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are reset together on every completion,
     * refusal or cancel path.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast for showing success/failure messages
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next and the time and title texts; applyToolbarTheme overwrites
     * this starting value whenever a toolbar theme resolves or an explicit color arrives.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat in their off state; equals accentColor unless the toolbar theme
     * supplies a secondary text color.
     */
    private int iconColor = -536870913;

    /**
     * Flag indicating whether audio service is bound
     */
    private boolean serviceBound = false;
    /**
     * Flag indicating whether audio service is in the process of starting
     */
    private boolean serviceStarting = false;

    /**
     * Flag indicating whether ringtone option is allowed
     */
    private boolean ringtoneAllowed = false;

    /**
     * Flag indicating whether notification-sound option is allowed
     */
    private boolean notificationAllowed = false;

    /**
     * Flag indicating whether alarm-sound option is allowed
     */
    private boolean alarmAllowed = false;

    /**
     * Flag indicating whether share option is allowed
     */
    private boolean shareAllowed = false;

    /**
     * Flag indicating whether a share option is included in the action bar
     */
    private boolean showShareAction = false;
    /**
     * Flag toggled by the blinker to show or hide the current time
     */
    private boolean blinkVisible = false;

    /**
     * Handler for UI updates
     */
    private final Handler uiHandler = new Handler();

    /**
     * Current display rotation
     */
    private int displayRotation = -1;

    /**
     * Index of track to be auto-played once the service and playlist are ready
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on bind completion. The UI refresh runs before the playlist reconciliation, so the
        // controls first reflect whatever the service is already playing.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; the later null checks on audioService
            // guard against that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            isSeekLoggingEnabled();
            // Resumes the blinking time after a reconnect while playback of this playlist is
            // paused, since onStop stopped the blinker.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Initialize the service playlist or take over the one it already has
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: a non-empty service playlist that matches ours
                // replaces our instance so both share the same object and index; a non-empty one
                // that differs is left alone; an empty or missing one receives ours.
                Playlist plist = audioService.getPlaylist();
                if (plist != null && plist.size() != 0) {
                    if (playlist.isSamePlaylist(plist)) {
                        playlist = plist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // The adapter still points at the old instance, so it is given the
                        // service's copy to keep highlighting in step with playback.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it is given this playlist with resume
                    // position 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();
                // An explicit AutoPlayTrack index from the launching intent wins over the generic
                // auto-play of track 0. Both flags are cleared here so the request runs once.
                // refreshPlaylistView makes the same check, so whichever comes last, the service
                // connection or the playlist, starts the track. As there, only a stopped service,
                // or one paused on a different playlist, is taken over.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Redraws shuffle and repeat from the stored preferences, since the service connection
            // may arrive after the menu and controls were first drawn.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Same binder scheme as the player connection: the cache service is reached through
            // the reference held in ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before the per-activity file is passed to
            // mergeAndDelete; the two calls run in this order on every connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529789_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the cache session together with the binding, so nothing keeps using a session
            // of a disconnected service.
            cacheSession = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Blinker for the current time while the player is paused
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label and flips blinkVisible, so successive
        // ticks alternate; how often it runs is up to BlinkTimer.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Task that keeps track of seek progress while playing
     */
    private Runnable progressTask = new Runnable() {
        // Updates seek bar and current time from the service, then reposts itself after 1000 ms
        // only while the service is playing, so the loop ends by itself once playback pauses or
        // stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the bar then gets -1, which a SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormat.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                    // Returning here skips the trailing call when the seek bar exists; without a
                    // seek bar no repost is scheduled, so the loop ends.
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };
    //endregion

    //region |  Getters/setters (private)
    /**
     * Gets the analytics event name for this activity
     *
     * @return The analytics event name
     */
    private static String getEventName() {
        // Lowercases the fixed prefix and appends the suffix: "Audio" becomes "audio", giving
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Constant false, so the setAutoResume calls in onServiceConnected always switch the service's
     * auto-resume off for this playlist.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Gets the SharedPreferences instance used by this activity
     *
     * @return The SharedPreferences instance
     */
    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes live in this named preferences file under REPEAT_MODE and
        // PLAYLIST_MODE, separate from getPreferences(), which holds the list position and
        // playback state.
        String name = "com.jalmelin.kumpulansholawatterbaru.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Gets a label for the specified sound type
     *
     * @param type The type of sound (1 ringtone, 2 notification sound, 4 alarm sound)
     * @return The label for the specified type
     */
    private String getSetTypeLabel(int type) {
        // Codes 1, 2 and 4 are the sound types passed to SetRingtoneService; storage request code
        // 3 is turned into 4 before it reaches here, and any other value throws
        // IllegalArgumentException.
        String label;

        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Sets the activity status one-liner
     *
     * @param text The status text string
     */
    private void setTrackTitle(String text) {
        // Stored before the view lookup so the text survives even when the controls are not
        // inflated yet.
        statusText = text;

        // The view is looked up again whenever the cached field is null, which onStop and
        // playTrack arrange on purpose.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the text of the current time view
     *
     * @param text Text of time
     */
    private void setCurrentTimeText(String text) {
        // Lazy lookup like setTrackTitle; when the label is not in the layout the text is dropped
        // silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the text of the total time view
     *
     * @param text Text of time
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    //endregion

    //region |  Methods (private)
    /**
     * Forms the "listening to" text for the specified track
     *
     * @param track The track to describe
     * @return The share text for the track
     */
    private String formatTrackLabel(AudioItem track) {
        // Builds the label from title, parenthesised details and, for remote items, the uri, then
        // wraps it in the listening_to format. Example: title "Song", artist "Band", no album,
        // year "2001", local item gives "Song (Band, 2001)"; a remote item adds a space and its
        // uri.
        String label = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                label = trackTitle;

                // Include artist, album and year inside parentheses when available
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Only non-empty details are joined, with ", " between them, so the parentheses
                // never enclose an empty part.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " ";
                    label += "(";

                    if (hasArtist) {
                        label += trackArtist;
                        if (hasAlbum) {
                            label += ", ";
                            label += trackAlbum;
                        }
                        if (hasYear) {
                            label += ", ";
                            label += trackYear;
                        }
                    } else if (hasAlbum) {
                        label += trackAlbum;
                        if (hasYear) {
                            label += ", ";
                            label += trackYear;
                        }
                    } else if (hasYear) {
                        label += trackYear;
                    }
                    label += ")";
                }
                if (track.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.uri;
                }
            } else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    label = track.uri;
                }
            }
        }

        // Passes through the format string even when the label stayed empty, so the result
        // includes the format's own text.
        return getString(R.string.listening_to, label);
    }

    /**
     * Gets the current repeat mode
     *
     * @return The current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference decides when present; otherwise the playlist's mode, then the
        // service's, then OFF. valueOf throws IllegalArgumentException for a stored name that is
        // not a RepeatMode constant.
        Playlist.RepeatMode newMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            newMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultRepeatMode));
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.repeatMode;
            } else if (audioService != null) {
                newMode = audioService.getRepeatMode();
            } else {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return newMode;
    }

    /**
     * Gets the current playlist play mode (shuffle or sequential)
     *
     * @return The current playlist play mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: stored PLAYLIST_MODE, then playlist, then service,
        // then SEQUENTIAL; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode newMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            newMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultPlaylistMode));
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Checks whether the specified metadata source differs from the last one
     *
     * @return True if the source is not null and differs from the last one, false otherwise
     */
    private boolean isNewMetadataHtml(String html) {
        // Null input gives false. Example: with lastMetadataHtml holding uri A, A gives false and
        // B gives true, so only B starts a new fetch.
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * Checks whether the playlist being played is the current playlist
     *
     * @return True if current playlist, false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or no playlist is loaded; otherwise playlist identity
        // is decided by Playlist.isSamePlaylist.
        boolean current = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return current;
    }

    /**
     * Checks whether the app may modify system settings
     *
     * @return True if system settings can be written, false otherwise
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) the settings permission is granted at install, so only newer systems
        // are asked through Settings.System.canWrite.
        boolean value = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }

        return value;
    }

    /**
     * Checks whether the device has telephony
     *
     * @return False if the device has no phone type, true otherwise
     */
    private boolean isPhoneCapable() {
        // Only PHONE_TYPE_NONE marks the device as unable to take a ringtone; a missing
        // TelephonyManager counts as capable.
        boolean value = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                value = false;
            }
        }

        return value;
    }

    /**
     * Starts the refresh indicator, or defers it until the menu item is available
     */
    private void updateRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // parked in startProgressWhenReady for onCreateOptionsMenu.
        boolean delayStart = true;

        if (refreshMenuItem != null) {
            delayStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = delayStart;
    }

    /**
     * Stops the refresh indicator for the refresh action bar menu item
     */
    private void stopRefreshAnimation() {
        // Also clears the parked request, so a menu built later does not start an indicator that
        // was already stopped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time because onStop nulls it. Controls are enabled only while the
     * service plays this playlist; otherwise every label resets to 0:00 and no_track and the list
     * redraws so no row stays highlighted.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before a track is loaded there is no duration, so only the progress is reset and
                // max, title and times are left as they were.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title is shown or it
                    // still reads no_track, so an error message or broadcast text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormat.format(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressTask loop one second from now; the loop reposts
                        // itself while playback continues.
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The playlist test is repeated here because the
                        // playlist can change between setup and the drag; the label follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Dereferences playlistView directly, so this branch needs onCreate to have found
                // the recycler.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button
     *
     * @param isPlaying Whether the player is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only if it plays this playlist; while another playlist plays,
        // this screen shows its play button. Exactly one of the two buttons is visible after the
        // call.
        boolean isPlayingControlledByUs = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingControlledByUs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingControlledByUs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetSeekBar() {
        // Resets only the bar and current-time label; the maximum and total time keep their values
        // until the next updatePlayerUi.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking the current time
     */
    private void startBlinking() {
        // Paired with stopBlinking: paused states start it, and playing, preparing and stopped
        // states stop it.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the current time from blinking
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            // The blinker may have left the label hidden, so it is forced visible after stopping.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the shuffle and repeat indicators
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Checks whether a cached file exists
     *
     * @param path The cache path of the file
     * @return True if the cached file exists, false otherwise
     */
    private boolean cachedFileExists(String path) {
        // False when no cache service is connected or the path is null or empty; otherwise the
        // cache service maps the cache path to a file whose existence is tested.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Handles requests to write to external storage in order to save a file to the phone
     *
     * @param requestCode The request code (1 ringtone, 2 notification sound, 3 alarm sound)
     * @param trackIndex  Index of track that is to be set as a ringtone, a notification sound, or an alarm sound
     */
    private void runWithStoragePermission(final int requestCode, int trackIndex) {
        // The pending fields are set first because the rationale dialog's button and
        // onRequestPermissionsResult both read them later. When permission is already held the
        // sound service starts at once, mapping code 3 to type 4.
        pendingRequestCode = requestCode;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with pendingRequestCode, so onRequestPermissionsResult
                                // receives 1, 2 or 3 and can map it to a sound type.
                                ActivityCompat.requestPermissions(Audio529789.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // permission result has nothing to act on.
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed, so the system dialog is shown directly; the outcome arrives
                // in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Handles requests for WRITE_SETTINGS permission in order to set ringtone and/or notification sound
     *
     * @param type       The request code
     * @param trackIndex Index of track that is to be set as a ringtone, a notification sound, or an alarm sound
     */
    private void runWithWriteSettingsPermission(int type, int trackIndex) {
        // Opens the system screen for this package with request code 50; onActivityResult picks up
        // at code 50 and, if writing is now allowed, continues with the storage step using the
        // pending fields.
        pendingRequestCode = type;
        pendingPermissionIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent systemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        systemSettings.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        startActivityForResult(systemSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Shows a toast without having to recreate it
     *
     * @param text The text of the toast
     */
    private void showToast(String text) {
        // One Toast instance is reused and its text replaced, so rapid messages update the visible
        // toast instead of queueing; null or empty text shows nothing.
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
     * Sets the repeat mode
     *
     * @param mode         The new repeat mode (such as OFF or ONE_TRACK)
     * @param toastMessage The message to display in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Pushes the mode to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference in that order; commit writes synchronously, so getRepeatMode reads the new
        // value right away.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat indicator for the specified mode
     *
     * @param repeatMode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in iconColor; ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the plain icon, both ending tinted with accentColor. A layout without the
        // indicator makes the call do nothing.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode
     *
     * @param mode         The new shuffle mode
     * @param toastMessage The message to display in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist reshuffles when shuffle turns on. The service's playlist is
        // reshuffled only if its order differs from ours, so when both are the same instance,
        // after onServiceConnected adopted it, it is not shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.shuffleMode = mode;
            if (plist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!plist.hasSameOrder(playlist)) {
                        plist.shuffle();
                    }
                } else {
                    plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle indicator for the specified mode
     *
     * @param shuffleMode The shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and tints it iconColor; SHUFFLE keeps the current drawable
        // and only tints it accentColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a service that sets the ringtone, notification sound, or alarm sound
     *
     * @param trackIndex Index of track that is to be set as a ringtone, a notification sound, or an alarm sound
     * @param soundType  Type of sound (1 ringtone, 2 notification sound, 4 alarm sound)
     */
    private void startSetRingtoneService(int trackIndex, int soundType) {
        // Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
        // stream, and for ringtones a phone-capable device. Each failure shows its own long toast;
        // only when all pass does SetRingtoneService start with the item, the playlist folder and
        // the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a phone-capable device
                        if (!isPhoneCapable() && soundType == 1) {
                            Toast.makeText(Audio529789.this, (R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        } else {
                            Intent getItem = new Intent(this, SetRingtoneService.class);
                            getItem.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", track);
                            getItem.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            getItem.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(getItem);
                        }
                    }
                } else {
                    Toast.makeText(Audio529789.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio529789.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(soundType));
            Toast.makeText(Audio529789.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a confirmation dialog with the specified message
     *
     * @param message The message to display in the confirmation dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back or an
        // outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the player control colors
     *
     * @param color The color to apply, or -1 to use the toolbar theme's contrast color
     */
    private void applyToolbarTheme(int color) {
        // With -1 the accent becomes the toolbar theme's primary text color, if a toolbar theme
        // resolves, otherwise the current accent stays. iconColor starts equal to the accent and
        // is replaced by the theme's secondary text color when a theme is found.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Playback controls and time texts take the accent; shuffle and repeat take iconColor
        // here, and the indicator updates recolor them later according to their mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the track info fields from the specified track and metadata
     *
     * @param item The track whose information is shown
     * @param data The metadata found for the track
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo data) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as "no
        // metadata". With metadata, the now-playing text follows the title after a blank line, and
        // the status, listeners and bitrate lines are built. Artist, album and year are always
        // cleared here.
        if (data != null && data != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Live Set" give "Radio", two line
            // separators, then "Live Set"; an empty song title leaves just "Radio".
            if (data.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + data.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusStringId = R.string.metadata_status_offline;
            // Any non-zero stream status counts as online; the listener and bitrate lines follow,
            // each ended by the platform line separator except the last.
            if (data.streamStatus != 0) {
                statusStringId = R.string.metadata_status_online;
            }
            shoutcastText = getString(statusStringId) + nl;
            shoutcastText += getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl;
            shoutcastText += getString(R.string.metadata_peak_listeners, data.peakListeners) + nl;
            shoutcastText += getString(R.string.metadata_max_listeners, data.maxListeners) + nl;
            shoutcastText += getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays the track information dialog
     *
     * @param item The AudioItem whose metadata is about to be shown
     * @param data The metadata found for the track
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
        // The task fields are cleared first so the progress dialog's cancel handler no longer
        // finds a task to cancel. The rest is posted to the handler, which was created with the
        // activity on its main thread, so the dialog work runs there after the current callback
        // returns.
        currentTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the details dialog opens; showingTrackInfo
                    // must be set before showDialog because onPrepareDialog fills the view only
                    // when it is true.
                    removeDialog(3);
                    fillTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the current track position
     *
     * @param newPlaylist The playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist is the current one itself, the index transfer is
                // skipped and only the playback state is copied. Otherwise the service must be
                // playing a playlist that matches the new one; if it does not, the method returns
                // without touching the service.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's index does not point at the item it is actually playing,
                    // the item is searched in the new playlist, first as an item and then by uri.
                    // Example: service index 3 but current item at position 5 in the new list
                    // gives index 5; if neither search finds it, -1 leaves the new playlist's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case that reaches here, including when the
                // service already holds this screen's own playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, which then receives the new
            // one without any index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Saves the list position and the playback state
     */
    private void savePlaybackState() {
        // Records the first fully visible row, or 0 when none is (for example an empty list), in
        // the activity-scoped preferences that refreshPlaylistView reads back under listIndex.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    // Store the index of the first visible track
                    editor.putInt("listIndex", index);
                    // The playback state and current index are written only when a playlist
                    // exists; without one the previous values stay in the file.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     *
     * @param maxAgeMillis The maximum age in milliseconds of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver expand the playlist from resources. Callers pass 86400000 ms (24 × 60 × 60 ×
        // 1000, one day) or 0.
        Intent loadService = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.action.LOAD", null, this, Audio529789_PlaylistManager.class);
        loadService.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529789_playlist.json");
        loadService.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadService);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // The manager takes the staged playlist from setCurrentPlaylist, so the Playlist carrying
        // folder, modes and the class name as id must be staged before the EXPAND intent is sent.
        // The extras name the four resource arrays and ask for a save after expanding.
        Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529789_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio529789/playlist_970224_810505_529789";
        playlistExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio529789_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529789_track_files);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529789_track_titles);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529789_track_descriptions);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529789_track_types);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529789_playlist.json");
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Starts the refresh indicator; the EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        updateRefreshAction();
    }

    /**
     * Saves the current playlist through the playlist manager
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.action.SAVE", null, this, Audio529789_PlaylistManager.class);
        saveService.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529789_playlist.json");

        // Stages this playlist for the manager before the SAVE intent goes out, the same handoff
        // order expandPlaylist uses.
        Audio529789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Shows the playlist in the list and starts any pending auto-play
     */
    private void refreshPlaylistView() {
        // Builds the adapter on first use, passing this activity as context and both listeners,
        // and otherwise swaps the playlist in. It then scrolls to the saved listIndex and runs any
        // pending auto-play once both the playlist and the service are present.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529789));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Scroll to saved index of the first visible item
        SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
        if (data != null) {
            int index = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index is tried first and then cleared; a stopped service,
            // or one paused on another playlist, is taken over, while one playing or paused on
            // this playlist is left alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending generic auto-play there is nothing to start, and the method
                // returns before the flag is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Plays the track at the specified index
     *
     * @param trackIndex The index of the track that is to be played
     */
    private void playTrack(int trackIndex) {
        // The playlist's current index is set before the service gets the playlist, so the service
        // and list highlight agree. If the adapter has no item at the index, the index still moves
        // but nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Auto-resume is switched off and the resume position reset, so an explicit play
            // starts the chosen track from its beginning.
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio529789.this, audioService.getClass());
            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackIndex);
            // startService is sent before binding so the service keeps running after this activity
            // unbinds in onStop.
            startService(playIntent);

            // Look up the title view again on the next update
            trackTitleView = null;

            // When not yet bound, binding with the play intent lets onServiceConnected refresh the
            // controls; when bound, the controls are refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    //endregion

    //region |  Methods (public/protected)
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses its action as group id and the track position as item id;
        // onContextItemSelected switches on the group and reads the index back from the item id.
        // Invalid positions give an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the view for this activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int contrastColor) {
        // A dominant color of -1 leaves the controls' background unchanged; the contrast color
        // goes to applyToolbarTheme, where -1 means falling back to the toolbar theme.
        if (dominantColor != -1) {
            // Use the toolbar color as background for the music controls
            toolbarColor = dominantColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrastColor);
    }
    //endregion

    //region |  Event handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529789_activity_title);

        // The controls are inflated into the stub; an inflated id of -1 (View.NO_ID) keeps the
        // controls layout's own root id. The stub is hidden if inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick here, once per creation; a button missing from the layout
        // is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumes the layout contains the recycler; the view is used without null checks from here
        // on.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeResource == -1) {
            themeResource = AppInfo.getDefaultStationId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The dialog counts as pending if it was open or a fetch was in progress when the
            // state was saved; loadPlaylist below then gets a maximum age of 0 instead of one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh-indicator flags and expandability are restored so the menu and indicator
            // come back as they were before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track; a launch from the
            // notification suppresses the generic auto-play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A new load or build starts only while the manager is idle; otherwise its pending
        // broadcast will deliver the playlist to the receiver registered in onStart.
        if (!Audio529789_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529789_track_types, R.array.Audio529789_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog open passes 86400000 ms; a restored, open
                // or pending track-info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio529789/playlist_970224_810505_529789";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio529789_track_files,
                        R.array.Audio529789_track_titles, R.array.Audio529789_track_descriptions, R.array.Audio529789_track_types);
                resourceExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and shown at once.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh creation recomputes expandability; a restored creation already read
                // both flags from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529789_track_types, R.array.Audio529789_track_files);
            }
            if (Audio529789_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Applies theme-derived colors before any toolbar swatch arrives; onToolbarSwatchReady may
        // recolor later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceStarting stops a second bind while the first connection is
        // still pending. BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // All three receivers use the local broadcast manager and are unregistered and nulled in
        // onStop, so each start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, so with no service yet the controls show their disabled,
        // no-track state until onServiceConnected refreshes them.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so the position survives even if the process
        // ends before onStop.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running details fetch and drops the service reference before the base class
        // tears down the activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int intResultCode, Intent data) {
        // Return from the write-settings screen opened by runWithWriteSettingsPermission; the
        // storage step runs only if writing is now allowed and a request with an index is still
        // pending, and otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingPermissionIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, intResultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are this activity's storage requests and map to sound types 1, 2 and 4;
        // a denial or an empty result array starts nothing. The pending fields are cleared on
        // every path, the default one included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Overrides the behavior of the back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the click for a player control button
     *
     * @param v The view for the button that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play hands over this playlist and asks the service to play its current index; pause and
        // stop send the service's actions; prev and next drive the service only while it plays
        // this playlist.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play request names track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // When another playlist, or nothing, is playing, prev and next only move the
                    // local cursor and redraw the list so the highlight follows.
                    if (playlist != null) {
                        playlist.previous();

                        // Refresh list to highlight the current item
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);

                        // Refresh list to highlight the current item
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF, each change confirmed with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed: a manager status of EXPANDED re-expands from
        // resources, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Refresh playlist to pick up any additional items
            PlaylistStatus status = Audio529789_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only while the manager is neither saving, loading nor expanding,
        // so a save never overlaps another manager job.
        if (playlistExpandable && !Audio529789_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529789_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // stop the time blinker; onServiceConnected starts it again when paused
        stopBlinking();
        // Unbind from service
        if (serviceBound || serviceStarting) {
            // Unbinding is done whenever a bind was requested, even before it connected, so the
            // next onStart binds again.
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        seekBar = null;

        // Also drops a parked indicator request; onRestart and onCreate restart the indicator if
        // the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open and its view exists; otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position for track info dialog
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every track-info text is saved unconditionally so onCreate can rebuild the dialog
        // contents after recreation.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio529789.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio529789.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so a later save records it
                                // as closed and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress indicator while track information is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, forgets the track and
                        // removes dialog 3 so it is rebuilt on the next showDialog(3).
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fill the dialog with the current track information
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            String msg = getString(R.string.track_has_no_title);
                            titleView.setText(msg);
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistOrnamentView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistOrnamentView != null) {
                            artistOrnamentView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistOrnamentView != null) {
                            artistOrnamentView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumOrnamentView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumOrnamentView != null) {
                            albumOrnamentView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumOrnamentView != null) {
                            albumOrnamentView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearOrnamentView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearOrnamentView != null) {
                            yearOrnamentView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearOrnamentView != null) {
                            yearOrnamentView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastOrnamentView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastOrnamentView != null) {
                            shoutcastOrnamentView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastOrnamentView != null) {
                            shoutcastOrnamentView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descOrnamentView = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descOrnamentView != null) {
                            descOrnamentView.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descOrnamentView != null) {
                            descOrnamentView.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem playerProgressDialogTrackItem = pendingTrackItem;
                if (playerProgressDialogTrackItem != null) {
                    // Live streams fetch metadata only for a uri other than the one last recorded
                    // by onError; a repeated uri shows the dialog at once with empty metadata.
                    if (playerProgressDialogTrackItem.type.isLiveStream()) {
                        if (isNewMetadataHtml(playerProgressDialogTrackItem.uri)) {
                            pendingTrackItem = playerProgressDialogTrackItem;
                            ShoutcastResultHandler handler = new ShoutcastResultHandler(playerProgressDialogTrackItem);
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(handler);
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{playerProgressDialogTrackItem.uri});
                        } else {
                            showTrackInfo(playerProgressDialogTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = playerProgressDialogTrackItem;
                        StreamResultHandler handler = new StreamResultHandler(playerProgressDialogTrackItem);
                        // Assets are opened from the app's assets under the playlist folder.
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; an empty folder
                        // leaves the uri as the path.
                        if (playerProgressDialogTrackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(handler);
                            currentTask = assetTask;
                            try {
                                String filePath = playerProgressDialogTrackItem.uri;
                                // Without a playlist the fixed folder used to build the playlist
                                // is the fallback.
                                String folder = playlist != null ? playlist.folder : "Audio529789/playlist_970224_810505_529789";
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(playerProgressDialogTrackItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask streamTask = new FileInfoTask(handler);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{playerProgressDialogTrackItem.uri});
                        }
                    }
                } else {
                    // Nothing is pending, for example after the fetch finished before a
                    // recreation, so the progress dialog is just closed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item stays, shown as an action with the share icon, only when showShareAction
        // is set; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when a refresh action is wanted; a request parked
        // before the menu existed starts the indicator now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the stored modes each time the menu is shown, so
        // the checked entry follows changes made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleMenuItem = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItem = R.id.shuffle_mode_off;
                }
                MenuItem subItem = shuffleSubMenu.findItem(shuffleMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItem = R.id.repeat_mode_off;
                // Anything other than ALL_TRACKS or ONE_TRACK marks the repeat-off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(repeatMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Represents what happens when a menu option is selected
     *
     * @param item The menu item that was selected
     * @return True if onOptionsItemSelected call is handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the items this screen owns; anything left unhandled goes to the base class, and
        // its answer decides the result.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only while a playlist is loaded; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing text plus the uri of a remote
                // item; next the formatted current track of the local playlist; last the app name.
                // Example: now playing "Song" from a remote uri gives the listening_to text for
                // "Song", a space, then the uri.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        shareText = formatTrackLabel(track);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResource));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported as handled even without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 goes to the base class.
        // Every group matched below reports the event as consumed, even when its conditions fail;
        // only -1 and unmatched groups reach the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    // Sound entries need permission to write system settings first; once that is
                    // held, the storage-permission step runs with request code 1, 2 or 3.
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, index);
                    } else {
                        runWithWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, index);
                    } else {
                        runWithWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, index);
                    } else {
                        runWithWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4: {
                // Share track
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackLabel = formatTrackLabel(track);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, themeResource));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The track is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download-and-play wraps a play intent in a PendingIntent for the cache
                        // service to fire after downloading. PendingIntents that differ only in
                        // extras resolve to the same one, so each gets a fresh request code from
                        // NotificationIdGenerator.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio529789_PlaylistManager.getSourceIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                        }
                        // A pending load intent travels with the play intent; the service can use
                        // it to reload the saved playlist file.
                        Intent loadIntent = Audio529789_PlaylistManager.createLoadIntent(this, "Audio529789_playlist.json");
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a connected cache service the download starts directly;
                            // otherwise an equivalent DOWNLOAD intent carries the uri, the
                            // autoplay flag and the pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Queue-only download; live streams and items that are not downloadable are
                    // skipped, as in group 11.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the selected track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18: {
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the current track, playback seeks to 0 and the cached progress is reset;
                    // for another track only the cached progress is reset, which needs a connected
                    // cache service. The list then redraws.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // Reset cached progress to zero
                        audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletes through the connected cache service, or else through a DELETE
                        // intent carrying the same uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    //endregion

    //region |  Inner classes
    /**
     * Task that brings the cache state of the playlist tracks up to date
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer instance the task works on; it must be assigned before execute, because
         * doInBackground dereferences it without a null check.
         */
        Audio529789 activity;

        /**
         * Compares each tracked playlist item's cache record with the files on disk and the cache
         * settings, and corrects availability, queued downloads and play states. Returns whether
         * any record changed, so onPostExecute redraws the list only then.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean metadataUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isKeepDownloadedSetting = CacheSettings.isCachingEnabled();
                boolean isAutoDownloadSetting = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem;
                    if (matchesCurrentPlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, tracks are compared against a
                        // placeholder item instead of that playlist's track.
                        currentTrackItem = AudioItem.empty();
                    }
                    int endIndex = activity.playlist.size();
                    // Cancellation is checked before each item, so cancelling from onStop stops
                    // the loop between items.
                    for (int i = 0; i < endIndex && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrackItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An available record whose file is gone, or whose caching setting
                                // is off, is marked unavailable; a DOWNLOADED record that is not
                                // available becomes available if its file exists with caching on,
                                // and otherwise is reset to NONE.
                                if (cacheItem.available) {
                                    if (!(isKeepDownloadedSetting && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        metadataUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isKeepDownloadedSetting && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    metadataUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are requeued only when auto-download is on; a
                                // stale PLAYING or STREAMING state on a track that is not the one
                                // playing on this playlist becomes STOPPED.
                                if (isAutoDownloadSetting && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    metadataUpdated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped unchanged.
                            if (matchesCurrentPlaylist && isCurrentTrack) {
                                // Update status for currently playing track
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                metadataUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability checks run; there is no current
                    // track to mark.
                    int endIndex = activity.playlist.size();
                    for (int i = 0; i < endIndex && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (isKeepDownloadedSetting && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isKeepDownloadedSetting && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                metadataUpdated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(metadataUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean metadataUpdated = (Boolean) result;
            // Redraws only for a result that was not cancelled and reported a change; the view can
            // be gone by the time this runs.
            if (!isCancelled() && metadataUpdated.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the result of the Shoutcast metadata task
     */
    private class ShoutcastResultHandler implements MetadataFetchTask.Listener {
        AudioItem trackItem;

        ShoutcastResultHandler(AudioItem item) {
            trackItem = item;
        }

        /**
         * Hands the fetched metadata to showTrackInfo, which closes the progress dialog and opens
         * the details.
         */
        @Override
        public void onResult(ShoutcastInfo result) {
            showTrackInfo(trackItem, result);
        }

        @Override
        public void onError(String uri, int code) {
            // Error codes -3 and -1 record the uri, so the next details request for that stream
            // skips fetching; other codes record nothing.
            if (code == -3 || code == -1) {
                lastMetadataHtml = uri;
            }
        }
    }

    /**
     * Receives the result of the asset and stream metadata tasks
     */
    private class StreamResultHandler implements TrackInfoCallback {
        AudioItem trackItem;

        StreamResultHandler(AudioItem item) {
            trackItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            // Opens the details with the empty metadata instance, so the dialog lists only the
            // item's own title and description.
            showTrackInfo(trackItem, ShoutcastInfo.empty());
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // For a loaded playlist, the service receives it only if it has no playlist or its
            // playlist matches the one shown before the swap. && binds tighter than ||, so a
            // missing service alone gives false. Example: service playing another list gives
            // false.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it was not playing another playlist
                boolean matchesInitialPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matchesInitialPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist hands over the playlist the manager staged for this
                // broadcast. When it returns null, the broadcast changes nothing except the
                // refresh indicator in the EXPANDED branch.
                Playlist pendingPlaylist = Audio529789_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    // The staged playlist takes over with the stored repeat and shuffle modes, is
                    // synced into the service and shown; showing it may trigger pending auto-play.
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    // Save the playlist for the next visit
                    savePlaylist();

                    // matchesInitialPlaylist is true only with a service present, so the
                    // dereference here has a bound service.
                    if (matchesInitialPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isUiRefreshEnabled();
                    updatePlayerUi();
                    isSeekLoggingEnabled();

                    // As on connect, a paused playback of this playlist resumes the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the resource tracks are expanded instead,
                // which ends in PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same swap as for a loaded playlist, without saving or redrawing the controls; the
            // refresh indicator stops whether or not a playlist was staged.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it was not playing another playlist
                boolean matchesInitialPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matchesInitialPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio529789_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (matchesInitialPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isAutoPlayEnabled();
                }

                stopRefreshAnimation();
                return;
            }
            // The test reduces to the action being ERROR; the STATUS extra names a PlaylistStatus,
            // and only ERROR_EXPANDING stops the refresh indicator.
            if (!"com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Respond to audio service changes only if this list is the playing list
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the time so the new track starts
                    // from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title, except when it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isUiRefreshEnabled();
                        // Playing runs a full refresh, which also sets the seek bar's maximum and
                        // restarts the progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row highlight follows the playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                isSeekLoggingEnabled();
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, if the service is stopped and the title
                // does not already read no_track, the title is blanked; in every other case the
                // broadcast text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the now playing text once playback has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion

}
