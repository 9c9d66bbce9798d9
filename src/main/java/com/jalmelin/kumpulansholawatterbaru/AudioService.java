/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports what it does to the
 * screens. Commands enter through onStartCommand. play and startTrack build a fresh player and
 * prepare it asynchronously; onPrepared seeks and starts it, and onCompletion moves the playlist's
 * cursor on and starts the next track. Every failure passes through error, which broadcasts the
 * message and then stops. A play request for a different playlist waits in pendingPlaylistId until
 * the static onPlaylistLoaded hands that playlist to the running instance. setState mirrors each
 * state onto the playlist, broadcasts it and moves the service into or out of the foreground.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist: assets from the playlist's folder, remote files and live
 * streams. Screens bind it (ServiceBinder) to read its state and send it commands with
 * startService; it reports back with local broadcasts. While it plays it runs in the foreground,
 * with a notification that opens the playlist's own screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared or an error.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.jalmelin.kumpulansholawatterbaru.";

    /**
     * The commands onStartCommand understands; any other action is ignored.
     */
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Extras of the commands and broadcasts; EXTRA_PLAYER_TYPE is always sent as 0.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so only receivers in this
     * app get them.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Extra of the notification's intent to the playlist's screen. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The channel created in onCreate; the notification builder in setState uses the same id.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One fixed id, so each startForeground call replaces the same notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 5297;

    /** The running service, for the managers' static calls. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts (ms); used once. */
    public int resumePosition;
    /** Resume when audio focus comes back after a short loss; cleared by the screens. */
    private boolean autoResume;

    /**
     * Held, not owned: the service moves its cursor and writes its playbackState and repeatMode.
     */
    private Playlist playlist;
    /**
     * A new player for each track; null after release.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; getDuration, getCurrentPosition and
     * seekTo touch the player only while it is set.
     */
    private boolean trackLoaded;
    /**
     * The track's title, or its uri when the title is empty; it is also the notification's title.
     */
    private String nowPlayingText;
    /** A play request waiting for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // On regaining focus, playback resumes only when a transient loss paused it; a user
            // pause leaves autoResume false.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && isPaused()) {
                    resume();
                }
                // Cleared on every gain, so one loss leads to at most one resume.
                autoResume = false;
            } else if (isPlaying()) {
                // Any loss while playing pauses. A permanent loss (AUDIOFOCUS_LOSS) never
                // auto-resumes; AUDIOFOCUS_LOSS_TRANSIENT sets autoResume to true.
                autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
                pause();
            }
        }
    };

    /** A manager loaded a playlist: plays it if a play request waits for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper, so the service's fields change only on the main thread,
        // whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, so a service that was destroyed
                // meanwhile is skipped.
                AudioService service = instance;
                // Only the playlist that a request waits for is played; other loads, or loads with
                // nothing waiting, are ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second load of the same playlist does not restart it.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A manager rebuilt the playlist of this template: a stopped service lets go of the copy it
     * held then, so the screen hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist template) {
        // Captured at call time: if the service or its playlist changes before the runnable runs,
        // the check below fails and nothing is dropped.
        final AudioService running = instance;
        final Playlist old = running != null ? running.playlist : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && running == instance && running.isStopped() && running.playlist == old && template.isSamePlaylist(old)) {
                    // With playlist null, the next ACTION_PLAY that carries an id and a load
                    // intent goes through the manager again and receives the rebuilt playlist.
                    running.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here.
        instance = this;
        // Channels exist from API 26. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // Only a different playlist with both an id and a load intent is fetched. Without the
            // load intent, the index is played in the playlist already held.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Another playlist: its manager loads it, and onPlaylistLoaded plays it.
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    error(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack();
        }
        // The service is not restarted if it is killed; a new command must start it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and audio focus and leaves the foreground before the instance is
        // cleared.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays track index of the playlist (the first for an invalid index); resumes it if paused. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.audio_error_no_playlist));
            return;
        }
        // An out-of-range index falls back to the first track; for example, 7 in a three-track
        // playlist plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The same track while paused resumes where it stopped instead of reloading from the
        // start.
        if (isPaused() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Loads the playlist's current track into a new player and prepares it. */
    private void startTrack() {
        // The old player is released first, so at most one player exists.
        release();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player keeps the CPU awake while it plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/uri; for example, folder "a" and uri "b.mp3" give
                // "a/b.mp3". A null or empty folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot open " + currentItem.uri, e);
            // Only opening failures land here; errors during preparation arrive at onError.
            error(getString(R.string.audio_error_cannot_play, currentItem.title));
            return;
        }
        nowPlayingText = currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Entering Preparing already shows the notification and puts the service in the
        // foreground.
        setState(PlaybackState.Preparing);
        // Asynchronous so that network sources do not block the main thread; onPrepared or onError
        // follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // resumePosition applies once and is then reset to 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // resume is called with the player set and prepared.
        resume();
    }

    private void resume() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus is requested on every resume, including after a pause.
        player.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track: the next one as the repeat mode says, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops at the end of the last track only when repeat is OFF; with any other repeat mode
        // the playlist's next decides what follows.
        if (playlist == null || playlist.size() == 0 || (playlist.repeatMode == Playlist.RepeatMode.OFF
                && playlist.isLast())) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.audio_error_cannot_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void error(String message) {
        // Receivers get the error first and then the Stopped state.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stop();
    }

    private void pause() {
        // Pauses only from Playing; a track still preparing is not paused.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            // A released player cannot be reused, so the field is cleared.
            player = null;
        }
        trackLoaded = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that screens reading the playlist see the same state as the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Re-posted on each state change. The notification is ongoing while preparing or
            // playing and can be dismissed when paused.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentText(getString(newState == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_playing))
                    .setContentIntent(screenIntent())
                    .setOngoing(newState != PlaybackState.Paused)
                    .build());
        }
    }

    /** Opens the playlist's own screen (its class name is the playlist's id). */
    private PendingIntent screenIntent() {
        if (playlist == null || playlist.id == null) {
            // With no id the notification has no content intent.
            return null;
        }
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra(EXTRA_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, updated each time.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play from; the service moves its cursor and sets its playback state. */
    public void setPlaylist(Playlist newPlaylist) {
        // Does not stop or reload; the current track keeps playing.
        playlist = newPlaylist;
    }

    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        // False when stopped, even if an item is still held.
        return !isStopped() && currentItem != null && !currentItem.isAsset();
    }

    /** A track is prepared: its duration and position are known. */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Length of the track in ms, -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        // -1 before preparation or for a live stream.
        return trackLoaded && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored before preparation and for live streams. The broadcast carries the requested
        // position.
        if (trackLoaded && !currentItem.type.isLiveStream()) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored on the playlist, so it is lost when the playlist is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are returned when there is no playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters return the action constants for callers that hold the service through the
     * binder.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
