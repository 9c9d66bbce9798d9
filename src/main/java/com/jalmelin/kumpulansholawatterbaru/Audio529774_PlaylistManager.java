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
 * Helper service to manage playlists asynchronously. This service handles the
 * following operations: (1) loads playlists, (2) saves playlists, (3) expands
 * a loaded playlist into a full playlist, and (4) cancels playlist
 * operations.
 *
 * Callers may use the static helper methods to start the service, and receive
 * asynchronous broadcasts from the service about status.
 */
public class Audio529774_PlaylistManager extends IntentService {

	/**
	 * Holds the last loaded or expanded playlist for all instances and callers; ACTION_EXPAND
	 * expands it and ACTION_SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Actions (broadcast and in)
	 */
	private static final String ACTION_PREFIX = "com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager.";

	/** Prefix of the intent extra keys. */
	private static final String EXTRA_PREFIX = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Constants from here on are broadcast by the service; the ones above are the requests it
	 * accepts.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Name of the shared preferences (shared by the callers) which track the
	 * state/status of the service.
	 */
	private static final String PREFERENCES = "com.jalmelin.kumpulansholawatterbaru.Audio529774.PlaylistManager";

	/**
	 * Shared preferences key for the playlist manager status.
	 */
	private static final String KEY_STATUS = "STATUS";

	/** Cached copy of the playlist manager status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Helps in cancelling. */
	private volatile boolean cancelled;

	/** Used to load from and save to the XML file. */
	private volatile Playlist.PlaylistLoader storage;

	/** Used to expand the loaded playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Sends the local broadcasts. */
	private LocalBroadcastManager broadcaster;

	/**
	 * See ACTION_LOAD. The playlist is loaded regardless of its age.
	 *
	 * @param context
	 * 		caller of the service.
	 * @param playlistName
	 * 		name of the XML file that stores the playlist.
	 * @return
	 * 		an intent for starting the {@code Audio529774_PlaylistManager} service.
	 */
	static Intent newLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio529774_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistName);
		// A maximum age of 0 means no age limit in loadPlaylist. An intent without this extra gets
		// 86400000 ms, which is 24 h (24 * 60 * 60 * 1000).
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * IntentService.
	 */

	public Audio529774_PlaylistManager() {
		// Names the worker thread; intents are handled on it one at a time, in arrival order.
		super("Audio529774_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// Every broadcast path uses broadcaster, and onCreate runs before any onHandleIntent.
		super.onCreate();
		// save for re-use
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// don't cancel while saving
			if (null != storage && (storage.isRunning() || storage.isPending())) {
				// we are loading or not started yet
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written first so readStatus and isLoading report it for the whole load.
            if (ACTION_LOAD.equals(action)) {
                // new load operation
                writeStatus(PlaylistStatus.LOADING);

                final String playlistName = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                // A missing extra falls back to 24 h, not to "no limit".
                final long cacheTimeMillis = intent.getLongExtra(
                        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty name never reaches the loader. A null name leaves the error
                // broadcast without a filename.
                if (playlistName == null || "".equals(playlistName)) {
                    // error
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                } else {
                    // load the playlist XML file
                    final Playlist loadedPlaylist = loadPlaylist(playlistName,
                            cacheTimeMillis);
                    // Checked after the load, so a cancel that arrives mid-load discards its
                    // result. The expander flag can be left over from an earlier expand in this
                    // instance. Nothing here resets cancelled, so every later load in this
                    // instance reports CANCELLED_LOADING.
                    if (cancelled
                            || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // user cancelled or something else did,
                        // so don't care anymore about the loaded data.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else if (loadedPlaylist != null) {
                        // Broadcast that the PlaylistLoader service (aka us)
                        //  finished loading a playlist.
                        if (loadedPlaylist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = loadedPlaylist;

                            // Intent callers can store the playlist filename.
                            playlistLoadedIntent.putExtra(
                                    EXTRA_PREFIX + "extra.FILENAME",
                                    playlistName);

                            // Intent callers can peek at the loaded playlist.
                            playlistLoadedIntent.putExtra(
                                    EXTRA_PREFIX + "extra.PLAYLIST_ID",
                                    loadedPlaylist.id);

                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Broadcast that the PlaylistLoader service (aka us)
                        //  tried to load a playlist but failed.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is NOT_FOUND, STALE or ERROR_LOADING. It is
                        // ERROR_LOADING when the loader itself reported failure.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                                playlistName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // new expand operation
                writeStatus(PlaylistStatus.EXPANDING);

                // expand the loaded playlist
                Playlist expandedPlaylist = null;
                // Read once, so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                Playlist loadedPlaylist = currentPlaylist;
                if (null != loadedPlaylist) {
                    String playlistId = loadedPlaylist.id;

                    // intent extras
                    final int filesResourceId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.FILES_RES_ID",
                            0);
                    final int titlesResourceId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            EXTRA_PREFIX + "extra.FILENAME");
                    // Saving needs both this flag (default false) and a filename that is not
                    // empty.
                    final boolean saveAfterExpanding = (!("".equals(filename))) &&
                            intent.getBooleanExtra(
                                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Cancel is checked before any resources are read, so a cancelled expand does
                    // no work.
                    if (cancelled) {
                        // user cancelled or something else did,
                        // so don't care anymore about the callee's data.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (null != loadedPlaylist) {
                        Resources resources = getResources();

                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.folder);
                            if (null != expander) {
                                // All four ids must name string-array resources. getStringArray
                                // throws Resources.NotFoundException otherwise, including for the
                                // default of 0, and nothing here catches it.
                                String[] filePaths = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] sailorrTrackTypes = resources.getStringArray(trackTypesResourceId);

                                // Header fields come from the loaded playlist; expand only
                                // supplies the tracks.
                                expander.title =
                                        loadedPlaylist.title;
                                expander.author =
                                        loadedPlaylist.author;
                                expander.description =
                                        loadedPlaylist.description;

                                expandedPlaylist = expander.addTracks(filePaths, titles,
                                        descriptions, sailorrTrackTypes).build();
                            }
                        }
                    }

                    // onStartCommand or onDestroy may cancel the expander from another thread
                    // while expand runs.
                    if (null != expander && expander.isCancelled()) {
                        // user cancelled
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // Broadcast that the PlaylistLoader service (aka us)
                        //  finished expanding a fresh, full playlist.
                        writeStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Broadcast the expanded playlist.
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // error
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // error
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // new save operation
                writeStatus(PlaylistStatus.SAVING);

                // save the playlist
                savePlaylist(Audio529774_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel operation
                // (handled in onStartCommand, which sees it first)
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a
			// cancel takes effect during a running load or expand. The volatile fields carry it
			// across.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The superclass queues every intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Action implementations.
	 */

	/**
	 * Loads a playlist from file, taking its age into account.
	 *
	 * @param filename
	 * 		name of the file.
	 * @param cacheTimeMillis
	 * 		playlist cache time in milliseconds or 0 for infinite.
	 * @return
	 * 		the loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long cacheTimeMillis) {
		Playlist playlist = null;
		/* Instantiate a new PlaylistLoader */
		storage = new Playlist.PlaylistLoader();
		if (null != storage) {
			try {
				// Taken before the load so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();

				/* Load the playlist from file */
				storage.load(this, filename);

				if (storage.isCancelled() || storage.isFailed()) {
					// nothing to return
					if (storage.isFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: saved 2 h ago gives age 7200000, within the 86400000 limit, so the
					// playlist is fresh.
					long age = now - storage.timestamp;
					// A timestamp in the future gives a negative age, which counts as stale unless
					// there is no limit.
					if (cacheTimeMillis <= 0L ||
							(age >= 0 && age <= cacheTimeMillis)) {
						/* Generate and return a full Playlist object */
						playlist = storage.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
					} else {
                        // A stale playlist returns null, so the caller broadcasts NOT_LOADED with
                        // STATUS STALE.
                        writeStatus(PlaylistStatus.STALE);
                    }
				}
			} catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and is not printed as an error.
                writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to storage.
	 *
	 * @param playlist
	 * 		the playlist to save.
	 * @param filename
	 * 		file name of the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);

			// instantiate an IO class and save the playlist
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// Set only after save returns without throwing.
					success = true;
					writeStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Covers both bad arguments and an IOException from the write.
		if (!success) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Helpers.
	 */

	/**
	 * Writes status updates into memory and the shared preferences for callers.
	 *
	 * @param status
	 * 		the new status.
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is updated first because broadcasts read status from it, not from the
		// preferences.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a caller's readStatus sees the new value as soon
				// as this returns.
				e.commit();
			}
		}
	}

	/**
	 * Reads the shared preferences and returns the playlist manager status.
	 *
	 * @param cwrapper
	 * 		the caller's Context wrapper.
	 * @return
	 * 		the playlist manager state or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cwrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cwrapper.getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String s = prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	/**
	 * Broadcasts an error event for callers to respond.
	 *
	 * @param filename
	 * 		name of the playlist XML file or null if not applicable.
	 * @param playlistId
	 * 		id of the playlist or null if not applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so writeStatus must run before every broadcastError.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Is the service busy loading or expanding?
	 *
	 * @param cwrapper
	 * 		caller's context
	 * @return
	 * 		true if busy loading/expanding.
	 */
	static boolean isLoading(ContextWrapper cwrapper) {
		PlaylistStatus cs = readStatus(cwrapper);
		// Expanding counts as loading.
		return (cs == PlaylistStatus.LOADING
				|| cs == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the service currently expanding the playlist?
	 *
	 * @param cwrapper
	 * 		caller's context
	 * @return
	 * 		true if expanding.
	 */
	static boolean isExpanding(ContextWrapper cwrapper) {
		return readStatus(cwrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the service currently saving or expanding the playlist?
	 *
	 * @param cwrapper
	 * 		caller's context
	 * @return
	 * 		true if saving or expanding.
	 */
	static boolean isSaving(ContextWrapper cwrapper) {
		PlaylistStatus cs = readStatus(cwrapper);
		// Expanding counts as saving because an expand may end in a save when SAVE_AFTER_EXPANDING
		// is set.
		return (cs == PlaylistStatus.SAVING
				|| cs == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns this service's action prefix for the caller to compose actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the previously expanded or loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// The next expand or save uses this playlist.
		currentPlaylist = playlist;
	}
}
