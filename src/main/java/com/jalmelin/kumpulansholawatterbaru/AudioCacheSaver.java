package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME = "com.jalmelin.kumpulansholawatterbaru.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground work, on the cache's channel. */
    static Notification busyNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache)).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_notification, busyNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, filename));
    }
}
