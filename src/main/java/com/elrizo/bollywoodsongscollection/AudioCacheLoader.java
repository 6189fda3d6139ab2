/*
 * Loads one cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. Each request builds a fresh AudioCacheMap, fills it from the file and registers it
 * with AudioCacheService only after a full read. Every outcome broadcast carries back the
 * request's FILENAME and MERGE_AND_DELETE values. Once the service is destroyed, a request not yet
 * begun only broadcasts CANCELLED.
 */
package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache file FILENAME from the app's files folder into a new map,
 * registers that map under FILENAME, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Request extras, reused as reply extras so a receiver can match a reply to its request.
     */
    private static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elrizo.bollywoodsongscollection.extra.MERGE_AND_DELETE";

    /**
     * One action for each outcome; onHandleIntent sends exactly one of them for each non-null
     * intent.
     */
    private static final String BROADCAST_LOADED = "com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.elrizo.bollywoodsongscollection.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed, so loads still queued on the worker thread are cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached once here, because broadcast() runs on the worker thread for every request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when the request omits it, and it is echoed unchanged.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // Checked only before a load begins; a load already reading runs to its end and registers
        // its map.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        try {
            // The null delete listener means items dropped while loading, when the file holds more
            // than capacity entries, have their files deleted with no report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.load(this, filename);
            // Registering only after load returns keeps a half-read map from being seen.
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    @Override
    public void onDestroy() {
        // Volatile write on the main thread, read by the worker thread in onHandleIntent.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of the intent
        // has to appear there.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
