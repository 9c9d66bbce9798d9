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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that keeps the audio cache map for the selected cache file. It runs
 * downloads, saves, loads and merges through helper services and tracks their results through
 * local broadcasts.
 */
public class AudioCacheService extends Service implements ServiceHandle {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String savingFilename;
    private String loadingFilename;
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    private String currentFilename = "";
    private String nextFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private ServiceHandle.StatusCallback listener;
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String itemKey, final String itemPath, final boolean b) {
            // b reports whether the map managed to delete the file. A failure is broadcast as an
            // error message that includes the path.
            if (b) {
                AudioCacheService.this.broadcastDeleted(itemKey, itemPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(itemKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{itemPath}));
            }
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    private ServiceHandle.StatusCallback statusListener = new ServiceHandle.StatusCallback() {
        @Override
        public final void onStatusChanged(final String s, final CacheItem.CacheState cacheState) {
            // Every status change stamps lastChangeTime. hasChangedSinceSave compares against that
            // stamp, so a change made here will be written by the next conditional save.
            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.STATUS", cacheState.name());
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", s);
            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.listener != null) {
                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.listener.onStatusChanged(s, cacheState);
            }
        }
    };

    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance((Context) this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 2 is IMPORTANCE_LOW, so download progress shows without sound. Visibility
            // -1 keeps it off the lock screen.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer may already have built a map. It is replaced only when missing or
        // when it is the shared EMPTY map, so that listeners are never attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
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
                // savingFilename and loadingFilename start empty so the duplicate-request checks
                // in saveCache and loadCache don't match a stale name.
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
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
                this.loadingFilename = "";
            }
        }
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
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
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
        // This must run before cacheMap is nulled, because it saves the current map under
        // currentFilename.
        this.saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are detached to
        // stop callbacks into a destroyed service.
        if (this.cacheMap != null) {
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

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Static registry of maps by cache file name, shared across service instances. Empty or null
     * names are ignored, and a null map removes the entry, because ConcurrentHashMap rejects null
     * values.
     */
    public static void registerCacheMap(final String s, final AudioCacheMap audioCacheMap) {
        if (s != null && s.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(s, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(s);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static com.jalmelin.kumpulansholawatterbaru.AudioCacheMap getCacheMap(final String s) {
        if (s != null && s.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(s);
        }
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.START")) {
            if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME falls back to the current cache file. With no
                // current file the name stays null and saveCache does nothing.
                String currentFilename = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (currentFilename == null || currentFilename.length() == 0) {
                    if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                        currentFilename = null;
                    }
                    else {
                        currentFilename = this.currentFilename;
                    }
                }
                // ONLY_IF_CHANGED skips the save when nothing has changed since the last confirmed
                // save.
                if (!intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveCacheFor(currentFilename);
                }
            }
            else if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.LOAD_CACHE")) {
                String currentFilename2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (currentFilename2 == null || currentFilename2.length() == 0) {
                    if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                        currentFilename2 = null;
                    }
                    else {
                        currentFilename2 = this.currentFilename;
                    }
                }
                this.loadCache(currentFilename2);
            }
            else if (!action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DOWNLOAD")) {
                    this.startDownload(intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI"), intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.OVERWRITE", false), intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("com.jalmelin.kumpulansholawatterbaru.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI"));
                }
            }
        }
        // 2 is START_NOT_STICKY: if the process is killed, the service is not restarted just to
        // run the last command again.
        return 2;
    }

    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            System.currentTimeMillis();
            this.saveCache(this.currentFilename, this.cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveCache(final String savingFilename, final AudioCacheMap audioCacheMap) {
        // A save that is already running for the same file is not started twice. savingFilename is
        // cleared only when the saver reports SAVED, CANCELLED or ERROR for that name.
        if (savingFilename != null && savingFilename.length() > 0 && audioCacheMap != null && !savingFilename.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name so it can be found with getCacheMap by
            // that name once the save runs outside this call.
            AudioCacheService.registerCacheMap(savingFilename, audioCacheMap);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", savingFilename);
            this.savingStartTime = System.currentTimeMillis();
            this.savingFilename = savingFilename;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below that.
            android.support.v4.content.ContextCompat.startForegroundService((Context)this, intent);
        }
    }

    private void saveCacheFor(final String s) {
        this.saveCache(s, this.cacheMap);
    }

    final void broadcastDownloaded(final String s, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", s);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the DOWNLOADED broadcast, so one receiver can
     * read both.
     */
    final void broadcastDeleted(final String s, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", s);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String s, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string so receivers always find the extra present.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void loadCache(final String filename) {
        // Duplicate requests for the file already being loaded are ignored until the loader
        // reports back and clears loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // If this load is the one queued in nextFilename, the queue is cleared so the saver
            // receiver doesn't start it a second time.
            if (filename.equals(this.nextFilename)) {
                this.nextFilename = "";
            }
        }
    }

    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        // A uri already in flight returns here before the counter or the foreground notification
        // is touched, so asking twice for the same uri starts one download and is counted once.
        if (this.isPending(uri)) {
            return true;
        }
        // The shared builder starts with empty text. PROGRESS broadcasts later fill in the file
        // name and the progress bar.
        final Notification build = this.getNotificationBuilder().setContentText("").build();
        // Each started download adds one to activeDownloads. The DOWNLOADED, CANCELLED and ERROR
        // handlers take one off, and the last one to reach zero saves and leaves the foreground.
        ++this.activeDownloads;
        // startForeground and the progress notify use the same notification id, so progress
        // updates replace the foreground notification instead of adding a second one.
        this.startForeground(R.id.audio_download_notification, build);
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            this.releaseDownloadSlot();
            return false;
        }
        // Without overwrite, an item that is in the map and whose file still exists on disk is
        // reported as ALREADY_IN_CACHE and marked READY, with no download.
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
        this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        // The cache directory is created before the file name is chosen and the downloader starts,
        // so the target path has a parent directory.
        new File(this.cacheMap.getDirectory()).mkdirs();
        this.cacheMap.setFileName(uri, this.cacheMap.createFileName(uri));
        final Intent intent2 = new Intent(this, FileDownloader.class);
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", uri);
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", this.cacheMap.getFilePath(uri));
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ACCEPT_HEADER", "audio/*");
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", autoplay);
        // The cache file name goes with the request so the result broadcast can be matched back to
        // the cache that asked for it, even if another cache has been selected by then.
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The downloader always gets OVERWRITE false. The caller's overwrite flag only decides
        // whether an existing cached file short-circuits the download above.
        intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.OVERWRITE", false);
        final ArrayList<String> stringArrayListExtra = new ArrayList<String>();
        stringArrayListExtra.add("text/html");
        // HTML responses are refused, so an error page served instead of audio isn't stored as a
        // cached file.
        intent2.putStringArrayListExtra("com.jalmelin.kumpulansholawatterbaru.extra.UNACCEPTABLE_MIME_TYPES", stringArrayListExtra);
        this.startService(intent2);
        // The uri is marked pending only after the downloader has been started. Later requests for
        // it return early at the top of this method.
        this.addPending(uri);
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Built once and reused. setOnlyAlertOnce keeps repeated progress updates from
            // alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    final boolean isPending(final String s) {
        // A null set means nothing is pending. The set is dropped whenever it empties.
        return this.pendingDownloads != null && s != null && this.pendingDownloads.contains(s);
    }

    private void releaseDownloadSlot() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    private void addPending(final String s) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(s);
    }

    /**
     * Plain queue request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(final String s) {
        return this.startDownload(s, false, false, null);
    }

    public final void setStatus(final String s, final CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(s, cacheState);
        }
    }

    public final void setProgress2(final String s, final int n) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(s, n);
        }
    }

    public final void setAvailable(final String s, final boolean b) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(s, b);
        }
    }

    /**
     * A cancel is sent only while the item is QUEUED or DOWNLOADING. Counters and pending state
     * are updated when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String s) {
        if (this.cacheMap != null && s != null && s.length() > 0) {
            final CacheItem.CacheState state = this.cacheMap.getStatus(s);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.jalmelin.kumpulansholawatterbaru.FileDownloader.action.CANCEL", (android.net.Uri)null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", s);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Never returns null. Without a map the caller gets CacheItem.empty().
     */
    public final CacheItem getItem(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(s);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(final String s) {
        return this.cacheMap != null && this.cacheMap.isTracked(s);
    }

    public final boolean hasItem(final String s) {
        return this.cacheMap != null && this.cacheMap.hasItem(s);
    }

    /**
     * The name must be non-null. A file already flagged as not found is skipped, and so is the
     * file currently selected; merging the current file into itself would delete it.
     */
    public final void mergeAndDelete(final String loadingFilename) {
        if (loadingFilename.length() > 0) {
            boolean b = false;
            if (loadingFilename.length() > 0) {
                // Mode 0 is MODE_PRIVATE. The same preference file and "notfound_" key prefix are
                // written by markNotFound.
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    b = sharedPreferences.getBoolean("notfound_" + loadingFilename, false);
                }
            }
            if (!b && !loadingFilename.equals(this.currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", loadingFilename);
                intent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * The name must be non-null. Selecting the current file does nothing. The first selection
     * adopts the new file and merges into it whatever was gathered before any file was chosen.
     * Later switches first register and save the old map under its own name and do not merge.
     */
    public final void selectCache(final String s) {
        if (s.length() > 0) {
            if (this.cacheMap != null) {
                if (s.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.setCurrentCache(s, true);
                    return;
                }
                AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
                this.saveCacheFor(this.currentFilename);
            }
            this.setCurrentCache(s, false);
        }
    }

    /**
     * If no map is registered under this name, an empty map is registered and filled
     * asynchronously by loadCache. The LOADED broadcast then calls back in here with merge set to
     * true. A registered map gets this service's listeners so its events reach this instance.
     */
    private void setCurrentCache(final String currentFilename, final boolean b) {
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
            // A map is never merged into itself; mergeFrom runs only when the registered map and
            // the current one are different objects.
            if (b && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = currentFilename;
    }

    /**
     * Returns false only when there is no map, no key, no storage or no such item. true means the
     * request was accepted, not that a file was removed, because the delete itself runs in
     * FileDeleteTask.
     */
    public final boolean deleteCachedFile(final String s) {
        if (this.cacheMap == null || s == null || s.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cacheMap.hasItem(s)) {
            return false;
        }
        final String path = this.cacheMap.getFilePath(s);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(final boolean b) {
                        if (b) {
                            // After a delete the item stays in the map as READY but unavailable,
                            // so it can be downloaded again.
                            AudioCacheService.this.cacheMap.setAvailable(s, false);
                            AudioCacheService.this.cacheMap.setStatus(s, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(s, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(s, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                        }
                    }
                }).execute(new String[]{path});
                return true;
            }
            // The file is already gone, so the item is marked unavailable right away without a
            // delete task or broadcast.
            this.cacheMap.setAvailable(s, false);
            this.cacheMap.setStatus(s, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getFilePath(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(s);
        }
        return "";
    }

    /**
     * apply writes asynchronously. A read straight after sees the new value from the in-memory
     * preferences.
     */
    private static void markNotFound(final Context context, final String s) {
        if (s != null && s.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + s, true);
                    edit.apply();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                // Broadcasts for a file other than the one being saved are ignored, so a late
                // result from an earlier save can't clear the current one.
                if (stringExtra != null && stringExtra.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is set only on a confirmed save. Cancelled or failed saves
                    // leave the map counted as changed.
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.lastSaveTime = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME", stringExtra);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename = "";
                    // Once the saver is free, a load that was queued in nextFilename is started
                    // and then cleared.
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename != null && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename.length() > 0) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadCache(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename);
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename)) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastCancelled(stringExtra2);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename = "";
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename != null && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename.length() > 0) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadCache(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename);
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename = "";
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename)) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastError();
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.savingFilename = "";
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename != null && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename.length() > 0) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadCache(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename);
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (stringExtra == null || stringExtra.length() <= 0) {
                    return;
                }
                // Merge-and-delete load: the current map is merged into the map loaded from the
                // other file, which then becomes the current map under the current file name. The
                // other file is deleted and its registry entry is dropped.
                if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (stringExtra.length() > 0 && !stringExtra.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.currentFilename)) {
                        final com.jalmelin.kumpulansholawatterbaru.AudioCacheMap cacheMap = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.getCacheMap(stringExtra);
                        if (cacheMap != null) {
                            cacheMap.deleteListener = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.deleteListener;
                            cacheMap.statusListener = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.statusListener;
                            if (cacheMap != com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap != null) {
                                cacheMap.mergeFrom(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap);
                            }
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap = cacheMap;
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.registerCacheMap(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.currentFilename, com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap);
                            final File fileStreamPath = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.getFileStreamPath(stringExtra);
                            final String absolutePath = fileStreamPath.getAbsolutePath();
                            if (fileStreamPath.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(final boolean b) {
                                    }
                                }).execute(new String[]{absolutePath});
                            }
                            // The merged file is flagged as not found so mergeAndDelete won't load
                            // it again, even if the delete below hasn't finished or fails.
                            markNotFound((Context) com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this, stringExtra);
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.cacheMaps != null) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.cacheMaps.remove(stringExtra);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // The merged map differs from what is on disk, so the change stamp is
                        // bumped to make the next conditional save write it.
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastLoaded(stringExtra);
                    }
                }
                else if (stringExtra.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.currentFilename)) {
                    // With merge set to true, anything recorded in the interim map is folded into
                    // the loaded map, provided the two are different objects.
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.setCurrentCache(stringExtra, true);
                    if (stringExtra.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename)) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.nextFilename = "";
                    }
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastLoaded(stringExtra);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename)) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastCancelled(stringExtra2);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                // A missing file during merge-and-delete is remembered in preferences, so later
                // merge requests for that name are skipped without starting the loader.
                if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound((Context) com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this, stringExtra3);
                }
                else if (stringExtra3 != null && stringExtra3.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename)) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastError();
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported. Only a failure of the load
                // that is in flight for the current file is broadcast.
                if (!intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename)) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastError();
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME");
            // b is true when the broadcast belongs to the cache file currently selected. Otherwise
            // a uri is only handled here if the current map still tracks it.
            final boolean b = stringExtra != null && stringExtra.equals(com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.currentFilename);
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                // If the check fails, none of the later action tests match DOWNLOADING, so the
                // broadcast is dropped.
                if (stringExtra2 != null && stringExtra2.length() > 0 && (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.isTracked(stringExtra2))) {
                    final String stringExtra3 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.setStatus(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                    // Downloads reported as started are marked pending here as well, so their
                    // completion is counted even if this service did not queue them.
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.addPending(stringExtra2);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI", stringExtra2);
                    downloadingIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH", stringExtra3);
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    return;
                }
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    int n = 0;
                    if (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.isTracked(stringExtra4)) {
                        final String stringExtra5 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.setAvailable(stringExtra4, true);
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.setStatus(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent runs only after the item is marked available and
                        // DOWNLOADED. A cancelled PendingIntent is ignored.
                        if (b && intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        if (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra4)) {
                            n = 1;
                        }
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            // The set is dropped when empty; isPending and addPending both treat
                            // null as empty.
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (n != 0) {
                            --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                            // The count is clamped to zero so extra completion broadcasts can't
                            // drive it negative. Stopping the foreground with true also removes
                            // the progress notification.
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater with all of
                    // the downloader's extras copied, so the autoplay flag and intent travel with
                    // it. The updater's SAVED broadcast then finishes the bookkeeping.
                    if (!b) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String stringExtra6 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                        if (stringExtra != null && stringExtra.length() > 0 && stringExtra4 != null && stringExtra4.length() > 0 && stringExtra6 != null && stringExtra6.length() > 0) {
                            final Intent intent2 = new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", (android.net.Uri)null, com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.getApplicationContext(), com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.class);
                            if (intent != null) {
                                // The explicit FILENAME, KEY and PATH extras are put after
                                // putExtras so they override any copied value with the same key.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUDIO_CACHE_FILENAME", stringExtra);
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY", stringExtra4);
                            intent2.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.PATH", stringExtra6);
                            android.support.v4.content.ContextCompat.startForegroundService((Context)com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this, intent2);
                        }
                    }
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra7 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.isTracked(stringExtra7))) {
                    final long longExtra = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.extra.PROGRESS_BYTES", 0L);
                    final long longExtra2 = intent.getLongExtra("com.jalmelin.kumpulansholawatterbaru.extra.TOTAL_BYTES", 0L);
                    final String stringExtra8 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.TO_PATH");
                    String substring = "";
                    if (stringExtra8 != null) {
                        // File name part of the path, after the last '/' or '\'
                        substring = stringExtra8;
                        int lastIndex = substring.lastIndexOf(47);
                        // A path such as "dir\a.mp3" has no '/', so the search falls back to '\'.
                        // Both "x/a.mp3" and "dir\a.mp3" give "a.mp3".
                        if (lastIndex < 0) {
                            lastIndex = substring.lastIndexOf(92);
                        }
                        if (lastIndex >= 0) {
                            substring = substring.substring(lastIndex + 1);
                        }
                    }
                    // setProgress takes the maximum first, then the current value. With
                    // TOTAL_BYTES missing both default to 0.
                    final Notification build = com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.getNotificationBuilder().setContentText((CharSequence)substring).setProgress((int)longExtra2, (int)longExtra, false).build();
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra9 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.isTracked(stringExtra9))) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.setStatus(stringExtra9, CacheItem.CacheState.CANCELLED);
                    // Only downloads counted by this service (current file or still pending)
                    // reduce activeDownloads.
                    if (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra9)) {
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra9);
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String stringExtra10 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.FROM_URI");
                if (stringExtra10 != null && stringExtra10.length() > 0 && (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.isTracked(stringExtra10))) {
                    com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.cacheMap.setStatus(stringExtra10, CacheItem.CacheState.ERROR);
                    final String stringExtra11 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE");
                    // With no message from the downloader, the generic error broadcast with an
                    // empty FILE is sent.
                    if (stringExtra11 != null && stringExtra11.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jalmelin.kumpulansholawatterbaru.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.ERROR_MESSAGE", stringExtra11);
                        errorIntent.putExtra("com.jalmelin.kumpulansholawatterbaru.extra.FILE", stringExtra10);
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastError();
                    }
                    if (b || com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra10)) {
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra10);
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    final String stringExtra2 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.PATH");
                    if (intent.getBooleanExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.jalmelin.kumpulansholawatterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // A key is only counted down if it is still pending. A key that the downloader
                    // receiver already cleared is not counted twice, but its DOWNLOADED broadcast
                    // is still sent.
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra)) {
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra);
                            if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                                com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                        --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                if (stringExtra3 != null && stringExtra3.length() > 0 && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra3)) {
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra3);
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.jalmelin.kumpulansholawatterbaru.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.isPending(stringExtra4)) {
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads != null) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                        if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads.isEmpty()) {
                            com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads;
                    if (com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads <= 0) {
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.activeDownloads = 0;
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.saveIfChanged();
                        com.jalmelin.kumpulansholawatterbaru.AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
