/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast named from getActionPrefix. Each request first records a
 * PlaylistStatus through setStatus, which also writes it to shared preferences so the static
 * readStatus helpers can check progress from other components without binding. The static
 * currentPlaylist carries state between requests: LOAD and EXPAND replace it on success, while
 * EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or expanding and then stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio529795_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every result and error broadcast goes through it, so deliveries stay
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status set by setStatus; broadcastError and the not-loaded broadcast copy its name,
     * and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker may be using it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Static so the playlist outlives a single intent or service instance; loaded or expanded
     * playlists are stored here, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; nothing in this class resets it, so later LOAD or EXPAND
     * requests handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio529795_PlaylistManager() {
        super("Audio529795_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, so a stored playlist of any age is accepted; without the extra,
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
                ctx, Audio529795_PlaylistManager.class);
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME",
            filename);
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or hits an I/O error. On cancel the
     * status is left unchanged, so it stays LOADING from the caller; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {
            try {
                final long start = System.currentTimeMillis();

                // The load blocks this worker thread; a CANCEL arriving meanwhile changes the
                // loader state, which is checked right after.
                playlistStorage.load(this, filename);

                if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                    // cancelled or failed loading
                    if (playlistStorage.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Age of the stored playlist at the moment loading began. Example: a max age of
                // 86400000 (one day) and a timestamp 90000000 ms before start give diff 90000000,
                // which exceeds the limit and yields STALE; a timestamp later than start gives a
                // negative diff and is also STALE.
                final long diff = start - playlistStorage.timestamp;

                // A max age of 0 or less skips both checks, so the playlist is always used.
                if (maxAgeInMillis > 0 && (diff < 0 || diff > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Called inside loadPlaylist, before onHandleIntent decides between the loaded
                    // and cancelled broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException fnf) {
                // A missing file gets its own status so receivers can tell it apart from other I/O
                // failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it reflects the worker's progress even when
     * called from another component. Returns UNKNOWN when nothing is stored; a stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix without its trailing dot; setStatus must
        // use the same name.
        final SharedPreferences prefs = ctx
                .getSharedPreferences(
                        getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            statusFromPrefs = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return statusFromPrefs;
    }

    /**
     * Every action, broadcast and the preferences file name derive from this prefix, so changing
     * it orphans the stored status and stops receivers matching the old action names.
     */
    public static String getActionPrefix() {
        return "com.jalmelin.kumpulansholawatterbaru.Audio529795.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING and an error broadcast with the filename when the playlist is null, the
     * filename is null or empty, or save throws IOException; only a completed save reaches SAVED
     * and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistStorage = new Playlist.PlaylistLoader(playlist);

                if (playlistStorage == null) return;

                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent result = new Intent();

                    result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(result);
                    // Returning here skips the error reporting at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // persist status

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs and readStatus callers see statuses in order.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whichever status was set just before, so callers must call
     * setStatus first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers avoid starting a second load or expansion while one is under way.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader still running or pending is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isRunning() || playlistStorage.isPending()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning() || playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the extras are read so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                    .getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeInMillis = intent
                    .getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                    // wins over any result and is reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();

                            result.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored on this worker thread before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();

                        result.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // STATUS tells receivers why no playlist arrived: STALE, NOT_FOUND or
                        // ERROR_LOADING, the latter also after a failed load.
                        result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion builds on the playlist from an earlier LOAD or EXPAND; without one the
                // request ends as ERROR_EXPANDING.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean savePlaylist;
                String filename;

                // All four ids must name string array resources; an absent extra yields 0.
                filesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Resources resources;

                // Cancellation is checked once before the resources are read and again after the
                // expander finishes.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if ((resources = getResources()) != null) {
                    playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // build() returns the expanded playlist; a null result is reported below
                        // as ERROR_EXPANDING.
                        playlist = playlistExpander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(pl);

                    if (playlist != null) {
                        Intent result = new Intent();

                        result.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        result.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(result);
                    }

                    // Saving runs after PLAYLIST_EXPANDED is broadcast, moving the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and saves currentPlaylist; with no current
                // playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent
                        .getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before IntentService queues it, so a CANCEL
     * acts at once even while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any running loader or expander once
                // more.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to IntentService, which queues it for
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
