/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step's status is kept
 * in a volatile field and also persisted to SharedPreferences, so the static query helpers can
 * read it from any Context, even when no service instance is alive. A successfully loaded or
 * expanded playlist is stored in the static currentPlaylist, which the expand and save actions
 * then read. Expanding therefore needs an earlier load or a setCurrentPlaylist call, and it can go
 * straight on to a save. Cancel intents are caught in onStartCommand on the main thread, which
 * sets the cancelled flag and marks the live loader and expander cancelled so the worker thread
 * sees it.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529794_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status, stored under KEY_STATUS
     * as an enum name; that is the only entry this class writes.
     */
    private static final String KEY = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These four actions begin with the prefix returned by getActionPrefix; ACTION_CANCEL does its
     * work in onStartCommand, not onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions (no Audio529794 segment), so
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Loader of the most recent load or save; it is a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so it holds for every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static so that it outlives the service instance and other components can reach it; replaced
     * only on a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read its
     * name, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (maxAge <= 0 accepts any age),
     * so a load started from this intent never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio529794_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Mode 0 is MODE_PRIVATE; returns UNKNOWN when setStatus has never run in this app, otherwise
     * the last name it wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(KEY, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers report the last persisted status, not whether a worker is actually running at
     * this moment.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces what a later expand or save acts on, without any load or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio529794_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio529794_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every branch of onHandleIntent ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left running so an in-progress save is not marked
        // cancelled; a load loader or an expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports it for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                String playlistId = null;
                // playlistId is still null, so this error broadcast carries only the status and,
                // if not null, the empty file path.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, playlistId);
                } else {
                    // loadPlaylist sets the status itself on every path except a plain cancel,
                    // which leaves LOADING until the check below sets CANCELLED_LOADING.
                    final Playlist playlist = loadPlaylist(filePath, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and currentPlaylist keeps its
                    // old value.
                    if (cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, playlistId);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, and LocalBroadcastManager delivers later on
                            // the main thread, so receivers calling getCurrentPlaylist see this
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, also
                        // ERROR_LOADING if the loader failed. Receivers read which one from
                        // EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on one object even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing resource id defaults to 0; callers must supply all four as
                    // string-array resources for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    final Playlist newPlaylist;
                    // A null path passes this test, so with the save extra set savePlaylist still
                    // runs and reports ERROR_SAVING; an empty path skips the save.
                    final boolean save = !"".equals(filePath)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before building ends the intent here with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel arriving through onStartCommand or
                            // onDestroy can reach it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.folder);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources
                                        .getStringArray(trackTypesResId);
                                // The expanded playlist keeps the id, folder and metadata of the
                                // current one and only gains tracks.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                newPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypeNames).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // Checked again after building because a cancel can arrive on the main thread
                    // during addTracks; in that case newPlaylist is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist; the id is the same as before, because the expander was
                            // built with playlist.id.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    // No current playlist: expanding needs an earlier load or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or path makes savePlaylist
                // report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filePath);

            } else if (ACTION_CANCEL.equals(action)) {
                // This IntentService handles one intent at a time, so
                // cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a running loader or expander again
                // unless a save is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded and is fresh, otherwise null with the status set.
     * Example: maxAge 86400000 and a timestamp 90000000 ms before now give an age over maxAge, so
     * the status is STALE and the result null. A timestamp in the future gives a negative age,
     * which is also STALE when maxAge is above 0.
     */
    private Playlist loadPlaylist(String audioUri, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, audioUri);
                boolean stopped = playlistFile.isCancelled()
                        || playlistFile.isFailed();
                if (!stopped) {
                    long age = now - playlistFile.timestamp;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistFile.getPlaylist(this);
                        // FRESH is set even when maxAge <= 0 skipped the age test.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (playlistFile.isFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Sends the status name from the field, so callers set the status first; the file and id
     * extras are added only when not null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, (String)null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets onDestroy see this loader; because the status is SAVING it
        // is not cancelled there.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, (String)null);
        }
    }

    /**
     * Uses commit(), which writes synchronously, so a getStatus right after this returns the new
     * value; blocking is acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(KEY, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the ACTION_ and BROADCAST_ constants.
     */
    public static String getActionPrefix() {
        return "com.jalmelin.kumpulansholawatterbaru.Audio529794.PlaylistManager.";
    }
}
