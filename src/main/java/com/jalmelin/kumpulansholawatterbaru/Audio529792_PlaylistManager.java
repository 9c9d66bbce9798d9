/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts and a PlaylistStatus value. Callers start the
 * service with an action intent (createLoadIntent builds load requests). onHandleIntent dispatches
 * on the action to loadPlaylist, the expander or savePlaylist, then broadcasts a loaded,
 * not-loaded, expanded, saved or error intent. Every status change goes through setStatus, which
 * also writes the status name to a preference file so the static getStatus helpers can read it
 * from any component. A loaded or expanded result is kept in a static field, and expand and save
 * read it back as their input.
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

/**
 * An {@link IntentService} subclass that loads, saves or expands {@link Playlist}s upon request.
 */
public class Audio529792_PlaylistManager extends IntentService {
    // File name, playlist ID, status
    private static final String EXTRA_FILENAME = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
                                EXTRA_PLAYLIST_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID",
                                EXTRA_STATUS = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS";
    // Resource IDs for expanding a playlist to a new playlist
    // Also use EXTRA_FILENAME to indicate what name to save the new playlist under
    private static final String EXTRA_FILES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",
                                EXTRA_TITLES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",
                                EXTRA_DESCRIPTIONS_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                EXTRA_TRACK_TYPES_RES_ID = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                EXTRA_SAVE_AFTER_EXPANDING = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                EXTRA_MAX_AGE_MILLISECS = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public so other components can register receivers; all of these go out through
     * LocalBroadcastManager, so they reach receivers in this process only.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for every failure or cancellation; its STATUS extra carries the status set just before.
     */
    public static final String BROADCAST_ERROR = "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PREFIX =
                                    "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager.",
                                ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                                ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                                ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                                ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preference file name is the action prefix without its trailing dot:
     * "com.jalmelin.kumpulansholawatterbaru.Audio529792.PlaylistManager".
     */
    private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf("."));
    /**
     * Key whose value is a PlaylistStatus constant name, as written by setStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile; savePlaylist replaces it, so after a save it holds the saving
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand request and kept afterwards, so the cancellation check in the load
     * branch also sees an earlier expander of this instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked by the load and expand branches; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives service instances; the expand and save branches read it as
     * their source.
     */
    private static Playlist currentPlaylist;

    public Audio529792_PlaylistManager() {
        super("Audio529792_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any successfully read file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted by setStatus, so it works even when no service instance is
     * running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These checks read the persisted status, so a request that never finished can leave LOADING
     * or EXPANDING stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when loading succeeded and the stored timestamp is fresh enough;
     * otherwise it returns null and the status holds the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Captured before loading, so age is measured from the start of the request.
                long creationTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that throws nothing returns null and leaves the status the
                // caller set; a failed one returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = creationTime - loader.timestamp;
                    // A max age of zero or less disables the check; otherwise the age must lie
                    // within 0..maxAgeMillis. With the one-day default of 86400000 ms, a timestamp
                    // two days old gives an age of 172800000, which is over the limit, so the
                    // status is STALE. A timestamp later than the request start gives a negative
                    // age and is also STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified before onHandleIntent sends the LOADED
                        // broadcast.
                        com.jalmelin.kumpulansholawatterbaru.AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast save
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps the shared error reporting below for failures only.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set before broadcastError, which copies the status field into its intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference file; commit writes synchronously, so receivers of the
     * broadcast that follows already read the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status
        intent.putExtra(EXTRA_STATUS, status.name());
        // File name
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Playlist ID
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress is left alone; a running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; any other action, including a queued cancel
     * intent, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist from a file
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so even a bad request reports LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Get max age of playlist that should still be considered valid (default: one day)
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist played = loadPlaylist(filename, maxAgeMillis);
                    // If the service flag, the loader or the expander shows a cancellation, the
                    // request ends with CANCELLED_LOADING and an error broadcast instead of a
                    // loaded or not-loaded one.
                    if (!cancelled && !(loader != null && loader.isCancelled()) &&
                                        !(expander != null && expander.isCancelled())) {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING, a silent
                        // failure included. The STATUS extra tells receivers which one happened.
                        if (played != null) {
                            // Notify listeners
                            if (played != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = played;
                                // File name
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                // Playlist ID
                                intent1.putExtra(EXTRA_PLAYLIST_ID, played.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        }
                        else {
                            // Playlist loading failed
                            Intent intent2 = new Intent();
                            intent2.setAction(Audio529792_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            // File name
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty file name gives ERROR_LOADING without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand playlist
            else if (ACTION_EXPAND.equals(action)) {
                // Needs a current playlist from an earlier load or setCurrentPlaylist; without
                // one, the error broadcast carries no file name or ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String playlistId = playlist.id;
                // Resource IDs
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Save result of expansion?
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name is not equal to "", so with the save flag set it still reaches
                // savePlaylist, which reports ERROR_SAVING; only an empty name turns saving off
                // here.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked once before the arrays are read; a cancellation during expansion is
                // caught through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist takes the source's ID and folder, then its author and
                        // image; the four resource arrays supply the added tracks.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy playlist properties from the current playlist
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            // Do the expansion, then build the playlist
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result, so an expansion cancelled midway counts as cancelled
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is notified before the EXPANDED broadcast and before
                    // currentPlaylist is replaced.
                    com.jalmelin.kumpulansholawatterbaru.AudioService.onPlaylistExpanded(playlist);
                    // Notify listeners
                    if (expanded != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later expand or save requests will work on this expanded result.
                        currentPlaylist = expanded;
                        // Playlist ID
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Saving runs within the same worker call, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        // Save expanded playlist
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // Save playlist to a file
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each start request arrives, before the intent is queued, so
        // a cancel can reach the loader and expander while the worker is busy with an earlier
        // request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy, which runs once the service stops, repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
