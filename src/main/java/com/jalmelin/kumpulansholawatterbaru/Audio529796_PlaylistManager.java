/*
 * Runs as an IntentService that takes load, expand and save requests from intents, handles them
 * one at a time on its worker thread, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so static
 * helpers such as readStatus and isExpanding can answer from any context without a service
 * instance. The working playlist lives in a static field: a successful load or expand replaces it,
 * while expand and save act on whatever it already holds, so a load or setCurrentPlaylist must
 * come first. A cancel intent is caught on the main thread in onStartCommand, which flags the
 * active loader or expander and stops the service.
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
 * Loads, expands and saves playlists in the background.
 */
public class Audio529796_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
     * long; it is the lifetime used when a load intent carries no max-age extra.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000; // in msec

    /**
     * Intent extra keys shared by the request intents and the result broadcasts; receivers read
     * the same keys back out.
     */
    public static final String EXTRA_FILENAME =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_FTTB =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_STATUS =
            "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS";
    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it so
     * receivers can match against it.
     */
    public static final String ACTION_PREFIX =
            "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Preferences file that persists the status; SHARED_PREF_STATUS holds the enum constant's
     * name() so readStatus can restore it with valueOf.
     */
    public static final String SHARED_PREFS =
            "com.jalmelin.kumpulansholawatterbaru.Audio529796.PlaylistManager";
    public static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its current name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, either from a load or from a save that reuses it, so
     * onStartCommand and onDestroy can flag it as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never reset on this instance, so once set every later load
     * or expand on the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcaster of local intents.
     */
    private LocalBroadcastManager lbm;

    public Audio529796_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio529796_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create an intent to load a playlist by filename, without an age limit.
     * @return Intent
     */
    static Intent createLoadIntent(
            final Context fromContext,
            final String filename) {
        // Explicit intent aimed at this service; a max age of 0 turns the lifetime check off,
        // because loadPlaylist only applies it when lifetime > 0, whereas an intent without the
        // extra gets ONE_DAY.
        Intent intent = new Intent(ACTION_LOAD, null, fromContext,
                Audio529796_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Load a playlist from the phone's storage if it has been saved
     * previously, not older than the given lifetime (no limit if it is not positive).
     * @return Playlist object if loaded properly
     */
    private Playlist loadPlaylist(final String name, final long lifetime) {
        // Returns null for a cancel, a failure, a stale file or a missing file, and each case
        // leaves a different status for the caller to broadcast.
        Playlist playlist = null;
        // Stored in the field before loading starts so a cancel arriving mid-load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, name);
                // On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
                // The caller tells a cancel apart from a failure through loader.isCancelled().
                if (loader.isCancelled() || loader.isFailed()) {
                    // loading was cancelled or did not complete
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // lifetime constraint
                long timeDiff = startTime - loader.timestamp;
                if (lifetime > 0 && (timeDiff < 0 || timeDiff > lifetime)) {
                    // it's too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // loaded playlist in time
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so the NOT_LOADED broadcast
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read status from shared prefs.
     * @return stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // readStatus falls back to UNKNOWN when no value was ever stored; a stored string that is
        // not an enum name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                String statusValue = prefs.getString(SHARED_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * @return action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist for this manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist under the given filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // guard against invalid params
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader to reuse its save routine; onDestroy leaves this loader
        // alone while the status is SAVING, so a save is not cut short.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            // notify anybody who's listening that a playlist has been saved
            setStatus(PlaylistStatus.SAVED);
            Intent doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(EXTRA_FILENAME, filename);
            lbm.sendBroadcast(doneIntent);
        } catch (IOException e) {
            // notify anybody who's listening that saving failed
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Write status to shared prefs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes synchronously, so a readStatus call made right after this returns sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Carries the status field, so callers must call setStatus before this to send the right
        // reason.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(errorIntent);
    }

    /**
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return Is expanding
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return Is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return Is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // use a local broadcast manager for sending results
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running load or expand when the service goes away, but leaves the loader
        // untouched while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOADING is recorded first so isLoadingOrExpanding reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to ONE_DAY when the extra is absent; createLoadIntent always passes 0,
            // which means no age limit.
            long lifetime = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);

            // load the playlist
            if (name == null || "".equals(name)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(name, null);
                return;
            }
            Playlist playlist = loadPlaylist(name, lifetime);
            // Checked after the load returns, so a cancel that came in during loading overrides
            // any result and is reported as CANCELLED_LOADING.
            if (!cancelled && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {
                if (playlist == null) {
                    // not loaded (e.g. it's too old or some error occurred)
                    // notify anybody who's listening that a playlist has NOT been loaded
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status, STALE, NOT_FOUND or ERROR_LOADING, tells the receiver why no
                    // playlist was delivered.
                    doneIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    doneIntent.putExtra(EXTRA_FILENAME, name);
                    lbm.sendBroadcast(doneIntent);
                } else {
                    // notify anybody who's listening that a playlist has been loaded
                    currentPlaylist = playlist;
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_FILENAME, name);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    lbm.sendBroadcast(doneIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(name, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion only works on the playlist already held in the static field, so a load or
            // setCurrentPlaylist must come first.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Resource ids default to 0; getStringArray throws Resources.NotFoundException for an
            // unknown id, so an expand intent must carry all four arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveAs = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename means no save happens after expanding, whatever the save flag
            // says.
            if (! "".equals(saveAs)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_FTTB, false);
            }

            Resources packageRes = null;
            Playlist expandedPlaylist = null;

            // expand the playlist
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    packageRes = getResources();
                    if (packageRes != null) {
                        // The expander takes the source playlist's id, folder and metadata, then
                        // builds a new playlist from the four resource arrays, which are passed in
                        // the same order as the files.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = packageRes.getStringArray(filesResId);
                            String[] titles = packageRes.getStringArray(titlesResId);
                            String[] descriptions = packageRes.getStringArray(descriptionsResId);
                            String[] trackTypesStrings = packageRes.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                }
            }

            // Checked before the null test so that a cancel arriving during addTracks is reported
            // as CANCELLED_EXPANDING rather than as an error.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // expanded the playlist
            if (expandedPlaylist == null) {
                // notify anybody who's listening that an error has occurred
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {

                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so a
                    // following SAVE writes the expanded version.
                    currentPlaylist = expandedPlaylist;
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    lbm.sendBroadcast(doneIntent);
                }

                // Saving runs in the same worker call after the EXPANDED broadcast, so the status
                // moves on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveAs);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current at the moment this intent is handled, which may be the
            // result of an expand queued earlier.
            Playlist playlist = Audio529796_PlaylistManager.this.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy; the queued cancel intent matches no branch in
        // onHandleIntent and is ignored there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
