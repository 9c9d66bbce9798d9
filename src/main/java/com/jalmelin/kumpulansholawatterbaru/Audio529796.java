/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * using an AudioCacheService for downloads whenever one is connected. The playlist is built from
 * resource arrays or, when expandable, loaded and expanded by Audio529796_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver turns into a new currentPlaylist synced to the service.
 * onStart binds the service and registers three receivers, and onStop undoes both; player state
 * reaches the views through serviceConnection, AudioServiceReceiver and the once-a-second
 * progressUpdater. Shuffle and repeat modes are stored in SharedPreferences and pushed to both
 * playlists and the icons. Context menus share tracks, show a metadata dialog, or set a track as a
 * system sound after permission steps.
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

import com.jalmelin.kumpulansholawatterbaru.Playlist.RepeatMode;
import com.jalmelin.kumpulansholawatterbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows, so each row tap or long-press lands in onItemClick or
 * onCreateTrackMenu here. The row position is the only link between a row and its AudioItem, so
 * the handlers look the item up again by position.
 */
public class Audio529796 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable passes it this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    //-----------------------------------------------------------------------------------------
    // Instance state
    //-----------------------------------------------------------------------------------------
    int appNameId = -1;

    /**
     * True while the track info dialog (id 2) should be on screen. Set just before showDialog(2),
     * cleared by its OK button and by cancelling, and saved across recreation so onPrepareDialog
     * refills the dialog from the info fields below.
     */
    boolean showingTrackInfo;
    /**
     * The info fields hold the text for dialog 2. They are written either by showTrackInfo for
     * live streams or by the TrackInfoCallback in onPrepareDialog, read in onPrepareDialog case 2,
     * and saved and restored under TrackInfo* keys so a recreated dialog shows the same text
     * without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the
     * view only while the dialog is showing, and onPrepareDialog posts a scrollTo with it after
     * the description is set; each new fetch resets it to 0.
     */
    int infoScrollY;
    /**
     * Uri of the last live stream whose metadata fetch reported error code -3 or -1.
     * isNewMetadataUrl returns false for it, so a repeated info request for that stream shows
     * empty info at once instead of starting another fetch. Declared volatile so a write made on
     * one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched. Set before showDialog(3), read when dialog 3 is
     * prepared, and cleared once the result or a failure is handled or the progress dialog is
     * cancelled. onCreate treats a restored non-null value as an info request still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog and onDestroy can cancel it;
     * null when no fetch runs.
     */
    TrackInfoTask infoTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable, since
     * only then can the playlist manager rebuild it.
     */
    private boolean needRefresh;
    /**
     * Remembers that refresh progress was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu then calls showRefreshProgress once the item is found. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing, so it can be
     * saved, restored and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether the
     * playlist goes through Audio529796_PlaylistManager, whether onStop saves it, and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayPending is true only for a first creation not opened from a notification;
     * autoPlayTrack holds the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service acts on
     * them and resets them, so the same request is not acted on twice.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    //----------------------------------------------------------------------------
    // Player
    //----------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives, so
     * onStart does not bind twice; serviceBound is set only by onServiceConnected. onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Cache
    private boolean cacheBound;
    /**
     * Set by cacheConnection on connect; while null, the download, queue and delete actions fall
     * back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped together with cacheBound when the cache service disconnects.
     */
    private ServiceHandle cacheSession;

    /**
     * All three receivers are registered through this manager, so they only get broadcasts sent
     * with LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown in the list. After onServiceConnected it can be the very object the service
     * plays, so index changes made here and in the service are then shared.
     */
    private Playlist currentPlaylist;

    //----------------------------------------------------------------------------
    // Layout controls
    //----------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private View trackInfoView;
    private TextView titleView;
    /**
     * Menu setting (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * answer; -1 means nothing waits. Set by setAsWithPermission and requestWriteSettings, cleared
     * once the answer is handled or refused.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Swatch colour from onToolbarSwatchReady, applied as background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * activeColor tints play, pause and skip buttons, times, the title and mode icons that are on;
     * inactiveColor tints mode icons that are off. applyTheme recomputes both from the theme or a
     * swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on groups 1 to 4; the ringtone entry also needs a phone service.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareActionVisible = false;


    /**
     * Cancelled and dropped in onStop; the task checks isCancelled on each track, so it stops at
     * the next one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the blinker applies on its next tick: true shows the elapsed time, false hides
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * runnables posted to it run on the UI thread; the metadata callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService once binding succeeds. On connect it refreshes the bar, restarts
     * blinking for a paused track of this playlist, reconciles the activity's and the service's
     * playlists, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceReference; the checks below still allow
            // audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance and gives it to the adapter, so list and
            // player share one current index. When the service holds no playlist or an empty one,
            // it receives this activity's. A different non-empty service playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // && binds tighter than ||, so this reads stopped OR (paused AND playing another
                // playlist). Example: a service paused on this same playlist gives false, so the
                // paused track is not replaced; a stopped service gives true whatever playlist it
                // holds.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // An explicit AutoPlayTrack index takes priority over the launch autoplay of track
                // 0. Both are reset even when canAutoPlay is false, so a request that could not
                // run is dropped rather than retried on a later connection.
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
            // Icons are set from the stored modes now that the service is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects audio_cache.dat as the cache and
     * then calls mergeAndDelete with this activity's own cache file name, in that order. A
     * disconnect drops the session handle as well as the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio529796_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the elapsed time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed time between visible and invisible. Starting with
            // blinkOn false, tick one hides the time, tick two shows it, and so on. Nothing
            // happens until setCurrentTime has looked the view up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second. It reposts itself only while the service reports
     * playing, so polling ends by itself on pause or stop; refreshPlayerUi posts it again when it
     * finds playback running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then shows 0:00 instead
                    // of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio529796.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year are
     * present follow in brackets, comma-separated, and a remote item also gets its uri after a
     * space. Without a title the uri alone is used. Example: title Song, artist Ann, no album,
     * year 2001 and remote uri u give "Song (Ann, 2001) u". The result always passes through the
     * listening_to format string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String ret = "";
        if (item != null) {
            String c = item.title;
            if (c != null && c.length() > 0) {
                ret = c;
                String f = item.artist;
                String g = item.album;
                String h = item.year;
                boolean f_ok = f != null && f.length() > 0;
                boolean g_ok = g != null && g.length() > 0;
                boolean h_ok = h != null && h.length() > 0;
                // The bracket is opened only when at least one of artist, album or year is
                // present, so a bare title gets no empty parentheses.
                if (f_ok || g_ok || h_ok) {
                    ret = c + " (";
                    if (f_ok) {
                        ret += f;
                        if (g_ok) {
                            ret += ", " + g;
                        }
                        if (h_ok) {
                            ret += ", " + h;
                        }
                    } else {
                        if (g_ok) {
                            ret += g;
                            if (h_ok) {
                                ret += ", " + h;
                            }
                        } else if (h_ok) {
                            ret += h;
                        }
                    }
                    ret += ")";
                }
                if (item.isRemote()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.uri;
                }
            } else {
                String b = item.uri;
                if (b != null && b.length() > 0) {
                    ret = item.uri;
                }
            }
        }
        ret = getString(R.string.listening_to, ret);
        return ret;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        String cn = "Audio";
        return cn.toLowerCase() + "_event";
    }

    /**
     * Maps setAsSound's type codes to a display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Menu setting 3 has to be turned into 4 before it gets here, since any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Negative positions are ignored; RecyclerView.NO_POSITION is -1.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected reads back with getItemId. An invalid position or missing playlist
     * gives no entries at all; a null item still gets the permitted actions under a generic
     * header.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) {
            return;
        }

        if (!currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when TelephonyManager reports a phone type; setAsSound checks
        // the same again before acting.
        if (ringtoneAllowed && hasPhoneService()) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettings. The result code is not used; permission is checked again with
     * canWriteSettings. If granted and a request is pending, the flow continues to the storage
     * permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setAsWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bar buttons. Play starts the service on this playlist at its current index, or 0
     * without a playlist. Pause and stop just send the matching service action. Previous and next
     * go to the service only when it plays this playlist; otherwise they move the local index and
     * redraw the rows, or toast when no playlist exists.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent is sent, so the
                    // TRACK_INDEX extra refers to this list's positions.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in a track context menu: the item id is the row position, the group
     * id the action. Groups 1 to 4 and 6 come from onCreateTrackMenu; the others are handled here
     * too. A case that breaks without acting still reaches the final return true, so the event
     * counts as consumed; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent contextIntent;
            switch (item.getGroupId()) {
                // Setting a sound first needs WRITE_SETTINGS; when it is missing,
                // requestWriteSettings stores the request and asks the user, and onActivityResult
                // resumes it.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        // Builds a plain-text ACTION_SEND from describeItem's text, falling back
                        // to the app name when that text is empty; a missing playlist or item only
                        // shows a toast.
                        contextIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem sharedItem = currentPlaylist.getItem(position);
                            if (sharedItem != null) {
                                String listeningTo = describeItem(sharedItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                contextIntent = new Intent(Intent.ACTION_SEND);
                                contextIntent.setType("text/plain");
                                contextIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (contextIntent != null) {
                            startActivity(contextIntent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track info
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            // Dialog 3 is the progress dialog; preparing it starts the metadata
                            // fetch for pendingItem, which therefore has to be set first.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:    // download now
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            boolean canCache11 = item1.isDownloadable();
                            boolean liveStream11 = item1.type.isLiveStream();
                            if (canCache11 && !liveStream11) {
                                // Download now, only for downloadable items that are not live
                                // streams: builds a PendingIntent that plays this track through
                                // AudioService and hands it to the cache service along with the
                                // download request.
                                int requestCode = NotificationIdGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String trackTitle = item1.title;
                                Intent playIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY",
                                        null, this, AudioService.class);
                                // The play intent carries the track index, player type 0, the
                                // playlist id, the manager's action prefix, the title when
                                // non-empty, and a second PendingIntent that loads
                                // Audio529796_playlist.json through the playlist manager.
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio529796_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", trackTitle);
                                }
                                Intent startIntent = Audio529796_PlaylistManager.createLoadIntent(this, "Audio529796_playlist.json");
                                playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIdGenerator.next(), startIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // Without a PendingIntent nothing is downloaded and a toast
                                // reports that the audio service could not be started.
                                if (autoPlayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // With a connected cache service the download starts directly;
                                    // otherwise the same request goes to AudioCacheService as a
                                    // DOWNLOAD intent with AUTOPLAY true.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item1.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent i;
                                        i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item1.uri);
                                        i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                                        i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(i);
                                    }
                                    // Analytics
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }

                                return true;
                            }
                        }
                    }
                    break;
                // Queue download: same item checks as download now, but with no play intent; the
                // fallback intent sets AUTOPLAY false.
                case 12:    // queue download
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            boolean canCache12 = item2.isDownloadable();
                            boolean liveStream12 = item2.type.isLiveStream();
                            if (canCache12 && !liveStream12) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(item2.uri);
                                } else {
                                    Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item2.uri);
                                    i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                // Cancel needs a connected cache service; there is no intent fallback for it.
                case 13:    // cancel download
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item3 = currentPlaylist.getItem(position);
                        if (item3 != null) {
                            cacheService.cancelDownload(item3.uri);
                            return true;
                        }
                    }
                    break;
                // Both play entries just play the row's track.
                case 14:    // play audio
                case 15:    // play video
                    playTrack(position);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; on any other row nothing is done and the event still counts as
                // consumed.
                case 16:    // audio player pause playback
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            contextIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(contextIntent);
                            return true;
                        }
                    }
                    break;
                case 17:    // audio player stop playback
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            contextIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(contextIntent);
                            return true;
                        }
                    }
                    break;
                // Reset progress: for the current track of the playing playlist it seeks to 0 and
                // clears the stored progress; for any other row only the stored progress is
                // cleared, which needs the cache service. The rows are redrawn when anything
                // changed.
                case 18:    // reset progress
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(currentPlaylist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Delete cached file: directly through the cache service, or as a DELETE intent to
                // AudioCacheService when none is connected.
                case 19:    // delete cached file
                    if (currentPlaylist != null) {
                        AudioItem item19 = currentPlaylist.getItem(position);
                        if (item19 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item19.uri);
                            } else {
                                Intent i = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", item19.uri);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the screen up in a fixed order: inflate and wire the player bar, create the list,
     * restore saved state, read the launch intent, then choose how the playlist is obtained. The
     * list and layout manager exist before refreshList runs in the non-expandable branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529796_activity_title);

        // The stub is swapped for the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id defined in that layout. If inflation returns no view, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached; updateControls relies on the same play and
        // pause fields.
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
        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with adapter contents, letting it skip a
        // full layout on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultStationId(this);
        }

        // Restores the dialog and refresh state written by onSaveInstanceState; every key must
        // match the one used there. showingInfo becomes true when the info dialog was showing or a
        // fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;
        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is wanted only on a first creation not opened from a notification.
        // Example: after a rotation savedInstanceState is non-null, so it is false; a fresh start
        // without the fromNotification extra gives true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is requested from it and
        // arrives later by broadcast; otherwise the playlist is built here from the resource
        // arrays with the stored modes and shown at once. When the manager is busy,
        // currentPlaylist stays null until its broadcast arrives, and only a first creation
        // recomputes expandability.
        if (!Audio529796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529796_track_types,
                    R.array.Audio529796_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age passed is 86,400,000 ms (24 hours), or 0 when the track info
                // dialog or a fetch is being restored.
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio529796/playlist_970224_810505_529796";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio529796_track_files,
                        R.array.Audio529796_track_titles,
                        R.array.Audio529796_track_descriptions,
                        R.array.Audio529796_track_types);
                resourceExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, as in expandPlaylist.
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529796_track_types,
                        R.array.Audio529796_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows progress for an expansion already under way; while the menu item does not
            // exist yet this only sets refreshing.
            if (Audio529796_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: Activity calls this once per id and caches the result, then calls
     * onPrepareDialog on each showDialog until removeDialog discards it. Id 2 holds the track info
     * view; id 3 is the indeterminate progress shown while a fetch runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: // progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, clears the request and
                        // drops the cached dialog; without a running task the cancel only
                        // dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    /**
     * The share item is pinned as an icon or removed, depending on shareActionVisible. The refresh
     * item is kept only when needRefresh; if progress was requested before the menu existed
     * (refreshing), it is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item;
            item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the delayed ad callback.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist or go to the superclass. Shuffle
     * items change the mode but leave handled false, so the superclass also sees them and its
     * answer is returned. Share, refresh, go-to-current and stop always count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a remote item. Example: text T and remote uri u
                // give listening_to(T) followed by " u". With no track loaded it falls back to
                // describeItem of the playlist's current item, and finally to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(
                            R.string.no_track))) {
                        shareText += getString(R.string.listening_to, titleText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        int index = currentPlaylist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem nowPlaying = currentPlaylist.getCurrentItem();
                            shareText = describeItem(nowPlaying);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appNameId));
                }
                Intent intent16 = new Intent(Intent.ACTION_SEND);
                intent16.setType("text/plain");
                intent16.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent16);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                savePreferences();
                expandPlaylist();
                // Analytics
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and current track each time the activity leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // Dialog 3 starts the metadata fetch for pendingItem each time it is shown. Live
                // streams use MetadataFetchTask. Other tracks use MediaMetadataRetriever through an
                // asset or file task. Every path removes dialog 3, and on success shows dialog
                // 2.
                AudioItem pending = pendingItem;
                if (pending != null) {
                    // A live stream whose uri last failed skips the fetch and gets the empty
                    // ShoutcastInfo directly, giving a dialog with only the item's own title and
                    // description.
                    final boolean live = pending.type.isLiveStream();
                    if (live) {
                        if (isNewMetadataUrl(pending.uri)) {
                            pendingItem = pending;
                            final AudioItem finalPending = pending;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onResult(final ShoutcastInfo trackResult) {
                                    showTrackInfo(finalPending, trackResult);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 keep the uri. All other codes are
                                    // ignored.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            MetadataFetchTask radio7 = new MetadataFetchTask(listener);
                            infoTask = radio7;
                            radio7.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = pending;
                        final AudioItem finalPending = pending;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo retriever) {
                                // State is cleared at once in the callback, while everything that
                                // touches dialogs and the info fields is posted to the main-thread
                                // handler.
                                pendingItem = null;
                                infoTask = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String separator = System.getProperty("line.separator");
                                        if (retriever != null) {

                                            String album = retriever.album;

                                            String artist = retriever.artist;

                                            String year = retriever.year;
                                            String title = retriever.title;

                                            // A non-empty retrieved title goes under the item's
                                            // title after a blank line. Example: item title Song
                                            // and retrieved title Live give Song, two line
                                            // separators, then Live.
                                            if (title.length() > 0) {
                                                title = finalPending.title + separator + separator + title;
                                            } else {
                                                title = finalPending.title;
                                            }
                                            infoTitle = title;
                                            infoAlbum = album;
                                            infoArtist = artist;
                                            infoYear = year;
                                            // Album, artist and year come from the retrieved tags;
                                            // the description always comes from the playlist item.
                                            infoDescription = finalPending.description;
                                        } else {
                                            // When no tags were read, the sections the dialog
                                            // hides when empty get empty strings, leaving only
                                            // title and description.
                                            infoTitle = finalPending.title;
                                            infoAlbum = "";
                                            infoArtist = "";
                                            infoYear = "";
                                            infoDescription = finalPending.description;
                                        }
                                        // Only live streams fill the server statistics section, so
                                        // it is emptied here; the scroll offset restarts at the
                                        // top for the new content.
                                        infoShoutcast = "";
                                        infoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewMetadataUrl(finalPending.uri);
                                    }
                                });
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor, all other tracks
                        // by uri through FileInfoTask.
                        if (pending.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String assetUri = pending.uri;
                                // Asset paths are relative to the playlist folder: folder F and
                                // uri a.mp3 open F/a.mp3. With no playlist, the same fixed folder
                                // used when building one is taken; a null or empty folder leaves
                                // the uri as is.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio529796/playlist_970224_810505_529796";
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed; the catch then clears the request and posts removal
                                // of dialog 3 with an error toast.
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio529796.this,
                                                    getString(R.string.error_cannot_retrieve_track_details),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask streamInfoTask = new FileInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later main-loop pass rather than inside this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:
                // Fills the info view from the info fields. The title falls back to
                // track_has_no_title; each of artist, album, year, server statistics and
                // description shows its heading, divider and text only when its value is non-empty
                // and is set GONE otherwise, so sections from an earlier showing of the cached
                // dialog do not linger.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                        if (titleText != null) {
                            String title;
                            title = infoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText;
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(infoArtist);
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText;
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(infoAlbum);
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText;
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(infoYear);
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

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText;
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(infoShoutcast);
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

                        View descriptionHeading = trackInfoView.findViewById(
                                R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText;
                        descriptionText = (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(infoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after the new description is laid
                                // out; ScrollView.scrollTo clamps to the current content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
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
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes, so the checked
     * entries follow changes made through the bar buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainMenu = menu.findItem(R.id.shuffle_mode);
        if (mainMenu != null) {
            final SubMenu subMenu = mainMenu.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeMenu;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    modeMenu = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenu = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        mainMenu = menu.findItem(R.id.repeat_mode);
        if (mainMenu != null) {
            final SubMenu subMenu = mainMenu.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so a mode without its own case shows as off.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem modeMenu = subMenu.findItem(repeatId);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes are the menu settings 1 to 3 passed by setAsWithPermission; setting 3
            // (alarm) becomes setAsSound type 4. Whatever the outcome, the pending request is
            // cleared afterwards, also for codes handed to the superclass.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to this activity an expandable playlist follows the manager's state: a
        // finished expansion is run again, and a saved playlist is loaded with a maximum age of
        // 86,400,000 ms (24 hours).
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio529796_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate restores, under the same keys. The scroll offset is read from the
     * dialog only while it is showing; otherwise no offset is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as a parcelable so onCreate can treat the info dialog as
        // still wanted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(
                        R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;
        final Context context = this;
        // Player type is re-read on every start, so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(context);
        // Binds at most once per start, since bindRequested stays set until onStop unbinds.
        // BIND_AUTO_CREATE creates the service if it is not running; the START action with player
        // type 0 travels in the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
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
        // Results from SetRingtoneService: sound set or error.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service is not connected yet, this shows the idle bar until onServiceConnected
        // calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only while the manager is neither saving, loading nor
        // expanding, so the save does not overlap its own work.
        if (playlistExpandable && !Audio529796_PlaylistManager.isSavingOrExpanding(this)
                && !Audio529796_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // stop the time blinker; onServiceConnected starts it again when paused
        stopBlinking();
        // Unbinds even when only the bind request was made and no connection arrived; both flags
        // are then cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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
        // The cached title view and seek bar are dropped so the next refreshPlayerUi and
        // setTrackTitle look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch; then only the theme colours are applied again.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeColor);
    }

    /**
     * Empty override, so the superclass's handling of this hook is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets one track as a system sound through SetRingtoneService. Checks run in order, each
     * failure showing a toast and returning: external storage mounted, a playlist, a valid index
     * with an item, not a live stream, and for type 1 a phone service. type is 1, 2 or 4, as
     * getTypeName expects.
     */
    private void setAsSound(final int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. When missing, it shows a rationale
     * dialog if Android asks for one, or requests at once; the menu setting (1 to 3) is the
     * request code, so onRequestPermissionsResult knows which sound to set. When granted, it sets
     * the sound now, mapping setting 3 to type 4, and clears the pending request.
     */
    private void setAsWithPermission(int setting, int position) {
        pendingType = setting;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio529796.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                            }
                            default: {
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrack = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // The pending fields stay set so onRequestPermissionsResult can use pendingTrack.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setting);
            }
        } else {
            switch (setting) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * First permission step. When the user agrees, the system MANAGE_WRITE_SETTINGS screen opens
     * with request code 50 and onActivityResult continues; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int setting, int position) {
        pendingType = setting;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri selects this app on the system settings screen.
                        intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingTrack = -1;
                        pendingType = -1;
                        break;
                    }
                    default: {
                        pendingTrack = -1;
                        pendingType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrack = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * The view setters look their view up once and cache it; when the view does not exist they do
     * nothing, except that setTrackTitle still records statusText.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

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
     * Asks the playlist manager to load Audio529796_playlist.json with the given maximum age; its
     * answer is handled in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.action.LOAD",
                null, this, Audio529796_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529796_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays named in the
     * intent and save it afterwards. First the manager gets, as its current playlist, one built
     * from an expander with the same folder, policy, modes and id as in onCreate but no resource
     * arrays. Progress stays shown until PlaylistManagerReceiver hides it after an expansion or
     * expansion error, or onStop does.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio529796_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio529796/playlist_970224_810505_529796";
        expander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio529796_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529796_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529796_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529796_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529796_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529796_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    //----------------------------------------------------------------------------
    // Implementation
    //----------------------------------------------------------------------------
    private Toast toast = null;

    /**
     * With -1 the active colour is the toolbar theme's primary text colour, left unchanged when no
     * theme resolves; otherwise it is the swatch. The inactive colour is the theme's secondary
     * text colour derived from the active one, or the active colour itself without a theme. Mode
     * icons get the inactive tint here; updateRepeatIcon and updateShuffleIcon tint them per mode
     * later.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context colorPrimary = ThemeUtils.createThemedContext(this,
                        toolbarTheme);
                int brightness = ThemeUtils.getPrimaryTextColor(colorPrimary);
                activeColor = brightness;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context primary = ThemeUtils.createThemedContext(this,
                    toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(primary,
                    activeColor);
        }
        ImageView playButton;
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton;
        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView;
        titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTextView;
        currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(activeColor);
        }
        ImageView prevButton;
        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton;
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator;
        ImageView shuffleIndicator;
        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView;
        totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service gives for it.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows currentPlaylist: creates the adapter on first use, else swaps its playlist. Scrolls to
     * the row savePreferences stored as listIndex. When both a playlist and a service exist, it
     * runs any pending autoplay with the same rule as onServiceConnected and clears the request;
     * with nothing pending it returns early.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, currentPlaylist,
                            R.layout.audio_list_row_audio529796));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs;
        // getPreferences is the activity-private file, separate from the named file getPrefs
        // returns for the modes.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final String index = "listIndex";
            int listIndex = prefs.getInt(index, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playingCurrent = currentPlaylist.isSamePlaylist(servicePlaylist);
                // Plays when stopped, or when paused on another playlist, matching the rule in
                // onServiceConnected.
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playingCurrent = currentPlaylist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name. The playlist,
     * service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (ret == null) {
            if (currentPlaylist != null) {
                ret = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (ret == null) {
            if (currentPlaylist != null) {
                ret = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * False for a null uri and for the uri whose metadata fetch last failed.
     */
    private boolean isNewMetadataUrl(String uri) {
        boolean ret = uri != null && !uri.equals(lastBadHtml);
        return ret;
    }

    /**
     * True when the service is known, a playlist is shown, and isSamePlaylist matches the
     * service's playlist; most bar updates and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes position current in the playlist, then, if the adapter has an item there and the
     * service is known, gives the service this playlist and sends a play intent with TRACK_INDEX.
     * Without a service nothing plays, though the index has already moved.
     */
    private void playTrack(final int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter;
        playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is dropped so the next refreshPlayerUi replaces the old track's
                // title.
                titleView = null;
                // When the connection is gone, the play intent doubles as the bind intent;
                // otherwise the bar is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Brings the bar in line with the service. While it plays this playlist: enable the seek bar,
     * set maximum, position and times from the service, update the title when needed, and start
     * polling if playing. Otherwise: disable and zero everything, show no_track, stop blinking and
     * redraw the rows.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                int maxTime = audioService.getDuration();
                seekBar.setMax(maxTime);
                // The title is replaced only when no view is cached, nothing was recorded, or it
                // shows the no_track placeholder, so a text set from a NOW_PLAYING_TEXT broadcast
                // is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeElapsed = audioService.getCurrentPosition();
                final String timeText;
                if (timeElapsed != -1) {
                    seekBar.setProgress(timeElapsed);
                    timeText = TimeFormat.format(timeElapsed);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                maxTime = audioService.getDuration();
                String totalTimeText;
                if (maxTime != -1) {
                    totalTimeText = TimeFormat.format(maxTime);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every refresh. Only user drags seek, and only while the
            // service still plays this playlist, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playing = audioService.isPlaying();
            updateControls(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves the playlist it holds statically, so currentPlaylist is handed over before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.action.SAVE",
                null, this, Audio529796_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529796_playlist.json");

        Audio529796_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when there is none), the playlist's playback state name
     * and its current index. commit writes synchronously, so the values are stored before this
     * returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: service, shown playlist, icon and the
     * REPEAT_MODE preference. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, shuffling each
     * when turned on. The service's list is shuffled only when hasSameOrder returns false against
     * the freshly shuffled local one; the icon and the PLAYLIST_MODE preference follow.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean serviceIsSameAsCurrentPlaylist = false;
                if (currentPlaylist != null) {
                    serviceIsSameAsCurrentPlaylist = servicePlaylist.hasSameOrder(currentPlaylist);
                }
                if (!serviceIsSameAsCurrentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit;
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * refreshing for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * refreshing is cleared in both cases, so a later menu rebuild does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the info fields for a live stream and shows dialog 2. The task fields are cleared at
     * once, dialog work is posted to the main-thread handler. With real data the song title goes
     * under the item title after a blank line, and the statistics become lines for status, current
     * and unique listeners, peak, maximum and bitrate, joined by line separators.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    String title = item.title;
                    String metadata = "";
                    // A result identical to ShoutcastInfo.empty() counts as no data, so only the
                    // item's own title and description are shown.
                    if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
                        String trackTitle = trackResult.getSongTitle();
                        if (trackTitle.length() > 0) {
                            title = item.title + separator + separator + trackTitle;
                        }
                        // Any non-zero streamStatus counts as online.
                        if (trackResult.streamStatus != 0) {
                            metadata += getString(R.string.metadata_status_online);
                        } else {
                            metadata += getString(R.string.metadata_status_offline);
                        }
                        metadata += separator;
                        metadata += getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners,
                                trackResult.uniqueListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners);
                        metadata += separator;
                        metadata += getString(R.string.metadata_bitrate,
                                trackResult.bitrate);
                    }
                    infoTitle = title;
                    infoShoutcast = metadata;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * stopBlinking acts only once the time view is known; it also forces the time visible, since a
     * stop between ticks could leave it hidden.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service plays another object that is the same playlist, the current
                // track is carried over: the service's index is kept when its item there is the
                // service's current item; otherwise the item is searched in the new list, then by
                // uri. Example: service index 3 holding the current item gives 3; if not, a match
                // at row 5 gives 5. A service playing an unrelated playlist is left untouched.
                if (!servicePlaylist.isSameInstance((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = playlist.indexOf(item);
                            if (track == -1) {
                                track = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // The new list also takes the service's playback state; this is skipped only when
                // the service holds no playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist yet, so a fresh service receives the
            // loaded list. The resume position restarts for the new list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The pause button shows only while playing with the service on this playlist, the play button
     * otherwise, so exactly one of the two is visible.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS shares the OFF icon and differs only by the active
     * tint.
     */
    private void updateRepeatIcon(final RepeatMode mode) {
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the indicator already has.
     */
    private void updateShuffleIcon(final ShuffleMode mode) {
        ImageView indicator;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it into the service and redraw; LOADED also saves it and refreshes the
     * bar, EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and ERROR hides
     * progress only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before currentPlaylist is replaced, since it compares the service's
                // playlist with the old one. True when the service exists and holds either no
                // playlist or the one shown; false when it plays another playlist, which then
                // keeps playing.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist playlist = Audio529796_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The loaded list may carry other modes, so the stored ones are applied on
                    // top.
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion instead.
                expandPlaylist();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist playlist = Audio529796_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String message = intent.getStringExtra(
                        "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant;
                    // loading and saving errors change nothing here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(message);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Updates the bar from AudioService broadcasts, but ignores every one while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String temp = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                int playerTypeIndex = intent.getIntExtra(
                        "com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException otherwise, and NullPointerException when the extra is
                // missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(temp);
                switch (state) {
                    // Preparing shows the new title and the pause button with the time reset to
                    // 0:00; Playing refreshes the whole bar; Paused shows play and starts
                    // blinking; Stopped resets the bar.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        // After a stop, a real title is blanked while the no_track placeholder is
                        // kept.
                        String status = null;
                        if (statusText != null) {
                            status = statusText;
                        } else {
                            status = getString(R.string.no_track);
                        }
                        if (!status.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their contents follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    position = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text arriving while a real title
                // is shown is blanked instead, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    String title;
                    title = statusText;
                    if (title != null && !title.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist track with files on disk and with
     * playback, on a background thread; the activity field has to be set before execute. Returns
     * whether any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529796 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateIcon = false;
            Boolean ret;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playing = activity.currentPlaylist.isSamePlaylist(servicePlaylist);
                    AudioItem currentItem;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // While another playlist plays, the empty item stands in, so isCurrentItem
                        // is computed against it.
                        currentItem = AudioItem.empty();
                    }
                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        trackUri);
                                if (cacheItem.available) {
                                    // With caching disabled fileExists is always false, so every
                                    // available record is marked unavailable. A DOWNLOADED record
                                    // not yet available becomes available when its file exists, or
                                    // drops to NONE otherwise.
                                    boolean fileExists = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setAvailable(trackUri, false);
                                        updateIcon = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setAvailable(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateIcon = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are queued again when auto-download is on; PLAYING
                                // or STREAMING records for tracks that are not the service's
                                // current one become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    boolean changeToStopped = !playing || !isCurrentItem;
                                    if (changeToStopped) {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.STOPPED);
                                        updateIcon = true;
                                    }
                                }
                            }

                            // The current track's record then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateIcon = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    updateIcon = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; records already consistent are
                    // skipped with continue, and any other change sets updateIcon.
                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                        trackUri);
                                if (cacheItem.available) {
                                    boolean fileExists = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(trackUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setAvailable(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updateIcon = true;
                            }
                        }
                    }
                }
            }

            ret = new Boolean(updateIcon);
            return ret;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateResult = (Boolean) result;
            // A cancelled task never redraws; otherwise the adapter is notified only when a record
            // changed.
            if (!isCancelled()) {
                if (updateResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
