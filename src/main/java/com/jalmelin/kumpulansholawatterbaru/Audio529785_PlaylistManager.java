package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists on a
 * background thread.<br>
 * <br>
 * This service will handle the following action:<br>
 * -&nbsp;{@code action.LOAD}&nbsp;&mdash;&nbsp;Loads a playlist.<br>
 * -&nbsp;{@code action.EXPAND}&nbsp;&mdash;&nbsp;Adds audio items to the
 * current playlist to form a new playlist.<br>
 * -&nbsp;{@code action.SAVE}&nbsp;&mdash;&nbsp;Saves the current playlist.<br>
 * -&nbsp;{@code action.CANCEL}&nbsp;&mdash;&nbsp;Cancels the running
 * playlist-related action.<br>
 * <br>
 */
public class Audio529785_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service and kept after it stops. A successful LOAD or
     * EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

//////////////////////////////////////////////////////////////////////////////////
//  Fields
//////////////////////////////////////////////////////////////////////////////////

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrored into shared preferences by setStatus(), so other components can read it through
     * readStatus().
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL request sets this, and nothing here clears it, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

//////////////////////////////////////////////////////////////////////////////////
//  Creators
//////////////////////////////////////////////////////////////////////////////////

    public Audio529785_PlaylistManager() {
        super("Audio529785_PlaylistManager");
    }

//////////////////////////////////////////////////////////////////////////////////
//  Statics
//////////////////////////////////////////////////////////////////////////////////

    /**
     * Create an Intent to load a playlist from an internal file.
     * @param context Use this application context
     * @param fileName The filename of the playlist to load
     * @return A new load intent
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent loadIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.LOAD", null, context, Audio529785_PlaylistManager.class);
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 accepts a playlist of any age. If this extra is missing, onHandleIntent()
        // falls back to 86,400,000 ms, which is 24 hours.
        loadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the current status saved in shared preferences.
     * @param contextWrapper Use the key for this context wrapper
     * @return The current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match the ones setStatus() writes.
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager", Context.MODE_PRIVATE);
        if(statusPrefs != null){
            // valueOf() throws IllegalArgumentException for a stored string that is no longer a
            // constant name. This happens if a constant is renamed after a value was saved.
            if(statusPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the current playlist manager action prefix.
     * @return The current playlist manager action prefix
     */
    public static String getActionPrefix(){
        // The action strings in this class must start with this prefix.
        return "com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.";
    }

    /**
     * Sets the current playlist to be expanded or saved.
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     * @return The current playlist, null if none
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Determines whether the current playlist is being expanded.
     * @param contextWrapper Use the key for this context wrapper
     * @return True if expanding is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        // Reads the last persisted status, not live state.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the current playlist is being loaded.
     * @param contextWrapper Use the key for this context wrapper
     * @return True if loading or expanding is in progress, false otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expand can end in a save.
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the current playlist is being saved.
     * @param contextWrapper Use the key for this context wrapper
     * @return True if saving or expanding is in progress, false otherwise
     */
    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

//////////////////////////////////////////////////////////////////////////////////
//  Manager Methods
//////////////////////////////////////////////////////////////////////////////////

    /**
     * Called by the system when the service is first created. Do not call this
     * method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is no longer used and is being
     * removed. Do not call this method directly.
     */
    @Override
    public void onDestroy() {

        // While saving, the loader is the one savePlaylist() created, so it is not marked
        // cancelled here.
        if(mStatus != PlaylistStatus.SAVING){
            if(loader != null){
                if(loader.isPending() || loader.isRunning()){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(expander != null){
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a cancel request as soon as it arrives, before the request is
     * queued for the worker thread. Do not call this method directly.
     * @param intent Parameters from the starting intent
     * @param flags Additional data about this start request. Currently
     *   either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY
     * @param startId A unique integer representing this specific request
     *   to start. Use with stopSelfResult(int)
     *
     * @return The value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null){
            String action = intent.getAction();
            // Cancel is handled here because onHandleIntent() runs requests one at a time. A
            // queued cancel would only run after the load or expand it is meant to stop.
            if("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.CANCEL".equals(action)){
                // The flag is set first so the worker's checks see it even if no loader or
                // expander exists yet.
                cancelled = true;
                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                    expander.cancel();

                stopSelf();         //Repeated calls will be ignored
            }
        }
        // This still queues the CANCEL intent, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


//////////////////////////////////////////////////////////////////////////////////
//  Playlist Methods
//////////////////////////////////////////////////////////////////////////////////

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     * @param intent The request to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null){
            final String action = intent.getAction();
            if("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.LOAD".equals(action)){
                // LOADING is written before the file name is checked, so a missing name goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((fileName != null) && !"".equals(fileName)){
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // After a cancel, any loaded playlist is discarded and currentPlaylist is left
                    // unchanged.
                    if(cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if(playlist != null){

                        if(playlist != null){

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful, uncancelled load.
                            // Its status was already set to FRESH in loadPlaylist().
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;

                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason set in loadPlaylist(): STALE, NOT_FOUND or
                        // ERROR_LOADING. It is ERROR_LOADING if the loader reported failure.
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", getStatus().name());
                        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.EXPAND".equals(action)){

                setStatus(PlaylistStatus.EXPANDING);
                // The expansion is built from this snapshot, even if currentPlaylist changes
                // meanwhile.
                Playlist previousPlaylist = currentPlaylist;

                if(previousPlaylist != null){
                    String previousPlaylistId = previousPlaylist.id;
                    Playlist newPlaylist = null;

                    // All four array IDs must be supplied, since 0 is never a valid resource ID.
                    int filesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
                    boolean saveNewPlaylist = false;
                    // A null file name passes this test. If a save is then requested,
                    // savePlaylist() reports ERROR_SAVING.
                    if(!"".equals(fileName))
                        saveNewPlaylist = intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before reading any resources, so a cancel sent early skips the work
                    // entirely.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, previousPlaylist.id);
                        return;
                    }

                    if(previousPlaylist != null){
                        final Resources res = getResources();
                        if(res != null){
                            String[] strings = null;
                            // The new playlist keeps the previous id and folder, and copies the
                            // category and description.
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.folder);
                            if(expander != null){
                                strings = res.getStringArray(filesResId);
                                String[] names = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.category = previousPlaylist.category;
                                expander.description = previousPlaylist.description;
                                newPlaylist = expander.addTracks(strings, names, descriptions, types).build();
                            }
                        }
                        // A CANCEL calls expander.cancel(), so a finished build is checked here
                        // and discarded if cancelled.
                        if(expander != null && expander.isCancelled()){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String)null, previousPlaylistId);
                            return;
                        }
                        if(newPlaylist != null){

                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the previous playlist before currentPlaylist
                            // is switched to the new one.
                            AudioService.onPlaylistExpanded(previousPlaylist);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String)null, previousPlaylistId);
                            return;
                        }
                        if(newPlaylist != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // The save runs after the EXPANDED broadcast. It then overwrites the
                            // status with SAVING and then SAVED or ERROR_SAVING.
                            if(saveNewPlaylist)
                                savePlaylist(newPlaylist, fileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, (String)null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
            } else if("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.SAVE".equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared currentPlaylist. If none has been loaded or expanded, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME"));

            } else if("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.action.CANCEL".equals(action)){
                // Cancelling is handled in onStartCommand()
            }

        }
    }

    /**
     * Reads a playlist from internal memory and returns it.
     * @param fileName The internal memory file name of the playlist
     * @param maxAgeMillis Playlists older than this are reported as stale
     *   and not parsed. Set to 0 to accept a playlist of any age.
     *
     * @return Playlist instance, or null if a new playlist shouldn't be parsed
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if(loader != null){
            try{
                // The time is taken before load(), so the time spent reading the file does not add
                // to the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // Returns null. A failure sets ERROR_LOADING here, while a cancel leaves the status
                // for onHandleIntent(), which sets CANCELLED_LOADING.
                if(loader.isFailed() && !loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.isFailed())
                    return playlist;
                // Age = now - saved timestamp. For example, a timestamp 1,000 ms before now gives
                // an age of 1,000.
                long tooOldMillis = currentTime - loader.timestamp;

                // Return null if a new playlist shouldn't be parsed:
                if(maxAgeMillis <= 0 || tooOldMillis >= 0 && tooOldMillis <= maxAgeMillis){
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Saves a playlist to internal memory.
     * @param playlist The playlist to save
     * @param fileName The filename of the playlist in internal memory
     */
    private void savePlaylist(Playlist playlist, String fileName){
        // A null or empty file name and a null playlist are rejected before any write.
        if((playlist == null) || (fileName == null) || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a later CANCEL targets this save loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null)
            return;

        try {
            // On IOException the method falls through to report ERROR_SAVING.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

//////////////////////////////////////////////////////////////////////////////////
//  Helper Methods
//////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the current playlist manager status.
     * @return The current playlist manager status
     */
    private PlaylistStatus getStatus(){
        return mStatus;
    }

    /**
     * Sets the current playlist manager status both internally and in shared
     * preferences for external access.
     * @param status The new current playlist manager status
     */
    private void setStatus(PlaylistStatus status){
        mStatus = status;
        SharedPreferences statusPrefs = getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager", Context.MODE_PRIVATE);
        if(statusPrefs != null){
            SharedPreferences.Editor editor = statusPrefs.edit();
            if(editor != null){
                // The name() written here is what readStatus() parses back with valueOf().
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error during an attempt to load, expand or save a playlist
     * @param fileName The filename of the internal playlist, or null
     * @param playlistId The id of the affected playlist, or null
     */
    private void broadcastError(String fileName, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529785.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancel from failure by this value, so callers must call setStatus()
        // before this method.
        broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", getStatus().name());
        if(fileName != null)
            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            broadcast.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

};
