/*
 * Keeps one current audio cache map, keyed by source URI, and runs downloads into it and saves or
 * loads of it through helper services that report back by local broadcast. Calls arrive through
 * the AudioCacheControl methods or through onStartCommand actions. A download goes to
 * FileDownloader, and its progress and outcome come back to FileDownloaderReceiver, which updates
 * the map and forwards finished downloads for another cache to AudioCacheUpdater. Saves and loads
 * go to AudioCacheSaver and AudioCacheLoader, and their results arrive at their own receivers. The
 * main shared state is a static filename-to-map registry, the set of downloading keys, a counter
 * that holds the foreground notification, and timestamps that decide whether the cache needs
 * saving.
 */
package com.elrizo.bollywoodsongscollection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most item queries and updates are passed straight to cacheMap. When cacheMap is null, as after
 * onDestroy, they return "", false or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static, so it is shared by every instance and outlives this service. It is created lazily by
     * the first registration, so lookups before then return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Holds the keys of downloads that this service started or that FileDownloader reported as
     * DOWNLOADING. It is set back to null whenever it empties, so every reader checks it for null
     * first, as isDownloading does.
     */
    private Set<String> downloadingKeys;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * "" means no cache has been chosen yet. selectCache then merges the entries gathered so far
     * into the first cache it selects.
     */
    private String currentFilename = "";
    /**
     * Names the save in flight, and "" when none. It blocks a second start for the same name, and
     * the saver receiver acts only on results for this name.
     */
    private String savingFilename;
    /**
     * Names the load in flight, the same way savingFilename does for saves. A load result for any
     * other name is ignored, except a LOADED for the current file or a merge-and-delete result.
     */
    private String loadingFilename;
    /**
     * When it is non-empty at any saver result, that file is loaded next and the field is cleared.
     * loadCache also clears it when it starts that same load directly.
     */
    private String pendingFilename = "";
    /**
     * Set only when the saver reports SAVED for the file being saved, to the time that save was
     * started (savingTime). isDirty() compares it with lastUpdateTime.
     */
    private long lastSaveTime;
    /**
     * The time the latest save started, taken before the saver is launched. A change that lands
     * during the save therefore stays newer than lastSaveTime once SAVED arrives. For example, a
     * save starts at 1000 and a status changes at 1005: SAVED sets lastSaveTime to 1000, and 1005
     * > 1000 keeps the cache dirty.
     */
    private long savingTime;
    /**
     * Set on each status change of the attached map and after each load or merge. It is the left
     * side of the isDirty comparison.
     */
    private long lastUpdateTime;
    /**
     * Called after the local STATUS_CHANGE broadcast for each status change; null means no
     * external listener.
     */
    private AudioCacheControl.StatusListener externalListener;
    /**
     * Counts foreground starts that have not yet been matched by a finished, cancelled or failed
     * download. When a decrement brings it to 0 or below, it is clamped to 0, the cache is saved
     * if dirty, and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Turns a map-reported deletion into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map exists even before onCreate. onCreate replaces it only when it is null or the EMPTY
     * instance, and then attaches statusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Attached only to the current map, and detached when the map is swapped or the service is
     * destroyed. Each change it receives marks the cache dirty and is rebroadcast as STATUS_CHANGE
     * with the status name and key.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.bollywoodsongscollection.extra.STATUS", status.name());
            intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Every download start calls startForeground with the same notification id. Concurrent
     * downloads therefore share one notification, while the counter records how many must finish
     * before it is removed.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry, and a non-null map
     * replaces whatever was registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map was ever registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that this cache file is gone or has
     * already been merged. The key is "notfound_" plus the filename, and apply() writes it
     * asynchronously. isNotFound reads the flag, and mergeAndDeleteCache skips any file that has
     * it.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the map is registered under that name before the
     * saver is started. A request for the name already being saved does nothing. Another save of
     * that name is accepted only after a saver result clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Recorded before the saver starts, so that lastSaveTime never claims more
                    // than was actually written.
                    savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes filename the current cache. With no registered map, a new one is created,
     * registered and filled by an asynchronous load, which finishes in the loader receiver. The
     * listeners are moved to the new or existing map. When mergePrevious is true, the entries of the
     * previous map are first merged into it.
     */
    private void setCurrentFile(String filename, boolean mergePrevious) {
        // Null when the filename is empty or not yet registered, which leads to the new-map branch
        // below.
        AudioCacheMap map = getCacheMap(filename);

        // The previous map can stay in the registry, so it keeps no listener of this service.
        if (cacheMap != null && cacheMap != map) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The new map starts empty and is registered at once, so a later getCacheMap for this name
        // returns it while the load is still running.
        if (map == null) {
            map = new AudioCacheMap(defaultCapacity(), deleteListener);
            registerCacheMap(filename, map);
            loadCache(filename);
        }
        map.deleteListener = deleteListener;
        map.statusListener = statusListener;
        // The merge runs after the listeners are attached, so any status changes it produces reach
        // statusListener.
        if (mergePrevious) {
            if (cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
        }
        // cacheMap changes before currentFilename. Both are set before the method returns, and the
        // receivers compare incoming names against currentFilename.
        cacheMap = map;

        currentFilename = filename;
    }

    /**
     * Returns false for a null or empty name, or when no flag was stored under that name.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Saves only if some status changed after the start of the last successful save. This is
     * called whenever the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the entry is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by selectCache before it switches away. The current map is registered and saved under
     * its own name while cacheMap still points to it.
     */
    private void saveCurrent() {
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Strictly greater than, so a save started in the same millisecond as the last update counts
     * as clean.
     */
    private boolean isDirty() { return lastUpdateTime > lastSaveTime; }

    /**
     * Built once and reused by every caller. Each caller therefore sets the content text it needs
     * before calling build(). The "audio_cache" channel id matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last separator. For example, "/music/a/song.mp3" gives
     * "song.mp3", "dir/" gives "", a string with no separator comes back whole, and null gives "".
     */
    private static String stripPath(String fullPath) {
        String result;

        if (fullPath == null) {
            result = "";
        } else {
            int slash = fullPath.lastIndexOf('/');

            // The backslash is tried only when there is no forward slash, so "C:\x\y.mp3" gives
            // "y.mp3".
            if (slash < 0) { // check for Windows path separator
                slash = fullPath.lastIndexOf('\\');
            }
            result = (slash < 0) ? fullPath : fullPath.substring(slash + 1);
        }

        return result;
    }

    /**
     * Always saves the current map, even when filename names a different cache. A SAVE_CACHE with
     * another name therefore writes the current entries under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * A set, so adding a key that is already there changes nothing. The set is created again after
     * the receivers null it out.
     */
    private void addDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    /**
     * A load already in flight for the same name is not restarted. The load uses a plain
     * startService, while the saver is started as a foreground service.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Starting the pending file's load directly also clears it, so no saver result
                // later starts that load a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void updateItemState(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean flagValue) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flagValue);
        }
    }

    /**
     * Returns true when the URI is already downloading, when it is cached and its file exists
     * (status set to READY and ALREADY_IN_CACHE sent), or when a download was started. Returns
     * false when there is no map, the URI is empty or null, or NetworkUtils reports no network.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Checked before anything else, so a repeated request neither queues a second download nor
        // raises the foreground count.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an entry that is marked cached but whose file has gone falls
            // through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // With no network, nothing is changed: no status is set and no foreground is started.
            if (NetworkUtils.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The foreground notification is started only for a download that is handed to
                // FileDownloader, whose result releases it.
                startForegroundNotification(notification);

                // QUEUED is set before the request is sent. cancelDownload accepts only QUEUED or
                // DOWNLOADING entries, so this status makes the download cancellable at once.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Ensure the cache directory exists
                File cacheDir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();

                // The path is created and stored first, and the intent then reads it back from the
                // map, so the downloader writes to exactly the path the map holds.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", fromUri);
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoPlayIntent != null) {
                    intent.putExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.elrizo.bollywoodsongscollection.extra.OVERWRITE", false);

                // Lists text/html as an unacceptable response type.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.bollywoodsongscollection.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The key is added after the request is sent. Before the request returns, the call
                // has already raised activeDownloads once, and the receivers later decrement it
                // for this key when it is still in downloadingKeys.
                startService(intent);
                addDownloading(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * "" when no map is attached. The map's directory is otherwise also created on demand by
     * downloadItem.
     */
    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for save and load
     * failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file for merging. The result is handled in the loader
     * receiver's merge-and-delete branch. Files already flagged as not found, and the current
     * file, are skipped.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);
                    intent.putExtra("com.elrizo.bollywoodsongscollection.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If the name equals the current one, nothing happens. If a current name exists, the current
     * cache is saved and the service switches without merging. If a map exists but no name was
     * chosen yet, its entries are merged into the new cache. If there is no map at all, the
     * service switches without merging.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                } else {
                    // No cache selected yet: keep the current entries in the new cache.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Reached after saveCurrent has started saving the old map, or directly when cacheMap
            // is null.
            setCurrentFile(filename, false);
        }
    }

    /**
     * False for a null key or while no download is tracked.
     */
    final boolean isDownloading(String key) { return (downloadingKeys != null) && (key != null) && downloadingKeys.contains(key); }

    /**
     * Never overwrites, never autoplays, and has no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Only sends a CANCEL request to FileDownloader. The CANCELLED status and the foreground count
     * are updated when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status state = cacheMap.getStatus(key);
            // Entries in any other state, including unknown keys, are left alone and nothing is
            // sent.
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                Context context = getApplicationContext();
                Intent i = new Intent("com.elrizo.bollywoodsongscollection.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                i.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", key);
                i.putExtra("com.elrizo.bollywoodsongscollection.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(i);
            }
        }
    }

    /**
     * Returns true for any cached key, even when the stored path is empty or the asynchronous
     * delete later fails. It returns false only when there is no map, the key is empty, or the key
     * is not cached.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (cacheMap.isCached(key)) {
                    String storedPath = cacheMap.getPath(key);
                    // A null stored path becomes "". That skips all file work, but the method
                    // still returns true.
                    String filePath = storedPath != null ? storedPath : "";

                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The delete runs asynchronously. The callback reads the cacheMap
                            // field when it completes, clears the cached flag, resets the status
                            // to READY and broadcasts DELETED, or broadcasts an ERROR that names
                            // the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                        }
                        else {
                            // File had disappeared from disk.  Just clean up
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    // The missing-file branch above updates the map without sending any DELETED
                    // broadcast.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is attached, so callers get an item object in both
     * cases.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the cache filename as payload.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance. onUnbind returning true asks for
     * onRebind on later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because every broadcast helper and every receiver registration below
        // uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration. Older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a map. This also covers the case where it is
        // null or the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance and unregistered in onDestroy. The
        // action list of each filter is the complete set of events that receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the in-flight guard so that a stale name cannot block the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed before the final save. The result of the save started here therefore
     * arrives after the saver receiver is gone and does not reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap and currentFilename are still set, so a dirty cache is saved under
        // its current name.
        saveIfChanged();

        // The map can stay in the static registry, so it keeps no listener of this service. After
        // this, the public methods return their defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing here apart from starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to the current filename when the FILENAME extra
     * is missing or empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.START")) {
        } else if(action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // When ONLY_IF_CHANGED is true, the save runs only when isDirty() holds. Otherwise it
            // always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if(action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if(action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.elrizo.bollywoodsongscollection.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // The system does not restart this service after killing it, and pending start intents are
        // not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map updates, AudioCache broadcasts, notification
     * changes and foreground bookkeeping. Events for another cache are still applied when the
     * current map contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true when the download was requested for the cache that is current now.
            // A null filename extra is never current.
            boolean isCurrent = (filename != null) && filename.equals(currentFilename);

            if ("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An event for another cache whose key is not in the current map is ignored
                    // here. DOWNLOADED still forwards such events to the updater below.
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Tracks downloads reported as started, even ones this instance did not
                        // start itself, so their end is matched against the foreground count.
                        addDownloading(fromUri);

                        Intent msg = new Intent();
                        msg.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.DOWNLOADING");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI", fromUri);
                        msg.putExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(msg);
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Starts as isCurrent so that it already has a value when the map branch below
                    // is skipped.
                    boolean counted = isCurrent;
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay happens only if the downloader sent back both the AUTOPLAY flag
                        // and the pending intent. A cancelled pending intent is ignored.
                        boolean playImmediately = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY", false);
                        if (playImmediately) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from the set, because isDownloading
                        // would return false afterwards. For example, a download started for cache
                        // "A" while "B" is current is counted only while its key is still tracked.
                        counted = isCurrent || isDownloading(fromUri);

                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Decrements only for downloads that raised the count, and clamps at zero.
                        // The save comes before stopForeground, so the last finished download is
                        // persisted while the service is still in the foreground.
                        if (counted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache is handed to AudioCacheUpdater as
                    // SET_DOWNLOADED. That happens only when the cache name, the URI and the path
                    // are all non-empty, and even when the current map also held the key.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent msg = new Intent("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every downloader extra, including autoplay, so that the
                                // updater's SAVED broadcast can carry them back to
                                // AudioCacheUpdaterReceiver.
                                msg.putExtras(intent.getExtras());
                            }

                            msg.putExtra("com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME", filename);
                            msg.putExtra("com.elrizo.bollywoodsongscollection.extra.KEY", fromUri);
                            msg.putExtra("com.elrizo.bollywoodsongscollection.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Missing extras default to 0. setProgress takes ints, so both byte counts
                        // are narrowed with a cast.
                        final long progressBytes = intent.getLongExtra("com.elrizo.bollywoodsongscollection.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.elrizo.bollywoodsongscollection.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.TO_PATH");
                        final String fileName = filePath != null ? stripPath(filePath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as the foreground notification, so the shared
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The count is lowered only for downloads that are current or tracked,
                        // mirroring how DOWNLOADED decides whether to count.
                        if (isCurrent || isDownloading(fromUri)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromUri);
                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // With a message, the ERROR broadcast carries the text in its FILE extra.
                        // Without one, broadcastError sends an empty FILE.
                        final String messageText = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.ERROR_MESSAGE");
                        if (messageText != null && messageText.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.elrizo.bollywoodsongscollection.extra.FILE", messageText);

                            localBroadcastManager.sendBroadcast(msg);
                        } else {
                            broadcastError();
                        }

                        // Read before the key is removed, for the same reason as in the DOWNLOADED
                        // case.
                        boolean counted = isCurrent || isDownloading(fromUri);

                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        if (counted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are accepted only for the name in savingFilename. Every accepted outcome clears that
     * name, which allows a new save of it, and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                // A result for another name, or one that arrives after savingFilename was reset,
                // leaves all state alone.
                if (filename != null && filename.equals(savingFilename)) {
                    // Saving marks the cache clean as of the save's start, so later saveIfChanged()
                    // calls skip until a status change made after that start.
                    lastSaveTime = savingTime;
                    Intent i = new Intent();
                    i.setAction("com.elrizo.bollywoodsongscollection.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFilename = "";

                    // The pending load starts only after the save has finished, so a load of the
                    // same file cannot read it while it is being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal load is applied only if its file is still current. A
     * merge-and-delete load folds another cache file into the current cache and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.MERGE_AND_DELETE", false);
                    // The merge-and-delete branch works on whatever map is registered under
                    // filename. If no map is registered there, nothing is merged and no LOADED
                    // broadcast is sent.
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the current one and delete its file.
                        // A request for the current cache itself is ignored.
                        boolean didMerge = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // This step runs only when a map is registered under filename. It
                            // provides the entries being absorbed into the current cache.
                            AudioCacheMap cacheToDelete = getCacheMap(filename);
                            if (cacheToDelete != null) {
                                if (cacheToDelete != null) {
                                    cacheToDelete.deleteListener = deleteListener;
                                    cacheToDelete.statusListener = statusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then replaces cacheMap. Registering it under currentFilename
                                    // keeps the registry and the next save in step with the new
                                    // contents.
                                    if (cacheToDelete != cacheMap && cacheMap != null) {
                                        cacheToDelete.merge(cacheMap);
                                    }
                                    cacheMap = cacheToDelete;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // The file is resolved in the app's private files directory. Its
                                // asynchronous delete ignores the result.
                                File file = getFileStreamPath(filename);
                                String path = file != null ? file.getAbsolutePath() : "";
                                if (file != null && file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The flag stops mergeAndDeleteCache from requesting this file
                                // again, and the registry entry under the old name is dropped.
                                setNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                didMerge = true;
                            }
                        }

                        // The new lastUpdateTime makes isDirty() true, so the next saveIfChanged
                        // writes the merged cache under the current name.
                        if (didMerge) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load finishing for a file that is no longer current is ignored.
                        // setCurrentFile then finds the already-registered map and reattaches the
                        // listeners.
                        boolean switchToLoaded = filename.equals(currentFilename);
                        if (switchToLoaded) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge-and-delete request, a missing file is only flagged so that it is skipped
            // later. For the load in flight, it is reported as an error.
            if ("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete failures are ignored. Only the load in flight reports an ERROR
                // and clears loadingFilename.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of downloads forwarded to AudioCacheUpdater for a cache that was not
     * current. Each branch releases the foreground count only for keys that are still tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.PATH");

                    boolean playImmediately = intent.getBooleanExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY", false);
                    if (playImmediately) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the current map also held the key, the DOWNLOADED branch above already
                    // removed it and lowered the count. This check stops a second decrement, and
                    // only DOWNLOADED is broadcast.
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }

            // A cancel or an error only releases tracking and the foreground count. The map and
            // the UI receive no broadcast from this receiver.
            if ("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.bollywoodsongscollection.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
