/*
 * Runs playlist load, expand and save requests one at a time on the worker thread, and reports
 * each result as a local broadcast carrying a filename, playlist id or status name. Progress lives
 * in a status field that setStatus also writes to shared preferences, so the static helpers can
 * read it from any context. Loading goes through a PlaylistLoader and rejects files older than a
 * maximum age. Expanding builds a new playlist from four string-array resources plus the current
 * playlist, and may then save it. A CANCEL request is caught in onStartCommand on the main thread,
 * which flags the volatile loader, expander and cancel fields that the worker checks after loading
 * or expanding.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio529784_PlaylistManager extends IntentService
{
	//------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------

	public static String getActionPrefix()
	{
		// The action and broadcast names below share this prefix; the extra keys use a different
		// one without the Audio529784 part.
		return "com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.";
	}

	/** Creates a load request for the given file that skips the age check. */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Naming this class as the component makes the intent explicit, so it reaches this service
		// without any intent filter.
		Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.LOAD",
				null, context, Audio529784_PlaylistManager.class);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadFromFile, which applies it only when
		// the value is above zero.
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	//------------------------------------------------------------------------
	// Variables
	//------------------------------------------------------------------------

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Holds the loader of the running load or save, so the main thread can cancel it in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never cleared, so once set, each later LOAD or EXPAND on the same instance ends as cancelled
	 * when it reaches its cancel check.
	 */
	private volatile boolean cancelRequested;	// true if user requested cancel
	/**
	 * Set in onCreate; every broadcast, including error ones, goes through it.
	 */
	private LocalBroadcastManager broadcastManager;


	//------------------------------------------------------------------------
	// Initialization
	//------------------------------------------------------------------------

	/**
	 * Creates a Audio529784_PlaylistManager.
	 */
	public /*constructor*/ Audio529784_PlaylistManager()
	{
		super("Audio529784_PlaylistManager");
	}


	//------------------------------------------------------------------------
	// Activity thread
	//------------------------------------------------------------------------

	/** Handles new request: called from worker thread */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		////////////////////////////
		//
		// LOAD
		//
		////////////////////////////

		if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.LOAD".equals(action))
		{
			// set status to loading
			setStatus(PlaylistStatus.LOADING);

			// get extra info (default maximum age is one day)
			String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent passes 0 instead.
			long maxAgeMilliseconds = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			Playlist playlist = null;

			// A missing or empty name fails at once; a null name means the error broadcast carries
			// no filename extra.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// loadFromFile sets the status itself and returns null in every case except FRESH.
				playlist = loadFromFile(filename, maxAgeMilliseconds);

				// check for cancel
				if (cancelRequested
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					// Checked even after a successful load, so a cancelled request discards the
					// playlist and leaves the current playlist unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// successfully loaded
				if (playlist != null)
				{
					// notify interested parties
					if (playlist != null)
					{
						Intent bintent = new Intent();
						bintent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
						bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bintent);
					}
				}
				// failed to load
				else
				{
					// notify interested parties
					Intent bintent = new Intent();
					bintent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status names the reason, normally STALE, NOT_FOUND or ERROR_LOADING as
					// set by loadFromFile.
					bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
					bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bintent);
				}
			}
		}

		////////////////////////////
		//
		// EXPAND
		//
		////////////////////////////

		else if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.EXPAND".equals(action))
		{
			// set status to expanding
			setStatus(PlaylistStatus.EXPANDING);

			// get current playlist and extra info
			Playlist playlist = null;
			// Expansion needs an existing playlist; without one the error broadcast carries
			// neither filename nor id.
			final Playlist currPlaylist = getCurrentPlaylist();
			if (currPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			String currPlaylistId = null;
			if (currPlaylist != null)
				currPlaylistId = currPlaylist.id;
			// Callers must supply all four ids, because a missing extra leaves 0 and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
			// A null filename passes this test. With the flag set, savePlaylist then gets null and
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				!"".equals(filename)
			&&  intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// expand current playlist from the resource arrays
			if (cancelRequested)
			{
				// A cancel that arrived before expansion started ends the request before any
				// resources are read.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, currPlaylist.id);
				return;
			}
			else if (currPlaylist == null)
			{
				// error
			}
			else
			{
				Resources res = getResources();
				if (res == null)
				{
					// error
				}
				else
				{
					// Kept in the field so onStartCommand can cancel it while addTracks runs.
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.folder);
					if (expander == null)
					{
						// error
					}
					else
					{
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist takes its author and category from the
						// playlist it expands.
						expander.author =
							currPlaylist.author;
						expander.category =
							currPlaylist.category;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// check for cancel
			if (expander != null && expander.isCancelled())
			{
				// A cancel during expansion discards the result, so the current playlist stays the
				// unexpanded one.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, currPlaylistId);
				return;
			}

			// check for success
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, because the
				// current playlist is replaced only below.
				AudioService.onPlaylistExpanded(currPlaylist);

				// notify interested parties if successfully expanded
				if (playlist != null)
				{
					Intent bintent = new Intent();
					bintent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(bintent);
				}

				if (saveAfterExpanding)
				{
					// Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so
					// EXPANDED does not remain the stored status.
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				// Reached when no playlist was built, for example when getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, currPlaylistId);
			}
		}

		////////////////////////////
		//
		// SAVE
		//
		////////////////////////////

		else if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.SAVE".equals(action))
		{
			// set status to saving
			setStatus(PlaylistStatus.SAVING);

			// get extra info
			String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");

			// save changes
			Playlist playlist = Audio529784_PlaylistManager.getCurrentPlaylist();
			// A null current playlist or a missing filename makes savePlaylist report
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}

		////////////////////////////
		//
		// CANCEL
		//
		////////////////////////////

		else if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/** Cancels all asynchronous tasks: called from main thread */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel current asynchronous tasks
		if (intent != null)
		{
			// Runs on the main thread before the intent is queued, so cancellation reaches a load
			// or expansion the worker is still running.
			final String action = intent.getAction();
			if ("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				if (this.loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Called when service is created, from main thread */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when service is destroyed, from main thread */
	@Override
	public void onDestroy()
	{
		// stop unfinished loading and expanding, but let saving complete
		if ((status != PlaylistStatus.SAVING) && (loader != null)
		&& ((loader.isPending() || loader.isRunning())))
		{
			// The status check spares the loader that savePlaylist created, so a save in progress
			// can finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	//------------------------------------------------------------------------
	// Utilities
	//------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Reads the same preferences file and key that setStatus writes; it returns UNKNOWN if no
		// status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
			"com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sharedPref != null)
		{
			// Stored values come from name(), so valueOf turns them back into the same constant.
			if (sharedPref.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted value rather than the field, so it works without a reference to the
		// running service.
		PlaylistStatus status = Audio529784_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio529784_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio529784_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. On cancel the
	 * status stays LOADING.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Time is taken before loading, so the time spent reading the file does not count toward
		// its age.
		long now = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try
		{
			loader.load(this, filename);
			// A cancelled loader keeps the status at LOADING; only a failure that was not a cancel
			// becomes ERROR_LOADING.
			if (loader.isFailed() && !loader.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			long fileTime = loader.timestamp;
			// With a maximum of 86400000 and a file written two days ago, delta is 172800000,
			// which exceeds the limit, so the file is STALE. A negative delta, meaning a timestamp
			// in the future, is also stale.
			long delta = now - fileTime;
			// a maximum age of zero or less disables the age check
			if (maxAgeMilliseconds > 0 && ((delta < 0) || (delta > maxAgeMilliseconds)))
			{
				setStatus(PlaylistStatus.STALE);
				playlist = null;
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent checks for cancel, so it can hear of a
			// playlist that is then discarded.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException one, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// After either exception, playlist is still null.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// save changes
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this save loader and skips cancelling it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			// SAVED is set only after save returns; an IOException leads to ERROR_SAVING instead.
			setStatus(PlaylistStatus.SAVED);
			Intent bintent = new Intent();
			bintent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(bintent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field changes first, then the persisted copy. commit writes synchronously, and every
		// caller runs on the worker thread, so only that thread waits.
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
			"com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(
					"STATUS",
					status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// notify interested parties
		Intent bintent = new Intent();
		bintent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529784.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the error status before calling
		// this.
		bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bintent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bintent);
	}
}
