package com.elrizo.bollywoodsongscollection;

/**
 * The audio cache, as AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        /**
         * Called inside the map's lock, after the new status has been stored.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
