/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on the IntentService worker thread, one queued intent at a time, and reports each outcome
 * as a local broadcast. A static current playlist links the steps: a successful LOAD sets it,
 * EXPAND reads it as a template and replaces it with the expanded list, and SAVE writes it out, so
 * EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. Each status change is kept in a field
 * and also written to SharedPreferences, so the static query methods can report progress from
 * other components. CANCEL is handled in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker thread is busy.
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

public class Audio529773_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it; extras use the
     * separate EXTRA_PREFIX string.
     */
    private static final String ACTION_PREFIX = "com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, so its
     * intents never fall back to this value.
     */
    private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L; // One day ("exactly" 24 hours), could also be 86400000.

    /**
     * The status is kept in this preference file so the static helpers can read it without a
     * service instance.
     */
    private static final String PREF_NAME = "com.jalmelin.kumpulansholawatterbaru.Audio529773.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    public Audio529773_PlaylistManager() {
        super("Audio529773_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write to it while
     * onHandleIntent uses it on the worker thread; the same holds for expander, cancelled and
     * status.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;
    
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOADs handled by this same instance
	 * also end as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is seen by the next started
     * one.
     */
    static private Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    // Intent that loads the given file regardless of its age
 	static Intent createLoadIntent (Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age test and accept the file however old it
        // is.
        final Intent intent = new Intent (ACTION_LOAD, null, context, Audio529773_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist or null; null comes from cancel (status left unchanged), a
     * failed load or IOException (ERROR_LOADING), too old a file (STALE) or a missing file
     * (NOT_FOUND). The loader is kept in the field so a CANCEL can reach it during load.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader ();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load, not its
                // end.
                long now = System.currentTimeMillis(); // Note that currentTimeMillis() does not increase if the device sleeps.

                loader.load (this, filename);

                // On cancel, null is returned without changing the status, so it stays as the
                // caller set it. A failed load sets ERROR_LOADING.
                if (loader.isCancelled ()) { // If it was cancelled
                    newPlaylist = null;
                } else if (loader.isFailed ()) { // An error occurred
                    newPlaylist = null;
                    setStatus (PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE; a timestamp later than now gives
                    // a negative age, which is STALE too.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0) { // If maxAge is zero or less
                        newPlaylist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService is told only on the two paths that return a playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else if (age < 0 || age > maxAge) { // If the max age has been exceeded
                        newPlaylist = null;
                        setStatus (PlaylistStatus.STALE);
                    } else { // Current age still valid
                        newPlaylist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                newPlaylist = null;
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace ();
                newPlaylist = null;
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }


        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values are always written by
     * setStatus with name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences (PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains (PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf (prefs.getString (PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));
            }
        }
        return status;
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the template for EXPAND or the list for SAVE without a LOAD.
     */
    static void setCurrentPlaylist (Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
     * broadcast; otherwise success sends PLAYLIST_SAVED with the filename, and an IOException
     * sends ERROR_SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }

        setStatus (PlaylistStatus.SAVING);

        // Stored in the shared loader field; onDestroy leaves it alone while status is SAVING, so
        // a pending save is not cancelled there.
        loader = new Playlist.PlaylistLoader (playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save (this, filename);

            setStatus (PlaylistStatus.SAVED);

            Intent bIntent = new Intent ();
            bIntent.setAction (BROADCAST_PLAYLIST_SAVED);
            bIntent.addCategory (Intent.CATEGORY_DEFAULT);
            bIntent.putExtra (EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast (bIntent);

        } catch (IOException e) {
            e.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }

    }

    /**
     * commit writes synchronously, so any reader of the preferences sees the new status as soon as
     * this returns.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences (PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString (PREF_KEY_STATUS, newStatus.name ());
                editor.commit ();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this; null
     * filename or id extras are left out.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent bIntent = new Intent ();
        bIntent.setAction (BROADCAST_ERROR);
        bIntent.addCategory (Intent.CATEGORY_DEFAULT);

        bIntent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null) {
            bIntent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast (bIntent);
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reflects the last status any instance wrote, not whether a
     * service is running now.
     */
    static boolean isExpanding (ContextWrapper context) {
        boolean isExpanding = false;

        PlaylistStatus status = readStatus (context);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        boolean isBusy = false;

        PlaylistStatus status = readStatus (context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isBusy = true;
        }

        return isBusy;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        boolean isBusy = false;

        PlaylistStatus status = readStatus (context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isBusy = true;
        }

        return isBusy;
    }

    @Override
	public void onCreate () {
		super.onCreate ();

        // Every broadcast goes through this manager, so results are only delivered to receivers
        // registered locally in this app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
        // A loader used for saving is left to finish; a pending or running load loader is marked
        // cancelled by setting its state, and the expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy ();
	}

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String theAction = intent.getAction ();

            if (ACTION_LOAD.equals (theAction)) {
                // Set first so isLoadingOrExpanding reports busy for the whole load.
                setStatus (PlaylistStatus.LOADING);

                String filename = intent.getStringExtra (EXTRA_FILENAME);
                long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                Playlist loadedList = null;

                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                } else {
                    loadedList = loadPlaylist (filename, maxAge);

                    // Checked before the result, so a cancel wins even over a list that loaded; a
                    // cancelled loader left the status at LOADING, and it is replaced here with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        return;
                    } else if (loadedList != null) {

                        if (loadedList != null) {
                            Intent bIntent = new Intent ();
                            bIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Set only on success, and this list becomes the template for a later
                            // EXPAND.
                            currentPlaylist = loadedList;
                            bIntent.putExtra (EXTRA_FILENAME, filename);
                            bIntent.putExtra (EXTRA_PLAYLIST_ID, loadedList.id);
                            broadcastManager.sendBroadcast (bIntent);

                        }
                    } else {
                        Intent bIntent = new Intent ();
                        bIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                        // reported an error without throwing.
                        bIntent.putExtra (EXTRA_STATUS, status.name ());
                        bIntent.putExtra (EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast (bIntent);
                    }

                }

            } else if (ACTION_EXPAND.equals (theAction)) {
                setStatus (PlaylistStatus.EXPANDING);

                String id = null;
                // Read once so the whole expansion works on one template even if the static field
                // changes meanwhile.
                Playlist templateList = currentPlaylist;
                Playlist expandedList = null;
                int filesResID = 0;
                int namesResID = 0;
                int descriptionsResID = 0;
                int typesResID = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (templateList == null) {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (filename, id);
                    return;
                } else {
                    id = templateList.id;
                    filesResID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    namesResID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResID = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra (EXTRA_FILENAME);
                    // A null filename also passes this test; if saving is then asked for,
                    // savePlaylist turns it into ERROR_SAVING.
                    if (!"".equals (filename)) {
                        saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) { // cancelled before expanding
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, templateList.id);
                        return;
                    } else if (templateList != null) {
                        Resources resources = getResources ();
                        if (resources != null) {


                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // tracks are being added.
                            expander = new Playlist.PlaylistExpander (templateList.id, templateList.folder);

                            if (expander != null) {

                                String[] fileArray = resources.getStringArray (filesResID);
                                String[] nameArray = resources.getStringArray (namesResID);
                                String[] descriptionArray = resources.getStringArray (descriptionsResID);
                                String[] typeArray = resources.getStringArray (typesResID);

                                // The expanded list keeps the template's id, folder, description
                                // and author.
                                expander.description = templateList.description;
                                expander.author = templateList.author;

                                // The new list takes the template's id and folder from the
                                // constructor, plus the tracks built from the four resource
                                // arrays.
                                expandedList = expander.addTracks (fileArray, nameArray, descriptionArray, typeArray).build ();
                            }

                        }
                    }
                }

                // A cancel takes precedence even when a list was built, so currentPlaylist keeps
                // the template.
                if (expander != null && expander.isCancelled ()) {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, id);
                } else if (expandedList != null) {
                    setStatus (PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(templateList);
                    if (expandedList != null) {
                        Intent bIntent = new Intent ();
                        bIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // Replacing the template means a later SAVE writes the expanded list.
                        currentPlaylist = expandedList;
                        bIntent.putExtra (EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast (bIntent);
                    }
                    // Runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist (expandedList, filename);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, id);
                }

            } else if (ACTION_SAVE.equals (theAction)) {
                setStatus (PlaylistStatus.SAVING);

                // Saves whatever static playlist is current; with none set, savePlaylist ends in
                // ERROR_SAVING.
                Playlist current = currentPlaylist;
                String curFilename = intent.getStringExtra (EXTRA_FILENAME);

                savePlaylist (current, curFilename);

            } else if (ACTION_CANCEL.equals (theAction)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String theAction = intent.getAction ();

            // Runs on the main thread before the intent is queued, so it reaches a loader or
            // expander that the worker thread is busy with; the intent is still passed to super
            // and later does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals (theAction)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel the loader
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the loader and expander cancellation
                // with its own checks.
                stopSelf();
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }

}
