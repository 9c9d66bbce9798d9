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

    /** Downloaded tracks are kept and counted as cached; the app has no setting that turns this off. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Tracks are downloaded only when asked for; the app has no setting for automatic downloads. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
