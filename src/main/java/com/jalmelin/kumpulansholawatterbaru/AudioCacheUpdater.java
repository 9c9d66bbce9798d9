/*
 * IntentService that updates one record in a named cache file and saves it. The base map is the
 * one registered for that file, else the file's saved records, else an empty map. It broadcasts
 * SAVED or ERROR and runs in the foreground.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the selected one, saves that file, and broadcasts SAVED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Same prefix as AudioCacheSaver.FILENAME; for example, EXTRA + "KEY" is the KEY extra's name.
     */
    private static final String EXTRA = "com.jalmelin.kumpulansholawatterbaru.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.busyNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so its statusListener, if set, is told of each
            // change.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Only the file name is stored; getFilePath joins it to the cache directory. A null
            // PATH extra makes new File throw, which ends as ERROR.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (Exception e) {
            // Any exception while loading, updating or saving ends here, and the broadcast below
            // is still sent.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
