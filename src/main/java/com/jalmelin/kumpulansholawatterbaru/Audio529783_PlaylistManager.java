/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a file into the
 * shared static playlist, EXPAND rebuilds that playlist from four string-array resources and may
 * then save it, and SAVE writes it to a named file. Each step records its status both in a field
 * and in private SharedPreferences, where the static is-methods read it from other components.
 * Outcomes go out as local broadcasts. A CANCEL intent acts in onStartCommand on the main thread,
 * flagging the running loader or expander through volatile fields that the worker checks
 * afterwards.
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

public class Audio529783_PlaylistManager extends IntentService {
    /**
     * Static, so a playlist loaded or expanded by one service instance stays visible to
     * getPlaylist and to later EXPAND and SAVE requests after the service is destroyed, while the
     * process lives; it is null until a LOAD succeeds or setPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets it, it is never cleared, so every later LOAD, and every EXPAND
     * with a current playlist, handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader serializer;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast, including those from sendError, depends on it being
     * non-null.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio529783_PlaylistManager() {
        super("Audio529783_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.";
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, so a load started this way accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.LOAD", null, context, Audio529783_PlaylistManager.class);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename is treated like a failed write: status
     * ERROR_SAVING and an ERROR broadcast, carrying the filename when there is one. On success the
     * status becomes SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field rather than a local so onDestroy can see it; onDestroy does not
            // cancel it while the status is SAVING.
            this.serializer = new Playlist.PlaylistLoader(playlist);
            if (this.serializer == null) {
                return;
            }
            try {
                this.serializer.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", str);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(str, (String) null);
    }

    /**
     * Returns null unless the file was read and passed the age check. The clock is read before the
     * read starts, so age is counted from the request. A read that fails without throwing sets
     * ERROR_LOADING; a cancelled one leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String str, long maxAge) {
        this.serializer = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.serializer != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.serializer.load(this, str);
                if (!(this.serializer.isCancelled() || this.serializer.isFailed())) {
                    // Example: request at 10,000 ms and file stamped 4,000 gives age 6,000, so
                    // maxAge 5,000 leads to STALE while maxAge 0 or 8,000 loads the file.
                    long age = currentTimeMillis - this.serializer.timestamp;
                    // a positive max age rejects files that are older or dated in the future
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.serializer.getPlaylist(this);
                        // FRESH can still be overwritten by CANCELLED_LOADING in onHandleIntent if
                        // a cancel arrived during the read.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus committed, so it works from any component without a service
     * instance; a missing key gives UNKNOWN. The stored text must be an enum constant name for
     * valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? status : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING also counts as saving, as an EXPAND request may end in savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns; mode
     * 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist ID are added only when non-null.
     */
    private void sendError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when the status is not SAVING and the loader is still
        // pending or running; a save in progress is left alone.
        if (!(this.status == PlaylistStatus.SAVING || this.serializer == null)) {
            if (this.serializer.isPending() || this.serializer.isRunning()) {
                this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String stringExtra;
            Intent broadcast;
            Playlist playlist;
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports it at
                // once.
                setStatus(PlaylistStatus.LOADING);
                stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(stringExtra, (String) null);
                    return;
                }
                // Without the extra, files older than 86400000 ms (24 hours) count as stale.
                Playlist loaded = loadPlaylist(stringExtra, intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Checked after the read, so a cancel that arrived during it turns even a
                // successful load into CANCELLED_LOADING. An expander cancelled by an earlier
                // request also counts, since the field still holds that object.
                if (this.cancelled || ((this.serializer != null && this.serializer.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(stringExtra, (String) null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getPlaylist see the new one.
                        currentPlaylist = loaded;
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", stringExtra);
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                    // (also after a read that failed without throwing).
                    intent = new Intent();
                    intent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", this.status.name());
                    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever currentPlaylist holds; with none, it ends at
                // ERROR_EXPANDING and the ERROR broadcast has no filename or ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // All four resource IDs default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find, so a request must
                    // carry all four.
                    int filesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                    // A missing filename still enables saving: null is not "", so with the flag
                    // set this is true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING. Only an empty string turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String) null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are added; the source's title, author, description and
                            // category are copied onto it before building.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = source.title;
                                this.expander.author = source.author;
                                this.expander.description = source.description;
                                this.expander.category = source.category;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during addTracks or build leaves the expander cancelled, and that
                    // outcome wins over any playlist that was built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // As in LOAD, the shared playlist is replaced before
                                // PLAYLIST_EXPANDED goes out.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError((String) null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError((String) null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError((String) null, (String) null);
                return;
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a load or expansion the worker is still running instead of waiting behind
            // it.
            if ("com.jalmelin.kumpulansholawatterbaru.Audio529783.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.serializer != null) {
                    this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
