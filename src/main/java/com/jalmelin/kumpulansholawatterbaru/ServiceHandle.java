package com.jalmelin.kumpulansholawatterbaru;

/**
 * Handle to the bound audio cache service, as the screens keep it.
 */
public interface ServiceHandle {

    /** Told of each change to a cache item, with the item's key and its state. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
