package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered under FILENAME to the file of that name in the
 * app's files folder, and reports SAVED, CANCELLED or ERROR with FILENAME. The cache service
 * starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.elrizo.bollywoodsongscollection.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is destroyed, so saves still queued on the worker thread are cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's worker services while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
        } else if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
        } else {
            try {
                map.save(this, filename);
                broadcast(BROADCAST_SAVED, filename);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(BROADCAST_ERROR, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
