/*
 * Shows one playlist of audio tracks and plays it through a bound AudioService, while a bound
 * AudioCacheService handles downloads of single tracks. The playlist is either built once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio529794_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Play, pause, stop and seek requests go out as intents or direct calls
 * to the audio service. State, position and now-playing text come back as broadcasts, which
 * AudioServiceReceiver applies only while the service holds a playlist matching this one. A
 * track's context menu routes by group id to a track info dialog, to a ringtone, notification or
 * alarm sound set through a two-step permission flow whose choice is kept in requestCode and
 * pendingTrackIndex, to sharing, and to cache actions; shuffle and repeat modes live in a private
 * preferences file and are read back each time they are needed.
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

public class Audio529794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending sound request once the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes serve two roles: the request code given to requestPermissions for external
     * storage, and the selector that setAsSoundWithPermission and onRequestPermissionsResult map
     * to a RingtoneManager sound type.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog, and any other id falls through to the base activity.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean loggingEnabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Pending sound request: the sound code picked from the context menu. It and pendingTrackIndex
     * are -1 when nothing is pending, are set together, and are cleared together when the request
     * completes, is refused or is cancelled.
     */
    private int requestCode = -1;
    /**
     * Track position the pending sound request applies to, carried across the settings screen and
     * the permission dialog.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Color for the transport buttons, the title and time texts and the active shuffle and repeat
     * icons; applyThemeColors replaces this initial value from onCreate onward.
     */
    private int themeColor = -536870913;
    /**
     * Color for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
     * from the toolbar theme.
     */
    private int iconTint = -536870913;

    // Audio service
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds. It keeps onStart from binding a second time
     * while a connection is still pending, and lets onStop unbind a bind that never connected.
     */
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
     * them again before acting; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu keeps the share action pinned to the toolbar; when false it
     * removes the share item.
     */
    private boolean shareMenuShown = false;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart first registers receivers with it; the broadcasts it
     * delivers stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // An AsyncTask used to check that all tracked cache items are consistent with the underlying cached files
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled in onCreate from AppInfo.getDefaultStationId and passed to AppInfo.getAppName when
     * building the fallback share text.
     */
    int defaultIconId = -1;

    /**
     * Root of the track info dialog layout, inflated by onCreateDialog and filled by
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved in the bundle and applied after layout in
     * onPrepareDialog, so a recreated dialog reopens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any row whose text is
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; it is saved as a Parcelable so a recreated activity
     * still knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog; cancelled with interruption when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL whose metadata fetch last reported error code -1 or -3; isNewUrl compares against
     * it so that URL goes straight to the basic info view. It is volatile, so a write from the
     * fetch listener is visible to readers on other threads.
     */
    volatile String lastUrl;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so the next update
     * finds the view again.
     */
    private TextView trackTitleView;     // Shows name of currently playing track
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle and compared with the no_track string to decide whether a title may be replaced or
     * cleared.
     */
    private String statusText;

    /**
     * Only one of the two buttons is visible at a time; updatePlayPauseButtons shows pause only
     * while the service is playing this playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;

    // The main playlist
    private Playlist playlist;

    /**
     * True when the playlist comes from the playlist manager, loaded, expanded and saved as JSON,
     * instead of being built once from resources; it also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. Whichever of refreshTrackList
     * and the player connection first has both a playlist and the service consumes it, playing
     * track 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; when set it takes precedence over
     * autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Set in onCreate from the layout; later code reads its adapter directly, so the layout must
     * contain the recycler view.
     */
    protected RecyclerView trackList;
    /**
     * Also read by savePlaybackState for the first fully visible row and used by refreshTrackList
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action;
     * startRefreshProgress expands its action view as the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed; onCreateOptionsMenu replays it,
     * and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // Track information dialog
    boolean showingTrackInfo;

    // Service to manage the cache of downloaded tracks
    private AudioCacheService cacheService;
    /**
     * True once cacheConnection connects, false again when it disconnects.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference holds the service; any
            // other binder makes this cast throw ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and the per-activity cache file name is
            // handed to mergeAndDelete afterwards, so the merge runs with the shared cache already
            // selected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio529794_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;

            startCacheSync();
        }
    };
    private ServiceHandle pendingLoader;

    //
    // Progress display, time info for current track
    //

    private SeekBar seekBar;         // A UI element to display how far into a media file playback has progressed

    /**
     * Looked up lazily by setCurrentTime; the blink runnable and stopBlinking change its
     * visibility.
     */
    private TextView currentTimeView;

    /**
     * Visibility the next blink tick applies; flipping it after each tick makes the view alternate
     * between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped until setCurrentTime has found the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the timer that runs the blink runnable; a null timer is ignored.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the time view visible, so it is not left hidden halfway through a
     * blink; nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Service integration
    //

    // Reference to service that has the data we want
    private AudioService audioService;

    // Handler link into UI thread
    private final Handler mainHandler = new Handler();

    //
    // Service connections
    //

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as the cache connection: a ServiceBinder holding the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // refreshPlaybackUi() only connects the seek bar with the audio service player when
            // the service's playlist matches our own.
            refreshPlaybackUi();
            logMissingSeekBar();
            // Start blinking the current time view if the service is Paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three outcomes follow. If the service holds a non-empty playlist matching ours, this
            // activity adopts the service's instance with its current index and state; if the
            // service holds no playlist or an empty one, it is given ours; if it holds a different
            // non-empty playlist, it keeps that one.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopt the audio service's playlist so that metadata and player state are current
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Playback restarts from position 0, and setAutoResume receives false
                        // because startCacheSync always returns false.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(startCacheSync());
                        startCacheSync();

                        // The adapter still points at the old instance, so it is switched to the
                        // adopted one to show the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had nothing to play, so this playlist becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(startCacheSync());
                }
                startCacheSync();

                // Issue any pending play request.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // canAutoPlay is true when the service is stopped, or paused on a playlist other
                // than ours. Example: a service playing anything gives false, one paused on ours
                // gives false, and a stopped one gives true. An explicit track index is served
                // before the plain autoplay request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when play was not allowed, so each fires at
                    // most once and refreshTrackList does not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the persisted modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag drops; serviceBindRequested stays true so onStart does not bind
            // again, and audioService still points at the old service object.
            serviceBound = false;
        }
    };

    //
    // Show track info in the given result object
    //
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Clearing these first marks the fetch as finished, so cancelling the progress dialog
        // afterwards finds no task to cancel.
        pendingTask = null;
        pendingItem = null;

        // The dialog work is posted through the main-thread handler, so it runs on the UI thread
        // whichever thread the fetch callback used.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String line1;
                    // Platform line separator, placed between every line of the stream text.
                    String separator = System.getProperty("line.separator");

                    String streamTitle;
                    String streamInfo;
                    // The comparison is by reference: only the object returned by
                    // ShoutcastInfo.empty() means no stream data. Example with a stream title: item
                    // title "Radio" and stream title "Song" give "Radio", two line separators,
                    // then "Song".
                    if (result != null && result != ShoutcastInfo.empty()) {
                        streamTitle = result.getSongTitle().length() > 0
                                ? item.title + separator + separator + result.getSongTitle() : item.title;

                        // Example for an online stream: the online status line, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, five
                        // lines in all. A streamStatus of 0 selects the offline text for the first
                        // line.
                        line1 = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        line1        += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        line1        += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        line1        += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        line1        += separator + getString(R.string.metadata_bitrate, result.bitrate);
                        streamInfo = line1;
                    } else {
                        // Without stream data only the item's own title is shown, and the stream
                        // rows stay hidden because streamInfo is empty.
                        streamTitle = item.title;
                        streamInfo = "";
                    }

                    // Artist, album and year are emptied on every path, so onPrepareDialog hides
                    // those rows; the title and description rows show whenever their texts are
                    // non-empty.
                    trackTitle = streamTitle;
                    trackShoutcast = streamInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A newly fetched result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog with this id, which copies the fields above
                    // into the dialog views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * True only for a non-null URL that differs from the one that last failed. Example: lastUrl
     * null and a URL given yields true; a URL equal to lastUrl yields false; a null URL yields
     * false.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastUrl));
    }

    //
    // Audio service support
    //

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through seekBar.postDelayed; the service and the seek bar are
            // checked again on each run because either may be gone by then.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; ProgressBar.setProgress clamps
                    // it into range, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        // Update the time indicator
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Re-run this every second while playing so that the seek bar reflects the
                    // current position.
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself each second while the service plays; once
                        // playback stops the chain ends until refreshPlaybackUi posts it again.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                logMissingSeekBar();
            }
        }
    };

    /**
     * Converts a position in milliseconds to display text through TimeFormat.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    // Always reports true
    private static boolean logPlaybackRefresh() {
        return true;
    }

    // Always reports false
    private static boolean logMissingSeekBar() {
        return false;
    }

    // Always reports true
    private static boolean logNowPlayingChange() {
        return true;
    }

    // Cache syncing is not started from here; always reports false
    private static boolean startCacheSync() {
        return false;
    }

    /**
     * Builds the string audio_event from the lower-cased word Audio.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Context menu
    //
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each added item uses its group id as the action and the track position as its item id,
        // which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm sound, 4 share. A position outside the playlist adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // A missing item still gets the sound and share entries, under a generic header, but
            // no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, as hasTelephony reports it.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's own title string.
        return getString(R.string.Audio529794_activity_title);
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
        // Class names of parent activities, read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared parentChecker for this activity and the string
        // material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission is now held, the saved request
     * resumes through setAsSoundWithPermission, which next checks storage permission; if not, the
     * pending request is dropped. Example: requestCode 1 with pendingTrackIndex 4 resumes setting
     * track 4 as the ringtone.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                // With nothing saved both fields stay as they are and nothing runs.
                if(this.requestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.requestCode, pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The base class receives every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each branch handles one control id and returns; unknown ids and a null view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service, replacing any other it held, and asks it to
            // play the playlist's current index; taps before the service is bound are ignored.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The current index is passed as it is; with no playlist, track 0 is
                    // requested.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", currentIndex);
                    // Player type 0 is sent with every play request made here.
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {

                // Send the audio service an intent to pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop) {

                // Send the audio service an intent to stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // When the service plays this playlist it moves back itself; otherwise only this
            // playlist's index moves and the rows redraw, without starting playback.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move within our own playlist without telling the audio service.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Same split as for previous: the service advances when it plays this playlist,
            // otherwise only the local index moves, as a manual advance.
            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move within our own playlist without telling the audio service.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // The toggle reads the persisted mode, so it flips whatever was saved last, and shows
            // a toast naming the new state.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Playlist is not currently shuffled so now turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Playlist is currently shuffled so now turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            if (id == R.id.indicator_repeat) {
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
                }
                return;
            }
        }
    }

    //
    // Context menu processing
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // onCreateTrackMenu stores the track position as the item id; -1 marks an item that did
        // not come from that menu, and such items go to the base class.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle item selection
        switch(item.getGroupId()) {
            // Cases 1 to 3 share one flow: write-settings permission first, which the user grants
            // in system settings on API 23 and above, then storage permission in
            // setAsSoundWithPermission, then setAsSound.
            case 1:
                if(ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;

            case 2:
                if(notificationAllowed) {
                    // Requires permission WRITE_SETTINGS in manifest
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, position);
                    }
                }
                break;

            case 3:
                if(alarmAllowed) {
                    // Requires permission WRITE_SETTINGS in manifest
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, position);
                    }
                }
                break;

            // Shares a text description of the selected track through a plain-text send intent; an
            // empty description is replaced by listening_to with the app name.
            case 4:

                // Stays null when the playlist or item is missing, in which case a toast explains
                // and no activity starts.
                Intent shareIntent = null;

                if(shareAllowed) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String text = describeItem(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconId));
                            }

                            // Share the text description of the track
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch that matches the item's kind.
            case 6:
                // Get track info for the selected track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:
                // Download the track and play it once it is cached. The pending intent lets the
                // AudioCacheService start playback after the download completes.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because intents that
                        // differ only in extras are treated as equal and a matching PendingIntent
                        // would be reused with its old extras; the load intent below takes another
                        // code.
                        int rand = NotificationIdGenerator.next();

                        // The local copy shadows the field for the extras that follow.
                        final Playlist playlist = this.playlist;
                        final String title = selected.title;
                        Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and a second PendingIntent, built from the manager's
                        // load intent for the same JSON file this playlist is saved to, travel as
                        // extras of the play intent.
                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio529794_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()){
                            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio529794_PlaylistManager.createLoadIntent(this, "Audio529794_playlist.json");

                        playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));

                        // With flags 0 getService returns an existing matching PendingIntent or
                        // creates one; a null result ends the selection with an error toast.
                        PendingIntent pendingIntent = PendingIntent.getService(this, rand, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the URI, the autoplay flag and
                        // the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download but don't play the file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Queues a download without autoplay, directly when bound, otherwise
                        // through a DOWNLOAD intent whose autoplay flag is false.
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.uri);
                        } else {
                            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Both codes start the selected track the same way a row tap does.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause only if this is the current track of the service's playlist
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        // Before pausing, the resume position is reset and auto-resume turned off,
                        // as for stop below.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop only if this is the current track of the service's playlist
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Example: if position 3 is the service's current track in this playlist, the player
            // seeks to 0 and the cache progress resets; if it is another track, only the cache
            // progress resets, which needs the bound cache service.
            case 18:
                // Reset the playback position of the track, in the player if it is the current
                // track and in the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Seek to beginning of the file
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    // Rows redraw only when a reset was made.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Deletes directly when bound, otherwise through a DELETE intent carrying
                        // the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:

                // If we don't handle this group code, let the super class handle it
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its own checks stopped it from
        // acting.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529794_activity_title);

        // Locate the controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub's layout becomes the music controls; NO_ID keeps the id given in the
            // inflated layout instead of replacing it.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            // If inflation yields no view, the stub is hidden.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup if they
        // are still null.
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

        // Every transport and mode control routes to onClick, which tells them apart by view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row updates change content but not the RecyclerView's own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Filled only once, while the field still holds its initial -1.
        if (defaultIconId == -1) {
            defaultIconId = AppInfo.getDefaultStationId(this);
        }

        // Restore from the bundle
        Bundle bundle = savedInstanceState;
        // True when the saved state shows a track info fetch was running; it then forces a maximum
        // age of 0 for the playlist load below.
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            // The restore mirrors the keys written in onSaveInstanceState.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Restored status text is shown at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Handle extras from the notification to bring up the current audio track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The notification passes AutoPlayTrack and fromNotification extras; without them the
            // track is -1 and the flag false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a recreation after rotation, with a bundle
        // present, or a start from the notification gives false.
        autoPlayPending = (bundle == null && !fromNotification);

        // While the manager is busy no new load is requested, and expandability is recomputed only
        // on a fresh start, since a recreation restored it from the bundle.
        if (Audio529794_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529794_track_types, R.array.Audio529794_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh busy indicator.
            if (Audio529794_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529794_track_types, R.array.Audio529794_track_files);

            // Expandable playlists are loaded by the manager with a maximum age of 86400000 ms,
            // one day, or 0 while a track info dialog is shown or being fetched;
            // PlaylistManagerReceiver handles the outcome.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Ask the playlist manager service to load the playlist for us
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);    // Expand at most once/day
            } else {
                // A static playlist is built here from four parallel resource arrays of files,
                // titles, descriptions and types, with the asset folder, automatic expansion
                // policy and the persisted modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio529794/playlist_970224_810505_529794";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio529794_track_files,
                        R.array.Audio529794_track_titles, R.array.Audio529794_track_descriptions,
                        R.array.Audio529794_track_types);
                trackBuilder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Attaches the adapter now; autoplay happens here only if the service is already
                // bound.
                refreshTrackList();
            }
        }

        // Enable hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the contentAdLayout container.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The toolbar isn't ready yet; onToolbarSwatchReady() applies the final colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // The inflated view is kept in a field for onPrepareDialog and onSaveInstanceState. OK
            // and cancel both clear showingTrackInfo, so a recreated activity does not reopen the
            // dialog.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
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

                return dialog;

            // An indeterminate progress dialog shown while the fetch runs.
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch with interruption and removes the
                        // dialog so it is rebuilt next time; with no task, cancel only closes it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pdialog;
                break;

            // Unknown ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuShown the share item stays, pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if(shareMenuShown) {
            // Setup the share menu if this feature has been enabled
            MenuItem shareMenu = menu.findItem(R.id.share);
            if(shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item from the menu
            menu.removeItem(R.id.share);
        }

        // Show the refresh item only for playlists that can be reloaded
        if (needRefreshAction) {
            // The refresh item is kept for playlists that can be reloaded, and a progress start
            // requested earlier is replayed now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // With no item, startRefreshProgress records requests in startProgressWhenReady
            // instead.
            refreshItem = null;
            // The refresh item isn't allowed for static playlists.
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and the menu; its result is returned.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch with interruption; the service reference is dropped here, while
        // unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text example: a loaded track whose now-playing text is Song A, with a
                // remote current item, gives listening_to for Song A, a space, then the item's
                // URI. A now-playing text equal to no_track is left out.
                String text = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track, the text describes this playlist's current item when
                    // an index is selected.
                    text = describeItem(playlist.getCurrentItem());
                }

                // Falls back to listening_to with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                processed = true;
                break;

            // Saves scroll position and playback state before asking the manager to expand the
            // playlist again; expandPlaylist starts the busy indicator.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.stop:

                // Send the audio service an intent to stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;

            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // These two cases leave processed false, so the base class also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state to the activity's own preferences on every
        // pause.
        savePlaybackState();
        // A configuration change sets it again in onRetainCustomNonConfigurationInstance.
        retaining = false;

    }

    /**
     * Prepare a dialog for display
     * @param id Identifier for dialog to be displayed
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo holds and its view exists. Each
        // field is a heading, a divider line and a text; all three show when the value is
        // non-empty and are gone otherwise.
        if(id == TRACK_INFO_DIALOG) {

            if (showingTrackInfo && trackInfoView != null) {

                // Set the title or report that it is missing
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View heading;
                View line;
                TextView text;

                // Artist. Hide this field and its heading if the value is not set.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line    = trackInfoView.findViewById(R.id.artist_line);
                text    = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album. Hide this field and its heading if the value is not set.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line    = trackInfoView.findViewById(R.id.album_line);
                text    = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year. Hide this field and its heading if the value is not set.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line    = trackInfoView.findViewById(R.id.year_line);
                text    = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast information. Hide this field and its heading if the value is not set.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(R.id.shoutcast_line);
                text    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line    = trackInfoView.findViewById(R.id.description_line);
                text    = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // Now that we have description set, scroll it to any saved offset
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out, so scrollTo can reach
                            // offsets beyond the earlier content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if(id == GET_TRACK_INFO_DIALOG) {
            // Chooses the fetch for the pending item: live streams use MetadataFetchTask unless
            // their URL last failed, assets use AssetInfoTask on a file descriptor, and other
            // items use FileInfoTask on the URI. Each path ends in showTrackInfo or an error
            // toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener streamCallback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3 record the URL as failed, so the next request
                                // for it skips the fetch.
                                if ((code == -1) || (code == -3)) lastUrl = url;
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        pendingTask = streamTask;
                        // The task is stored before it starts so cancelling the dialog can stop
                        // it.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Show the basic info for a url that already failed
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback retrieverCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Shows the item's title and description with no stream text.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(retrieverCallback);
                    pendingTask = assetInfoTask;

                    try {
                        String assetFilename = item.uri;
                        // Example: folder Audio529794/playlist_970224_810505_529794 and URI
                        // track.mp3 give the path
                        // Audio529794/playlist_970224_810505_529794/track.mp3; an empty or null
                        // folder leaves the URI alone.
                        String folder = playlist != null ? playlist.folder : "Audio529794/playlist_970224_810505_529794";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; that case clears the fetch and reports an error.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    Toast.makeText(Audio529794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(retrieverCallback);
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after a recreation that saved none: the dialog is
            // removed with an error toast.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio529794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the shuffle menu selection
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The submenu radio item matching the persisted shuffle mode is checked.
        SubMenu subMenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;
        if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        subMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
        if (subMenu != null) {
            MenuItem checkedItem;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF, and any mode not listed below, checks the off item.
            int itemId = R.id.repeat_mode_off;
            switch(repeatMode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
            }

            checkedItem = subMenu.findItem(itemId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle results of explicit permission request
     *
     * @param requestCode identifies the permission we were asked for
     * @param permissions permission requested
     * @param grantResults permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each request code to a sound type and sets it only when the first result is
        // granted; a cancelled request arrives with empty arrays.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Leave other permissions for the super class to handle
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including those handed to the base
        // class.
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /*
     * onRestart gets called just before onStart if the activity is being restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart: an EXPANDED manager status triggers a new
        // expansion, a SAVED status a load with a maximum age of 24 * 60 * 60 * 1000 = 86400000
        // ms.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio529794_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Expand at most once/day
            }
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

    // Remembers that the activity is being retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is running; its absence tells onCreate that none was.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved under the LastBad7Html key, which onCreate reads back into lastUrl.
        savedInstanceState.putString("LastBad7Html", lastUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate shows this text again right away.
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * onStart gets called just before the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or a bind was requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent with player type 0 is the one bound; BIND_AUTO_CREATE creates the
            // service if it is not running, and the UI catches up in onServiceConnected.
            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The service's broadcast actions: state, now-playing text, position, track change and
            // error.
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            // Registration goes through the local broadcast manager, so only broadcasts sent
            // inside the app arrive.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Outcomes of the playlist manager's load, expand and save actions.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws inactive controls until the service connects, unless it is already bound and
        // playing this playlist.
        refreshPlaybackUi();
    }

    /*
     * onStop gets called just before the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already loading, saving
        // or expanding it.
        if (playlistExpandable && !Audio529794_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529794_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops a cache sync in progress with interruption.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // stop the time blinker; onServiceConnected starts it again when paused
        stopBlinking();

        // Unbinds a connected service or a bind still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later lookups find them again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh indicator
        stopRefreshProgress();
    }

    /**
     * When the swatch is ready the Activity can make itself look good.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // Synchronize the music controls background color with the toolbar swatch color
        if (swatchColor != -1) {
            // Reached only for a real swatch; -1 means none, which leaves the controls' background
            // alone.
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar text color becomes the theme color for the controls.
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // Broadcast receiver to handle events from the playlist manager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // After a load, playAllowed is false with no service, true when the service has no
            // playlist, and otherwise true only when the service's playlist matches the current
            // one. The loaded playlist takes the persisted modes, is merged with the service,
            // shown, saved back and, if allowed, handed to the service.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playAllowed = true;
                // && binds tighter than ||, so this reads: no service, or a service playlist that
                // differs from ours.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playAllowed = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio529794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The old playlist is replaced only when the manager returns one.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new
                    // playlist.
                    mergeServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    if (playAllowed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    logPlaybackRefresh();
                    // Reconnects the seek bar and controls to the new playlist.
                    refreshPlaybackUi();
                    logMissingSeekBar();

                    // Start blinking the current time view if the service is Paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    startCacheSync();
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // After an expansion the steps match those of a load except for the save, which
                // the expansion request already asked for with SAVE_AFTER_EXPANDING; the busy
                // indicator stops whether or not a playlist came back.
                boolean playAllowed = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playAllowed = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio529794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playAllowed) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    startCacheSync();
                }

                stopRefreshProgress();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for any other name; only an expansion error stops the
                // busy indicator.
                String status = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * React to events broadcast from the audio service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Broadcasts arrive for whatever playlist the service plays, so the check below
            // filters them.
            String action = intent.getAction();

            // Ignore the message unless the audio service is playing this activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the title and the pause button and resets progress to 0:00.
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
                    // Stopped resets progress, shows play and clears any title other than
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear leftover status text
                            setTrackTitle("");
                        }
                        break;
                    // Playing reconnects the seek bar, which restarts the once-a-second progress
                    // runnable.
                    case Playing:
                        logPlaybackRefresh();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows redraw after any state change so the current track's indicator follows it.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds; 0 when the extra is absent.
                    int pos = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    // Update the time indicator
                    setCurrentTime(formatTime(pos));
                } else {
                    logMissingSeekBar();
                }

            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlayingChange();
                // This local shadows the field, which is reached as Audio529794.this.statusText.
                // Example: an empty text gives no_track; a non-empty text while the service is
                // stopped and the field holds something other than no_track gives an empty title.
                String statusText = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio529794.this.statusText != null && !Audio529794.this.statusText.equals(getString(R.string.no_track))) {
                        // Clear leftover status text
                        statusText = "";
                    }
                }

                setTrackTitle(statusText);


            } else if("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Receive indication that the AudioCacheService cache has changed
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    // Local methods
    //

    private SharedPreferences getAppPreferences() {
        // A named preferences file, separate from the per-activity getPreferences file that
        // savePlaybackState uses.
        return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist and the service's playlist, redraws the icon, persists the
     * mode and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // After this playlist was shuffled, the service's playlist is shuffled only if its
                // order differs from ours; with no local playlist it is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Maintain an up-to-date icon
        updateShuffleIcon(mode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
     }

    /**
     * Same steps as setShuffleMode for the repeat mode, with the service told first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Maintain an up-to-date icon
        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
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
     * Redraws the shuffle button for the given mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL shows the plain icon tinted with iconTint; SHUFFLE keeps the current icon
            // and tints it with themeColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the repeat button for the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF uses the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both ending in themeColor.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons report to confirmListener, which tells them apart by the which argument; back
     * or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int code, int index) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        this.requestCode = code;
        this.pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show settings panel
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    // The negative button and any other choice drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the sound flow: checks external storage permission, asking for it with or
     * without an explanation, and sets the sound at once when it is already held.
     */
    private void setAsSoundWithPermission(int code, int index) {
        // Stored again so onRequestPermissionsResult knows the track and sound type after the
        // permission dialog.
        this.requestCode = code;
        this.pendingTrackIndex = index;

        // Check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Asks with the stored code, which onRequestPermissionsResult maps
                            // back to the sound type.
                            case DialogInterface.BUTTON_POSITIVE:

                                // Ask for permission to create a file on external storage
                                ActivityCompat.requestPermissions(Audio529794.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Give up trying to set the sound
                                requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Give up trying to set the sound
                        requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }

        } else {
            // Permission granted already
            switch (code) {
                // Permission held: the code picks the sound type directly, and codes other than
                // the three do nothing.
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset components
            requestCode = -1;
            // Cleared after the direct path; the request paths clear them in
            // onRequestPermissionsResult.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty or null text shows nothing.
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
     * Pause shows only when the caller reports playing and the service plays this playlist;
     * otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show pause only if service is playing
        playing = playing && isPlayingThisPlaylist();

        // Lookup repeats if onCreate did not find the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);

        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The argument is the toolbar text color. -1 means the toolbar is not ready, so the primary
     * text color of the toolbar theme is used; if that theme cannot be resolved, themeColor keeps
     * its previous value.
     */
    private void applyThemeColors(int toolbarColor) {
        int toolbarTextColor = toolbarColor;

        if (toolbarTextColor == -1) {
            // The toolbar is not yet ready; take the color from the toolbar theme.
            int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (id != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
                themeColor = toolbarTextColor;
            }
        } else {
            themeColor = toolbarTextColor;
        }

        // iconTint starts as themeColor and becomes the toolbar theme's secondary text color, with
        // themeColor passed in as well, when the theme resolves.
        iconTint = themeColor;
        int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), themeColor);
        }

        // Play, pause, previous, next, title and time views take themeColor; shuffle and repeat
        // take iconTint until updateShuffleIcon and updateRepeatIcon run.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(themeColor);
        }
    }

    /**
     * Builds the share text. Example: title Song, album Best, no artist and year 1999 give Song
     * (Best, 1999); a remote item adds a space and its URI; with no title the URI alone is used.
     * The result is always wrapped in listening_to, even for a null item.
     */
    private String describeItem(AudioItem item) {

        // Create a string representing the item
        String itemDescription = "";

        if (item != null) {
            String stream  = item.title;

            if (stream != null && stream.length() > 0) {
                String album   = item.album;
                String artist  = item.artist;
                String year    = item.year;

                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                itemDescription = stream;
                // Parentheses appear only if at least one of album, artist and year is non-empty;
                // the present ones are joined by a comma and space in that order.
                if (validAlbum || validArtist || validYear) {
                    itemDescription += " (";

                    if (validAlbum) {
                        itemDescription += album;
                        if (validArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (validYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (validArtist) {
                        itemDescription += artist;
                        if (validYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (validYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }

                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    itemDescription = link;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    //
    // Determine if the audio service is currently playing a playlist that corresponds
    // to this Activity's playlist.
    //

    private boolean isPlayingThisPlaylist() {
        // Matching uses isSamePlaylist, not identity of the instances.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks the cached file on disk at the path the cache service gives for its name; false
     * without a bound cache service or with an empty name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Seeds the manager with a playlist built only from folder, policy, modes and id, then asks it
     * to fill it from the four resource arrays and save the result to the JSON file; the busy
     * indicator starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529794_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio529794/playlist_970224_810505_529794";
        builder.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist is set on the manager before the service is started.
        Audio529794_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529794_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529794_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529794_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529794_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529794_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Checks that external storage is mounted, that the item exists and is not a live stream, and
     * that a ringtone is set only on a device with telephony, then hands the item, folder and type
     * to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(startIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; any type other than ringtone, notification and alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    // Hands the new playlist to the audio service, carrying over the current track and
    // playback state when the service is playing a matching playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; without either the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers have already assigned newPlaylist to playlist, so the same instance
                // means the service already holds it and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playlist for a different playlist is kept, and the new playlist
                    // gets no index or state from it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the item the service
                    // reports as current; otherwise the new playlist is searched by item, then by
                    // URI. Example: a current item at index 5 in the old list and 7 in the new one
                    // yields 7.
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
                    // An index of -1 or out of range leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, held this instance, or held a matching
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reads the persisted mode name, defaulting to SEQUENTIAL. Enum valueOf never returns null, so
     * the fallbacks below run only when preferences are unavailable, and an unrecognised stored
     * name throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same scheme for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.LOAD",
                null, this, Audio529794_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529794_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, with the playlist's playback state
     * name and current index, to the activity's own preferences; refreshTrackList scrolls back to
     * that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Hands this playlist to the manager as its current one and asks it to save it to the JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.SAVE",
                null, this, Audio529794_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529794_playlist.json");
        Audio529794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the busy indicator on the refresh item, or defers it until the item exists
    private void startRefreshProgress() {
        // Expanding the action view shows the busy indicator; the deferred request is then
        // cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the busy indicator and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Attaches an adapter on first call and swaps its playlist later, scrolls to the saved row,
     * then serves any pending autoplay request.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // This activity serves as the adapter's context and both of its listeners.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529794));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Issue any pending play request unless the service is busy with another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                // With no request pending, return before clearing anything.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Connects the seek bar, times, title and buttons to the service when it plays this playlist,
     * and otherwise shows inactive values.
     */
    private void refreshPlaybackUi() {
        // Looked up each time, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // Max and progress are both in milliseconds, so progress maps straight to
                    // playback position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only with no view yet, no status text, or the no_track
                    // placeholder, so a shown message stays until something newer arrives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(time);

                    // Total time comes from the duration, or 0:00 when it is -1.
                    pos = audioService.getDuration();
                    time = "0:00";
                    if (pos != -1) {
                        time = TimeFormat.format(pos);
                    }

                    setTotalTime(time);

                    // Starts the progress chain; progressRunnable keeps reposting while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        // Make sure the progress bar comes alive with time progress.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener. Only user drags seek, and only while the service
                // still plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Tell the audio service to seek to the progress location
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the time indicator
                            setCurrentTime(formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Set safe, inactive indicators
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows redraw so none shows as playing.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets progress and time to 0:00, finding the seek bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState and later
     * comparisons still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local index first, then plays through the service; without a bound service or an
     * item at that index only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service takes this playlist, starts from position 0 and does not auto-resume.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // Don't clear title text view until service method runs in service
            trackTitleView = null;

            // A service not yet bound is bound with the same play intent, and onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE reports false.
     */
    private boolean hasTelephony() {
        // Determine whether we should list option to set ringtone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Finds the time view lazily and sets its text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Finds the total time view lazily and sets its text.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    /**
     * Background pass that reconciles each playlist item's cache record with its file on disk and
     * with the service's state, then redraws the list when anything changed. activity must be set
     * before execute, since the worker reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529794 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Determine if we control the audio service's playlist
                    boolean thisControlsServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is compared instead
                    // of the service's current item.
                    AudioItem currentItem = thisControlsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Compare each item in the playlist to the file in the cache
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An item marked available whose file is gone, or with caching
                                // off, is marked unavailable; a DOWNLOADED item not yet available
                                // becomes available if its file exists, and otherwise returns to
                                // NONE.
                                if (cacheItem.available) {
                                    boolean cached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, and stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live go to queueDownload. An item left PLAYING or STREAMING
                                // is marked STOPPED unless it is the service's current item in
                                // this playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!thisControlsServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the service state on the current item
                            if (thisControlsServicePlaylist && isCurrent) {
                                // The current item gets STREAMING, PLAYING or PAUSED from the
                                // service; any other service state leaves its record alone.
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
                                activity.cacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Compare each item in the playlist to the file in the cache
                    int count = activity.playlist.size();
                    // Without a service only availability is reconciled, by the same rules as
                    // above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    boolean cached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cached = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boolean result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
