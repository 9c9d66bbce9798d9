/*
 * Runs an audio playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * mirrors the bound AudioService in the transport buttons, seek bar and track title. When the
 * track resources are not expandable, the playlist is built directly from string-array resources;
 * otherwise Audio529795_PlaylistManager is started with LOAD, EXPAND or SAVE intents, and its
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop undoes both, so broadcast-driven UI updates arrive only
 * between those calls. Shuffle and repeat modes are kept in shared preferences and pushed into
 * both the local playlist and the service's copy.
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

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. Row context actions encode the action in the menu
 * group id and the playlist position in the item id.
 */
public class Audio529795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker aboutHelper = new AndromoActivity.ParentChecker();
    
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while the track info dialog (id 2) is meant to be open. It is stored in the instance
     * state so a recreated activity knows the dialog was up, and both dialog dismiss paths clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is shown; null when no
     * fetch is in progress. It is parcelled into the instance state so that a recreated activity
     * still knows which track was being looked up.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the failure paths set it back to null.
     */
    TrackInfoTask metadataTask;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The six trackInfo fields plus the scroll offset are the whole content of the track info
     * dialog. onPrepareDialog renders them, and a null or empty string hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private String statusText;
    /**
     * Last stream URL whose metadata fetch failed with code -1 or -3. differsFromLastBadHtml
     * compares against it so the same URL is not fetched again; it is written from the fetch
     * listener, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no station chosen yet; onCreate fills in the default station id, which the share
     * text uses to name the app.
     */
    int stationId = -1;
    /**
     * Sound-type request code (1 ringtone, 2 notification, 3 alarm) and playlist position carried
     * across the write-settings screen and the storage permission prompt. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Whether the track resources need expanding through the playlist manager. When true,
     * lifecycle methods load, expand and save the playlist through that service.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first point where
     * both the playlist and the service exist then starts playback once and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu has not been built or the
     * action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * start it once refreshItem is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists.
     */
    private boolean refreshPending;
    private Playlist playlist;
    private ServiceHandle serviceHolder;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It takes priority over
     * autoPlayPending and is reset once it has been considered.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet; together with
     * serviceBound it stops onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackMenu and their handling
     * in onContextItemSelected; while they keep their false defaults, those entries are not
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; metadata callbacks use it to reach the dialogs and toasts.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    /**
     * The SHUFFLE case only retints, keeping whatever drawable the button already has. SEQUENTIAL
     * and any other mode reset the drawable and use the dimmer accentColor, so an enabled mode
     * stands out with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleControl != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case SHUFFLE:
                    shuffleControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but tints it
     * with activeColor; OFF uses accentColor. The icon and tint together tell the three modes
     * apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatControl != null) {
            switch (repeatMode) {
                case OFF:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ONE_TRACK:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ALL_TRACKS:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Reads both modes from preferences (see getShuffleMode and getRepeatMode) rather than from
     * the playlist, so the buttons match what will be used for the next playlist too.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * The pause button shows only when the service reports playing and is playing this activity's
     * playlist; in every other case the play button shows. For example, audio still playing
     * another screen's playlist leaves play visible here. Button views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Null URL returns false, so nothing is fetched for a stream without a URI. With lastBadHtml
     * null and a real URL the result is true, so a first attempt is always made.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * The view is looked up once and cached in currentTimeView; blinkTimer and stopBlinking use
     * the same cached reference.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Puts the seek bar back to 0 and the elapsed time to "0:00"; the total time is left as it
     * was.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }
    
    /**
     * A color of -1 means derive activeColor from the primary text color of the toolbar theme; if
     * no toolbar theme resolves, activeColor keeps its previous value. accentColor is then derived
     * from activeColor as a secondary text color. Shuffle and repeat are tinted with accentColor
     * whatever their mode, and the active tint returns only when updateModeIndicators next runs.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        
        accentColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView playControl = (ImageView) findViewById(R.id.play);
        
        if (playControl != null) {
            playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        
        if (pauseControl != null) {
            pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleText = (TextView) findViewById(R.id.track_title);
        
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        
        if (prevControl != null) {
            prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        
        if (nextControl != null) {
            nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatControl != null) {
            repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529795_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Class names of possible parent screens come from a string-array resource, so navigation
     * parents can be changed without code edits.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return aboutHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Checks run in this order, each failure ending in a toast: external storage mounted, playlist
     * present, position valid, track not a live stream, and a telephony radio for ringtones. Only
     * when all pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type. getSoundTypeName throws for any type other than ringtone, notification
     * or alarm.
     */
    private void startSetSound(int position, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        
        if (mounted) {
            if (playlist != null) {
                // A position outside the playlist, such as a -1 left after pending state was
                // cleared, yields null and so the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio529795.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio529795.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The three extras are the whole request: the service receives the
                        // parcelled item, the asset folder it lives in and which RingtoneManager
                        // slot to set.
                        Intent intent = new Intent(Audio529795.this, SetRingtoneService.class);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio529795.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio529795.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio529795.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Clears metadataTask and pendingTrackItem at once, so a cancel arriving later finds nothing
     * to cancel. Then it posts the UI work to the handler: the progress dialog (id 3) is removed,
     * the dialog strings are built, and the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    // Build track title.
                    String lineBreak = System.getProperty("line.separator");
                    
                    // Null or the ShoutcastInfo.empty() instance (compared by reference) means no
                    // stream metadata: the title is the track title alone and the stream section
                    // string is empty, so onPrepareDialog hides it.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is placed after a blank line. For track "Live"
                        // and song "Song A" the result is "Live", an empty line, then "Song A".
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? trackItem.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle() : trackItem.title;
                        
                        // Five lines: online if streamStatus is non-zero, otherwise offline, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a formatted string resource.
                        trackInfoShoutcast = ((shoutcastInfo.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                             getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                             getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                             getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                             getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    
                    // Artist, album and year are always blank here, so onPrepareDialog hides their
                    // sections; only title, stream status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new dialog starts scrolled to the top; onPrepareDialog scrolls the
                    // description to this offset.
                    trackInfoScrollY = 0;
                    
                    // Show the dialog.
                    showingTrackInfo = true;
                    // The first showDialog builds the dialog in onCreateDialog; every call then
                    // goes through onPrepareDialog, which copies the fields set above into the
                    // views.
                    showDialog(2);
                    
                    differsFromLastBadHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Most UI reactions are gated on this. It is false when no service is bound, no playlist is
     * loaded, or the service is playing a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * The refresh action's expanded view serves as the busy spinner. Before the menu exists, the
     * request is remembered in progressPending and replayed by onCreateOptionsMenu.
     */
    private void updateProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start the animation once the refresh action exists.
            progressPending = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        progressPending = false;
    }
    
    /**
     * Below Android 6.0 there is no runtime write-settings permission, so writing is assumed
     * allowed; from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Audio529795.this));
    }
    
    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Order matters: the controls stub is inflated before any button lookup, the RecyclerView is
     * set up before a playlist can be handed to it, and saved state is restored before choosing
     * how to load the playlist, since the load age depends on whether track info was showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529795_activity_title);
        
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (controlsStub != null) {
            // With an inflated id of -1 the inflated root keeps whatever id its layout declares
            // instead of taking one from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // Each transport button is optional in the layout, so every lookup is null-checked before
        // the activity is registered as its click listener.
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
        
        // Unlike the buttons, the RecyclerView is not null-checked here, and later methods call
        // getAdapter on it directly, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }
        
        // True when the info dialog was showing or a metadata fetch was pending at save time; it
        // changes the maximum playlist age passed to loadPlaylist below.
        boolean gettingTrackInfo;
        
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            // Restores the title text at once so it is visible before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // progressPending and refreshPending are restored so that the rebuilt options menu
            // shows the refresh action and, if it was spinning, spins again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        
        Intent intent = getIntent();
        boolean fromNotification;
        
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        
        // Example: after a rotation savedInstanceState is non-null, so no auto play; a launch from
        // the notification also skips it, leaving the service's current track alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        
        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio529795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529795_track_types, R.array.Audio529795_track_files);
            
            if (playlistExpandable) {
                refreshPending = true;
                // The limit is 86400000 ms (24 × 60 × 60 × 1000, one day). It becomes 0 when the
                // info dialog was showing or a fetch was pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the adapter can be attached right away without waiting for a broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio529795/playlist_970224_810505_529795";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio529795_track_files,
                        R.array.Audio529795_track_titles, R.array.Audio529795_track_descriptions, R.array.Audio529795_track_types);
                resourceExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist uses the same id, so playlists
                // from both paths carry the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupRecycler();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio529795_track_types, R.array.Audio529795_track_files);
            }
            
            // A running expansion needs the spinner at once, since its PLAYLIST_EXPANDED broadcast
            // is what stops it.
            if (Audio529795_PlaylistManager.isExpanding(this)) {
                updateProgressIndicator();
            }
        }
        
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // Theme-derived colors apply until onToolbarSwatchReady supplies real toolbar colors.
        updateControlColors(-1);
    }
    
    /**
     * Binding happens once per start: the two flags block a second bindService while one is bound
     * or pending. BIND_AUTO_CREATE creates the service if it is not running, and
     * playbackConnection receives it later on the main thread.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent startIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, which allows the next onStart to register a fresh one.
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
            IntentFilter setRingtoneFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        
        // Brings the seek bar, times, title and buttons in line with whatever service reference is
        // held now; onServiceConnected refreshes again once the binding arrives.
        refreshControls();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the list scroll position and the playlist's playback state on every pause, so
     * setupRecycler can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * Only expandable playlists are refreshed on return; the status the manager last recorded
     * decides whether to expand again or reload the saved file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.refresh();
            
            PlaylistStatus status = Audio529795_PlaylistManager.readStatus(Audio529795.this);
            
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist was previously expanded; expand it again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old.
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Teardown order: save the playlist unless the manager is busy, cancel background work, stop
     * blinking, unbind, unregister receivers, drop cached views, stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            // No save is started while the manager is already loading, saving or expanding.
            if (!Audio529795_PlaylistManager.isSavingOrExpanding(this)
                    && !Audio529795_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // Cancelling with true allows the running background thread to be interrupted;
        // CacheSyncTask also checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // stop the time blinker; onServiceConnected starts it again when paused
        stopBlinking();
        
        // Unbinding is also needed while a bind is still pending, because bindService has already
        // been called; clearing both flags lets onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        
        // Dropping progressBar makes any pending progressUpdater stop rescheduling itself, and
        // dropping trackTitleView makes refreshControls take the title from the service again.
        trackTitleView = null;
        progressBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Cancels an unfinished metadata fetch so its result does not try to show a dialog on a
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Set when the framework keeps a non-configuration instance, that is, during a configuration
     * change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys written here are the ones onCreate reads back. GettingTrackInfo is written only
     * while a fetch is pending, and onCreate treats its presence as a pending fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the value from the last showing is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * If write access was granted on the settings screen, the flow continues with the storage
     * permission step for the remembered sound type and track. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1, 2 and 3 are the sound types chosen in the context menu, passed through
     * requestPermissions. A grant sets the sound for pendingTrackIndex, a denial does nothing, and
     * in every case the pending state is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * backgroundColor -1 means no toolbar background color, so the controls bar keeps its own.
     * controlColor is passed on to updateControlColors, where -1 again means use theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        updateControlColors(controlColor);
    }
    
    /**
     * Managed dialogs are created once per id and reused; removeDialog(3) discards the progress
     * dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen a dialog the user closed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            
            case 3: // getting track info
                // Indeterminate because a metadata fetch reports no progress; cancelling it is the
                // only way out other than the fetch finishing.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch is running; it cancels the fetch, forgets the
                        // pending item and discards the dialog so it is rebuilt next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                
                return progressDialog;
            
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Runs on every showDialog. For the info dialog (id 2) it copies the saved strings into the
     * views; for the progress dialog (id 3) it starts the metadata fetch, so showing that dialog
     * is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        
        switch (id) {
            case 2: // track info
                // Nothing is filled when the dialog is shown without showingTrackInfo set or
                // before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    String trackInfo = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(trackInfo);
                }
                
                // Artist, album, year, stream status and description each follow one pattern:
                // heading, divider line and text are shown together when the string is non-empty
                // and hidden together otherwise.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; ScrollView limits scrollTo to the content height, so an
                        // earlier scroll could land short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                
                return;
            
            case 3: // getting track info
                // pendingTrackItem comes from the context menu's track info choice, or from the
                // bundle after recreation.
                if (pendingTrackItem != null) {
                    final AudioItem currentItem = pendingTrackItem;
                    
                    // Live streams are queried over the network with MetadataFetchTask, unless the
                    // URI is the one that last failed; then the dialog opens at once with no
                    // stream section.
                    if (currentItem.type.isLiveStream()) {
                        boolean reload = differsFromLastBadHtml(currentItem.uri);
                        
                        if (reload) {
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                // Only codes -1 and -3 mark the URL as bad. For other codes, and
                                // for cancellation, nothing here closes the progress dialog or
                                // reports the failure.
                                @Override
                                public void onError(String uri, int code) {
                                    // A server error (-1) or a page without a status line (-3)
                                    // is kept, so that URL is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = uri;
                                    }
                                }
                                
                                // A result, empty or not, goes through showTrackInfo, which
                                // removes the progress dialog and opens the info dialog.
                                @Override
                                public void onResult(final ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(currentItem, shoutcastInfo);
                                }
                            };
                            
                            // Stored before execute so that cancelling the progress dialog can
                            // stop this fetch.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(currentItem.uri);
                        } else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Local tracks use AssetInfoTask or FileInfoTask with this callback. A
                        // null TrackInfo reports an error; any other result opens the dialog from
                        // the item's own title and description, without a stream section.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (info == null) {
                                    notFoundCallback();
                                } else {
                                    infoItemCallback(ShoutcastInfo.empty());
                                }
                            }
                            
                            // Clears the fetch state, then posts the dialog removal and the error
                            // toast to the handler so that work runs on the handler's thread.
                            public void notFoundCallback() {
                                metadataTask = null;
                                pendingTrackItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio529795.this, R.string.error_getting_track_metadata, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            
                            public void infoItemCallback(final ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(currentItem, shoutcastInfo);
                            }
                        };
                        
                        // Assets are opened by path under the playlist folder. Example: folder
                        // "Audio529795/playlist_970224_810505_529795" and URI "a.mp3" give
                        // "Audio529795/playlist_970224_810505_529795/a.mp3".
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask;
                            metadataTask = assetInfoTask = new AssetInfoTask(listener);
                            
                            try {
                                String assetPath = currentItem.uri;
                                // Without a playlist, the same folder constant as in onCreate is
                                // used; an empty folder leaves the URI as the whole asset path.
                                String folder = (playlist != null) ? playlist.folder : "Audio529795/playlist_970224_810505_529795";
                                
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                
                                // AssetManager.openFd throws an IOException when the asset is
                                // missing or stored compressed; both end in the catch below.
                                AssetFileDescriptor asset = getAssets().openFd(assetPath);
                                assetInfoTask.execute(asset);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio529795.this, R.string.error_getting_track_metadata, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            
                        } else {
                            // Anything neither a live stream nor an asset is treated as a file
                            // path and passed to FileInfoTask as is.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            metadataTask = fileInfoTask;
                            fileInfoTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example when the progress dialog is shown without
                    // a preceding track info choice, it is closed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio529795.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                
                return;
        }
    }
    
    /**
     * The share action is kept only when shareMenuVisible is set, and the refresh action only when
     * refreshPending is set. Its MenuItem is remembered so the spinner can be driven later, and a
     * spinner request made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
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
        
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                updateProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Items that set handled consume the event. Any other item, including the two shuffle choices,
     * is also passed to the superclass, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        
        switch (id) {
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus a remote URI;
                // else a description of the local current track; else a generic listening-to
                // message naming the app.
                String trackInfoText = "";
                
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    
                    // The no_track placeholder is never quoted as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfoText = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText += " ";
                        }
                        
                        trackInfoText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfoText = describeTrack(playlist.getCurrentItem());
                }
                
                String shareMessage = (trackInfoText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : trackInfoText;
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            // Repeat choices do nothing without a playlist; with one, setRepeatMode updates the
            // service, the playlist, the indicator and the preferences.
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
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            
            // This choice always answers with the no-current-track toast; nothing scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            // The list position is saved before the playlist is rebuilt, so setupRecycler can
            // return to the same row once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            
            // Stop goes through a service intent rather than a direct call, using the action
            // string the service provides.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                
                handled = true;
                break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes, read from
     * preferences, each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark either Shuffle Mode On or Off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = shuffleMenu.findItem(itemId);
                
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        
        // Mark either Repeat Mode Off, Single or All.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode leave the repeat-off entry checked.
                int itemId = R.id.repeat_mode_off;
                
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        break;
                }
                
                MenuItem mi = repeatMenu.findItem(itemId);
                
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * A negative position, as the adapter gives for a row no longer bound, is ignored.
     */
    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        
        playTrackAt(itemPosition);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id is the action code read by onContextItemSelected and its item id is
     * the row position. Track info (6) is offered only for an existing item, ringtone (1) only
     * with a phone radio, and 2, 3 and 4 only when their flags allow.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }
        
        AudioItem selectedItem = playlist.getItem(itemPosition);
        
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationAllowed) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * The item id carries the playlist position; -1 is not a row and goes to the superclass. The
     * group id picks the action, and an unknown group also goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        
        // Set when the selection started playback or a download with playback.
        boolean doneElsewhere = false;
        
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemPosition);
                    
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // onPrepareDialog for the progress dialog (id 3) reads pendingTrackItem,
                        // so it must be set before showDialog(3).
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                
                break;
            
            // Setting a sound has two gates: write-settings access first, then the storage
            // permission in saveWithStoragePermission. Codes 1 to 3 stay attached to the request
            // through both steps.
            case 1: // save as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                
                break;
            
            case 2: // save as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                
                break;
            
            case 3: // save as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                
                break;
            
            case 4: // share
                // The share text comes from describeTrack for the chosen row; a missing item or
                // playlist gives an error toast and no share.
                if (shareAllowed) {
                    Intent shareIntent;
                    
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemPosition);
                        if (item1 != null) {
                            String currentStatus = describeTrack(item1);
                            
                            String statusText_ = (currentStatus.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : currentStatus;
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusText_);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                
                break;
            
            // Builds a PLAY intent for AudioService holding the track index, playlist id, manager
            // prefix, title and a pending load intent, wraps it in a PendingIntent, and gives it
            // to the cache service to fire when its streamed download starts.
            case 11: { // play while streaming into the cache
                if (playlist == null) {
                    break;
                }
                
                AudioItem audioItem = playlist.getItem(itemPosition);
                
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                
                // Each PendingIntent gets its own id from NotificationIdGenerator. PendingIntent.getService
                // returns an existing intent for an equal intent and request code, so equal ids
                // would share one.
                int requestCode = NotificationIdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                // PLAYER_TYPE 0 is the same value onStart and onClick send with their service
                // intents.
                Intent audioIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this, AudioService.class);
                audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", itemPosition);
                audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                
                if (currentPlaylist != null) {
                    audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                
                // The manager prefix and the pending load intent let AudioService reload this
                // playlist from its saved file.
                audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio529795_PlaylistManager.getActionPrefix());
                
                if (title != null && !title.isEmpty()) {
                    audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", title);
                }
                
                // The load intent gets its own fresh request code, so it is not merged with the
                // play PendingIntent created next.
                Intent loadIntent = Audio529795_PlaylistManager.createLoadIntent(this, "Audio529795_playlist.json");
                audioIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                
                // When bound, the cache service is called directly; otherwise the same request is
                // sent as a DOWNLOAD intent carrying the URI, the auto play flag and the
                // PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    doneElsewhere = true;
                    break;
                }
                
                Intent cacheIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(cacheIntent);
                doneElsewhere = true;
                break;
            }
            
            // Queues a plain download with auto play off; live streams and non-downloadable items
            // are skipped, as in the play-while-caching case.
            case 12: { // download track
                if (playlist == null) {
                    break;
                }
                
                AudioItem audioItem = playlist.getItem(itemPosition);
                
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);
                    break;
                }
                
                Intent cacheIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                startService(cacheIntent);
                break;
            }
            
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemPosition);
                    
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                
                break;
            
            // Both groups play the chosen row through playTrackAt and count as started playback.
            case 14:
            case 15: // play
                playTrackAt(itemPosition);
                doneElsewhere = true;
                break;
            
            // Acts only on the row the service is currently playing from this playlist. Resetting
            // resumePosition and turning auto resume off before pausing keeps the service from
            // resuming by itself.
            case 16: // pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                
                break;
            
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                
                break;
            
            // For the track playing now, the service seeks to 0 and the cached progress is zeroed
            // as well; for any other track only the cache record is reset, which needs the bound
            // cache service. Rows are redrawn only when something was reset.
            case 18: { // reset progress
                if (audioService == null || playlist == null) {
                    break;
                }
                
                boolean progressReset = false;
                
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemPosition), 0);
                    }
                    
                    progressReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getItemUri(itemPosition), 0);
                    progressReset = true;
                }
                
                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                
                break;
            }
            
            // Deletes the cached copy directly through the bound service, or otherwise through a
            // DELETE intent to AudioCacheService.
            case 19: { // remove cached file
                if (playlist == null) {
                    break;
                }
                
                AudioItem playlistItem = playlist.getItem(itemPosition);
                
                if (playlistItem == null) {
                    break;
                }
                
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(playlistItem.uri);
                    break;
                }
                
                Intent cacheIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", playlistItem.uri);
                startService(cacheIntent);
                break;
            }
            
            default:
                return super.onContextItemSelected(item);
        }
        
        if (doneElsewhere) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        
        // Every handled group returns true, even when its checks left it with nothing to do.
        return true;
    }
    
    /**
     * Builds share text. With a title, any of artist, album and year follow in parentheses,
     * comma-separated in that order, for example "Song (A, B)" for artist A and album B; a remote
     * track then gets a space and its URI. Without a title the URI stands alone. The result is
     * always wrapped in the listening_to string, with an empty value for a null track.
     */
    private String describeTrack(AudioItem track) {
        String trackTitle = "";
        
        if (track != null) {
            trackTitle = track.title;
            
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                // The parentheses appear only if at least one of artist, album or year is present,
                // so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    
                    if (haveArtist) {
                        trackTitle += artist;
                        
                        if (haveAlbum) {
                            trackTitle += ", ";
                            trackTitle += album;
                        }
                        
                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        
                        if (haveYear) {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    
                    trackTitle += ")";
                }
                
                // Only remote tracks add their URI, since a local path is of no use to a share
                // recipient.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    
                    trackTitle += track.uri;
                }
            } else {
                trackTitle = track.uri;
                
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        
        trackTitle = getString(R.string.listening_to, trackTitle);
        
        return trackTitle;
    }
    
    /**
     * Play hands the service this playlist and starts at the playlist's current index, or 0
     * without a playlist. Prev and next move the service when it plays this playlist, otherwise
     * only the local cursor. Shuffle toggles between two modes and repeat cycles through three,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves tracks; otherwise only
                // the local cursor moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio529795.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio529795.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                int modeMessageResId;
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    modeMessageResId = R.string.audio_shuffle_is_on;
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    modeMessageResId = R.string.audio_shuffle_is_off;
                }
                
                setShuffleMode(newMode, getString(modeMessageResId));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newMode;
                int modeMessageResId;
                
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unlisted mode
                // returns without any change or toast.
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        modeMessageResId = R.string.repeating_current_song;
                        break;
                    
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        modeMessageResId = R.string.repeating_all_songs;
                        break;
                    
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        modeMessageResId = R.string.repeat_is_off;
                        break;
                    
                    default:
                        return;
                }
                
                setRepeatMode(newMode, getString(modeMessageResId));
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Gives the localized name used in the storage and live-stream error toasts; any type other
     * than ringtone, notification or alarm throws IllegalArgumentException.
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
    
    /**
     * Switching shuffle on reorders the local playlist. The service's copy is set to the same mode
     * and reshuffled only when its order differs from the local list, so a service holding the
     * same order is left as it is. The mode is then saved and the indicator updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist currentPlaylist = (audioService == null) ? null : audioService.getPlaylist();
        
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value at once; the
                // stored text is the enum name, which getShuffleMode parses back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The service is updated first so that the track playing now follows the new mode, then the
     * local playlist, the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Records the request, then, without storage permission, asks for it, with an explanation
     * dialog first if Android advises one. The request code doubles as the permission request
     * code, so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type. With the
     * permission already granted, the sound is set at once and the pending state is cleared.
     */
    private void saveWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio529795.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the same code set at the start
                                        // of this method, and onRequestPermissionsResult reads it
                                        // back from the result.
                                        ActivityCompat.requestPermissions(Audio529795.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    
                                    default:
                                        // Declining the explanation drops the request, so no stale
                                        // code or position remains.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        
        switch (requestCode) {
            case 1:
                startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSound(position, RingtoneManager.TYPE_ALARM);
                break;
            
            default:
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Remembers the request, then after confirmation opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Declining or cancelling
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                                startActivityForResult(intent, 50);
                                return;
                            
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * One listener serves both buttons; it tells them apart by the which argument, and only
     * BUTTON_POSITIVE proceeds.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio529795.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Stored preferences win, defaulting to SEQUENTIAL when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks below are reached only when getPrefs returns null.
     * Enum.valueOf throws IllegalArgumentException for an unrecognised stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Same pattern as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Reuses one Toast, so quick repeated mode toggles replace the message instead of queuing
     * several toasts.
     */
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
     * Modes live in this named preferences file; the list position and playback state use the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Hands a template playlist, with folder, modes and id, to the manager through its static
     * current-playlist slot, then starts EXPAND with the four resource array ids and the file
     * name. setCurrentPlaylist must come before startService so the service finds the template.
     * Because SAVE_AFTER_EXPANDING is set, the result is also written to the file, and
     * PLAYLIST_EXPANDED later replaces the list here.
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist.
        Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529795_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio529795.this);
        
        playlistExpander.folder = "Audio529795/playlist_970224_810505_529795";
        playlistExpander.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        
        Audio529795_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        
        // Include the string array resources.
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529795_track_files);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529795_track_titles);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529795_track_descriptions);
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529795_track_types);
        
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529795_playlist.json");
        serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        updateProgressIndicator();
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.action.LOAD", null, Audio529795.this, Audio529795_PlaylistManager.class);
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529795_playlist.json");
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }
    
    /**
     * The playlist goes to the manager through the same static slot as in expandPlaylist, so it
     * must be set before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        // Start the service to save the playlist.
        Intent saveIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.action.SAVE", null, Audio529795.this, Audio529795_PlaylistManager.class);
        saveIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", "Audio529795_playlist.json");
        Audio529795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Attaches the adapter on first use and afterwards swaps in the new playlist, scrolls to the
     * row saved by savePlaybackState, then applies any pending auto play once both the playlist
     * and the service are available.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        
        // Creating a new adapter each time would lose the current rows, so later calls only update
        // the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio529795.this, Audio529795.this, playlist, R.layout.audio_list_row_audio529795));
        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
            
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        // listIndex defaults to 0, the first row, when nothing has been saved yet.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the requested track, or the first track, if auto play is pending.
        if (playlist != null && audioService != null) {
            // An explicit track index wins over the general auto play flag. Both are cleared once
            // considered, even when playback was not started, so a later playlist reload cannot
            // replay them.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // && binds tighter than ||. The track plays when the service is stopped, or when it
                // is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Sets the local cursor, takes the row's item from the adapter, then gives the service this
     * playlist and sends a PLAY intent for that index. If the service is not bound yet, the play
     * intent is also used to bind; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track;
        // The track is looked up through the adapter, so the position must refer to adapter rows;
        // a null adapter or item means nothing is played.
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        track = (recyclerAdapter != null) ? (AudioItem) recyclerAdapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Auto resume is turned off so the new track starts from the beginning rather than a
            // remembered position.
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes refreshControls take the new track's title from
            // the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }
    
    /**
     * Installs a reloaded or re-expanded playlist in the service while keeping its place. Callers
     * have already stored newPlaylist in the playlist field, so the instance check asks whether
     * the service holds it already; if not, a different playlist id leaves the service untouched.
     * The service's playback state is copied across before the swap.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.validate();

                if (!oldPlaylist.isSameInstance((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    // Example: the old list's current index is 3 but the service is now on another
                    // item, so the new list is searched for the service's item, first by item and
                    // then by URI.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                // Try to match the current track by URL.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // resumePosition is reset so the swap itself does not move the playing position.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceReference; a null result leaves audioService
        // null, which refreshControls and the checks below allow for. The playlist is then
        // reconciled with the service's and pending auto play is applied.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();

            // A service paused on this playlist starts the blinking elapsed time right away.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist previousPlaylist = audioService.getPlaylist();

                    // An empty service receives this playlist; when the service already holds the
                    // same playlist, its copy is adopted here so the rows show its cursor and
                    // state.
                    if (previousPlaylist == null || previousPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(previousPlaylist)) {
                            // Use the latest copy of the playlist.

                            playlist = previousPlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());

                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(previousPlaylist);
                            }
                        }
                    }

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto play is allowed when the service is stopped, or paused on a different
                    // playlist. Example: paused on this same playlist gives false, so the user's
                    // paused track is not replaced.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;

                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn here because the service may now supply mode information and
            // the colors may have been reset meanwhile.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at the shared cache file, and the
        // per-screen file is merged into it and removed.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio529795_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // Toggles the current time display to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible; stopBlinking leaves
            // it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Started when the service is paused on this playlist, from onServiceConnected, the Paused
     * broadcast and a playlist reload.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the cached time view, which is also the view the timer toggles, and forces it visible
     * so a stop in mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and elapsed time and reschedules itself every 1000 ms while the service
     * is playing. The chain ends when playback stops or when onStop clears progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        // A position of -1 means no position is known; SeekBar clamps the progress
                        // to its minimum and the time shows "0:00".
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the service plays this playlist, the seek bar is enabled and filled from the loaded
     * track, the updater is started if playing, and user seeks are forwarded. Otherwise everything
     * is zeroed, the play button is shown and the title shows the no_track text.
     */
    private void refreshControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The seek bar's range is the track duration as reported by the service, so
                    // progress and seeks use the same units as getCurrentPosition.
                    progressBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached or the
                    // current text is empty or the placeholder, so a status or error text already
                    // shown is kept.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String timeString;

                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        timeString = TimeFormat.format(seekPosition);
                    } else {
                        progressBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only while it plays this
                        // playlist, but the time label follows the thumb either way.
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
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                // The rows are redrawn so they no longer show a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The text is also stored in statusText, which is saved in the instance state and compared
     * against the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs == null) {
                return;
            }
            
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. LOADED and EXPANDED both adopt the new list,
     * carry the service's place into it, rebind the adapter and redraw the indicators; NOT_LOADED
     * falls back to expanding; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service with no playlist also counts as having the same one.
                boolean serviceHasSamePlaylist = (audioService != null &&
                                                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio529795_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded file carried, so the user's
                    // latest shuffle and repeat choices persist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupRecycler();

                    updateModeIndicators();

                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    if (serviceHasSamePlaylist) {
                        // The service plays the same playlist; hand it the current copy.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources; its
                // PLAYLIST_EXPANDED broadcast lands in the branch below.
                expandPlaylist();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without a save here, since expandPlaylist asked
                // the manager to save after expanding; the spinner stops in any case.
                boolean serviceHasSamePlaylist = (audioService != null &&
                                                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio529795_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupRecycler();

                    updateModeIndicators();

                    if (serviceHasSamePlaylist) {
                        // The service plays the same playlist; hand it the current copy.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                
                if (status != null) {
                    // The status text must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_EXPANDING:
                            // Error condition ends the progress animation.
                            stopRefreshAnimation();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to service broadcasts only while the service is playing this activity's playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);

                // The state extra is parsed as an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button appears at once and the progress restarts
                    // at 0, before any audio is heard.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshControls();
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

                // Every state change redraws the rows so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the placeholder. When the service is stopped and a real
                // title is already shown, a non-empty text is blanked, so a stopped player shows
                // no track name.
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                // A service error is shown in place of the track title; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set; nothing to update.
            } else if ("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed; nothing to update.
            }
        }
    }
    
    /**
     * Reconciles the cache service's records with files on disk and with what the service is
     * playing, on a background thread; a true result makes onPostExecute redraw the rows. It reads
     * the playlist and services through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio529795 activity;
        
        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            boolean hasChanges = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, fileExists below is always false, so every item marked
                // available is flagged as unavailable.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row matches as the current track.
                    AudioItem currentTrack = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    
                    // Checked before every item, so a cancel from onStop stops the loop between
                    // items.
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentTrack);
                            
                            // URLs the cache isn't tracking were never downloaded.
                            if (activity.audioCacheService.isTracked(url)) {
                                // isTracked was checked just before, so getItem is called only for
                                // URLs the cache knows.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                
                                // Example: an item marked available whose cached file has since
                                // been deleted is set unavailable, and the rows get redrawn.
                                if (cacheItem.available) {
                                    // Clear the available flag if the file is gone.
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // Items marked as downloaded must really have a file.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A DOWNLOADED record with its file present is marked
                                        // available again; without the file it drops back to NONE.
                                        boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                        
                                        if (fileExists) {
                                            activity.audioCacheService.setAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        
                                        hasChanges = true;
                                    }
                                }
                                
                                CacheItem.CacheState status = cacheItem.state;
                                
                                // With auto download on, QUEUED items are queued again. In every
                                // other case an item marked PLAYING or STREAMING that is not the
                                // service's current track becomes STOPPED.
                                if (!autoDownload || status != CacheItem.CacheState.QUEUED) {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        // Items that are no longer playing get marked as stopped.
                                        if (!playlistsMatch || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            hasChanges = true;
                                        }
                                    }
                                } else {
                                    // Renew queued downloads.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                            }
                            
                            // The service's current track gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (playlistsMatch && isCurrentTrack) {
                                // This audioItem is the one
                                // that is currently being played by the service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    final int n = activity.playlist.size();
                    
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            
                            // URLs the cache isn't tracking were never downloaded.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                
                                if (cacheItem.available) {
                                    // Clear the available flag if the file is gone.
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // Items marked as downloaded must really have a file.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                        
                                        if (fileExists) {
                                            activity.audioCacheService.setAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            
            // The result is boxed because the task's generic result type is Object.
            return new Boolean(hasChanges);
        }
        
        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean bool = (Boolean) paramObject;
            
            // A cancelled task or a run with no changes leaves the list alone.
            if (!isCancelled() && bool) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
}
