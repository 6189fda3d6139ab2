package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP on its worker thread, one download
 * at a time, and reports each step as a local broadcast carrying FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. The file is written under a temporary name and moved to TO_PATH once
 * complete.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elrizo.bollywoodsongscollection.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.elrizo.bollywoodsongscollection.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elrizo.bollywoodsongscollection.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elrizo.bollywoodsongscollection.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elrizo.bollywoodsongscollection.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrizo.bollywoodsongscollection.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.elrizo.bollywoodsongscollection.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = "com.elrizo.bollywoodsongscollection.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elrizo.bollywoodsongscollection.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.elrizo.bollywoodsongscollection.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elrizo.bollywoodsongscollection.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.elrizo.bollywoodsongscollection.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.elrizo.bollywoodsongscollection.FileDownloader.broadcast.ERROR";

    // At most one progress broadcast in this time, besides the last, so a large file does not flood the receivers
    private static final long PROGRESS_INTERVAL_MILLISECS = 250L;

    /**
     * Time of the latest cancel by URI. A download is cancelled when a cancel for its URI is not
     * older than its own request, whether it is still queued or already running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker thread is still busy
     * with this or an earlier download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is handled in onStartCommand
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private void download(Intent request) {
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, request));
            return;
        }
        broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADING, request));

        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }

            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        Intent progress = result(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                    cancelled = isCancelled(request);
                }
            }

            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, request));
            } else if (tempFile.renameTo(new File(toPath))) {
                Intent downloaded = result(BROADCAST_DOWNLOADED, request);
                downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                broadcastManager.sendBroadcast(downloaded);
            } else {
                throw new IOException("Unable to move " + tempFile + " to " + toPath);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
