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
 * Audio playlist activity with music controls.
 */
public class Audio529791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file returned by getPrefs, which holds only the shuffle and
     * repeat modes; list position and playback state go to the activity's own getPreferences file
     * instead.
     */
    private final static String PREFIX = "com.jalmelin.kumpulansholawatterbaru.AudioActivity";
    /**
     * Keys in the getPrefs file; each stores an enum constant's name(), read back with valueOf, so
     * renaming a ShuffleMode or RepeatMode constant makes an already stored value throw on the
     * next read.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's private preferences written by savePlaybackState; refreshAdapter
     * reads ADAPTER_LIST_INDEX back to restore the scroll position.
     */
    private final static String ADAPTER_LIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; the track-info fields, the item being
     * fetched, the refresh spinner flags and the status text are carried across recreation under
     * these names.
     */
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_FETCHING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids: onCreateTrackMenu puts the action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group, so these values must
     * stay distinct from each other.
     */
    private final static int MENU_CONTEXT_RINGTONE = 1;
    private final static int MENU_CONTEXT_NOTIFICATION = 2;
    private final static int MENU_CONTEXT_ALARM = 3;
    private final static int MENU_CONTEXT_SHARE = 4;
    private final static int MENU_CONTEXT_TRACK_INFO = 6;
    private final static int MENU_CONTEXT_STREAM_PLAY = 14;
    private final static int MENU_CONTEXT_STREAM_RESUME = 15;
    private final static int MENU_CONTEXT_STREAM_PAUSE = 16;
    private final static int MENU_CONTEXT_STREAM_STOP = 17;
    private final static int MENU_CONTEXT_STREAM_START_OVER = 18;
    private final static int MENU_CONTEXT_DL_PLAY = 11;
    private final static int MENU_CONTEXT_DL_ONLY = 12;
    private final static int MENU_CONTEXT_DL_ABORT = 13;
    private final static int MENU_CONTEXT_DL_DELETE = 19;

    /**
     * Request codes for the storage-permission request; onRequestPermissionsResult maps each back
     * to a RingtoneManager type, and pendingPermissionCode holds one of them, or -1, while a
     * request is outstanding.
     */
    private final static int PERMISSION_CODE_RINGTONE = 1;
    private final static int PERMISSION_CODE_NOTIFICATION = 2;
    private final static int PERMISSION_CODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * postponed ringtone request.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each id.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_FETCHING = 3;

    /**
     * Last header color from onToolbarSwatchReady, painted as the music-control bar's background.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing; it is
     * saved in the instance state and compared with the no_track string to decide whether the
     * title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Station used for the share fallback text; -1 until onCreate fills in AppInfo's default.
     */
    int stationId = -1;
    /**
     * Ringtone request waiting on a permission dialog or the write-settings screen; -1 in both
     * fields means none, and each path that finishes or abandons the request resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls; applyToolbarTheme replaces this starting value from the toolbar
     * theme or from the swatch text color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; starts equal to
     * activeColor and is recomputed together with it.
     */
    private int inactiveColor = activeColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs; onStart skips binding while either is true and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service reached through the binder in onServiceConnected; null until the first connection
     * and cleared in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background pass that reconciles cache entries with the files on disk; cancelled and dropped
     * in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Switches deciding which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them; with a switch false the matching action is neither offered nor performed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true the share action stays on the toolbar with an icon; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuShown = false;
    /**
     * Phase of the blinking current-time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, set by showTrackInfo, read by onPrepareDialog and saved
     * and restored with the instance state, so the dialog can be rebuilt after recreation without
     * fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata fetch currently running behind the progress dialog; cancelling that dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched; non-null from the context-menu choice until showTrackInfo
     * runs or the fetch is cancelled, and saved in the instance state so a fetch in progress is
     * remembered across recreation.
     */
    AudioItem pendingItem;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; isNewHtml
     * refuses that URL so the next request shows the dialog without refetching. volatile makes the
     * listener's write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so its runnables run on the thread that built the activity; used
     * to move dialog work from task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshAdapter or
     * onServiceConnected consumes it, resetting it to -1 whether or not the track was played.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start not launched from a notification; asks for track 0 to start once both
     * the list and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's list; replaced wholesale on load or expansion and, when the service already
     * plays the same playlist, swapped for the service's own instance so both share one object.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track arrays need the playlist manager to expand them; decides between loading
     * through the manager and building the list directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Toolbar refresh item whose action view serves as the spinner; null while the menu isn't
     * built yet or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh item in the menu; refreshSpinning records a spinner request
     * made before the menu existed, which onCreateOptionsMenu replays.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;

    /**
     * Dropped when the cache service disconnects.
     */
    private ServiceHandle pendingCacheTask;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel listener
     * reset it, onPrepareDialog fills the view only while it is set, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Control views are cached on first lookup by their setters; onStop and playTrack null some of
     * them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopBlinking halts it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the Up button's target can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Gets track title as it appears in the Now Playing card.
     * @param item An AudioItem to extract the title from.
     * @return A string containing the title of item with its album, artist
     *      and year, and/or item.uri if available.
     */
    private String buildTrackTitle(AudioItem item) {
        // A null item leaves this empty, and listening_to is still formatted around the empty
        // text.
        String title = "";
        if (item != null) {
            title = item.title;
            // Without a title the uri stands in and no album, artist, year or extra uri is added;
            // with neither title nor uri the text stays empty.
            if (title == null || title.length() <= 0) {
                title = "";
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as missing, so a field holding "" adds no separator.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Builds a parenthesised list of the present fields in album, artist, year order
                // joined by ", ". For title "Song", album "A", no artist and year "1999" the text
                // becomes "Song (A, 1999)"; with only an artist it becomes "Song (Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else {
                            if (hasYear)
                                title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items get their uri appended after one space, so the example above
                // becomes "Song (A, 1999) " followed by the uri; other items keep just the title
                // part.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            }
        }

        // The assembled text goes into the listening_to format string, so callers such as the
        // share action receive it already wrapped.
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles a request to set an item as a ringtone, notification sound, or alarm.
     * @param permissionCode One of the PERMISSION_CODE values--either
     *      PERMISSION_CODE_RINGTONE, PERMISSION_CODE_NOTIFICATION, or
     *          PERMISSION_CODE_ALARM--to indicate what we're trying
     *      to set.
     * @param trackIndex The index of the track to set.
     */
    private void handleRingtoneRequest(final int permissionCode, final int trackIndex) {
        // Stored first so that onRequestPermissionsResult and the rationale dialog can still find
        // the track after the asynchronous permission round trip.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // With storage access already granted the sound is set at once and the pending fields are
        // cleared, since no permission callback will arrive.
        if (ContextCompat.checkSelfPermission(Audio529791.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // An unknown code sets nothing, but the pending fields are still cleared afterwards.
            switch (permissionCode) {
                case PERMISSION_CODE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_CODE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CODE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // When the system says a rationale should be shown, the confirm dialog explains first;
            // OK requests the permission with pendingPermissionCode as the request code, while
            // Cancel, Back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio529791.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            else
                ActivityCompat.requestPermissions(Audio529791.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionCode);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis max. age, in milliseconds, of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Explicit LOAD intent to the playlist manager service naming the saved JSON file;
        // PlaylistManagerReceiver handles the answer, swapping in the list on PLAYLIST_LOADED and
        // falling back to expandPlaylist on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.LOAD",
                null, this, Audio529791_PlaylistManager.class);

        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529791_playlist.json");
        // Passed through unchanged; callers use 86,400,000 ms, one day, or 0 when track info is
        // being restored.
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Displays the track info dialog for an item.
     * @param item AudioItem to view info on.
     * @param shoutcast Stream info, or ShoutcastInfo.empty() if there is none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // The fetch is over once this runs, so the task and pending item are cleared right away;
        // this also keeps onSaveInstanceState from saving the item as a fetch still in progress.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog work runs on the activity's thread whichever
            // thread invoked this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it creates it anew and installs a fresh cancel listener.
                    removeDialog(DIALOG_FETCHING);

                    String shoutcastInfo = "";

                    // Compared by reference, so this relies on ShoutcastInfo.empty() returning the
                    // same object each time.
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String cr = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, an empty
                        // line, then the song, e.g. "Station", blank line, "Song"; an empty song
                        // title leaves the item title alone.
                        trackInfoTitle = shoutcast.getSongTitle().length() > 0 ? item.title + cr + cr
                                + shoutcast.getSongTitle() : item.title;

                        // Five lines joined by the platform line separator: online or offline
                        // depending on whether streamStatus is non-zero, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcastInfo =
                                (shoutcast.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + cr
                                        + getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                        shoutcast.uniqueListeners)
                                        + cr
                                        + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
                                        + cr
                                        + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                                        + cr
                                        + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked every time, so onPrepareDialog hides
                    // those three sections for any item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; only a dialog restored through
                    // onCreate uses a saved scroll offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Does nothing when the shuffle indicator is absent from the layout.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
            // drawable and uses the active tint; any other value behaves like SEQUENTIAL but
            // applies its tint and returns inside the switch.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            // SRC_IN replaces the drawable's colors with the tint while keeping its shape.
            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode and updates the shuffle icon. Saves to both
     * playlist and preferences. Applies to both local and service's playlist.
     *
     * @param shuffleMode The ShuffleMode to set.
     * @param toastText Text to show in a toast, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reshuffled each time SHUFFLE is chosen, including when shuffle was
        // already on, as the menu's shuffle-on entry allows.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist;

        // The service's list is handled separately because it may be a different instance from the
        // local one.
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            // Reshuffled only when its order differs from the local list or there is no local
            // list; when both fields point at one instance, the shuffle above has already made the
            // orders equal, so that list isn't shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
                audioPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        // getShuffleMode reads this stored preference, not either list, so later toggles and menu
        // checks follow it; commit writes synchronously.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        // Menu choices pass null and show no toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Does nothing when the repeat indicator is absent from the layout.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            // ONE_TRACK swaps in the repeat-one drawable with the active tint, ALL_TRACKS uses the
            // plain repeat drawable with the active tint, and OFF or any other value uses the
            // plain drawable with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode and updates the repeat icon. Saves to both
     * playlist and preferences. Applies to both local and service's playlist.
     *
     * @param repeatMode The RepeatMode to set.
     * @param toastText Text to show in a toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter and the local list through its field; the
        // choice is then stored in getPrefs under REPEAT_MODE, where getRepeatMode reads it back.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, so callers switch on the button id; Back or a
        // touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts only when it plays this activity's list, so playback of another
        // list leaves the play button showing; exactly one of play and pause is made visible.
        boolean shouldBePlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(shouldBePlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(shouldBePlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isNewHtml(String html) {
        // True when html is non-null and differs from lastBadHtml; after a fetch for a stream URL
        // fails with -1, that same URL returns false and the next info request skips the network.
        return html != null && !html.equals(lastBadHtml) ? true : false;
    }

    /**
     * Shows a toast with the specified text. If a toast is already showing
     * it will update the text rather than closing the old one and opening
     * a new one.
     *
     * @param text Text to show in the toast.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps replace the message instead
            // of queuing several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant the write settings permission.
     *
     * @param permissionCode Request code from onContextItemSelected.
     * @param trackIndex The index of the desired track.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int trackIndex) {
        // Saving permissionCode and trackIndex for when the settings screen returns.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // OK opens the system screen for granting this package write-settings access and waits for
        // onActivityResult; Cancel, Back or any other button drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTotalTime(String duration) {
        // The view is looked up once and cached; when the layout lacks it the call is a no-op.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(duration);
    }

    /**
     * -1 means take colors from the toolbar theme; any other value is used directly as the active
     * tint. Called from onCreate with -1 and from onToolbarSwatchReady with the swatch text color.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Update active color from the toolbar theme or the given color
        if (toolbarColor == -1) {
            // If no toolbar theme resolves, activeColor keeps its previous value.
            int toolbarThemeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        else {
            activeColor = toolbarColor;
        }

        // Set inactive color based on active color
        inactiveColor = activeColor;
        // The inactive tint comes from the toolbar theme's secondary text color relative to
        // activeColor; without a toolbar theme it stays equal to activeColor, so the indicators
        // look the same on and off.
        int toolbarThemeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }

        // Set colors on music control buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // The locals here shadow the playButton, pauseButton, titleView and currentTimeView
        // fields, so tinting leaves those caches as they were. Play, pause, prev, next, the title
        // and both times get the active tint.
        if (playButton != null)
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon switch
        // them to the active tint when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Sets the currently selected track as a ringtone, notification sound, or
     * alarm sound, based on value of ringtoneType.
     *
     * @param trackIndex The index of the track to set.
     * @param ringtoneType Any of the following: RingtoneManager.TYPE_ALARM,
     *      RingtoneManager.TYPE_NOTIFICATION, or
     *      RingtoneManager.TYPE_RINGTONE
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a loaded list, a valid index, not a live
        // stream, and for the ringtone type a phone-capable device; the first failure shows a long
        // toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work goes to SetRingtoneService with the item, the playlist's folder
                        // and the type; its RINGTONE_SET and ERROR broadcasts are the actions
                        // SetRingtoneReceiver is registered for in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String duration) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    /**
     * Plays the track at the given index.
     *
     * @param index Index of the track to play.
     */
    private void playTrack(int index) {
        // The local list's cursor moves first, so the list handed to the service already points at
        // the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no item at the index, or no service,
        // nothing is played, though the cursor has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent is sent, with resumePosition 0
            // and auto-resume off.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Play intent addressed to the service's own class with the chosen index; startService
            // delivers it whether or not the service is bound yet.
            Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            in.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", index);

            startService(in);

            // Make sure the now-playing title gets updated
            titleView = null;

            // Binding with the same intent lets onServiceConnected refresh the controls; when
            // already bound they refresh now, and the nulled titleView makes updateMediaControls
            // rewrite the title from the service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(in, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateMediaControls();
        }
    }

    private static String getEventKey() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Any type other than alarm, notification or ringtone throws
                // IllegalArgumentException, so callers must pass one of those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view check so the text survives in the instance state even when the
        // control bar isn't inflated.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Explicit EXPAND intent to the playlist manager; it uses the application context, while
        // loadPlaylist and savePlaylist pass the activity.
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529791_PlaylistManager.class);

        // The expander carries only folder, policy, modes and id; the track data travels as
        // resource-array ids below, and the built list is published through the manager's static
        // setter before the service is started.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Audio529791/playlist_970224_810505_529791";
        playlistExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        // The class name serves as the playlist id, so each list this activity builds carries the
        // same id.
        playlistExpander.id = this.getClass().getName();

        Audio529791_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529791_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529791_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529791_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529791_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529791_playlist.json");
        // The manager is asked to save after expanding; its PLAYLIST_EXPANDED or ERROR broadcast,
        // handled by PlaylistManagerReceiver, ends the spinner started below.
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshIcon();
    }

    /**
     * Sets the playlist on the adapter, restores the list position and
     * starts a pending auto-play. Does not call
     * RecyclerView.getAdapter().notifyDataSetChanged().
     */
    private void refreshAdapter() {
        // Without the RecyclerView nothing is refreshed and any pending auto-play stays pending.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls only swap the list in.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529791));
        else {
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll position comes from the activity preferences written by savePlaybackState,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(ADAPTER_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits here until both the list and the service exist; otherwise the flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only a stopped service, or one paused on another list, is taken over, so this
                // step does not interrupt active playback of any list. For example, while another
                // list is playing, autoPlayTrack is simply discarded.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed whether or not it was played, so a later refresh won't
                // start it again.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(0);
                }
            }
            else
                return;

            // Reached only after one of the two auto-play branches, clearing the fresh-start
            // request so it is attempted at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences holding the shuffle and repeat modes.
     * @return the preferences
     */
    private SharedPreferences getPrefs() {
        // A named file shared by every caller using this name, separate from the activity-private
        // file returned by getPreferences.
        return getSharedPreferences(PREFIX, MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode. Pulls from preferences, falling back to the
     * playlist or the service.
     *
     * @return Current repeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        // A missing key yields OFF; a stored name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // valueOf never returns null, so this fallback runs only when getPrefs returned null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode. Pulls from preferences, falling back to the
     * playlist or the service.
     *
     * @return Current playlist mode. If for some reason all of these are
     *      unavailable, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // As in getRepeatMode, reached only when getPrefs returned null.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves information related to stop/restart, such as the list position,
     * the player state and the current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt(ADAPTER_LIST_INDEX, listIndex);

                    // Player state and current index are written only when a list exists; the
                    // scroll index is written either way.
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The gate for most UI updates and receiver work: true only when the bound service holds
        // the same logical playlist as the activity, compared with isSamePlaylist rather than by
        // identity.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Whether a file of the audio cache exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service isn't bound or the name is empty; otherwise the service
        // maps the name to a path and the file system decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service. If the service plays
     * the same playlist, its current track and player state are kept.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to the playlist field, so below the two name
        // the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.validate();

                // Current-track recovery runs only when the service holds some other instance; if
                // that instance isn't the same logical playlist the method returns without
                // touching the service.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's index is kept when it points at the item the service is
                    // actually playing; with index -1 or a mismatch the playing item is looked up
                    // in the new list, first with indexOf and then by uri. For instance, service
                    // index 3 naming item X while X plays keeps 3; if X sits at 5 in the new list
                    // after a mismatch, 5 is used.
                    int currentTrack = serviceList.getCurrentIndex();

                    if (currentTrack == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentTrack = -1;
                    }

                    // An index of -1, or one outside the new list, leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new list takes over the service's playback state, which savePlaybackState
                // later writes out.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all. Every setPlaylist call in this
            // class is followed by resumePosition = 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Connection for the AudioService binding started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; from here the activity
            // reads state and sets the list by direct calls.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, against whatever list the activity currently holds.
            updateMediaControls();

            // A service paused on this list restarts the blinking time that onStop stopped.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // Three cases: the service holds the same logical playlist, so its instance
                // replaces the local one and goes into the adapter; it holds a different non-empty
                // list, which is left alone; or it holds nothing, so it receives the local list.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Sync the local & adapter lists.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshAdapter, only a stopped service, or one paused on a different list,
                // is taken over.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both pending flags are cleared here whether or not playback started, so
                // auto-play is attempted at most once per creation.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences rather than either list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared cache file, then calls mergeAndDelete with
            // this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529791_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending cache handle is dropped together with the connection.
            pendingCacheTask = null;
        }
    };

    private void savePlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.SAVE",
                null, this, Audio529791_PlaylistManager.class);

        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529791_playlist.json");

        // The list is published through the manager's static field before the intent is sent,
        // since the intent carries only the file name; the PLAYLIST_SAVED reply triggers nothing.
        Audio529791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so this reports true there
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does,
        // and setAsRingtone refuses ringtones when this is false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts animated spinner. If the menu isn't ready yet, sets
     * refreshSpinning to true so onCreateOptionsMenu can take care of it.
     */
    private void updateRefreshIcon() {
        // Expanding the refresh item's action view shows the spinner; without the item yet, the
        // request is parked in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Stops refresh spinner.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even without a menu item so a later menu build doesn't restart the spinner.
        refreshSpinning = false;
    }

    private void updateMediaControls() {
        // The seek bar is looked up on every call, so a control bar inflated late is still picked
        // up; with no seek bar nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean serviceBoundAndMatchingList = audioService != null && isPlayingPlaylist();

            if (serviceBoundAndMatchingList) {
                seekBar.setEnabled(true);

                // Max is set to the duration so positions from getCurrentPosition map directly
                // onto the bar.
                if (audioService.isTrackLoaded()) {
                    int audioDuration = audioService.getDuration();
                    seekBar.setMax(audioDuration);

                    // The title is taken from the service only when the view was reset, no text
                    // was set yet, or it still reads no_track, so an error message shown by the
                    // receiver isn't overwritten on each refresh.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getCurrentPosition();

                    // -1 means no position is known and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    audioDuration = audioService.getDuration();
                    setTotalTime(audioDuration != -1 ? TimeFormat.format(audioDuration) : "0:00");

                    // Starts the once-a-second progress chain, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // The listener is installed on each call; it seeks only for user drags while this
                // list is playing, but it updates the time label for any user drag with a service
                // present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // When the service is absent or plays another list, the bar is disabled, every
                // control resets to the no-track state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up, since the blinker toggles only that
        // view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the progress bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while the service is playing; the chain ends when
            // playback stops or when onStop nulls seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // -1 means no position is known; the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the playlist manager messages (loads, save, and expand operations).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A list loaded from the saved file replaces the local one; the service comparison is
            // taken before the field is reassigned, since afterwards it would compare against the
            // new list.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True if the service has no playlist or already plays this one.
                boolean playingSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences and override whatever the saved file held, so the
                // user's latest choice wins.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                // Replace playlist with one loaded from disk.
                Playlist newPlaylist = Audio529791_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the list, the adapter and the service untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // The service is reconciled before refreshAdapter runs, so refreshAdapter's
                    // auto-play check compares against the service's updated list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back through the manager, now carrying the modes applied
                    // above.
                    savePlaylist();

                    // When the service had no list or the old one, it is handed this instance so
                    // both share one object.
                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateMediaControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // See notes for PLAYLIST_LOADED.
                boolean playingSameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio529791_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                hideRefreshIcon();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra holds an enum name; ERROR_EXPANDING stops the spinner,
                    // while loading and saving errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's list, so another
            // list's playback leaves these controls alone.
            if (!isPlayingPlaylist())
                return;

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                // The state extra holds an enum name; a null name makes valueOf throw
                // NullPointerException and an unknown one IllegalArgumentException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Stopped resets the bar and time to zero, shows play, stops blinking and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Playing runs a full refresh, which also restarts the progress chain.
                    case Playing:
                        updateMediaControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                }

                // Each state change redraws the list so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped, a non-empty text is blanked unless
                // no_track is showing, matching the Stopped handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";

                setTrackTitle(title);
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");

                // An error message takes the title's place until the next title update.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Handles the set ringtone messages (two messages).
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, then redraws the list if anything changed. activity must be assigned before
     * execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask

    {
        Audio529791 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass.
                boolean allowCaching = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingLocalList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, a placeholder from AudioItem.empty() stands in
                    // for the current item.
                    AudioItem currentItem = playingLocalList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked each iteration, so cancel(true) from onStop ends the
                    // pass between items.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Entry marked available: if caching is off or the file is gone,
                                // it is marked unavailable and the list needs a redraw.
                                if (cacheItem.available) {
                                    boolean markedOnDiskAndExists =
                                            allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                    if (!markedOnDiskAndExists) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean markedOnDiskAndExists =
                                            allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                    if (markedOnDiskAndExists)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Items still QUEUED are handed to the download queue when
                                // auto-download is on, skipping live streams and non-downloadable
                                // items.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingLocalList || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current item is marked from the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingLocalList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.available) {
                                    boolean markedOnDiskAndExists =
                                            allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                    if (!markedOnDiskAndExists) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean markedOnDiskAndExists =
                                            allowCaching && activity.cachedFileExists(cacheItem.fileName);

                                    if (markedOnDiskAndExists)
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for AsyncTask's Object result; onPostExecute casts it back.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean) result;

            // A cancelled task leaves the list alone.
            if (!this.isCancelled() && shouldRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Play hands the local list to the service first and restarts from position 0, at
                // the list's current index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent in = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    in.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", playlistIndex);
                    in.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    startService(in);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, even another list.
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.prev:
                // With this list playing, the service skips; otherwise only the local cursor moves
                // and the list redraws, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getShuffleMode();

                // Toggles between the two modes, with the current one read from preferences.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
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
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int id) {
        if (id < 0) // check bounds.
            return;

        // A tap starts that track at once, replacing whatever the service was playing if it is
        // bound.
        playTrack(id);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int contextMenuId) {
        // Invalid indices get no entries at all.
        if (playlist != null && playlist.isValidIndex(contextMenuId)) {
            AudioItem item = playlist.getItem(contextMenuId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry carries its action as the group id and the track index as the item
                // id.
                menu.add(MENU_CONTEXT_TRACK_INFO, contextMenuId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone-capable device.
            if (ringtoneAllowed && isPhone()) {
                menu.add(MENU_CONTEXT_RINGTONE, contextMenuId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_CONTEXT_NOTIFICATION, contextMenuId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_CONTEXT_ALARM, contextMenuId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_CONTEXT_SHARE, contextMenuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Output activity title for analytics.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529791_activity_title);
    }

    /**
     * Output activity type for analytics.
     *
     * @return "Audio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Avoid interfering with custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if parent is reachable. If not hide the UP button.
     *
     * @return true if reachable; false if not.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // Back from the write-settings screen: with access now granted, the saved request
                // continues into the storage-permission step; otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                        handleRingtoneRequest(pendingPermissionCode, pendingTrackIndex);
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items without a track index go to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);
        else {
            int currentId = id;

            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch for pendingItem.
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(currentId);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();

                            pendingItem = playlistItem;

                            showDialog(DIALOG_FETCHING);
                        }
                    }
                    return true;
                case MENU_CONTEXT_RINGTONE:
                    // Ringtone, notification and alarm share one flow: with write-settings access
                    // go straight to the storage-permission step, otherwise ask for that access
                    // first and resume in onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(PERMISSION_CODE_RINGTONE, currentId);
                        else
                            requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, currentId);
                    }
                    return true;
                case MENU_CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(PERMISSION_CODE_NOTIFICATION, currentId);
                        else
                            requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION, currentId);
                    }
                    return true;
                case MENU_CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(PERMISSION_CODE_ALARM, currentId);
                        else
                            requestWriteSettingsPermission(PERMISSION_CODE_ALARM, currentId);
                    }
                    return true;
                case MENU_CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentId);

                            if (audioItem != null) {
                                // Share text comes from buildTrackTitle, with the app name as
                                // fallback; a missing list or item shows a toast instead.
                                String title = buildTrackTitle(audioItem);

                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                case MENU_CONTEXT_STREAM_PLAY:
                case MENU_CONTEXT_STREAM_RESUME:
                    // Play and resume both go through playTrack, which starts from position 0.
                    playTrack(currentId);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_CONTEXT_STREAM_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isLocalAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause applies only when this exact track is the current one of the list
                        // the service is playing.
                        if (isLocalAndPlaying && playlist.isCurrentIndex(currentId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case MENU_CONTEXT_STREAM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isLocalAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Stop has the same condition as pause.
                        if (isLocalAndPlaying && playlist.isCurrentIndex(currentId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case MENU_CONTEXT_STREAM_START_OVER:
                    if (audioService != null && playlist != null) {
                        boolean playingLocalList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisOne = playingLocalList && playlist.isCurrentIndex(currentId);
                        boolean needRefresh = false;

                        // Start over seeks the playing track to 0 and resets its stored progress;
                        // for any other track only the stored progress is reset, which needs the
                        // cache service.
                        if (playingThisOne) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0); // start over right now.
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getItemUri(currentId), 0);
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(currentId), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();

                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case MENU_CONTEXT_DL_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentId);

                        // Downloads skip live streams and non-downloadable items; without a bound
                        // cache service the request goes to it as a DOWNLOAD intent with autoplay
                        // off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                case MENU_CONTEXT_DL_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // NotificationIdGenerator.next(). PendingIntents that share a request code and
                            // differ only in extras are matched to an earlier one, and with flags
                            // 0 they keep that earlier one's extras.
                            int startPlayId = NotificationIdGenerator.next();
                            // The play intent carries what the service needs to start this track
                            // on its own after the download: index, playlist id, the manager's
                            // preference prefix, title, and a PendingIntent that reloads the saved
                            // playlist.
                            Playlist playlist2 = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", currentId);
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                            if (playlist2 != null)
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                        playlist2.id);
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio529791_PlaylistManager.getPreferencePrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                            Intent loadIntent =
                                    Audio529791_PlaylistManager.createLoadIntent(this, "Audio529791_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(Audio529791.this, NotificationIdGenerator.next(),
                                            loadIntent, 0);

                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, startPlayId, playIntent, 0);

                            if (pendingIntent != null) {
                                // The wrapped play intent becomes the download's autoplay action,
                                // passed either to the bound service or in a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                case MENU_CONTEXT_DL_ABORT:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(currentId);

                        if (audioItem != null) {
                            // Abort needs a bound cache service; without one nothing happens.
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case MENU_CONTEXT_DL_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentId);

                        if (audioItem != null) {
                            // Delete goes through the bound service or, when unbound, a DELETE
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry all service and manager replies; the manager is kept for onStart
        // and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529791_activity_title);

        // The control bar is inflated from its stub; a null inflation result hides the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);

            View inflated = controlsView.inflate();

            if (inflated == null)
                controlsView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppInfo.getDefaultStationId(this);

        // True when track info was shown or being fetched before a restart
        boolean trackInfoPending;

        // Restores track-info fields, spinner flags and status text; a saved pendingItem marks a
        // fetch that was in progress, which onPrepareDialog starts again when the fetching dialog
        // is prepared.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_FETCHING_TRACK_INFO);

            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The saved title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack picks a track to start; a notification launch suppresses the default
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is requested only on a fresh creation that didn't come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its reply
        // reaches the receiver that onStart registers.
        if (Audio529791_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio529791_track_types,
                        R.array.Audio529791_track_files);

                // On a fresh start with a busy manager, the refresh item is offered exactly when
                // the list is expandable.
                refreshNeeded = playlistExpandable;
            }

            if (Audio529791_PlaylistManager.isExpanding(this))
                updateRefreshIcon();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio529791_track_types,
                    R.array.Audio529791_track_files);

            if (playlistExpandable) {
                // An expandable list gets the refresh menu item and is loaded asynchronously; the
                // one-day product, 86,400,000, fits in an int before it widens to long.
                refreshNeeded = true;

                // Use the playlist manager service to load the playlist; accept a saved copy
                //  up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000 : 0);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Audio529791/playlist_970224_810505_529791";

                // Non-expandable lists are built synchronously from the four resource arrays with
                // no manager round trip; auto-play then waits in refreshAdapter until the service
                // connects.
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio529791_track_files,
                        R.array.Audio529791_track_titles,
                        R.array.Audio529791_track_descriptions,
                        R.array.Audio529791_track_types
                );

                playlistExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = this.getClass().getName();

                playlist = playlistExpander.build();

                // Now just refresh the adapter.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-based colors first; onToolbarSwatchReady may recolor the controls later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * fetching track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // The view is kept in trackInfoView; as a managed dialog it is created once and
                // refilled by onPrepareDialog on each show.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            case DIALOG_FETCHING:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so it is rebuilt next time; with no task running the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, showing the share and refresh items only
     * when they are enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays only when shareMenuShown, shown as an always-visible icon.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh stays only when refreshNeeded; a spinner requested before the menu existed is
        // started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                updateRefreshIcon();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the pending item and service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle toolbar menu buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";

                // With a loaded track, the share text comes from the service's now-playing text
                // plus the uri for remote items; otherwise it is built from the local list's
                // current item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String suppliedTitle = audioService.getNowPlayingText();

                    if (suppliedTitle != null && suppliedTitle.length() > 0 &&
                            !suppliedTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, suppliedTitle);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (title.length() > 0)
                                title += " ";

                            title += audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        title = buildTrackTitle(playlist.getCurrentItem());
                }

                // Falls back to the app name when no track text could be built.
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before re-expanding so refreshAdapter can restore it.
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle entries return false so the superclass also receives the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a list and then fall through to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            default:
                result = false;
                break;
        }

        // Unhandled or deliberately passed-on items reach the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and state are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Prepares the dialog for display, adjusting elements in the dialog as
     * needed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View heading;
        View divider;
        ScrollView scroll;

        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider and text only when its value is
            // non-empty; the title always shows, with a placeholder when empty.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            final ScrollView finScroll = scroll;

                            // Posted so the saved scroll offset is applied after the pending
                            // layout pass has measured the text.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    finScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_FETCHING) {
            // The fetch starts here rather than in the menu handler, so it also starts when a
            // fetching dialog is shown again after recreation.
            final AudioItem thisItem = pendingItem;

            if (thisItem != null) {
                // Non-live items read embedded track info: assets through a file descriptor,
                // anything else through its uri.
                if (!thisItem.type.isLiveStream()) {
                    pendingItem = thisItem;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(thisItem, ShoutcastInfo.empty());
                        }
                    };

                    if (thisItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        metadataTask = task;

                        try {
                            String pathToFileInAssetsFolder = thisItem.uri;
                            // Asset paths are relative to the playlist's folder, with the
                            // activity's folder used when no list exists; for uri "a.mp3" the task
                            // opens the folder followed by "/a.mp3".
                            String assetFolder = (playlist != null) ? playlist.folder : "Audio529791/playlist_970224_810505_529791";

                            if (assetFolder != null && !"".equals(assetFolder))
                                pathToFileInAssetsFolder = assetFolder + '/' +
                                        pathToFileInAssetsFolder;

                            AssetFileDescriptor afd = getAssets()
                                    .openFd(pathToFileInAssetsFolder);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_FETCHING);

                                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);

                        metadataTask = task;
                        task.execute(thisItem.uri);
                    }
                } else {
                    // Live streams are queried for stream statistics unless the same URL failed
                    // before; a known-bad URL goes straight to the dialog.
                    if (isNewHtml(thisItem.uri)) {
                        pendingItem = thisItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(thisItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 mark the URL as bad so the next request skips
                                // the fetch; other codes leave it retryable.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask webTask = new MetadataFetchTask(listener);
                        metadataTask = webTask;
                        webTask.execute(thisItem.uri);
                    } else {
                        showTrackInfo(thisItem, ShoutcastInfo.empty());
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed after this prepare call
                // returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_FETCHING);
                    }
                });
            }
        }
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Checks the submenu entries matching the stored modes each time the menu opens.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(shuffleMenuId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(repeatModeId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_ALARM:
                // A denial sets nothing; the pending request is cleared in every case, including
                // request codes passed to the superclass.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case PERMISSION_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list the manager's last status decides: EXPANDED re-runs the
        // expansion, SAVED reloads with a limit of 86,400,000 ms, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio529791_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate treats track info as pending.
        if (pendingItem != null)
            outState.putParcelable(KEY_FETCHING_TRACK_INFO, pendingItem);

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view, so a restored dialog opens where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, refreshSpinning);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Connect to the audio service and register for its broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action; BIND_AUTO_CREATE creates the service if it isn't running, and
        // the binding flag keeps a second onStart from binding again before the connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent in = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this,
                    AudioService.class);
            in.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(in, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is registered once per start and nulled in onStop, which lets the next
        // onStart register it again.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Controls are drawn at once from the current state; onServiceConnected refreshes them
        // again.
        updateMediaControls();
    }

    /**
     * Disconnect from the audio service and unregister its broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is still loading, or already saving or expanding.
        if (playlistExpandable && !Audio529791_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529791_PlaylistManager.isLoadingOrExpanding(this))
            savePlaylist();

        // The cache pass is cancelled so it doesn't run on while the activity is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // stop the time blinker; onServiceConnected starts it again when paused
        stopBlinking();

        // Unbinds when connected or when a bind is still pending. serviceBinding is reset too, so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered so no broadcast updates views while stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View caches are dropped; progressUpdater sees the null seek bar and stops rescheduling.
        titleView = null;
        seekBar = null;

        // The spinner stops and refreshSpinning is cleared with it.
        hideRefreshIcon();
    }

    /**
     * Adjust colors based on toolbar color.
     *
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        // -1 means no header color, so the control bar keeps its background; textColor may also be
        // -1, in which case applyToolbarTheme falls back to the toolbar theme.
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Set content view.
     */
    @Override
    protected void setContentView() {
        // Supplies the layout that the findViewById calls in this class search.
        setContentView(R.layout.audio_main);
    }
}
