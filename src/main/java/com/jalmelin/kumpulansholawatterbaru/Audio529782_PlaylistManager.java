/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends load
 * requests to loadPlaylist, builds an expanded copy of the current playlist from four string-array
 * resources, or hands the current playlist to savePlaylist. Each step is recorded by setStatus in
 * a volatile field and in private SharedPreferences, so readStatus and the is… helpers can query
 * progress from any context. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and a save writes it out. A cancel intent is acted on in onStartCommand,
 * which flags the active loader and expander and stops the service.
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

public class Audio529782_PlaylistManager extends IntentService {

  /**
   * The private preferences file where setStatus persists the status, stored under PREF_STATUS as
   * an enum name.
   */
  private static final String SHARED_PREFS_NAME =
      "com.jalmelin.kumpulansholawatterbaru.Audio529782.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Action and broadcast names are the shared prefix plus a suffix; getActionPrefix can run during
   * static initialization because it only returns a constant.
   */
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";

  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";

  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  private static final String BROADCAST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  /**
   * Extra keys use a namespace without the "Audio529782" segment, so senders and receivers must
   * use these exact strings.
   */
  private static final String EXTRA_FILENAME =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_FILES_RES_ID =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The loader, expander and status are written on the worker thread and read from onStartCommand
   * and onDestroy on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared here, so it holds for the rest of this service
   * instance.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives each service instance; other components read and replace it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Prefix for all actions and broadcasts.
   *
   * @return the prefix
   */
  public static String getActionPrefix() {
    return "com.jalmelin.kumpulansholawatterbaru.Audio529782.PlaylistManager.";
  }

  public Audio529782_PlaylistManager() {
    super("Audio529782_PlaylistManager");
  }

  /**
   * Creates intent for loading a Playlist.
   */
  static Intent createLoadIntent(final Context context,
                                 final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
        context, Audio529782_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
    // onHandleIntent would apply a one-day default of 86400000 ms.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf needs the stored string to be a
   * constant name, which setStatus ensures by writing name().
   */
  static PlaylistStatus readStatus(
      final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String sStatus = prefs.getString(
            PREF_STATUS,
            PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(sStatus);
      }
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(
      final ContextWrapper contextWrapper) {
    PlaylistStatus pmStatus = readStatus(contextWrapper);
    return pmStatus == PlaylistStatus.LOADING ||
        pmStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(
      final ContextWrapper contextWrapper) {
    PlaylistStatus pmStatus = readStatus(contextWrapper);
    return pmStatus == PlaylistStatus.SAVING ||
        pmStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Unless the Playlist is being saved, cancel a Loader/Expander (if any)
    // that is still in progress so the PlaylistManager can stop.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning())
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      } // if
    } // if

    // The expander is cancelled even while saving; the loader is spared then because savePlaylist
    // reuses the loader field for the save in progress.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) expander.cancel();
    } // if

    super.onDestroy();
  } // onDestroy

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // A null or empty filename skips loading and ends as ERROR_LOADING with an error broadcast
        // carrying that filename.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a playlist loaded after a cancel is
          // discarded without a LOADED broadcast; an expander left from an earlier expand in this
          // instance is checked too.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent openBroadcastIntent = new Intent();
              openBroadcastIntent.setAction(BROADCAST_LOADED);
              openBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before sending, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              openBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
              openBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
              broadcastManager.sendBroadcast(openBroadcastIntent);
            } // if
          } else {
            Intent openBroadcastIntent = new Intent();
            openBroadcastIntent.setAction(BROADCAST_NOT_LOADED);
            openBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            // It is ERROR_LOADING also if the loader reported failure without throwing.
            openBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
            openBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(openBroadcastIntent);
          } // if
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } // if
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static playlist, so a load or setCurrentPlaylist must come first;
        // if it is null the result is ERROR_EXPANDING with neither filename nor id.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four resource ids default to 0, which is not a valid resource id, so callers must
          // supply each one for getStringArray to succeed.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag set and a filename that is not empty; a null filename passes
          // this test but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander starts from the playlist's id and folder, then copies its metadata
                // fields before the tracks are added and build produces the new playlist.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes =
                      res.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.author = playlist.author;
                  expander.image = playlist.image;
                  expandedPlaylist =
                      expander.addTracks(files, titles, descriptions, trackTypes).build();
                } // if
              } // if
            } // if
          } // if
          // A cancel that reached the expander wins over a built playlist, so the expanded result
          // is dropped and reported as CANCELLED_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before currentPlaylist is replaced and before the EXPANDED
            // broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent openBroadcastIntent = new Intent();
              openBroadcastIntent.setAction(BROADCAST_EXPANDED);
              openBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              openBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(openBroadcastIntent);
            } // if
            // The save follows the EXPANDED broadcast, so status moves on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFilename);
            } // if
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } // if
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // if
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is recorded before savePlaylist validates its inputs; a missing playlist or
        // filename then turns it into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      } // if
    } // if
  } // onHandleIntent

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // an intent that is still being handled; the queued cancel intent itself does nothing in
        // onHandleIntent.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      } // if
    } // if
    // The superclass queues the intent for onHandleIntent, cancel intents included.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand

  /**
   * Returns a playlist only when it is fresh; otherwise it returns null and leaves status as
   * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The age is measured from before the load; with maxAge 86400000 and a timestamp two days
        // old, the age is 172800000, which is over the limit, so the result is STALE.
        final long loadTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long playlistAge = loadTime - loader.timestamp;
          // A negative age, meaning a timestamp later than loadTime, also counts as stale unless
          // maxAge is 0 or less.
          if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          } // if
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } // if
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // try
    } // if
    return playlist;
  } // loadPlaylist

  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field means onDestroy, which skips the loader while status is SAVING,
      // leaves this save running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(BROADCAST_SAVED);
        saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveBroadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    } // if
  } // savePlaylist

  /**
   * The field and the preferences are updated together; commit writes synchronously, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(
      final PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
        SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      } // if
    } // if
  } // setStatus

  /**
   * The broadcast carries the current status, so every caller sets the status before calling this.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(BROADCAST_ERROR);
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    } // if
    if (playlistId != null) {
      errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    } // if
    broadcastManager.sendBroadcast(errorBroadcastIntent);
  } // broadcastError

  /**
   * Lets other components supply the playlist that later expand and save intents will use, without
   * a load.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio529782_PlaylistManager.currentPlaylist = currentPlaylist;
  }

} // Audio529782_PlaylistManager
