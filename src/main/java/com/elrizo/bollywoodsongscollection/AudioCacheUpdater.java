package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that is not the current one:
 * SET_DOWNLOADED marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one read from that file) and saves that file. It reports SAVED, CANCELLED or ERROR
 * with KEY. The cache service starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.elrizo.bollywoodsongscollection.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.elrizo.bollywoodsongscollection.extra.KEY";
    private static final String EXTRA_PATH = "com.elrizo.bollywoodsongscollection.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.elrizo.bollywoodsongscollection.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT";

    private static final String BROADCAST_SAVED = "com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.elrizo.bollywoodsongscollection.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set when the service is destroyed, so updates still queued on the worker thread are
     * cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, key);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No such file yet: it is created with this one item
                }
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.save(this, filename);

            Intent saved = new Intent(BROADCAST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_KEY, key);
            saved.putExtra(EXTRA_PATH, path);
            saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            saved.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            broadcastManager.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, key);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        broadcastManager.sendBroadcast(intent);
    }
}
