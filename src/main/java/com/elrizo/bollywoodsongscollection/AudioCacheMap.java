package com.elrizo.bollywoodsongscollection;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cached tracks of one cache file, by key, oldest first. It holds at most capacity items:
 * adding one more drops the oldest and deletes its file. The service and its worker services use
 * a map from different threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each file deleted by the map itself when it drops an item.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Marker for a map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Appended to an item's path while its file is being downloaded.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Seeded with the time so that names differ between runs. In base 36, 1000 becomes "rs".
     */
    private static final AtomicLong pathCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * Volatile, so a listener set from another thread is seen by the thread that uses the map.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order. Putting an existing key keeps its place, so the first entry is always the
     * oldest one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, under java.io.tmpdir (the app's cache folder on Android).
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new path in the cache folder, ending in the last part of the URI.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Long.toString(pathCounter.incrementAndGet(), 36) + "_" + name).getAbsolutePath();
    }

    public synchronized String getTempPath(String key) {
        // Returns "" for an unknown key. Otherwise, for example, "/x/1a_song.mp3" gives
        // "/x/1a_song.mp3.part".
        return contains(key) ? items.get(key).path + TEMP_SUFFIX : "";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // For a known key this is the map's own item, not a copy.
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return contains(key) && items.get(key).cached;
    }

    public synchronized String getPath(String key) {
        return contains(key) ? items.get(key).path : "";
    }

    /**
     * Returns null for an unknown key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        return contains(key) ? items.get(key).status : null;
    }

    public synchronized void setPath(String key, String path) {
        // item() adds an unknown key as the newest entry, which may drop the oldest one.
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener is called while the lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus tells the listener.
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Copies the items of other into this map; where both hold a key, the item of other wins.
     */
    public void merge(AudioCacheMap other) {
        // Items are copied under the other map's lock, and that lock is released before this one
        // is taken. Two maps are never locked at once, so merging each into the other cannot
        // deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // A key that is already held keeps its place. New keys go to the end and count as
                // the newest.
                items.put(copy.key, copy);
            }
            // The map is trimmed once, after all copies are in. The files of dropped items are
            // deleted.
            dropOldest();
        }
    }

    /**
     * Reads the items saved by save() from the file of that name in the app's files folder.
     */
    synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of 0 or less reads nothing. A repeated key overwrites the earlier entry.
            // Items read beyond capacity drop the oldest ones and delete their files.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
            }
        }
    }

    /**
     * Writes the key, path and cached flag of every item to the file of that name in the app's
     * files folder.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Written oldest first, which load restores. Progress and status are not saved.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // A new item is the newest entry. If the map is full, the oldest item is dropped, and with
        // capacity 0 the new item itself is dropped but still returned.
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            dropOldest();
        }
        return item;
    }

    private void dropOldest() {
        Iterator<CacheItem> oldest = items.values().iterator();
        // hasNext ends the loop once the map is empty, even when capacity is below 0.
        while (items.size() > capacity && oldest.hasNext()) {
            CacheItem item = oldest.next();
            oldest.remove();
            // An empty path means there is no file to delete and no one to tell.
            if (item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already gone counts as a successful delete.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    // Called while the map's lock is held.
                    deleteListener.onDeleted(item.key, item.path, success);
                }
            }
        }
    }
}
