package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the app's file FILENAME into a new cache map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.FILENAME);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jalmelin.kumpulansholawatterbaru.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
