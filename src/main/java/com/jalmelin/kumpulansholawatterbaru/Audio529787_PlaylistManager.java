/*
 * A background service that loads, expands and saves one shared playlist and reports each outcome
 * as a local broadcast. Requests arrive as intents whose actions start with getActionPrefix. LOAD,
 * EXPAND and SAVE run one at a time on the worker thread in onHandleIntent, while CANCEL is caught
 * earlier in onStartCommand so it can flag the loader or expander that is running. The latest
 * loaded or expanded playlist lives in a static field that other classes read and replace. Each
 * status change is kept in a field and also written to shared preferences, so the static helpers
 * can check progress from any context.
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

public class Audio529787_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue of
	 * intents is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; broadcastError copies its name into the STATUS extra, so it must be updated
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so CANCEL and onDestroy can reach the loader or expander while the worker
	 * thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once CANCEL arrives, later LOAD or EXPAND work on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio529787_PlaylistManager() {
		super("Audio529787_PlaylistManager");
	}
	
	/**
	 * The trailing dot is stripped when the prefix names the preferences file in readStatus and
	 * updateStatus.
	 */
	public static String getActionPrefix() {
		return "com.jalmelin.kumpulansholawatterbaru.Audio529787.PlaylistManager.";
	}
	
	/**
	 * Passes a maximum age of 0, which turns off the age check that would otherwise default to 24
	 * hours in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context,
				Audio529787_PlaylistManager.class);
		
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
		
		// Specify a maximum age for the playlist in milliseconds.
		// Zero means playlist can be of any age.
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action))	{
				
				// Set first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
				
				// Get a maximum age limit for the playlist in milliseconds, 
				// defaulting to 24 hours if not supplied. Zero means no limit.
				
				long maxAgeMillis = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400l*1000l);
				
				// A null or empty file name never reaches the loader and ends as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Checked after loading so a cancel during the load wins over any result.
					// loadPlaylist leaves the status untouched when cancelled, so it is set to
					// CANCELLED_LOADING here.
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcaster.sendBroadcast(loadedIntent);
					}
					else {
						
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
						
						broadcaster.sendBroadcast(notLoadedIntent);
						
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			
			else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Reads the shared playlist once, so a later setCurrentPlaylist call does not
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					final String playlistId = playlist.id;
					
					final int filesArrayId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesArrayId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsArrayId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesArrayId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					
					// A null name also passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					final Playlist expandedPlaylist;
					
					// This catches a cancel that came before expansion began; one that arrives
					// during expansion is caught by the expander check after it.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						}
						else {
							// Stored in the field before tracks are added so a CANCEL arriving now
							// can stop it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								// The expander's constructor takes only id and folder, so the
								// author of the loaded playlist is copied over here.
								expander.author = playlist.author;
								
								// The four resource arrays are passed side by side to addTracks,
								// and build returns the new expanded playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
					}
					else {
						expandedPlaylist = null;
					}
					
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the playlist as it was before expansion; the
						// shared field takes the expanded one only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						
						broadcaster.sendBroadcast(expandedIntent);
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// Saving comes after the EXPANDED broadcast, so the status then moves on to
					// SAVING and ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding && expandedPlaylist != null) {
						savePlaylist(expandedPlaylist,fileName);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				
				updateStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
				
				// Saves whatever the shared playlist holds at this moment; if it is null the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work without a service
	 * instance and report the last value written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Replaces the loader with one built for saving; onDestroy leaves it alone while the status is
	 * SAVING. An IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
					
					broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					return;
				}
			}
		}
	}
	
	/**
	 * Returns null after recording a reason: NOT_FOUND, ERROR_LOADING or STALE. A cancelled load
	 * returns null with the status left at LOADING for the caller. Example: with maxAge 86,400,000
	 * and a file stamped 90,000,000 ms before the load began, the age exceeds the limit and the
	 * result is STALE; a timestamp later than the start gives a negative age and is also STALE,
	 * and a maxAge of 0 skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Read before loading so time spent reading the file does not count toward the
				// playlist's age.
				long before = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
		        
				long playlistTimestamp = loader.timestamp;
				
				long ageInMillis = before - playlistTimestamp;
				
				if (maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				
				updateStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			}
			catch (final FileNotFoundException fnf) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}	
		}
		return playlist;
	}
	
	/**
	 * Either id may be null, and a null one is simply left out of the broadcast.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", status.name());

		// FileName may not necessarily be available, e.g. when expanding
		// an unsaved playlist.
		if (fileName != null) {
			intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
		}

		// Playlist id is not available when playlist has not been
		// loaded, e.g. when reading from file.
		if (playlistId != null) {
			intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The stored text is a constant name written by updateStatus, which valueOf turns back into
	 * the enum; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default.
		
		final SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(getActionPrefix()
						.substring(0,getActionPrefix().length()-1), 
						ContextWrapper.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	@Override
	public void onDestroy() {
		
		// Don't cancel loading if we are saving!
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver calling readStatus sees it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences =
				getSharedPreferences(getActionPrefix()
						.substring(0,getActionPrefix().length()-1), 
						ContextWrapper.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
