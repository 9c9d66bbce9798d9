/*
 * Runs playlist work on a single background queue: loading a playlist file, expanding the current
 * playlist with track lists read from string-array resources, and saving it to a file, each
 * requested by an Intent action and answered by a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static status helpers without binding to the service. The last loaded or
 * expanded playlist is held in a static field, so an EXPAND or SAVE acts on whatever the previous
 * LOAD or EXPAND produced. A CANCEL intent is acted on in onStartCommand, outside the queue, by
 * flagging the running loader or expander.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on one worker thread, in arrival order;
 * fields written there are volatile because onStartCommand and onDestroy read or change them on
 * the main thread.
 */
public class Audio529775_PlaylistManager extends IntentService {
    // IntentService actions
    protected final static String ACTION_PREFIX = "com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager.";
    /**
     * LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS, EXPAND reads the four resource ID
     * extras plus an optional filename and save flag, SAVE reads EXTRA_FILENAME, and CANCEL needs
     * no extras.
     */
    protected final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast actions
    protected final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Replies go out through LocalBroadcastManager, so only receivers registered inside this app's
     * process get them; each carries CATEGORY_DEFAULT.
     */
    protected final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Broadcast and intent extras
    protected final static String EXTRA_PREFIX = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.";
    protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Read as milliseconds; zero or a negative value turns the staleness check off, and an absent
     * extra becomes one day in onHandleIntent.
     */
    protected final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is empty.
     */
    protected final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // IntentService Intent factory method
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // An explicit component plus an action, so the Intent reaches this service and
        // onHandleIntent dispatches on the action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of zero disables the staleness check
        long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }
    // Preferences name and key for saving and reading persisted status
    private static final String PERSIST_PREFS_NAME = "com.jalmelin.kumpulansholawatterbaru.Audio529775.PlaylistManager";
    private static final String STATUS = "STATUS";
    // Assorted working data (status, broadcast manager, unmarshalling instances, and last playlist)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, used for both loading and saving, so onStartCommand and
     * onDestroy can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    // Supply an instance name for IntentService.
    public Audio529775_PlaylistManager() {
        super("Audio529775_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or the key was never written, for
     * example before any action has run; static so activities can call it with their own context.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PERSIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return readStatus;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static Playlist getCurrentPlaylist() { return lastPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only for a fresh, successful load; a cancelled, failed, stale, missing or
     * unreadable file gives null. Every null case except cancellation sets a status that the
     * caller puts into the NOT_LOADED broadcast. The loader goes into the field before loading so
     * a CANCEL arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(String playlistFilename, long minSecondsAgeModifiedStaleNow) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) try {
            // Taken before the load, so age is measured against the moment loading began.
            long systemTimeMillisecs = System.currentTimeMillis();

                playlistFile.load(this, playlistFilename);
                // A cancelled load leaves the status unchanged, usually LOADING; a failed one sets
                // ERROR_LOADING. The caller checks for cancellation next.
                if (playlistFile.isCancelled())
                    playlist = null;
                else if (playlistFile.isFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    // A positive maximum age marks older (or future-dated) files as stale
                    long elapsedAgeMillis = systemTimeMillisecs - playlistFile.timestamp;
                    // With a maximum of 86,400,000 (one day) and a file timestamp 90,000,000 ms
                    // before the start, elapsed exceeds the maximum and the file is STALE; a
                    // timestamp after the start gives a negative elapsed value and is also stale.
                    if (minSecondsAgeModifiedStaleNow > 0
                            && (elapsedAgeMillis < 0 || elapsedAgeMillis > minSecondsAgeModifiedStaleNow)) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on a fresh load, never on a stale or
                        // failed one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends with SAVED and an ACTION_PLAYLIST_SAVED broadcast, or with ERROR_SAVING and
     * ACTION_ERROR. A null playlist, for example when no LOAD or EXPAND has succeeded yet, or a
     * null or empty filename fails without touching any file.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in playlistFile with status SAVING, which tells onDestroy not to cancel it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) try {
                playlistFile.save(this, playlistFilename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a running load
        // is cancelled; the expander is cancelled regardless of status.
        boolean dontCancel = status == PlaylistStatus.SAVING;
        if (!dontCancel && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The field is set first because the broadcasts read it; commit writes synchronously, so a
     * readStatus from another component right after sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PERSIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(STATUS, newStatus.name());
                prefEdit.commit();
            }
        }
    }

    // Broadcast an error, with optional filename and playlist ID.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call updateStatus before this to report the
        // right cause.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * Here is where each IntentService Intent gets processed. This handler processes
     * ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE intents. ACTION_LOAD Intents extract
     * the playlist filename to load and the maximum file age. A fresh file is loaded and
     * kept as lastPlaylist and an ACTION_PLAYLIST_LOADED broadcast is returned; a missing,
     * stale or unreadable file yields an ACTION_PLAYLIST_NOT_LOADED broadcast. ACTION_EXPAND
     * Intents extract the playlist filename and the string-array resource IDs used to expand
     * lastPlaylist. On success, an ACTION_PLAYLIST_EXPANDED broadcast is returned with the
     * expanded playlist ID, and the expanded playlist is saved if requested. ACTION_SAVE
     * Intents extract the playlist filename and save the last Playlist. Errors and
     * cancellations are broadcast as ACTION_ERROR with the filename or playlist ID.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // A null intent is ignored; IntentService can be handed one when the system restarts it.
        if (intent != null) {
            String playlistFilename, expandedPlaylistId;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding reports true
                // for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                long minAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, minAgeMillisec);
                    // Cancellation is checked before the result, so a CANCEL during the load
                    // reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    boolean loadCancelled = playlistFile != null && playlistFile.isCancelled();
                    boolean expandCancelled = expander != null && expander.isCancelled();
                    if (cancelled || loadCancelled || expandCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // gets this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist exPlaylist = getCurrentPlaylist();
                // Expansion works on lastPlaylist, so it needs an earlier successful LOAD or
                // EXPAND in this process.
                if (exPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured from the source playlist so error broadcasts name it even when no
                    // expanded playlist is built.
                    expandedPlaylistId = exPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, exPlaylist.id);
                        return;
                    } else if (exPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added so a CANCEL arriving
                            // during the build can reach it.
                            expander = new Playlist.PlaylistExpander(exPlaylist.id, exPlaylist.folder);
                            String[] files, titles, descriptions, trackTypes;
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = exPlaylist.description;
                                expander.author = exPlaylist.author;
                                expander.category = exPlaylist.category;
                                expander.image = exPlaylist.image;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A CANCEL that arrived during the build overrides whatever playlist was
                    // produced.
                    boolean cancel = expander != null && expander.isCancelled();
                    if (cancel) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(exPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces lastPlaylist with the expanded one, so a later SAVE writes
                            // the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, and the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or no
                // filename.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so CANCEL acts at once
     * even while the worker is busy; the intent still goes to super and is queued, and
     * onHandleIntent then does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
