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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio529774 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static String getEventName() {
        return new StringBuilder().append("Audio").toString().toLowerCase() + "_event";
    }

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask metadataLoader;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ServiceHandle cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callback. If the service already holds this same playlist, the activity takes over
     * the service's instance, so both work on one object with one current index and one shuffle
     * order. If the service has no list or an empty one, the activity's list is handed to it
     * instead. Pending auto-play runs only here, once the service is known.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio529774.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio529774.this.serviceBound = true;
            Audio529774.this.refreshControls();
            // Paused playback of this list is shown by blinking the current-time label.
            if ((Audio529774.this.audioService != null) && Audio529774.this.isPlayingCurrentPlaylist()
                    && (Audio529774.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                Audio529774.this.startBlinking();
            }
            if ((Audio529774.this.playlist != null) && (Audio529774.this.audioService != null)) {
                Playlist servicePlaylist = Audio529774.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // A different non-empty list in the service is left alone, so opening this
                    // screen never replaces what another playlist is playing.
                    if (Audio529774.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on this.playlist and the service share one instance, so index
                        // changes made by the service show up in the adapter.
                        Audio529774.this.playlist = servicePlaylist;
                        // The resume position is reset and auto-resume is switched off whenever the
                        // service gets or keeps a list from this screen.
                        Audio529774.this.audioService.resumePosition = 0;
                        Audio529774.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio529774.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio529774.this.audioService.setPlaylist(Audio529774.this.playlist);
                    Audio529774.this.audioService.resumePosition = 0;
                    Audio529774.this.audioService.setAutoResume(false);
                }
                // An explicit track index from the launching intent wins over the generic
                // auto-play of track 0. Both markers are cleared so a later reconnect does not
                // start playback again.
                // Auto-play runs only when the service is stopped, or is paused on another list.
                boolean canAutoPlay = Audio529774.this.audioService.isStopped()
                        || (Audio529774.this.audioService.isPaused()
                        && !Audio529774.this.playlist.isSamePlaylist(servicePlaylist));
                if (Audio529774.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Audio529774.this.playTrack(Audio529774.this.autoPlayTrackIndex);
                    }
                    Audio529774.this.autoPlayTrackIndex = -1;
                    Audio529774.this.pendingAutoPlay = false;
                } else if (Audio529774.this.pendingAutoPlay) {
                    if (canAutoPlay) {
                        Audio529774.this.playTrack(0);
                    }
                    Audio529774.this.pendingAutoPlay = false;
                }
            }
            Audio529774.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio529774.this.serviceBound = false;
        }
    };

    /**
     * Cache service binding. The shared cache index and this playlist's cache file are named here,
     * before any cache call from this screen.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio529774.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio529774.this.cacheBound = true;
            Audio529774.this.audioCacheService.selectCache("audio_cache.dat");
            Audio529774.this.audioCacheService.mergeAndDelete("Audio529774_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache tracker belongs to the bound cache service and is dropped with it.
            Audio529774.this.cacheBound = false;
            Audio529774.this.cacheTracker = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio529774.this.currentTimeView != null) {
                if (Audio529774.this.blinkOn) {
                    Audio529774.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio529774.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio529774.this.blinkOn = !Audio529774.this.blinkOn;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue. It schedules itself again every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop without removing callbacks.
     * refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio529774.this.audioService != null) {
                if (Audio529774.this.seekBar != null) {
                    int position = Audio529774.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio529774.this.seekBar.setProgress(position);
                        Audio529774.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio529774.this.seekBar.setProgress(position);
                        Audio529774.this.setCurrentTime("0:00");
                    }
                    if (Audio529774.this.audioService.isPlaying()) {
                        Audio529774.this.seekBar.postDelayed(Audio529774.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title "T" with album "A" and artist "B" gives "T (A,
     * B)". A title with only year "Y" gives "T (Y)". A shareable URI is appended after a space.
     * Without a title the URI alone is used. With neither, an empty string is formatted into
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    String attributes = "";
                    if (hasAlbum) {
                        attributes += album;
                        if (hasArtist) {
                            attributes += ", " + artist;
                        }
                        if (hasYear) {
                            attributes += ", " + year;
                        }
                    } else if (hasArtist) {
                        attributes += artist;
                        if (hasYear) {
                            attributes += ", " + year;
                        }
                    } else if (hasYear) {
                        attributes += year;
                    }
                    title += " (" +  attributes + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.jalmelin.kumpulansholawatterbaru.R.string.listening_to, text);
    }

    /**
     * Storage-permission step of the set-as-sound flow. Type codes are 1 for ringtone, 2 for
     * notification sound and 3 for alarm; the alarm case is passed on as ringtone type 4. The
     * pending type and index are kept only while a permission answer is outstanding, and are reset
     * to -1 on every other path.
     */
    private void requestSaveAudio(int type, int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            == 0) {
            switch (type) {
                case 1:
                    setRingtoneFromItem(index, 1);
                    break;
                case 2:
                    setRingtoneFromItem(index, 2);
                    break;
                case 3:
                    setRingtoneFromItem(index, 4);
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = getString(com.jalmelin.kumpulansholawatterbaru.R.string.file_save_permission_request);
            this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; only the
                    // positive button keeps the pending action.
                    switch (button) {
                        case -2: {
                            Audio529774.this.pendingRequestType = -1;
                            Audio529774.this.pendingTrackIndex = -1;
                            break;
                        }
                        case -1: {
                            // The request code is the pending type (1, 2 or 3), which
                            // onRequestPermissionsResult maps back to a ringtone type. The pending
                            // index is kept for that callback.
                            ActivityCompat.requestPermissions(Audio529774.this,
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"},
                                Audio529774.this.pendingRequestType);
                            break;
                        }
                        default: {
                            Audio529774.this.pendingRequestType = -1;
                            Audio529774.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio529774.this.pendingRequestType = -1;
                    Audio529774.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // Same rule as the dialog path: the type doubles as the permission request code.
            ActivityCompat.requestPermissions(this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"}
                , type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. expirationMillis is passed as
     * the maximum age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent msgIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.action.LOAD",
                null, this, Audio529774_PlaylistManager.class);
        msgIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529774_playlist.json");
        msgIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);
        this.startService(msgIntent);
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. Artist, album and year are always
     * cleared, so those sections stay hidden. With a non-empty result, the current song follows
     * the item title after a blank line, and the listener and bitrate lines make up the stream
     * section.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo i) {
        String shoutcastInfo;
        if ((i != null) && (i != ShoutcastInfo.empty())) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = i.getSongTitle().length() > 0 ? item.title + nl + nl + i.getSongTitle() : item.title;
            shoutcastInfo = getString(i.streamStatus != 0 ? com.jalmelin.kumpulansholawatterbaru.R.string.metadata_status_online
                : com.jalmelin.kumpulansholawatterbaru.R.string.metadata_status_offline) + nl;
            shoutcastInfo += getString(com.jalmelin.kumpulansholawatterbaru.R.string.metadata_current_listeners,
                    i.currentListeners, i.uniqueListeners) + nl;
            shoutcastInfo += getString(com.jalmelin.kumpulansholawatterbaru.R.string.metadata_peak_listeners,
                    i.peakListeners) + nl;
            shoutcastInfo += getString(com.jalmelin.kumpulansholawatterbaru.R.string.metadata_max_listeners,
                    i.maxListeners) + nl;
            shoutcastInfo += getString(com.jalmelin.kumpulansholawatterbaru.R.string.metadata_bitrate, i.bitrate);
        } else {
            shoutcastInfo = "";
            this.trackInfoTitle = item.title;
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * May be reached from a loader callback. The dialog work is posted to handler, which was
     * created with the activity and so runs on its thread. Dialog 3 (progress) is removed before
     * dialog 2 (track info) is shown, and the scroll offset starts at the top.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo i) {
        this.metadataLoader = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio529774.this.removeDialog(3);
                    Audio529774.this.showTrackInfo(item, i);
                    Audio529774.this.trackInfoScrollY = 0;
                    Audio529774.this.showingTrackInfo = true;
                    Audio529774.this.showDialog(2);
                    Audio529774.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint. Every other mode
     * resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, updates the button, and
     * stores the enum name under PLAYLIST_MODE. getSavedShuffleMode reads it back with valueOf, so
     * only enum names may be stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        // When the service shares this list (taken over in onServiceConnected), it was already
        // reordered above. hasSameOrder then holds, and the list is not shuffled a second time, so
        // both orders stay equal.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle;
                if (this.playlist != null) {
                    shouldShuffle = !svcPlaylist.hasSameOrder(this.playlist);
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint; OFF
     * and any other value use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(
                            com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, com.jalmelin.kumpulansholawatterbaru.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The mode is stored under REPEAT_MODE as the enum name; getSavedRepeatMode depends on that
     * through valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Pause is shown only while the service is playing this activity's playlist. Otherwise play is
     * shown, even when another list is playing.
     */
    private void updatePlayPauseButtons(boolean mediaEnabled) {
        mediaEnabled = mediaEnabled && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.play);
        }
        if (this.playButton != null) {
            if (mediaEnabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (mediaEnabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty, so callers treat
     * such entries as having no file.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Compares with the last value a metadata load reported as bad. Null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Used when the app may not modify system settings. The positive button opens the system page
     * for this package with request code 50. onActivityResult checks the right again, because that
     * page gives no result to rely on.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        String message = getString(com.jalmelin.kumpulansholawatterbaru.R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case -2: {
                        Audio529774.this.pendingRequestType = -1;
                        Audio529774.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalmelin.kumpulansholawatterbaru"));
                        Audio529774.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio529774.this.pendingRequestType = -1;
                        Audio529774.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio529774.this.pendingRequestType = -1;
                Audio529774.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no list in the service, the new list is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.validate();
                // A service list that matches this.playlist keeps its position. Otherwise it must
                // be the same playlist, or the service keeps what it has.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while it still points at the item being
                    // played. Otherwise that item is looked up in the new list, first as an item,
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so the rows can show it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant the right with the
     * install, so those report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 means none was given. The active tint then comes from the toolbar theme's
     * text colour, or keeps its previous value when there is no theme. The inactive tint is a
     * dimmed variant from the same theme, or equals the active tint without one. Transport buttons
     * and labels get the active tint, the two mode indicators the inactive one.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeId(this, com.jalmelin.kumpulansholawatterbaru.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.activeTint = themeColor;
            }
        } else {
            this.activeTint = themeColor;
        }
        this.inactiveTint = this.activeTint;
        int toolbarThemeId = ThemeUtils.resolveThemeId(this, com.jalmelin.kumpulansholawatterbaru.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                    this.activeTint);
        }
        ImageView imageView = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        TextView textView2 = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeTint);
        }
        ImageView imageView3 = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeTint);
        }
    }

    /**
     * type is a ringtone type: 1 ringtone, 2 notification sound, 4 alarm. The checks run in order:
     * storage mounted, a playlist present, a valid item, not a live stream, and for type 1 a phone
     * radio. Each failed check shows its own toast. SetRingtoneService does the work, given the
     * item and the playlist folder.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem wantedItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    wantedItem = this.playlist.getItem(itemIndex);
                }
                if (wantedItem != null) {
                    if (!wantedItem.type.isLiveStream()) {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on devices without it.
                        if (this.hasPhoneRadio() || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_ITEM",
                                wantedItem);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this,
                                com.jalmelin.kumpulansholawatterbaru.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(
                            com.jalmelin.kumpulansholawatterbaru.R.string.unable_to_set_live_stream, this.getTypeLabel(type)
                        ), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this, this.getString(
                com.jalmelin.kumpulansholawatterbaru.R.string.unable_to_set_no_external_storage,
                    this.getTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes index current locally and asks the service to play it. Nothing is sent when the
     * adapter has no item for the index or no service is connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshControls replace the title with the
                // service's now-playing text.
                this.trackTitleView = null;
                if (this.serviceBound) {
                    this.refreshControls();
                } else {
                    this.bindRequested = true;
                    // When not yet bound, the play intent itself is used to bind, and
                    // onServiceConnected then refreshes the controls.
                    this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Valid types are 1, 2 and 4. A type of 3 or any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int msgId;
        switch (type) {
            case 1:
                msgId = com.jalmelin.kumpulansholawatterbaru.R.string.ringtone;
                break;
            case 2:
                msgId = com.jalmelin.kumpulansholawatterbaru.R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                msgId = com.jalmelin.kumpulansholawatterbaru.R.string.alarm_sound;
                break;
        }
        return getString(msgId);
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The expander's
     * playlist, with the saved modes, is registered with the manager before the service starts.
     * The result arrives as PLAYLIST_EXPANDED and is then written to the JSON file. The refresh
     * spinner runs until that broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio529774_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio529774/playlist_970224_810505_529774";
        pe.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
        pe.shuffleMode = this.getSavedShuffleMode();
        pe.repeatMode = this.getSavedRepeatMode();
        pe.id = this.getClass().getName();
        Playlist expandedPlaylist = pe.build();
        Audio529774_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
                com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_files);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
                com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_titles);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_descriptions);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_types);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529774_playlist.json");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current list. It then restores
     * the scroll position stored by savePosition.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                com.jalmelin.kumpulansholawatterbaru.R.layout.audio_list_row_audio529774));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(viewIndex);
            }
        }
        // Auto-play runs only when the service is stopped, or is paused on another list; a paused
        // track of this same list stays paused. The pending markers are used up once both the list
        // and the service exist.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean fromService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !fromService)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean fromService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !fromService)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * The mode preferences live in this named file. List position and player state use
     * getPreferences, which is kept per activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.AudioActivity", 0);
    }

    /**
     * Falls back to OFF when nothing is stored. A stored string that is not a RepeatMode name
     * makes valueOf throw. The later fallbacks are reached only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row. NO_POSITION (-1, as with an empty list) is stored as 0,
     * so scrollToPosition later gets a valid index. Player state and current track are written
     * only when a playlist exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen. Most controls act on the
     * service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = ((this.audioService != null) && (this.playlist != null));
        if (result) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            result = this.playlist.isSamePlaylist(svcPlaylist);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before onCreateOptionsMenu the refresh item does not exist yet. The request is kept in
     * startProgressWhenReady and carried out there.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call, because onStop drops the reference. When the service
     * plays this list, the bar takes the duration as its maximum plus the current position.
     * Otherwise the bar is disabled and the labels and title reset.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.seekbar);
        if (this.seekBar != null) {
            boolean seekEnabled = (this.audioService != null) && this.isPlayingCurrentPlaylist();
            if (seekEnabled) {
                this.seekBar.setEnabled(true);
                boolean hasMedia = this.audioService.isTrackLoaded();
                if (hasMedia) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is unset or shows no_track, so a title
                    // set by a broadcast is not overwritten.
                    if ((this.trackTitleView == null) || (this.statusText == null) ||
                        this.statusText.equals(this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        this.setTrackTitle(title);
                    }
                    String time;
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        time = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    this.setTotalTime(time);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second progress loop, which ends by itself when
                        // playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this list's playback. The label
                        // follows the thumb either way.
                        if (fromUser && (Audio529774.this.audioService != null)) {
                            if (Audio529774.this.isPlayingCurrentPlaylist()) {
                                Audio529774.this.audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            Audio529774.this.setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean mediaPlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(mediaPlaying);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot before starting the service.
     * The outcome comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.action.SAVE",
                null, this, Audio529774_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                "Audio529774_playlist.json");
        Audio529774_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Makes the label visible again so it never stays hidden mid-blink. Does nothing until the
     * label has been looked up.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index and the group id the action; onContextItemSelected
     * decodes both. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && this.hasPhoneRadio()) {
                menu.add(1, index, 0, com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, 0,
                        com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, index, 0, com.jalmelin.kumpulansholawatterbaru.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
        return this.getResources().getStringArray(com.jalmelin.kumpulansholawatterbaru.R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.Audio529774_activity_title);
    }

    /**
     * 50 is the request code from requestWriteSettings. With the right granted and an action
     * pending, the flow goes on to the storage permission. Otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
                        this.requestSaveAudio(this.pendingRequestType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.prev) {
                // When the service plays another list, prev and next only move this list's cursor
                // and redraw the rows.
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on.
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.audio_shuffle_is_on);
                    this.setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.audio_shuffle_is_off);
                    this.setShuffleMode(shuffleMode, message);
                }
            } else if (viewId == com.jalmelin.kumpulansholawatterbaru.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, announcing each new mode.
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.repeating_current_song);
                        this.setRepeatMode(mode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.repeating_all_songs);
                        this.setRepeatMode(mode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String message = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.repeat_is_off);
                        this.setRepeatMode(mode, message);
                    }
                }
            }
        }
    }

    /**
     * Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share, 11 download
     * then play, 12 queue download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
     * rewind to 0, 19 delete cached file. The item id is the track index; -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        // Opening dialog 3 starts the metadata load for pendingTrackItem in
                        // onPrepareDialog.
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (this.canSetRingtone) {
                    // The write-settings right is checked first; the storage permission follows in
                    // requestSaveAudio.
                    if (this.canWriteSettings()) {
                        this.requestSaveAudio(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestSaveAudio(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestSaveAudio(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                return true;
            }
            case 4: {
                if (this.canShare) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = this.buildNowPlayingText(audioItem);
                            String text;
                            if (nowPlayingText.length() == 0) {
                                text = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.listening_to,
                                    AppInfo.getAppName(this, this.appNameResId));
                            } else {
                                text = nowPlayingText;
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                com.jalmelin.kumpulansholawatterbaru.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        // The auto-play intent gets its own PendingIntent request code, separate
                        // from the load intent's.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist autoPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        intent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TRACK_INDEX", index);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null) {
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_ID",
                                autoPlaylist.id);
                        }
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio529774_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Audio529774_PlaylistManager.newLoadIntent(this, "Audio529774_playlist.json");
                        // Each PendingIntent gets a fresh request code from
                        // NotificationIdGenerator. Two PendingIntents whose intents differ only in
                        // extras, under the same code, resolve to the same one and keep the older
                        // extras.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                NotificationIdGenerator.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        // Without an auto-play intent no download is started.
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this,
                                com.jalmelin.kumpulansholawatterbaru.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request starts the service through an intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                        } else {
                            intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", true);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT",
                                autoPlayPendingIntent);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean isCurrent = false;
                    // Pause and stop apply only when the row is the current track of the list the
                    // service is playing.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(index);
                    }
                    if (isCurrent) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean isCurrent = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(index);
                    }
                    if (isCurrent) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 18: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean handled = false;
                    boolean isCurrent = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(index);
                    }
                    // The current track is also rewound in the player. Other tracks only get their
                    // stored position reset, which needs the bound cache service.
                    if (isCurrent) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(index), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getItemUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Broadcast receivers for this screen are registered through this local manager in
        // onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.jalmelin.kumpulansholawatterbaru.R.string.Audio529774_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.jalmelin.kumpulansholawatterbaru.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.recycler);
        // Row changes do not resize the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getDefaultStationId(this);
        }
        // True when a showing or loading track-info dialog is restored from the saved state.
        boolean restoringExpandingPlaylist = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including the spelling
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringExpandingPlaylist = this.showingTrackInfo || (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch. Recreation or a tap on the notification keeps
        // the current playback.
        this.pendingAutoPlay = (savedInstanceState == null) && !startedFromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        boolean expandingOrSaving = Audio529774_PlaylistManager.isLoading(this);
        if (!expandingOrSaving) {
            this.playlistExpandable = Playlist.isExpandable(this,
                com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_types, com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day. 0 is passed instead while track info
                // is being restored.
                long maxAgeMilliseconds = (!this.showingTrackInfo && !restoringExpandingPlaylist) ? 86400000 : 0;
                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that is not expandable is built directly from the resource arrays, with
                // the saved modes.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Audio529774/playlist_970224_810505_529774";
                Playlist.PlaylistExpander loaded = pe.fromResources(this, com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_files,
                    com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_titles,
                    com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_descriptions,
                    com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_types);
                loaded.expansionPolicy = Playlist.ExpansionPolicy.AUTOMATIC;
                loaded.shuffleMode = this.getSavedShuffleMode();
                loaded.repeatMode = this.getSavedRepeatMode();
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_types, com.jalmelin.kumpulansholawatterbaru.R.array.Audio529774_track_files);
                // Only on a fresh start is the expandable state read here; after recreation the
                // saved flags stand.
                this.needRefreshAction = this.playlistExpandable;
            }
            // The spinner resumes for an expansion that is still running.
            if (Audio529774_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the tints from the toolbar theme until a swatch colour arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it loads. Closing dialog 2
     * either way clears showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).
                    inflate(com.jalmelin.kumpulansholawatterbaru.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(com.jalmelin.kumpulansholawatterbaru.R.string.track_info_dialog_title).setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio529774.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio529774.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running loader, so its result
                // never opens dialog 2.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio529774.this.metadataLoader != null) {
                            Audio529774.this.metadataLoader.cancel(true);
                            Audio529774.this.metadataLoader = null;
                            Audio529774.this.pendingTrackItem = null;
                            Audio529774.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.jalmelin.kumpulansholawatterbaru.R.menu.audio_list_options_menu, menu);
        // The share action is kept only when showShareAction is set, and is then always shown in
        // the bar.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(com.jalmelin.kumpulansholawatterbaru.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.jalmelin.kumpulansholawatterbaru.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.jalmelin.kumpulansholawatterbaru.R.id.share);
        }
        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.jalmelin.kumpulansholawatterbaru.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.jalmelin.kumpulansholawatterbaru.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled so no result reaches the activity after it is destroyed. The service
     * reference is dropped along with the activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Only shows a toast.
            case com.jalmelin.kumpulansholawatterbaru.R.id.goto_current_track: {
                Toast.makeText(this, com.jalmelin.kumpulansholawatterbaru.R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.refresh: {
                // The position is saved first so refreshList can restore it once the expanded list
                // arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle items leave handled false, so the superclass also sees them.
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists.
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.share: {
                String text = "";
                // Prefers what the service plays; the no_track text is never shared. Otherwise the
                // playlist's current item is used, and the app name as last fallback.
                if ((this.audioService != null) && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track))) {
                        text = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.listening_to, title);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = this.playlist.getCurrentItem();
                    text = this.buildNowPlayingText(currentTrack);
                }
                if (text.length() == 0) {
                    text = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.listening_to,
                        AppInfo.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.jalmelin.kumpulansholawatterbaru.R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored whenever the screen leaves the foreground.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream, description) is shown only when its
                // text is non-empty. Heading, divider line and text change visibility together.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        if ((title == null) || (title.length() <= 0)) {
                            // An empty or missing title falls back to track_has_no_title.
                            title = this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View artistTitleView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleView != null) {
                            artistTitleView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumTitleView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleView != null) {
                            albumTitleView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearTitleView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleView != null) {
                            yearTitleView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitleView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleView != null) {
                            shoutcastTitleView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitleView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView sv = (ScrollView) this.trackInfoView.findViewById(
                                com.jalmelin.kumpulansholawatterbaru.R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scroll = sv;
                                // The scroll is posted so it runs after the new text is laid out.
                                // The stored offset restores the position across recreation.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, Audio529774.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // For live streams the URI is fetched only when it differs from the last one
                    // reported bad; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        boolean needToLoad = this.isNewHtml(item.uri);
                        if (needToLoad) {
                            this.pendingTrackItem = item;
                            this.metadataLoader = new MetadataFetchTask(new Audio529774_MetadataListener(this, item));
                            this.metadataLoader.execute(item.uri);
                        } else {
                            this.onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        final TrackInfoCallback callbacks = new Audio529774_TrackInfoCallback(this, item);
                        boolean local = item.isAsset();
                        if (local) {
                            this.metadataLoader = new AssetInfoTask(callbacks);
                            String path = item.uri;
                            // Asset items are opened relative to the playlist folder when one is
                            // set. Folder "audio" and uri "a.mp3" give "audio/a.mp3". Before the
                            // list has loaded, this screen's playlist folder is used.
                            String folder = (this.playlist != null) ? this.playlist.folder
                                    : "Audio529774/playlist_970224_810505_529774";
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            try {
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                this.metadataLoader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataLoader = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio529774_TrackInfoDefaultsTask(this, item));
                                }
                            }
                        } else {
                            this.metadataLoader = new FileInfoTask(callbacks);
                            this.metadataLoader.execute(item.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // Without a pending item the progress dialog is removed and the failure told,
                    // posted so that it runs after this prepare call returns.
                    this.handler.post(new Audio529774_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. Any repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(com.jalmelin.kumpulansholawatterbaru.R.id.shuffle_mode);
        Playlist.ShuffleMode shuffleMode;
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = this.getSavedShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.jalmelin.kumpulansholawatterbaru.R.id.shuffle_mode_off : com.jalmelin.kumpulansholawatterbaru.R.id.shuffle_mode_on;
                MenuItem shuffleOffItem = subMenu.findItem(modeId);
                if (shuffleOffItem != null) {
                    shuffleOffItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int itemId = com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = com.jalmelin.kumpulansholawatterbaru.R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestSaveAudio; 3 (alarm) maps to ringtone type 4. The
     * pending state is cleared after every answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expandable lists are refreshed on return. They are expanded again when the last state was
     * EXPANDED, and reloaded with a one-day maximum age when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio529774_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000;
                this.loadPlaylist(maxAgeMilliseconds);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing, and is restored in
        // onPrepareDialog.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first one is still waiting for its
        // connection. onStop resets both flags.
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                Intent serviceIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.audio.action.START", null, this,
                    AudioService.class);
                serviceIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered at most once per start, matching the unregister calls in
        // onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter plmFilter = new IntentFilter(
                "com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, plmFilter);
            }
        }
        // Controls are brought up to date with whatever played while the screen was stopped.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on stop unless the manager is already loading, saving or expanding it.
        if (this.playlistExpandable && !Audio529774_PlaylistManager.isSaving(this)
                && !Audio529774_PlaylistManager.isLoading(this)) {
            this.savePlaylist();
        }
        // The cache sync is cancelled so it stops reading activity fields in the background.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // stop the time blinker; onServiceConnected starts it again when paused
        this.blinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        // A swatch of -1 keeps the controls' background. The background colour goes on to
        // applyThemeColor, where -1 means a theme-derived tint.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(com.jalmelin.kumpulansholawatterbaru.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.jalmelin.kumpulansholawatterbaru.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean replaceServicePlaylist = true;
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service playlist is replaced only when a service exists and holds either no
                // list or the same playlist. A different list in the service keeps playing.
                if ((Audio529774.this.audioService == null) || ((Audio529774.this.audioService.getPlaylist() != null)
                        && !Audio529774.this.audioService.getPlaylist().isSamePlaylist(Audio529774.this.playlist))) {
                    replaceServicePlaylist = false;
                }
                // The saved modes override those stored in the loaded list.
                Playlist.RepeatMode repeatMode = Audio529774.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio529774.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio529774_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio529774.this.playlist = loadedPlaylist;
                    Audio529774.this.playlist.repeatMode = repeatMode;
                    Audio529774.this.playlist.shuffleMode = shuffleMode;
                    Audio529774.this.syncServicePlaylist(Audio529774.this.playlist);
                    Audio529774.this.refreshList();
                    Audio529774.this.updateModeIndicators();
                    // The loaded list is written back right after loading.
                    Audio529774.this.savePlaylist();
                    if (replaceServicePlaylist) {
                        Audio529774.this.audioService.setPlaylist(Audio529774.this.playlist);
                        Audio529774.this.audioService.resumePosition = 0;
                    }
                    Audio529774.this.refreshControls();
                    if ((Audio529774.this.audioService != null) && Audio529774.this.isPlayingCurrentPlaylist()
                            && (Audio529774.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        Audio529774.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved list, so the list is rebuilt from the resource arrays.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio529774.this.expandPlaylist();
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement rule as for a loaded list.
                if ((Audio529774.this.audioService == null) || ((Audio529774.this.audioService.getPlaylist() != null)
                        && !Audio529774.this.audioService.getPlaylist().isSamePlaylist(Audio529774.this.playlist))) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio529774.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio529774.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio529774_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio529774.this.playlist = expandedPlaylist;
                    Audio529774.this.playlist.repeatMode = repeatMode;
                    Audio529774.this.playlist.shuffleMode = shuffleMode;
                    Audio529774.this.syncServicePlaylist(Audio529774.this.playlist);
                    Audio529774.this.refreshList();
                    Audio529774.this.updateModeIndicators();
                    if (replaceServicePlaylist) {
                        Audio529774.this.audioService.setPlaylist(Audio529774.this.playlist);
                        Audio529774.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops once expansion is done, even without a new list.
                Audio529774.this.stopRefreshAnimation();
                return;
            }
            if (!"com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio529774.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service plays this screen's list.
            if (!Audio529774.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATE");
                intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: title from the service, pause button shown,
                    // progress reset to 0:00.
                    case Preparing:
                        if (Audio529774.this.audioService != null) {
                            Audio529774.this.setTrackTitle(Audio529774.this.audioService.getNowPlayingText());
                        }
                        Audio529774.this.updatePlayPauseButtons(true);
                        Audio529774.this.stopBlinking();
                        if (Audio529774.this.seekBar != null) {
                            Audio529774.this.seekBar.setProgress(0);
                        }
                        Audio529774.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio529774.this.resetProgress();
                        Audio529774.this.updatePlayPauseButtons(false);
                        Audio529774.this.stopBlinking();
                        // On stop the title is cleared unless it already shows no_track.
                        if ((Audio529774.this.statusText != null) && !Audio529774.this.statusText.equals(
                                Audio529774.this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track))) {
                            Audio529774.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio529774.this.refreshControls();
                        Audio529774.this.updatePlayPauseButtons(true);
                        Audio529774.this.stopBlinking();
                        break;
                    case Paused:
                        Audio529774.this.updatePlayPauseButtons(false);
                        Audio529774.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the per-row state follows the
                // player.
                RecyclerView.Adapter adapter = Audio529774.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio529774.this.seekBar != null) {
                    // The position arrives in the same units as the seek bar maximum and defaults
                    // to 0.
                    int position = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.extra.SEEK_POSITION", 0);
                    Audio529774.this.seekBar.setProgress(position);
                    Audio529774.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped becomes blank, unless
                // the title already shows no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((Audio529774.this.audioService != null)
                            && (Audio529774.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Audio529774.this.statusText != null)
                            && !Audio529774.this.statusText.equals(
                                Audio529774.this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio529774.this.getString(com.jalmelin.kumpulansholawatterbaru.R.string.no_track);
                }
                Audio529774.this.setTrackTitle(text);
                return;
            }
            if (!"com.jalmelin.kumpulansholawatterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalmelin.kumpulansholawatterbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio529774.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread and reads activity fields directly. Returns true when any
         * cache entry changed; onPostExecute then redraws the rows.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Audio529774.this.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (Audio529774.this.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (Audio529774.this.audioService != null) {
                    boolean sameList = Audio529774.this.playlist.isSamePlaylist(Audio529774.this.audioService.getPlaylist());
                    // With another list in the service, AudioItem.empty() stands for the current
                    // item, so no row matches it.
                    AudioItem currentItem = sameList ? Audio529774.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio529774.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Audio529774.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (Audio529774.this.audioCacheService.isTracked(uri)) {
                                CacheItem entry = Audio529774.this.audioCacheService.getItem(uri);
                                // A cached flag stays only while storage is available and the file
                                // exists.
                                if (entry.available) {
                                    if (!(storageAvailable && Audio529774.this.isCachedFilePresent(entry.fileName))) {
                                        Audio529774.this.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Audio529774.this.isCachedFilePresent(entry.fileName)) {
                                        Audio529774.this.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        Audio529774.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued downloads are queued again only when auto-download is
                                // allowed, and only for cacheable items that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        Audio529774.this.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!sameList || !isCurrent)) {
                                    Audio529774.this.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // entry is left as it is.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (Audio529774.this.audioService.isPlaying()) {
                                    if (Audio529774.this.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Audio529774.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                Audio529774.this.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached flag and DOWNLOADED entries are
                    // reconciled.
                    int count = Audio529774.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Audio529774.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (Audio529774.this.audioCacheService.isTracked(uri)) {
                                CacheItem entry = Audio529774.this.audioCacheService.getItem(uri);
                                if (entry.available) {
                                    if (storageAvailable && Audio529774.this.isCachedFilePresent(entry.fileName)) {
                                        continue;
                                    }
                                    Audio529774.this.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Audio529774.this.isCachedFilePresent(entry.fileName)) {
                                        Audio529774.this.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        Audio529774.this.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Audio529774.this.playlist != null) {
                AudioCacheService service = Audio529774.this.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && (Audio529774.this.recyclerView != null)) {
                RecyclerView.Adapter adapter = Audio529774.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
