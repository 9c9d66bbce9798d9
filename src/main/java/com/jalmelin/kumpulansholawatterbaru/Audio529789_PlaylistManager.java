/*
 * Runs playlist loading, expanding and saving as a queued background service, driven by intents
 * whose actions start with sourceIntentPrefix. onHandleIntent dispatches each action on the worker
 * thread and records progress through setStatus. setStatus keeps the status both in a field and in
 * private SharedPreferences, so static helpers such as getStatus can read it from elsewhere.
 * Outcomes are reported as local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE intents read; without a LOAD or setCurrentPlaylist
 * first, both report an error. CANCEL is acted on in onStartCommand on the main thread, where it
 * sets volatile flags that the worker checks after loading or expanding.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalmelin.kumpulansholawatterbaru.Playlist.PlaylistExpander;
import com.jalmelin.kumpulansholawatterbaru.Playlist.PlaylistLoader;
import com.jalmelin.kumpulansholawatterbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager handles loading, expanding and saving a Playlist.
 */
public class Audio529789_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every broadcast helper uses it, so those helpers depend on onCreate having
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and by each save; onStartCommand and onDestroy mark it cancelled from
	 * the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to report a
	 * cancelled outcome.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance; broadcastPlaylist replaces it with each loaded or
	 * expanded playlist, and EXPAND and SAVE work on it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * An intent prefix to distinguish intents sent locally to PlaylistManager.
	 */
	private static final String sourceIntentPrefix = "com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager";
	/**
	 * The prefix of the extras carried by the intents.
	 */
	private static final String extraPrefix = "com.jalmelin.kumpulansholawatterbaru.PlaylistManager";
	/**
	 * Appends the dot so callers can add suffixes such as "action.LOAD" or "broadcast.ERROR"
	 * directly.
	 */
	public static String getSourceIntentPrefix() { return sourceIntentPrefix + "."; }

	/**
	 * Intent used to load a playlist.
	 * @param context the context in which this class is created
	 * @param filename the name of the file to load
	 * @return intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(sourceIntentPrefix + ".action.LOAD", null, context, Audio529789_PlaylistManager.class);
		result.putExtra(extraPrefix + ".extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMilliSecs > 0. Intents from this factory therefore never yield STALE, and the
		// 24-hour default in onHandleIntent is not used for them.
		result.putExtra(extraPrefix + ".extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns Playlist or null if a problem occurred.
	 * If a problem occurred, this method sets the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new PlaylistLoader();            		
        if (loader != null) {
    		try {
				// The start time is taken before load, so the age is measured against when loading
				// began.
				long tsStart = System.currentTimeMillis();
				loader.load(this, filename);
	    		// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
	    		// replace with CANCELLED_LOADING.
	    		if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: with maxAgeMilliSecs 86,400,000 and a loader timestamp 90,000,000
					// before tsStart, the age exceeds the limit and STALE is set with null
					// returned. A timestamp later than tsStart gives a negative age, which is also
					// STALE.
					long playlistAgeMilliSecs = tsStart - loader.timestamp;
					if (maxAgeMilliSecs > 0  &&
							(playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						// verify age of file
						setStatus(PlaylistStatus.STALE);
						return result;
					}
		    		result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
	    		} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return result;
	}

	/**
	 * Returns the status stored in the sourceIntentPrefix SharedPreferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper appContext) {
		// Falls back to UNKNOWN when nothing has been stored yet; a stored value must be an enum
		// constant name, as written by setStatus, or valueOf throws.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = appContext.getSharedPreferences(
				sourceIntentPrefix, Context.MODE_PRIVATE);
		if (pref != null  &&  pref.contains("STATUS")) {
			result = 
				PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus stat = getStatus(appContext);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus stat = getStatus(appContext);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper appContext) {
		PlaylistStatus stat = getStatus(appContext);
		return stat == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public Audio529789_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio529789_PlaylistManager");
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed; stops a running load or expansion.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is left running; only a load
		// is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when an Intent is delivered to Audio529789_PlaylistManager.
	 * This Audio529789_PlaylistManager Intent handler method is invoked on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles intents one at a time on its worker thread, in arrival order.
			if ((sourceIntentPrefix+".action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraPrefix + ".extra.FILENAME");
				/*
				 * Playlists over 24 hours old are
				 * considered stale unless a 
				 * different max age is requested.
				 */
				long maxAgeMilliSecs = intent.getLongExtra(extraPrefix + ".extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				// Status is set before broadcastError because the error intent carries
				// status.name().
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over a result: even if pl was loaded, a set cancel flag
				// reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())  ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					broadcastPlaylist((sourceIntentPrefix+".broadcast.PLAYLIST_LOADED"), pl, filename);
				} else {
					// send failure broadcast
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction((sourceIntentPrefix + ".broadcast.PLAYLIST_NOT_LOADED"));
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whichever status loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell the reasons apart.
					notLoadedIntent.putExtra((extraPrefix + ".extra.STATUS"), status.name());
					notLoadedIntent.putExtra((extraPrefix + ".extra.FILENAME"), filename);					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ((sourceIntentPrefix+".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static reference, so a later setCurrentPlaylist
				// does not swap the playlist mid-expansion.
				Playlist inPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist result = null;

				if (inPlaylist != null) {
					oldPlaylistId = inPlaylist.id;
					
					// The default 0 is not a resource id, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(extraPrefix + ".extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(extraPrefix + ".extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(extraPrefix + ".extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(extraPrefix + ".extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(extraPrefix + ".extra.FILENAME");
					boolean expandSaveFilenameIsValid = false;
					// Example: an empty filename skips the flag and never saves. A missing (null)
					// filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						expandSaveFilenameIsValid = intent.getBooleanExtra(extraPrefix + ".extra.SAVE_AFTER_EXPANDING", false);
					}
					

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						Resources rsrcs = getResources();
						if (rsrcs != null) {
							expander = new PlaylistExpander(inPlaylist.id, 
									inPlaylist.folder);
							if (expander != null) {
								files = rsrcs.getStringArray(filesResId);
								titles = rsrcs.getStringArray(titlesResId);
								descriptions = rsrcs.getStringArray(descriptionsResId);
								trackTypes = rsrcs.getStringArray(trackTypesResId);

								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expansion, so an expander cancelled from
					// onStartCommand reports CANCELLED_EXPANDING with the original playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist; broadcastPlaylist then stores
						// result as currentPlaylist, and the save below also uses result.
						AudioService.onPlaylistExpanded(inPlaylist);
						broadcastPlaylist((sourceIntentPrefix+".broadcast.PLAYLIST_EXPANDED"), result, null);
						if (expandSaveFilenameIsValid) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((sourceIntentPrefix+".action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(extraPrefix + ".extra.FILENAME");
				// savePlaylist reports its own errors, including a null current playlist or
				// filename.
				savePlaylist(pl, filename);
			} else if ((sourceIntentPrefix+".action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The literal equals sourceIntentPrefix + ".action.CANCEL". onStartCommand runs on the
			// main thread as soon as the intent arrives, unlike onHandleIntent, which waits behind
			// queued work, so the flags reach a running load or expansion.
			if (("com.jalmelin.kumpulansholawatterbaru.Audio529789.PlaylistManager.action.CANCEL").equals(action)) {
				// cancel = true will stop loading and saving
				cancelled = true;
				if (loader != null) { loader.state = LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);	
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set again because the EXPAND path calls this while the status is EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy and CANCEL now act on this saving loader.
		loader = new PlaylistLoader(playlist);

		if (loader != null) {
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(sourceIntentPrefix + ".broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(extraPrefix + ".extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning skips the ERROR_SAVING steps below, which run only after an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}   			
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(sourceIntentPrefix+".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraPrefix + ".extra.STATUS", status.name());
		// Extras are added only when known, so receivers must treat FILENAME and PLAYLIST_ID as
		// optional.
		if (filename != null) {
			intent.putExtra(extraPrefix + ".extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(extraPrefix + ".extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastPlaylist(String intentAction, Playlist playlist, String filename) {
		if (playlist != null) {
			// send playlist broadcast
			Intent intent = new Intent();
			intent.setAction(intentAction);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Each successful load or expansion becomes the static current playlist before
			// receivers are told of it.
			setCurrentPlaylist(playlist);
			if (filename != null) {
				intent.putExtra(extraPrefix + ".extra.FILENAME", filename);
			}
			intent.putExtra(extraPrefix + ".extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences pref = getSharedPreferences(sourceIntentPrefix, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows and getStatus sees it.
				editor.commit();
			}
		}
	}
}
