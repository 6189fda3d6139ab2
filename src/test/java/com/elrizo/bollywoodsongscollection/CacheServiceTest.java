/*
 * Runs AudioCacheService against a real HTTP track host on loopback and checks what it broadcasts
 * and keeps. Setup writes one track and one HTML page into a temporary folder, serves them through
 * TrackHost, collects the cache and downloader broadcasts through one local receiver, and starts
 * the service with its START action. Each test then calls the service or starts an intent, calls
 * host.run() so the started intents reach their services, and reads the broadcasts through seen(),
 * which also empties the list, or through last(), which does not.
 */
package com.elrizo.bollywoodsongscollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.TrackHost;

/**
 * AudioCacheService with its helper services, TrackHost on loopback as the track
 * host, and ServiceHost handing each started service intent to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Every action and extra name here is this prefix plus a suffix, for example PREFIX +
     * "AudioCache.action.START".
     */
    private static final String PREFIX = "com.elrizo.bollywoodsongscollection.";
    /**
     * The 25 bytes served as track1.mp3; the download test compares both progress counts and the
     * cached file's content against them.
     */
    private static final byte[] TRACK = "placeholder audio track 1".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matched broadcast in arrival order, filled by the receiver registered in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * host.run() is called after each startService so that the started intent reaches its service.
     */
    private final ServiceHost host = new ServiceHost();
    private TrackHost trackHost;
    /**
     * The instance that ServiceHost created for the START intent; tests call its methods directly.
     */
    private AudioCacheService service;
    private String track;

    @Implements(NetworkUtils.class)
    public static class ShadowNoNetwork {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        File tracks = folder.newFolder("tracks");
        Files.write(new File(tracks, "track1.mp3").toPath(), TRACK);
        Files.write(new File(tracks, "page.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, so url() has to be built after this start,
        // from trackHost.port().
        trackHost = TrackHost.start(0, tracks);
        track = url("track1.mp3");
        // File deletes run at once; their results still reach the main thread through its looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // One filter takes the downloader's PROGRESS broadcast and eight AudioCache broadcasts.
        // DEFAULT is added because a filter must list every category a broadcast carries for the
        // two to match.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The receiver is registered before this start so that no broadcast from START is lost.
        // The service is only built in host.run(), and host.service() can return it after that.
        app.startService(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        host.run();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
        trackHost.stop();
    }

    private String url(String name) {
        return "http://localhost:" + trackHost.port() + "/tracks/" + name;
    }

    /** The names of the broadcasts seen since the last call, without status changes and progress. */
    private List<String> seen() {
        // Keeps the text after the action's last dot, plus the FILENAME extra when there is one.
        // For example, an AudioCache.broadcast.SAVED with FILENAME "downloads" becomes "SAVED
        // downloads".
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!name.equals("STATUS_CHANGE") && !name.equals("PROGRESS")) {
                names.add(name + (intent.hasExtra(PREFIX + "extra.FILENAME") ? " " + intent.getStringExtra(PREFIX + "extra.FILENAME") : ""));
            }
        }
        // Clearing here makes each seen() cover only what happened since the previous call.
        broadcasts.clear();
        return names;
    }

    /**
     * Keeps the latest broadcast whose action ends in "." plus the name, or null when none does;
     * unlike seen(), it leaves the list as it is.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().endsWith("." + name) ? intent : found;
        }
        return found;
    }

    /**
     * Selects a cache and drops the broadcasts it caused, so the test's next seen() starts from
     * the selection.
     */
    private void select(String filename) {
        service.selectCache(filename);
        host.run();
        seen();
    }

    /**
     * Starts an explicit intent for one action with one string extra, for example ("SAVE_CACHE",
     * "FILENAME", "saved-copy"), and runs the host to deliver it.
     */
    private void startCommand(String action, String extra, String value) {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(PREFIX + "extra." + extra, value));
        host.run();
    }

    @Test
    public void downloadsTrackIntoCacheAndSavesCacheWhenLastDownloadEnds() throws Exception {
        select("downloads");
        startCommand("DOWNLOAD", "FROM_URI", track);

        Intent progress = last("PROGRESS");
        assertEquals(TRACK.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(TRACK.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED downloads"), seen());
        assertTrue(service.isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(track).status);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachedPath(track)).toPath()));
        assertTrue(service.getCachedPath(track).startsWith(service.getCacheDirectory()));
        assertTrue(app.getFileStreamPath("downloads").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainWhileItsFileExists() {
        // The first download fills the cache; its broadcasts are dropped.
        service.download(track);
        host.run();
        seen();

        // A second request for the cached track returns true, yet it starts no service and only
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(service.download(track));
        assertNull(shadowOf(app).peekNextStartedService());
        host.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), seen());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once the cached file is gone, the entry no longer stops a download, and the track is
        // fetched again.
        assertTrue(new File(service.getCachedPath(track)).delete());
        service.download(track);
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), seen());
    }

    @Test
    public void cancelsQueuedDownload() {
        service.download(track);
        service.cancelDownload(track);
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(track).status);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(Arrays.asList(), seen());
        assertFalse(service.isCached(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsDownloadUnderWay() throws Exception {
        // A second server declares a length of 16384 bytes but sends only the first 8192 before
        // the cancel, so the download cannot end before the cancel reaches it.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String slowTrack = "http://localhost:" + slowHost.getAddress().getPort() + "/tracks/slow.mp3";
        slowHost.createContext("/tracks/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                // The cancel comes on the main thread while the worker thread reads the track.
                service.cancelDownload(slowTrack);
                // The intent that cancelDownload started is taken from the queue and handed
                // straight to the FileDownloader instance, instead of waiting for host.run().
                host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
                out.write(new byte[8192]);
            }
        });
        slowHost.start();
        try {
            service.download(slowTrack);
            host.run();
        } finally {
            // stop(0) in finally shuts the server at once, even when the download throws.
            slowHost.stop(0);
        }

        // Only DOWNLOADING is seen, and afterwards neither the cached path nor the temporary path
        // holds a file.
        assertEquals(Arrays.asList("DOWNLOADING"), seen());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slowTrack).status);
        assertFalse(service.isCached(slowTrack));
        assertFalse(new File(service.getCachedPath(slowTrack)).exists());
        assertFalse(new File(service.getTempPath(slowTrack)).exists());
    }

    @Test
    public void deletesCachedTrackAndReportsFailedDelete() throws Exception {
        service.download(track);
        host.run();
        String path = service.getCachedPath(track);
        seen();

        assertTrue(service.deleteItem(track));
        host.run();
        assertEquals(Arrays.asList("DELETED"), seen());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(track));

        // A folder that is not empty stands where the track was: it cannot be deleted.
        service.download(track);
        host.run();
        File blocked = new File(service.getCachedPath(track));
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "keep").createNewFile());
        seen();
        service.deleteItem(track);
        host.run();
        // The failed delete broadcasts ERROR with unable_to_delete_file filled in with the path,
        // and the entry stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()), last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(track));
    }

    @Test
    public void cacheSavedUnderOneNameLoadsBackUnderThatName() {
        select("saved");
        service.download(track);
        host.run();
        startCommand("SAVE_CACHE", "FILENAME", "saved-copy");
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED saved", "SAVED saved-copy"), seen());

        // As in a new process: only the file is left.
        AudioCacheService.registerCacheMap("saved-copy", null);
        // Registering null for "saved-copy" leaves only its file, so this selection has to load
        // it. Leaving "saved" saves that cache once more, hence "SAVED saved" before "LOADED
        // saved-copy".
        service.selectCache("saved-copy");
        host.run();

        assertEquals(Arrays.asList("SAVED saved", "LOADED saved-copy"), seen());
        // The two names hold separate map objects, yet the loaded one still lists the track and
        // its file.
        assertNotSame(AudioCacheService.getCacheMap("saved"), AudioCacheService.getCacheMap("saved-copy"));
        assertTrue(service.isCached(track));
        assertTrue(new File(service.getCachedPath(track)).exists());
    }

    @Test
    public void firstSelectedCacheKeepsEntriesCollectedBefore() {
        service.download(track);
        host.run();
        select("first");
        assertTrue(service.isCached(track));
    }

    @Test
    public void changeMadeWhileCacheIsSavedIsSavedLater() throws Exception {
        select("changed");
        service.download(track);
        host.run();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 0);
        Thread.sleep(2); // the delete below changes the cache after the save has started
        service.deleteItem(track);
        host.run();
        seen();

        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals(Arrays.asList("SAVED changed"), seen());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        select("current");
        service.download(track);
        host.run();
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        other.setPath("http://localhost/tracks/other.mp3", "/tmp/other.mp3");
        other.setCached("http://localhost/tracks/other.mp3", true);
        other.save(app, "other");
        seen();

        service.mergeAndDeleteCache("other");
        host.run();

        assertEquals(Arrays.asList("LOADED other"), seen());
        assertTrue(service.isCached(track));
        assertTrue(service.isCached("http://localhost/tracks/other.mp3"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        // A second merge of the now-missing name starts no service at all.
        service.mergeAndDeleteCache("other");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        select("earlier");
        service.download(track);
        service.selectCache("later");
        host.run();

        assertTrue(seen().contains("DOWNLOADED"));
        assertFalse(service.isCached(track));
        // A fresh map loaded from the "earlier" file shows what the service wrote there.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        saved.load(app, "earlier");
        assertTrue(saved.isCached(track));
        assertTrue(new File(saved.getPath(track)).exists());
    }

    @Test
    public void reportsErrorsAndStartsNothingForEmptyUri() {
        service.download(url("page.html"));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), seen());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("page.html")).status);

        service.download(url("missing.mp3"));
        host.run();
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
        assertFalse(service.isCached(url("missing.mp3")));

        assertFalse(service.download(""));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        startCommand("LOAD_CACHE", "FILENAME", "missing");
        // This list covers everything since the seen() after page.html: DOWNLOADING and ERROR for
        // missing.mp3, then ERROR for the missing cache file.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), seen());
    }

    @Test
    @Config(shadows = ShadowNoNetwork.class, instrumentedPackages = "com.elrizo.bollywoodsongscollection")
    public void startsNoDownloadButDeletesWithoutNetwork() throws Exception {
        assertFalse(service.download(track));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.deleteItem(track));

        // A real file marked as cached by hand shows that deleting still works offline: the file
        // is removed and DELETED is broadcast.
        File cached = folder.newFile("cached.mp3");
        select("cache");
        AudioCacheService.getCacheMap("cache").setPath(track, cached.getPath());
        AudioCacheService.getCacheMap("cache").setCached(track, true);
        assertTrue(service.deleteItem(track));
        host.run();
        assertEquals(Arrays.asList("DELETED"), seen());
        assertFalse(cached.exists());
    }
}
