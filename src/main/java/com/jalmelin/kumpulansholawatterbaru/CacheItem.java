package com.jalmelin.kumpulansholawatterbaru;

/**
 * One record of the audio cache map: the track's key (its uri), the name of its file in the cache
 * directory, its state, whether the file is on disk, and the saved playback position (ms).
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key;
    public String fileName;
    public CacheState state;
    public boolean available;
    public int progress;

    CacheItem(String key, String fileName, CacheState state, boolean available, int progress) {
        this.key = key;
        this.fileName = fileName;
        this.state = state;
        this.available = available;
        this.progress = progress;
    }

    /** A record that matches no track. */
    public static CacheItem empty() {
        return new CacheItem("", "", CacheState.NONE, false, 0);
    }

    CacheItem copy() {
        return new CacheItem(key, fileName, state, available, progress);
    }
}
