package com.elrizo.bollywoodsongscollection;

import android.app.PendingIntent;

/**
 * What clients bound to the audio cache can ask of it.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void selectCache(String filename);

    void mergeAndDeleteCache(String filename);

    String getCacheDirectory();

    CacheItem getCacheItem(String filename);

    boolean hasCacheItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getTempPath(String key);

    void updateProgress(String key, int progress);

    void updateItemState(String key, int progress, CacheItem.Status s);

    void setItemState(String key, CacheItem.Status state);

    void setItemFlag(String key, boolean flagValue);
}
