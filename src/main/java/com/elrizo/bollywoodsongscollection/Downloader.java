package com.elrizo.bollywoodsongscollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a track through AudioCacheService and answers a listener from the service's
 * broadcasts for that track's url.
 */
final class Downloader {

    /**
     * Told onError(message, -1) when the download failed, onError(message, -3) when there is no
     * network, then onResult.
     */
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String message, int code);
    }

    private static final String BROADCAST_PREFIX = "com.elrizo.bollywoodsongscollection.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.elrizo.bollywoodsongscollection.extra.";

    private final Context context;

    Downloader(Context context) {
        this.context = context;
    }

    void download(final String url, final DownloadListener listener) {
        if (!NetworkUtils.isAvailable()) {
            listener.onError(context.getString(R.string.no_network), -3);
            listener.onResult(new DownloadResult(url, null));
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            /**
             * The ERROR broadcast of a failed download names no url: it follows the STATUS_CHANGE
             * to ERROR of that url.
             */
            private boolean failed;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BROADCAST_PREFIX + "STATUS_CHANGE")) {
                    failed = url.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))
                            && CacheItem.Status.ERROR.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"));
                } else if (action.equals(BROADCAST_PREFIX + "ERROR")) {
                    if (failed) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onError(intent.getStringExtra(EXTRA_PREFIX + "FILE"), -1);
                        listener.onResult(new DownloadResult(url, null));
                    }
                } else if (url.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onResult(new DownloadResult(url, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH")));
                }
            }
        }, filter);
        Intent intent = new Intent("com.elrizo.bollywoodsongscollection.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", url);
        context.startService(intent);
    }
}
