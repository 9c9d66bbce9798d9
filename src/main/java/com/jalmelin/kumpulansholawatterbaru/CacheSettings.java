package com.jalmelin.kumpulansholawatterbaru;

import java.io.File;

/**
 * Conditions for the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache directory in the app's storage is there or can be made. */
    public static boolean isStorageAvailable() {
        File directory = new File(AudioCacheMap.getDirectory());
        return directory.isDirectory() || directory.mkdirs();
    }
}
