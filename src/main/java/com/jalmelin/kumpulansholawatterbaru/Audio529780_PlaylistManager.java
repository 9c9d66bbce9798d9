/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a volatile
 * field and in shared preferences, so the static helpers such as isLoading can read the latest
 * status from any context without a running service. A loaded or expanded playlist is kept in a
 * static field, which later EXPAND and SAVE requests take as their input. A CANCEL intent is acted
 * on in onStartCommand on the main thread: it sets a flag and cancels the active loader or
 * expander while the worker thread may still be inside onHandleIntent.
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

public class Audio529780_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and by the static callers. It is replaced only after a successful load
   * or expand, or through setCurrentPlaylist, so a failed request leaves the previous playlist in
   * place.
   */
  private static Playlist currentPlaylist;
  
  /**
   * In-memory copy of the last status written by setStatus. Broadcasts read it for their STATUS
   * extra, while outside callers read the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set on the main thread when a CANCEL arrives and never cleared. After that, every later LOAD
   * or EXPAND handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
   * code can use it without a null check.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work
   * running on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio529780_PlaylistManager() {
    super("Audio529780_PlaylistManager");
  }
  
  /**
   * A maximum age of zero turns off the staleness check in loadPlaylist, so a saved file of any
   * age loads.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.LOAD", null, context, Audio529780_PlaylistManager.class);
    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file passes the
   * age limit. Every other path returns null and leaves the reason in the status; on cancellation
   * the status stays LOADING until the caller changes it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return null; 
    PlaylistStatus failure;
    try {
      // The time is taken before the load, so the age is measured from the start of the request.
      long now = System.currentTimeMillis();
      this.loader.load(this, fileName);
      // A failed load sets ERROR_LOADING. A cancelled one returns without setting a status, and
      // the caller checks cancellation next.
      if (this.loader.isFailed() && !this.loader.isCancelled())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (this.loader.isCancelled() || this.loader.isFailed())
        return null; 
      // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is 90000000, which
      // is over the limit, so the result is STALE. A timestamp in the future gives a negative age
      // and is also STALE.
      long age = now - this.loader.timestamp;
      // A maximum age of zero or less disables the staleness check.
      if (maxAgeMillis > 0L)
        if (age < 0L || age > maxAgeMillis) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }  
      Playlist playlist = this.loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist before onHandleIntent stores it as current and
      // broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      failure = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      failure = PlaylistStatus.ERROR_LOADING;
    } 
    setStatus(failure);
    return null;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, always
   * with an enum name, which is what valueOf expects.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager", 0);
    if (sharedPreferences != null) {
      PlaylistStatus playlistStatus = defaultStatus;
      if (sharedPreferences.contains("STATUS"))
        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
      return playlistStatus;
    } 
    return defaultStatus;
  }
  
  /**
   * Every action and broadcast name used here begins with this prefix; the extra keys do not.
   */
  public static String getActionPrefix() {
    return "com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A save needs both a playlist and a non-empty file name. If either is missing, or the save
   * throws, the status becomes ERROR_SAVING and an ERROR broadcast is sent, carrying the file name
   * when it is not null.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return; 
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so a static reader called right after this returns sees the new
   * status.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * The file name and playlist id are added only when they are non-null, so receivers must allow
   * for either extra being absent.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * An expand in progress also counts as loading.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. A pending or running load is cancelled by setting its
    // state field directly, the same way onStartCommand does it.
    if (this.status != PlaylistStatus.SAVING && this.loader != null) {
      if (this.loader.isPending() || this.loader.isRunning()) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      } 
    } 
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      } 
    } 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is set before the file name is checked, so readers see the request as started
        // even if it fails at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
        // Defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // This check runs after loadPlaylist returns, so a cancel that arrived during the load
        // overrides its result, even a playlist that loaded. The expander test also catches an
        // expander cancelled during an earlier EXPAND.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          } 
          return;
        } 
        // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
        // the last also when the loader reported failure.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
      } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.EXPAND".equals(action)) {
        Playlist expandedPlaylist;
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist, which must have been set by an
        // earlier load, expand or setCurrentPlaylist.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = sourcePlaylist.id;
        int filesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name passes this test. If the flag is also set, savePlaylist then rejects
        // the name and reports ERROR_SAVING.
        if (!"".equals(fileName))
          saveAfterExpanding = intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expandedPlaylist = null;
          return;
        } else if (sourcePlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander is given the source's id and folder, and the source's description,
            // category, author and image are copied onto it before the tracks from the four string
            // arrays are added.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = sourcePlaylist.description;
              this.expander.category = sourcePlaylist.category;
              this.expander.author = sourcePlaylist.author;
              this.expander.image = sourcePlaylist.image;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              expandedPlaylist = null;
            } 
          } else {
            expandedPlaylist = null;
          } 
        } else {
          expandedPlaylist = null;
        } 
        // If the expander reports cancelled, any playlist that build returned is discarded and
        // CANCELLED_EXPANDING is reported instead.
        if (this.expander == null || !this.expander.isCancelled()) {
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist here, not the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            } 
            // The save runs after the PLAYLIST_EXPANDED broadcast, so listeners get that broadcast
            // before PLAYLIST_SAVED or the save error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            } 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
          return;
        } 
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.SAVE".equals(action)) {
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.PlaylistManager.extra.FILENAME"));
      } else if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Cancel has to be handled here because IntentService queues each intent behind the one
      // being handled. In onHandleIntent it would only be seen after the current work had
      // finished.
      if ("com.jalmelin.kumpulansholawatterbaru.Audio529780.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
        if (this.expander != null) {
          this.expander.cancel();
        } 
        // stopSelf ends the service once the queue is empty, and onDestroy cancels whatever is
        // still pending.
        stopSelf();
      } 
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
