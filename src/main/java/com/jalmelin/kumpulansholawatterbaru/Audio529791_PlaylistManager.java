/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The current playlist is held in a static field that outlives each service instance, so an
 * EXPAND or SAVE works on whatever an earlier LOAD or EXPAND left there. Each step writes a status
 * to SharedPreferences, which other components poll through readStatus and the is… helpers, and
 * each step reports its outcome as a local broadcast: LOADED, NOT_LOADED, EXPANDED, SAVED or
 * ERROR. A CANCEL intent is handled in onStartCommand on the main thread, setting flags that the
 * worker checks after each step.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529791_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the status; getPreferencePrefix adds a "." so
     * callers can build keys under the same name.
     */
    private static final String PREFS_NAME = "com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it survives the service stopping between requests; it is replaced only by a
     * successful load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError reads this field,
     * so a status must be set before an error is sent. It is volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; the save path reuses it as well.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so after a CANCEL any later LOAD or EXPAND handled by this instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
     * has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio529791_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio529791_PlaylistManager");
    }

    public static String getPreferencePrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio529791_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for any string that is not an enum constant
            // name; setStatus only stores name(), so the values it writes read back cleanly.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether the stored status shows that a <code>Playlist</code> is being expanded.
     *
     * @param contextWrapper
     *            the context wrapper used to read the stored status
     * @return whether the <code>Playlist</code> is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the stored status shows that a <code>Playlist</code> is being loaded or
     * expanded.
     *
     * @param contextWrapper
     *            the context wrapper used to read the stored status
     * @return whether the <code>Playlist</code> is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the stored status shows that a <code>Playlist</code> is being saved or
     * expanded.
     *
     * @param contextWrapper
     *            the context wrapper used to read the stored status
     * @return whether the <code>Playlist</code> is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Updates the field and the stored copy together. commit() writes synchronously, so once it
     * returns, another component calling readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus valArg) {
        this.status = valArg;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, valArg.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in
     * loadPlaylist, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.LOAD", null,
                context, Audio529791_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. When the loader is
     * cancelled without an exception, the status stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Time is taken before the load, so the age is measured against the start of the
                // request rather than its end.
                long millisNow = System.currentTimeMillis();
                this.playlistLoader.load(this, filePath);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = millisNow - this.playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the file's timestamp must
                    // not lie in the future and must be no older than maxAge. For example, with
                    // maxAge 86400000 a timestamp 3600000 ms old is accepted, while one 90000000
                    // ms old, or one later than now (negative age), gives STALE and a null result.
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty path goes straight to ERROR_SAVING. An IOException from
     * save leaves success false and falls through to the same error path; only a successful save
     * sends PLAYLIST_SAVED with the path and returns early.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean success = false;
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent broadcast;
                if (success == true) {
                    broadcast = new Intent();
                    broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else {
                return;
            }
        }
        // Reached for invalid arguments or a failed save; the status is set first because
        // broadcastError reads it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Either the file path or the playlist ID may be null, and that extra is then left out.
     */
    private void broadcastError(String filePath, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained here because it needs the service as a Context.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in progress is marked cancelled unless a save is running, so a save through the
        // same loader field is not interrupted. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch first stores a working status (LOADING, EXPANDING or
     * SAVING), then a final one, then broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.LOAD".equals(action)) {

                // Load Playlist

                setStatus(PlaylistStatus.LOADING);

                String filePath = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                // With the extra absent, the default is 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0.
                long maxAge = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    Playlist playlist = loadPlaylist(filePath, maxAge);
                    // Checked only after loadPlaylist returns, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist already set another status.
                    // playlistExpander may be one left by an earlier EXPAND in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filePath);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Stored statically so that a later EXPAND or SAVE works on this
                            // playlist.
                            Audio529791_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filePath);
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.EXPAND".equals(action)) {

                // Expand Playlist

                setStatus(PlaylistStatus.EXPANDING);
                // With no playlist loaded, the else branch sends ERROR_EXPANDING with neither a
                // file path nor an ID.
                Playlist srcPlaylist = Audio529791_PlaylistManager.currentPlaylist;
                boolean save = false;
                Playlist expandedPlaylist = null;
                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;
                    // The resource IDs default to 0. getStringArray throws
                    // Resources.NotFoundException for an ID that does not resolve, so all four
                    // extras must be supplied.
                    int extraFilesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int extraTitlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int extraDescriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int extraTrackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilePath = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a file name that is not
                    // empty; savePlaylist checks the path again.
                    if (!"".equals(saveFilePath) && intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if (srcPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander keeps the source playlist's id and folder and
                                // copies its description, image, author and category. Its tracks
                                // come from the four resource arrays, which are passed side by
                                // side.
                                playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.folder);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(extraFilesResId);
                                    String[] titles = res.getStringArray(extraTitlesResId);
                                    String[] descriptions = res.getStringArray(extraDescriptionsResId);
                                    String[] trackTypes = res.getStringArray(extraTrackTypesResId);
                                    playlistExpander.description = srcPlaylist.description;
                                    playlistExpander.image = srcPlaylist.image;
                                    playlistExpander.author = srcPlaylist.author;
                                    playlistExpander.category = srcPlaylist.category;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Not reached after a cancelled start, which has already reported its error
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Audio529791_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then SAVED or ERROR, while the status moves from EXPANDED to SAVING.
                        if (save == true) {
                            savePlaylist(expandedPlaylist, saveFilePath);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.SAVE".equals(action)) {

                // Save Playlist

                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself. If no playlist has been loaded, it ends
                // in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(Audio529791_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME"));
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancelling is handled in onStartCommand()

            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while the worker is still busy with an earlier intent. The CANCEL intent is still passed on
     * and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529791.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, and the expander
                    // through cancel(). stopSelf then asks the system to stop the service, which
                    // leads to onDestroy.
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
