/*
 * Shows a fixed audio playlist in a RecyclerView with a bar of transport controls, and drives all
 * playback through a bound AudioService instead of playing audio itself. The playlist is either
 * built straight from resource arrays or, when expandable, loaded, expanded and saved by a
 * separate playlist-manager service that reports back through local broadcasts. Three receivers
 * registered in onStart and removed in onStop feed service state, now-playing text and playlist
 * results into the shared fields playlist, audioService and the cached views, and q() re-syncs the
 * seek bar, times, title and play/pause buttons whenever the binding or playback state changes.
 * Context-menu choices set a track as a ringtone, notification or alarm sound after settings and
 * storage permission checks, share it, fetch track info into a dialog, or manage cached downloads.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local playlist
 * and the service's copy.
 */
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

public class Audio529787 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog API: showDialog, onCreateDialog and onPrepareDialog all
     * switch on these two values, and showing the progress dialog is what starts the track-info
     * fetch in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_TI_ID = 3;

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and never reset; refreshList, playTrackAt, q and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info is being fetched for the info dialog; it is written to the saved state so a
     * rotation during the fetch resumes it, and cleared by showTrackInfo, the progress dialog's
     * cancel and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * The refresh action item, or null when onCreateOptionsMenu removed it; o() and p() then only
     * update startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * replay o() once refreshItem is found; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; the first of refreshList or
     * onServiceConnected that sees both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; when set it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * The pending set-as-sound request (menu type 1, 2 or 3 and track index) carried across
     * permission and settings round trips; -1 in either field means no request, and every exit
     * path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * serviceBinding is raised as soon as bindService is called and serviceBound once the
     * connection arrives, so onStart does not bind twice and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Declared volatile so a write on one thread is visible on another; it is restored from and
     * saved to the instance state, and isNewPageHtml compares a stream uri against it before
     * fetching metadata.
     */
    volatile String lastPageHtml;
    /**
     * Vertical scroll of the track-info dialog, read from its scroll view in onSaveInstanceState
     * and reapplied in onPrepareDialog so the dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog, filled by fillTrackInfo and saved across recreation;
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is not cleared on
     * disconnect, so callers check it for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceHandle cacheSession;
    /**
     * -1 until onCreate fills it from AppInfo.getDefaultStationId; it is then passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * The control views are looked up lazily and re-looked-up when null, because onStop drops
     * seekBar and trackTitleView and playTrackAt drops trackTitleView.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Phase flag for titleBlinker, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when showTrackInfo is called from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Placeholder tint used until applyThemeColors derives the real active and inactive colors
     * from the toolbar theme.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
     * a later update may overwrite it, and saved across recreation.
     */
    private String statusText;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so later edits affect the playing list directly.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * One Toast reused by showToast so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature flags that gate the ringtone, notification, alarm and share entries in
     * onCreateTrackMenu and the matching branches in onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = false;
    private boolean shareVisible = false;
    private int displayRotation = -1;

    /**
     * Each run sets the current-time view visible when blinkVisible is true and invisible
     * otherwise, then flips the flag, so successive runs make the time blink; it is started while
     * playback is paused, and stopTitleBlink forces the view back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: it copies the position to the seek bar and time label, then
     * re-posts itself only while the service reports playing, so a pause or stop ends the loop
     * after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then resets to 0:00
                // instead of formatting -1.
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

    /**
     * Binding callback for AudioService; it adopts or hands over the playlist, runs any pending
     * auto-play and restores the shuffle and repeat icons once the service is reachable.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg1, IBinder arg2) {
            // The binder is a ServiceBinder carrying a reference to the service; the code below
            // checks audioService for null in case the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) arg2).serviceReference.get();
            serviceBound = true;

            // q() runs first so the seek bar and buttons reflect the service before the paused
            // blink is started.
            q();
            if (audioService != null && isServicePlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist iplay = audioService.getPlaylist();

                // A service with no or an empty playlist takes the activity's list, with resume
                // position 0 and auto-resume off so nothing restarts by itself.
                if (iplay == null || iplay.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both describe the same playlist the activity adopts the service's
                    // instance and points the adapter at it, so both share one current index and
                    // playback state.
                    if (playlist.isSamePlaylist(iplay)) {
                        playlist = iplay;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(iplay);
                        }
                    }
                }

                // Auto-play must not interrupt the user: it runs only when the service is stopped,
                // or paused on a different playlist. Example: paused on this same list gives false
                // and the track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins over the generic pending flag, which plays
                // track 0; both flags are cleared whether or not playback started, so auto-play is
                // tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons come from the saved preferences rather than the service, so they match what
            // the user last chose.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg1) {
            // Only the flag is cleared; audioService keeps its reference, which is why other code
            // tests the reference and not serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it selects the shared cache file and
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529787_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "A", artist "B", year "2000" gives "A (B,
     * 2000)". With isRemote, " " plus the uri is appended. Without a title only the uri is
     * used, and with neither an empty string is returned.
     */
    private String nowPlayingLabel(AudioItem ad) {
        String res = "";
        if (ad != null) {
            String title = ad.title;
            if (title != null && title.length() > 0) {
                String artist = ad.artist;
                String album = ad.album;
                String year = ad.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String finalTitle = title + " (";

                    if (hasArtist) {
                        finalTitle += artist;
                        if (hasAlbum) {
                            finalTitle += ", " + album;
                        }
                        if (hasYear) {
                            finalTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        finalTitle += album;
                        if (hasYear) {
                            finalTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        finalTitle += year;
                    }

                    title = finalTitle + ")";
                }

                // The title is non-empty in this branch, so a remote item gets the title, a space
                // and then its uri.
                res = ad.isRemote() ? (title.length() > 0 ? title + " " : title) + ad.uri : title;
            } else {
                String uri = ad.uri;
                if (uri != null && uri.length() > 0) {
                    res = ad.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format; an empty result stays empty so callers
        // can detect it and substitute the app name.
        return res.length() > 0 ? getString(R.string.listening_to, res) : "";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    /**
     * Receives the playlist manager's results: LOADED and EXPANDED replace the playlist and
     * re-sync the service, NOT_LOADED falls back to expanding from resources, and EXPANDED or an
     * expanding error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // the flag means "the service is using the current playlist"
                boolean flag = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // use the saved values for repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager and this activity exchange playlist objects through this static
                // slot; expandPlaylist and savePlaylist write it before starting the service.
                Playlist newPlaylist = Audio529787_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist's own modes are overwritten with the saved preferences
                    // so the user's last choice wins over whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first moves the new list's current index to the service's track, so
                    // the list built by refreshList shows the right item.
                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load the adopted playlist is written back through the manager, which
                    // also puts it in the static slot.
                    savePlaylist();

                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Controls are refreshed and the paused blink restarted because the service
                    // may now be playing this new playlist instance.
                    q();

                    if (audioService != null && isServicePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays and
                // expanded instead.
                expandPlaylist();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // the flag means "the service is using the current playlist"
                boolean flag = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // use the saved values for repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio529787_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // stop the refresh progress indicator
                p();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant, so the extra must hold an exact PlaylistStatus name.
                String errorInfo = i.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (errorInfo != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorInfo);
                    switch (error) {
                        case ERROR_EXPANDING:
                            // stop the refresh progress indicator
                            p();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands newPlaylist to the service while keeping the service's position. If the service
         * holds a different playlist it returns without changes; otherwise it maps the service's
         * current track into the new list and copies the playback state. Example: service at index
         * 3 whose item still matches gives the new list current index 3.
         */
        private void syncPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {

                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.validate();
                    // Compared with the playlist field, which callers have already set to
                    // newPlaylist; when the service already holds that instance no index search is
                    // needed.
                    if (!oldPlaylist.isSameInstance((Object) playlist)) {
                        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // find the service's current track in the new playlist
                        int playIndex = oldPlaylist.getCurrentIndex();
                        // The old index is trusted only while it still points at the service's
                        // current item; otherwise the item is searched in the new list, first by
                        // item and then by uri, and -1 means not found.
                        if (playIndex == -1 ||
                                !AudioItem.areSame(oldPlaylist.getItem(playIndex), audioService.getCurrentItem())) {

                            AudioItem ad = audioService.getCurrentItem();
                            if (ad != null) {
                                playIndex = newPlaylist.indexOf(ad);
                                if (playIndex == -1) { // not found by item--match by uri
                                    playIndex = newPlaylist.indexOfUri(ad.uri);
                                }
                            } else {
                                playIndex = -1;
                            }
                        }

                        // An index that is -1 or out of range leaves the new list's current index
                        // as it was.
                        if (newPlaylist.isValidIndex(playIndex)) {
                            newPlaylist.setCurrentIndex(playIndex);
                        }
                    }

                    // Copying the state lets the list rows show the same playing or paused state
                    // as the service.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.resumePosition = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives AudioService broadcasts; every action is ignored while the service plays a playlist
     * other than the activity's, so another screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if (!isServicePlaylist()) {
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = i.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                i.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A blank title replaces a real track title on stop, but the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The title is shown while the track is still preparing, and the pause button
                    // appears at once so the user can cancel.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // q() reads the now-known duration, sets the seek bar maximum and starts
                        // the one-second position updater.
                        q();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // update the item view mini controls
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = i.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; when the service is stopped, a
                // real text becomes blank so a stopped player does not show a stale title,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title; a missing message leaves it
                // unchanged.
                String msg = i.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Sets a track as a sound once external storage write permission is held. Menu types 1, 2 and
     * 3 map to sound types 1, 2 and 4; the type also serves as the permission request code, so
     * onRequestPermissionsResult can finish the job. Example: type 3 asks with code 3 and ends in
     * setAsSound(track, 4).
     */
    private void setSoundWithPermission(int type, int index) {
        // Stored before any request because the answer arrives later in a separate callback.
        pendingRingtoneType = type;
        pendingRingtoneTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, a confirm dialog explains first; OK
            // asks for the permission, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio529787.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio529787.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held the sound is set at once and the pending pair
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings, then opens the system screen for this
     * package with request code 50; onActivityResult checks canWriteSettings again and continues
     * into setSoundWithPermission.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, treating it as stale when older
     * than maxAge milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day, and 0 forces a reload.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.action.LOAD",
                null, this, Audio529787_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529787_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream info. With a song title the
     * dialog title becomes the item title, two line breaks and the song title; the status line
     * reads online when streamStatus is non-zero.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // A reference comparison with the object ShoutcastInfo.empty() returns; that object is
        // treated as no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String linesp = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + linesp + linesp + info.getSongTitle() : item.title;

            String s01 = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String s02 = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            String s03 = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            String s04 = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            String s05 = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

            shoutcast = s01 + linesp + s02 + linesp + s03 + linesp + s04 + linesp + s05;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared every time, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a track-info request: it clears the task and pending item, then on the UI thread
     * closes the progress dialog, fills the fields and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Cleared first so the progress dialog's cancel listener finds no task to cancel.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_TI_ID);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewPageHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the button id; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The view is looked up lazily and the update is skipped if the layout has no such view.
     */
    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String message) {

        // Stored even when the view is missing, so onSaveInstanceState still keeps the text and
        // the broadcast checks can compare against it.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only acts when the time view exists; making the view visible again keeps it from staying
     * hidden midway through a blink.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays a list row: it moves the local cursor, takes the track from the adapter and, with a
     * service present, hands over this playlist and starts the play action with TRACK_INDEX.
     * Without a service or a track at that row nothing plays, though the cursor has moved.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // The service is also bound so its state can be read; if not bound yet,
            // onServiceConnected runs q() later, otherwise q() runs now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                q();
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, restores the saved scroll position and then tries any pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529787));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private file written by savePlaylistState, separate from
        // the named file of getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same rules as onServiceConnected: an explicit track first, else track 0 when pending,
        // and only when the service is stopped or paused on another playlist; whichever of the two
        // paths finds both ready clears the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending it returns before clearing, which leaves autoPlayPending
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sends a track to SetRingtoneService with its item, playlist folder and sound type (1, 2 or
     * 4). It refuses with a toast when external storage is not mounted, the track is a live
     * stream, the device has no telephony and a ringtone (type 1) is asked, the index is invalid,
     * or there is no playlist.
     */
    private void setAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(Audio529787.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem ai = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    Toast.makeText(Audio529787.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == 1) {
                    Toast.makeText(Audio529787.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio529787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio529787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws, and the shown
     * callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: a new playlist
     * with the folder, saved modes and the class name as id goes into the static slot, and the
     * manager expands it from the track arrays, saves it as JSON and answers with
     * PLAYLIST_EXPANDED or an ERROR.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529787_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio529787/playlist_970224_810505_529787";
        builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The resource-built playlist in onCreate receives this same id.
        builder.id = getClass().getName();

        Audio529787_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529787_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529787_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529787_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529787_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529787_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        o(); // start the loading circle
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state, spinner and refresh flags and the title text under the keys
     * onCreate reads back. The dialog scroll position is read only while the dialog is showing;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View tiv = trackInfoView.findViewById(R.id.scrollview);
            if (tiv != null) {
                trackInfoScrollY = tiv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped activity an expandable playlist is refreshed by the manager's stored
     * status: EXPANDED re-expands and SAVED reloads with one day of freshness; any other status
     * leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio529787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // expire after one day
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529787_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts the progress indicator on the refresh action item, or defers it until the item exists.
     */
    private void o() {
        // The naming reads inverted: this becomes false when the spinner started now, and stays
        // true when there is no refresh item yet, which tells onCreateOptionsMenu to start it
        // later.
        boolean wasReady = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wasReady = false;
        }

        startProgressWhenReady = wasReady;
    }

    /**
     * Stops the progress indicator on the refresh action item.
     */
    private void p() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clearing the flag keeps a menu created later from restarting a spinner that was already
        // stopped.
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs the control bar from the service. When the service plays this playlist it enables
     * seeking, sets the bar maximum to the duration, copies position, times and title, and starts
     * the updater while playing; otherwise it disables the bar, zeroes the times and shows
     * no_track.
     */
    private void q() {

        // Looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isServicePlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view was found yet, no text is set or the
                    // placeholder is shown, so an error message from the service is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00"; otherwise, e.g. 185000 ms, TimeFormat formats
                    // it for the total label.
                    String time = duration != -1 ? TimeFormat.format(duration) : "0:" + "00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installed on each sync; a user drag seeks the service only while it plays this
                // playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons follow the service's playing flag on this branch.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:" + "00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn so none of them still shows playback controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's list is the same
     * playlist as the activity's.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty file name counts as absent; otherwise the cache service maps it to a path
     * that must exist on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23 the right was granted at install, so only newer releases need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE, a device
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Puts the playlist in the static slot and asks the manager to write it to the JSON file; the
     * reply is PLAYLIST_SAVED or an ERROR.
     */
    private void savePlaylist() {

        final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.action.SAVE",
                null, this, Audio529787_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529787_playlist.json");
        Audio529787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in the
     * activity-private preferences; when no row is fully visible, NO_POSITION is replaced by 0 so
     * refreshList scrolls to the top.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {

                    ed.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // may go away.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; valueOf throws if a stored name is
     * not a constant. The fallback to the playlist, the service and then SEQUENTIAL applies only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A named preferences file rather than getPreferences, so the modes are not bound to this
     * activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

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
     * The pause button shows, and play hides, only when startIt is true and the service plays this
     * playlist; in all other cases play shows and pause hides, so exactly one is visible when both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean startIt) {

        boolean hasService = startIt && isServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null) {
            return;
        }

        int color = inactiveIconColor;
        switch (mode) {
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                color = activeIconColor;
                ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves it under PLAYLIST_MODE and shows an optional toast; SHUFFLE also reorders the
     * lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aplay = audioService != null ? audioService.getPlaylist() : null;
        if (aplay != null) {
            aplay.shuffleMode = mode;
            // The service's list is shuffled again only when it does not report the same order as
            // the local list, or when there is no local list, so one shared instance is not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !aplay.hasSameOrder(playlist) : true)) {
                aplay.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        // Unknown modes reset the icon and return early; the three known modes pick a drawable and
        // a color that the final filter after the switch applies.
        int color = inactiveIconColor;

        switch (mode) {
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
        }

        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the repeat mode to the service and the local playlist, refreshes the icon and saves it
     * under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the track
     * position, which onContextItemSelected reads back. Group 6 is track info, 1 ringtone (also
     * needs telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write-settings screen opened by requestWriteSettings; the right is checked
        // again because the result code does not report it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control-bar buttons. Play hands this playlist to the service at the current
     * index, or 0 without a list; prev and next go to the service only while it plays this
     * playlist, and otherwise just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes using the saved value as the current one.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, each with its
            // own toast.
            switch (getSavedRepeatMode()) {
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

    /**
     * Runs a context-menu action where the group id selects the action and the item id is the
     * track position. Item id -1 goes to the base class; each handled group returns true even when
     * its guards stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the track is remembered and the progress dialog shown; onPrepareDialog then
        // starts the fetch suited to the track type.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(DIALOG_PROGRESS_TI_ID);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need the system write-settings right, then storage permission, and
        // end in setAsSound.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            case 4:
                if (canShareTrack) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String label = nowPlayingLabel(track);
                            // An item with neither title nor uri yields an empty label, so the
                            // share text falls back to the app name.
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : label;
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Download and play: a PendingIntent for the play action, carrying the playlist id,
            // manager prefix, title and a nested PendingIntent for reloading the playlist file, is
            // given to the cache service to fire once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code from
                        // NotificationIdGenerator.next(), so each is stored as a separate entry.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio529787_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                        }
                        // The reload intent for the same JSON file travels inside the play intent,
                        // so the play side receives the playlist source along with the track
                        // index.
                        Intent loadIntent = Audio529787_PlaylistManager.createLoadIntent(this, "Audio529787_playlist.json");
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download
                        // request with the autoplay PendingIntent is sent as an intent to
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, service);
                        } else {
                            Intent download = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                            download.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                            download.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queue a download without playing, only for downloadable, non-live tracks; the bound
            // service is used when present, else an intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                            return true;
                        }
                        Intent download = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                        download.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                        startService(download);
                    }
                }
                return true;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is the current track of the service's
            // playlist; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Restart from the beginning: for the playing track the service seeks to 0, and in
            // both cases the cached progress for that uri is reset to 0 before the rows are
            // redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deleting a cached file goes through the bound cache service when present, else
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", track.uri);
                        startService(delete);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons and list, restores saved
     * state, reads auto-play extras and then obtains the playlist, either from the manager or
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529787_activity_title);

        // The control bar is a ViewStub inflated with music_controls; if inflation returns no view
        // the stub is hidden.
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View v = mediaControls.inflate();
            if (v == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton pb = (ImageButton) findViewById(R.id.prev);
        if (pb != null) {
            pb.setOnClickListener(this);
        }

        ImageButton nb = (ImageButton) findViewById(R.id.next);
        if (nb != null) {
            nb.setOnClickListener(this);
        }

        ImageButton si = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (si != null) {
            si.setOnClickListener(this);
        }

        ImageButton ri = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ri != null) {
            ri.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultStationId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            // The info dialog is treated as pending when it was showing or a fetch was running at
            // save time; this prevents the day-long cache from being used for the load below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that did not come from a notification, so a
        // rotation or a tap on the player notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already busy, no new request is sent; on a fresh start the flags are
        // computed, and an expansion in progress shows the spinner again.
        if (Audio529787_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529787_track_types, R.array.Audio529787_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio529787_PlaylistManager.isExpanding(this)) {
                o();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529787_track_types, R.array.Audio529787_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // a saved playlist is reused for up to a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio529787/playlist_970224_810505_529787";
                Playlist.PlaylistExpander defaultBuilder = builder.fromResources(this, R.array.Audio529787_track_files,
                        R.array.Audio529787_track_titles, R.array.Audio529787_track_descriptions,
                        R.array.Audio529787_track_types);
                defaultBuilder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                defaultBuilder.shuffleMode = getSavedShuffleMode();
                defaultBuilder.repeatMode = getSavedRepeatMode();
                defaultBuilder.id = getClass().getName();

                playlist = defaultBuilder.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Tints the control bar. A color of -1 derives the active color from the toolbar theme's
     * primary text color; the inactive color is the theme's secondary text color, falling back to
     * the active one. Play, pause, prev, next, title and times get the active color, shuffle and
     * repeat the inactive one.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resourceId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }

        inactiveIconColor = activeIconColor;
        int resourceId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resourceId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(activeIconColor);
        }

        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(activeIconColor);
        }
    }

    /**
     * Binds AudioService with the START action unless binding is already under way, registers the
     * three local receivers and syncs the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on each start so a preference change takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        q();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, stops the
     * blink, unbinds the service, unregisters the receivers, drops view references and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio529787_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529787_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // stop the time blinker; onServiceConnected starts it again when paused
        stopTitleBlink();

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        p();
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled so it cannot report back to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A valid swatch color (not -1) becomes the control bar's background, and the icon color is
     * passed on so the controls stay readable on it.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the options menu: share is kept and pinned when shareVisible, and refresh is kept
     * only when needRefresh, in which case a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                o();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem smi = menu.findItem(R.id.shuffle_mode);
        if (smi != null) {
            SubMenu smenu = smi.getSubMenu();
            if (smenu != null) {

                MenuItem simi = smenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (simi != null) {
                    simi.setChecked(true);
                }
            }
        }

        MenuItem rmi = menu.findItem(R.id.repeat_mode);
        if (rmi != null) {
            SubMenu rmenu = rmi.getSubMenu();
            if (rmenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int rmiId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        rmiId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rmiId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rmiId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem rimi = rmenu.findItem(rmiId);
                if (rimi != null) {
                    rimi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                consumed = true;
                break;

            // Menu shuffle choices apply the mode without a toast; consumed stays false for them,
            // so the base class also receives the item.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null); // don't display a toast
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null); // don't display a toast
                break;
            }

            // Repeat choices are applied only when a playlist exists; without one the item goes to
            // the base class.
            case R.id.repeat_mode_off:
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null); // don't display a toast
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null); // don't display a toast
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null); // don't display a toast
                    consumed = true;
                }
                break;

            // The share text comes from the service's now-playing text plus the uri for remote
            // items, else from the local current item, and falls back to the app name when both
            // give nothing.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = nowPlayingLabel(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                consumed = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(Audio529787.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // The scroll position is saved before re-expanding so refreshList can return to it
            // afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types from setSoundWithPermission and map to sound
     * types 1, 2 and 4; the pending pair is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the managed dialogs. The indeterminate progress dialog cancels the running fetch
     * when dismissed; the info dialog inflates its layout into trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read, and its OK button or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_PROGRESS_TI_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TI_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * True for a non-null value that differs from lastPageHtml; null gives false.
     */
    private boolean isNewPageHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastPageHtml);
    }

    /**
     * Fills the info dialog's sections, hiding each one whose text is empty, or, for the progress
     * dialog, starts the fetch that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView tv1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv1 != null) {

                    // A null or empty title shows the track_has_no_title text.
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv1.setText(title);
                }

                View hv = trackInfoView.findViewById(R.id.artist_heading);
                View lv = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, after the dialog has
                        // laid out its content.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_TI_ID) {
            // Live streams fetch stream metadata only when the uri differs from lastPageHtml,
            // otherwise the dialog opens with empty stream info; assets and files run a task whose
            // callback opens the dialog without stream info.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewPageHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio529787_MetadataListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            // Asset paths are prefixed with the playlist folder, or the built-in
                            // folder when there is no playlist. Example: uri "a.mp3" opens
                            // "<folder>/a.mp3" from the assets.
                            String folder = playlist != null ? playlist.folder : "Audio529787/playlist_970224_810505_529787";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened the fetch is dropped and, on the UI
                            // thread, the info dialog opens without extra metadata.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_TI_ID);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }

                }
            } else {
                // With no pending item, for instance after a restore without one, the progress
                // dialog is closed from a posted runnable, after the current showDialog call has
                // returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_TI_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Background task that reconciles cache entries of the playlist's tracks with the files on
     * disk and with the service's playback state, and redraws the list when anything changed. The
     * activity field must be set before execute; each loop checks isCancelled so cancelling in
     * onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio529787 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean cacheAppearsChanged = false;
            Playlist pp = activity.playlist;

            if (pp != null && activity.audioCacheService != null) {

                boolean cacheAvailable = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean iServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(), and the status step below is skipped anyway.
                    AudioItem serviceAudioItem = iServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isServiceAudioItem = item.isSameItem(serviceAudioItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked available whose file is gone, or caching is off,
                                // becomes unavailable; a DOWNLOADED entry not marked available
                                // becomes available if its file exists, else returns to NONE.
                                if (cacheItem.available) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // the cached file is gone--update the cache entry
                                        activity.audioCacheService.setAvailable(uri, false);
                                        cacheAppearsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheAppearsChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries of downloadable non-live
                                // tracks are queued again; PLAYING or STREAMING entries that are
                                // not the service's current item become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!iServicePlaylist || !isServiceAudioItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheAppearsChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (iServicePlaylist && isServiceAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheAppearsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheAppearsChanged = true;
                                }

                            }
                        }
                    }

                } else {

                    // Without a service only the file reconciliation runs; rows with untracked
                    // uris or no change are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri) == false) {
                                continue;
                            }

                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.available) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                // the cached file is gone--update the cache entry
                                activity.audioCacheService.setAvailable(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheAppearsChanged = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(cacheAppearsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean cacheAppearsChanged = (Boolean) result;

            // The adapter is redrawn only when the task was not cancelled, something changed and
            // the list still exists.
            if (!isCancelled() && cacheAppearsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
