package com.miritix.phillcollins;

/** The audio cache as its clients see it; AudioCacheService implements it. */
public interface AudioCacheController {
    /** Called as soon as the status of a key in the cache changes. */
    interface StatusListener {
        /**
         * Called on the thread that set the status, after the map's lock is released.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
