package com.jalmelin.kumpulansholawatterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service (onStartCommand actions) and a bound one (onBind returns a binder
 * over this instance), so the same state serves both kinds of caller.
 */
public class AudioCacheService extends Service implements ServiceHandle {
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none. saveCache refuses a second
     * save of the same name while it is set, and the saver receiver clears it only when a result
     * for that same name arrives.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is running, or "" when none; loadCache uses it the same
     * way savingFilename guards saves.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds of the last map change: set by every status change and after a load
     * or merge, and compared with lastSaveTime by hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set to savingStartTime, not to the time the SAVED result arrives, so a change made while the
     * save was running still counts as unsaved. Example: save starts at 1000, a status changes at
     * 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so the map is
     * still dirty.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Name of the cache file that cacheMap belongs to; "" means none has been selected yet, which
     * selectCache treats as the case for adopting the chosen map with a merge.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to finish: each saver outcome loads it if it is
     * non-empty and then clears it, and loadCache clears it when it starts that name directly.
     */
    private String nextFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private ServiceHandle.StatusCallback listener;
    /**
     * Uris handed to FileDownloader whose outcome has not been handled yet. Created lazily by
     * addPending and set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of download requests holding the foreground notification. startDownload raises it
     * before any check, and every early exit or finished download lowers it; it is clamped at
     * zero, and reaching zero stops the foreground state.
     */
    private int activeDownloads;
    /**
     * Given to every map this service creates or adopts; turns the map's own deletion results into
     * a DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String itemKey, final String itemPath, final boolean deleted) {
            // deleted reports whether the map managed to delete the file. A failure is broadcast as an
            // error message that includes the path.
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(itemKey, itemPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(itemKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{itemPath}));
            }
        }
    };
    /**
     * Map of the selected cache file. A fresh map exists from construction, so downloads can be
     * tracked before any cache is selected; it is replaced by setCurrentCache or a
     * merge-and-delete load, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    /**
     * Attached to the current map. Every status change marks the map dirty, broadcasts
     * STATUS_CHANGE with the state's enum name and the uri, and is forwarded to listener when one
     * is set.
     */
    private ServiceHandle.StatusCallback statusListener = new ServiceHandle.StatusCallback() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState cacheState) {
            // This stamp is what makes hasChangedSinceSave true, so the next saveIfChanged writes
            // the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATUS", cacheState.name());
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, cacheState);
            }
        }
    };

    /**
     * Process-wide registry from cache filename to map, shared by every instance of this service
     * and reachable from other classes through getCacheMap. Created lazily by registerCacheMap; a
     * ConcurrentHashMap so lookups from other threads see consistent entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this instance and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent and received here goes through this process-local manager, so none
        // of them leave the app.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the "audio_cache" channel id used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is NotificationManager.IMPORTANCE_LOW, so the download notification
            // shows without sound.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            // -1 is Notification.VISIBILITY_SECRET, which hides the notification on the lock
            // screen.
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so this only replaces one that is null or
        // the shared EMPTY placeholder.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // Wired here so that status changes made from now on are broadcast and mark the map dirty.
        this.cacheMap.statusListener = this.statusListener;
        // Receives FileDownloader's progress and outcome broadcasts for every download, including
        // those that belong to other cache files.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // "" means no save is running, so the first saveCache call is not blocked.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                // "" means no load is running, so the first loadCache call is not blocked.
                this.loadingFilename = "";
            }
        }
        // Receives results from AudioCacheUpdater, which records downloads in cache files other
        // than the current one.
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast touches state that is being torn
        // down below. As long as a receiver is registered, cacheMap is non-null, which the
        // receivers rely on when they call it without checking.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing this before saveIfChanged lets the final save start even if a save of the
            // same file is still running; no receiver is left to see its result.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts one last save of the current map under currentFilename if it changed since the
        // last confirmed save.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may still be held in the static registry after this service is gone, so its
            // listeners are cleared to stop it calling back into a destroyed instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Publishes or removes a map under a cache filename. A null or empty name is ignored; a null
     * map removes the entry, which is how a name is unregistered.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do no work here beyond starting the
     * service; SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE map to the methods below, and other
     * actions are ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.START")) {
            if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME falls back to currentFilename, and to null when none
                // is selected; saveCache then does nothing for null.
                String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                        filename = null;
                    }
                    else {
                        filename = this.currentFilename;
                    }
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later
                // than lastSaveTime; without it the save always starts, subject to saveCache's own
                // checks.
                if (!intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveCacheFor(filename);
                }
            }
            else if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as for SAVE_CACHE; loadCache ignores a null name.
                String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                        filename = null;
                    }
                    else {
                        filename = this.currentFilename;
                    }
                }
                this.loadCache(filename);
            }
            else if (!action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD")) {
                    // Missing OVERWRITE and AUTOPLAY extras read as false, and a missing
                    // AUTOPLAY_INTENT arrives as null, which startDownload accepts.
                    this.startDownload(intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI"), intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.OVERWRITE", false), intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI"));
                }
            }
        }
        // 2 is Service.START_NOT_STICKY: if the process is killed, the system does not recreate
        // the service just to redeliver these commands.
        return 2;
    }

    /**
     * Always saves the current map under currentFilename; when no cache is selected saveCache does
     * nothing and the map stays dirty.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            System.currentTimeMillis();
            this.saveCache(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Strictly later: a change stamped in the same millisecond as the save's start counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts AudioCacheSaver for one cache file. Refuses a null or empty name, a null map, or a
     * name whose save is already running; a different name can start while another is running, and
     * savingFilename then follows the newer one, so results for the older name are ignored by the
     * saver receiver.
     */
    private void saveCache(final String savingFilename, final AudioCacheMap audioCacheMap) {
        if (savingFilename != null && savingFilename.length() > 0 && audioCacheMap != null && !savingFilename.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is published in the registry
            // under that name first.
            AudioCacheService.registerCacheMap(savingFilename, audioCacheMap);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", savingFilename);
            // Recorded before the save starts; the saver receiver copies it into lastSaveTime on
            // success, so changes made during the save stay dirty.
            this.savingStartTime = System.currentTimeMillis();
            this.savingFilename = savingFilename;
            // ContextCompat.startForegroundService uses startForegroundService on API 26 and later
            // and startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCacheFor(final String filename) {
        this.saveCache(filename, this.cacheMap);
    }

    /**
     * Tells the UI a uri's file is now stored at path; sent by the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the UI a cached file was removed, from either the map's own deletion or
     * deleteCachedFile.
     */
    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one uri, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge-and-delete has been applied to the current map.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage but with an empty FILE and no message; used for save
     * and load failures and downloader errors without text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless the name is null, empty or already loading;
     * the result comes back to AudioCacheLoaderReceiver. A name waiting in nextFilename is taken
     * off the queue because it is being loaded now.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.nextFilename)) {
                this.nextFilename = "";
            }
        }
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or queued now; false
     * when there is no map, the uri is empty, or storage is unavailable. Because the notification
     * and counter are set up before those checks, every exit before the queueing path calls
     * releaseDownloadSlot to undo them; the pending check comes first and touches neither.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isPending(uri)) {
            return true;
        }
        // The builder is shared, and PROGRESS updates set a file name as its text, so the text is
        // reset for a fresh start.
        final Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        // The same id is used by the PROGRESS handler's notify, so progress updates replace this
        // foreground notification rather than adding another.
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            this.releaseDownloadSlot();
            return false;
        }
        // With overwrite false, a known uri whose file still exists is not downloaded again: it is
        // marked READY and ALREADY_IN_CACHE is sent. If the file is gone, the request falls
        // through and downloads it again.
        if (!overwrite && this.cacheMap.hasItem(uri)) {
            final String path = this.cacheMap.getFilePath(uri);
            if (new File(path).exists()) {
                this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
                this.localBroadcastManager.sendBroadcast(intent);
                this.releaseDownloadSlot();
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable()) {
            this.releaseDownloadSlot();
            return false;
        }
        // QUEUED is set before the downloader starts so cancelDownload already accepts this uri.
        this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory if needed; an existing directory is fine, and the result of
        // mkdirs is not checked.
        new File(this.cacheMap.getDirectory()).mkdirs();
        // Stored before getFilePath is called below, so the downloader gets the path built from
        // this new name.
        this.cacheMap.setFileName(uri, this.cacheMap.createFileName(uri));
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", this.cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", autoplay);
        // The downloader echoes this name back, and FileDownloaderReceiver compares it with
        // currentFilename to decide whether this map or AudioCacheUpdater takes the result.
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The overwrite argument only decides the in-cache check above; the downloader always
        // receives false here.
        downloadIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        // The downloader is told to reject responses whose MIME type is text/html.
        downloadIntent.putStringArrayListExtra("com.jalmelin.kumpulansholawatterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(downloadIntent);
        // Marked pending only after the downloader has been started; a repeat call for the same
        // uri then returns true at the top without taking another slot.
        this.addPending(uri);
        return true;
    }

    /**
     * Built once and reused for every download, so its title, icon and ongoing flag persist and
     * only the text and progress change; "audio_cache" is the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPending(final String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Gives back one download slot. Example: at 1 it drops to 0, is clamped, and
     * stopForeground(true) removes the notification; at 0 it would drop to -1 and is clamped back
     * to 0.
     */
    private void releaseDownloadSlot() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * ArraySet keeps each uri once, so adding again on a DOWNLOADING broadcast is harmless.
     */
    private void addPending(final String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(final String uri) {
        return this.startDownload(uri, false, false, null);
    }

    /**
     * These setters forward to the current map and do nothing when there is no map.
     */
    public final void setStatus(final String uri, final CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, cacheState);
        }
    }

    public final void setProgress2(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setAvailable(final String uri, final boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(uri, available);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING uris are cancelled; other states are ignored. The cancel goes to
     * FileDownloader as an action, and its outcome returns as a CANCELLED broadcast handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = this.cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.FileDownloader.action.CANCEL", (Uri)null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Both lookups return false when there is no map.
     */
    public final boolean isTracked(final String uri) {
        return this.cacheMap != null && this.cacheMap.isTracked(uri);
    }

    public final boolean hasItem(final String uri) {
        return this.cacheMap != null && this.cacheMap.hasItem(uri);
    }

    /**
     * Asks the loader to read another cache file in merge mode so its entries join the current
     * map; AudioCacheLoaderReceiver finishes the merge and deletes that file. Skipped for an empty
     * name, for the current file, and for a name already flagged as not found.
     */
    public final void mergeAndDelete(final String loadingFilename) {
        if (loadingFilename.length() > 0) {
            boolean notFound = false;
            if (loadingFilename.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    // The "notfound_" flag is written by markNotFound once a merge completes or
                    // the loader cannot find the file, so while it is set this name is never
                    // loaded for merging again.
                    notFound = sharedPreferences.getBoolean("notfound_" + loadingFilename, false);
                }
            }
            if (!notFound && !loadingFilename.equals(this.currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", loadingFilename);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Switches the service to another cache file. Re-selecting the current name does nothing. With
     * no cache selected yet, the target is adopted with a merge so items gathered before any
     * selection carry over; otherwise the outgoing map is registered and saved under its own name
     * and the switch happens without a merge.
     */
    public final void selectCache(final String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.setCurrentCache(filename, true);
                    return;
                }
                // Keeping the outgoing map in the registry lets a later switch back reuse it from
                // memory instead of loading it again.
                AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
                this.saveCacheFor(this.currentFilename);
            }
            this.setCurrentCache(filename, false);
        }
    }

    /**
     * Makes the map registered under a name current. With nothing registered, a fresh map is
     * created, registered and a load is started; the loaded data arrives later, when the loader
     * receiver calls this method again with merge true, so whatever map is then registered under
     * the name takes over. Both paths set currentFilename last.
     */
    private void setCurrentCache(final String currentFilename, final boolean merge) {
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(currentFilename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.registerCacheMap(currentFilename, this.cacheMap);
            this.loadCache(currentFilename);
        }
        else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            // Only when asked and only for two distinct maps: mergeFrom is called on the
            // registered map with the outgoing one.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = currentFilename;
    }

    /**
     * Returns false when there is no map, the uri is empty, storage is unavailable, or the uri is
     * not in the map; otherwise true, even though the file deletion itself finishes later and
     * reports failure by broadcast. An empty path returns true without any change.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cacheMap.hasItem(uri)) {
            return false;
        }
        final String path = this.cacheMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The file is deleted by a FileDeleteTask; its callback updates the map only when
                // the deletion succeeded.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(final boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cacheMap.setAvailable(uri, false);
                            // After deletion the item is marked unavailable but stays in the map
                            // with status READY, the same result as the branch for a file already
                            // missing.
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                        }
                    }
                }).execute(new String[]{path});
                return true;
            }
            // The file is already missing, so the map is brought in line at once and no DELETED
            // broadcast is sent.
            this.cacheMap.setAvailable(uri, false);
            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns "" instead of null when there is no map.
     */
    public final String getFilePath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Persists the "notfound_" flag in the private "AudioCacheService" preferences that
     * mergeAndDelete reads; apply writes it to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for the name in savingFilename acts, so
     * results for an older or replaced save are ignored. Each outcome clears savingFilename and
     * then starts any load waiting in nextFilename, which is how a queued load waits until the
     * save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Example: a save started at 1000 ms sets lastSaveTime to 1000, so only
                    // changes stamped after 1000 keep the map dirty.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Save failures carry no filename or message; listeners see only a generic
                    // error.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.nextFilename);
                        AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and merge-and-delete loads; the
     * MERGE_AND_DELETE extra tells them apart. Plain results act only for the current or loading
     * name, and merge-mode failures are handled quietly.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge mode: the map registered under the old filename absorbs the current map
                // and becomes current, is registered again under currentFilename, and the old
                // file, its registry entry and its chance of a later merge are all removed. It is
                // skipped when the name is the current one or nothing is registered under it.
                if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                        if (cacheMap != null) {
                            cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                            cacheMap.statusListener = AudioCacheService.this.statusListener;
                            if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            // Registered under the current name before the old name is removed
                            // below, so the merged map is always reachable through getCacheMap.
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion's result is ignored.
                            final File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                            final String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(final boolean deleted) {
                                    }
                                }).execute(new String[]{absolutePath});
                            }
                            // Flagging the name keeps mergeAndDelete from requesting this file
                            // again.
                            markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamped so the merged contents count as unsaved and the next
                        // saveIfChanged writes them under currentFilename.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // merge true: the map now registered under this name takes over and absorbs
                    // the one that was current, which holds any changes made while the load ran.
                    AudioCacheService.this.setCurrentCache(filename, true);
                    if (filename.equals(AudioCacheService.this.nextFilename)) {
                        AudioCacheService.this.nextFilename = "";
                    }
                    // Stamped so the combined map is written by the next saveIfChanged.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                // Merge-mode errors are ignored here, so a failed merge can be requested again
                // later.
                if (!intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Routes FileDownloader broadcasts. A uri is handled when the broadcast belongs to the current
     * cache file or when the current map still tracks it; otherwise a DOWNLOADED result is passed
     * on to AudioCacheUpdater and other actions are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME");
            // isCurrentCache is true when the broadcast belongs to the cache file currently selected. Otherwise
            // a uri is only handled here if the current map still tracks it.
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                // When this check fails, the DOWNLOADING broadcast falls through the remaining
                // action checks without matching any of them, so nothing happens.
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                    final String path = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the uri pending from this first progress report on, in case this
                    // service did not add it itself.
                    AudioCacheService.this.addPending(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    return;
                }
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int counted = 0;
                    // For the current file or a tracked uri: mark the file available and
                    // DOWNLOADED, fire autoplay for the current file only, release the slot when
                    // it was taken here, then save if nothing else is downloading.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setAvailable(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (isCurrentCache && intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent means its target is gone, so
                                    // nothing is played and the download result still stands.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Checked before the uri is removed from the pending set below. For
                        // another cache file the slot is released only if this service started the
                        // download, since only startDownload raised the counter.
                        if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                            counted = 1;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // Example: with two downloads active, the first DOWNLOADED drops the count
                        // to 1 and keeps the notification; the second drops it to 0, saves the map
                        // if dirty, then stops the foreground state.
                        if (counted != 0) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A tracked uri from another cache file updates both this map and, through the
                    // updater, that file's own record.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String path = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", (Uri)null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, so fields such as
                                // AUTOPLAY and AUTOPLAY_INTENT travel on to the updater next to
                                // KEY and PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY", uri);
                            updaterIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PATH", path);
                            // Started the same way as the saver, through
                            // ContextCompat.startForegroundService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                    // Both counts default to 0 when the downloader omits them.
                    final long bytesRead = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // File name part of the path, after the last '/' or '\'
                        filename = path;
                        int lastIndex = filename.lastIndexOf(47);
                        if (lastIndex < 0) {
                            lastIndex = filename.lastIndexOf(92);
                        }
                        if (lastIndex >= 0) {
                            filename = filename.substring(lastIndex + 1);
                        }
                    }
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's text and progress bar in place.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)bytesRead, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancelled download is marked CANCELLED; the statusListener turns that into the
            // only broadcast for it. Its slot is released on the same terms as a finished
            // download.
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            // The downloader's own message is passed on when it has one; otherwise a generic error
            // with an empty FILE is sent.
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", uri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same slot release as for DOWNLOADED and CANCELLED: only for the current
                    // cache file or a download this service started.
                    if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. A download
     * of an untracked uri for another file skips the map update in FileDownloaderReceiver and
     * stays pending, so its slot is released here; one already released there is no longer pending
     * and only gets the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.PATH");
                    // Autoplay for downloads belonging to another cache file fires here, after the
                    // updater has recorded them, while FileDownloaderReceiver fires it only for
                    // the current file.
                    if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Example: a non-current, untracked download started by startDownload is still
                    // pending here, so this result removes it, broadcasts it and lowers
                    // activeDownloads, stopping the foreground state if it was the last one.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                // Updater cancellations and errors only release the slot; no AudioCache broadcast
                // is sent for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
