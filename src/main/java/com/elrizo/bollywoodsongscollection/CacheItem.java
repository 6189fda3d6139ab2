package com.elrizo.bollywoodsongscollection;

/**
 * One track in the audio cache, known by its key (the URI it is downloaded from).
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item with no key, returned where no item is known.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
