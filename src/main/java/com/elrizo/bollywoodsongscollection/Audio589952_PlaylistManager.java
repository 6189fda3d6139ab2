/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each outcome is reported
 * as a local broadcast, and progress is recorded as a PlaylistStatus in private SharedPreferences
 * so other components can query it through the static read helpers. A load publishes the file's
 * playlist as the static shared playlist. An expand builds a new playlist from string-array
 * resources plus the shared playlist's metadata, publishes it and can then save it. A save writes
 * the shared playlist to a file. Cancel requests arrive on the main thread and act on the volatile
 * loader, expander and flag that the worker thread is using.
 */
package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on IntentService's single worker thread, so load, expand and
 * save never overlap within one instance.
 */
public class Audio589952_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread.
     */
    public Audio589952_PlaylistManager() {
        super("Audio589952_PlaylistManager");
    }

    /**
     * Every action and broadcast name is built on this prefix, so senders and receivers must use
     * exactly these strings.
     */
    static public String getActionPrefix() {
        return "com.elrizo.bollywoodsongscollection.Audio589952.PlaylistManager.";
    }

    static private final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    static private final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    static private final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    static private final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static private final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static private final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static private final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static private final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the "Audio589952" part
    static private final String EXTRA_FILENAME =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";

    static private final String EXTRA_PLAYLIST_ID =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";

    static private final String EXTRA_MAX_AGE =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static private final String EXTRA_STATUS =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";

    static private final String EXTRA_FILES_RES_ID =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";

    static private final String EXTRA_TITLES_RES_ID =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";

    static private final String EXTRA_DESCS_RES_ID =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static private final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this MODE_PRIVATE preferences file, so any component of the app can read
     * it without a reference to the service.
     */
    static private final String SHARED_PREFS_NAME =
            "com.elrizo.bollywoodsongscollection.Audio589952.PlaylistManager";

    /**
     * The stored value is the enum constant's name, which readStatus turns back with valueOf.
     */
    static private final String SHARED_PREF_STATUS = "STATUS";

    // One day in milliseconds
    static private final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static, so it outlives individual service instances while the process lives. It is the input
     * to expand and save and the output of successful loads and expands.
     */
    static private Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. The broadcast methods copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent PlaylistFile created by either a load or a save, so cancellation
     * targets whichever ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL on the main thread, and checked by the load and expand branches
     * after their work.
     */
    private volatile boolean cancelled;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, because it tests max_age <= 0
     * first. Without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reflects the last persisted status, which stays stored after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it returns the enum named by
     * the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREF_STATUS)) {
                String defaultValue = PlaylistStatus.UNKNOWN.name();
                String valueName = preferences.getString(SHARED_PREF_STATUS, defaultValue);
                value = PlaylistStatus.valueOf(valueName);
            }
        }
        return value;
    }

    /**
     * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory field used for broadcasts and the persisted copy used by the static
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this app's process. broadcastManager is
     * set in onCreate, so the broadcast methods rely on onCreate having run.
     */
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS tells the receiver why nothing was loaded, such as STALE or NOT_FOUND as left
     * by loadPlaylist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null filename or playlist id is simply omitted from the extras, so receivers must handle
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. A loader that is loading is marked CANCELLED
        // by setting its state directly, and a running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel takes
            // effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent also goes to super and is queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // already true during validation.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age);
                    // A cancel from any source wins over a successful read; the playlist is then
                    // discarded and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // The shared playlist is replaced only by an uncancelled, non-null
                            // load.
                            sharedPlaylist = playlist;
                            broadcastPlaylistLoaded(filename, playlist.id);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or expand; without one it stops
                // with ERROR_EXPANDING.
                Playlist playlist_in = sharedPlaylist;
                if (playlist_in == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist_in.id;
                boolean save = false;
                // Missing resource-ID extras default to 0 and are passed unchanged to
                // getStringArray.
                int files_rid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_rid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desc_rid = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                int track_types_rid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save can still be requested; savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the input's id and basePath and copies its title,
                        // author, description and image URL. The four resource arrays then feed
                        // expand, and build produces the new Playlist.
                        expander = new Playlist.PlaylistExpander(playlistId, playlist_in.basePath);
                        if (expander != null) {
                            String[] file_names = resources.getStringArray(files_rid);
                            String[] titles = resources.getStringArray(titles_rid);
                            String[] descs = resources.getStringArray(desc_rid);
                            String[] track_types = resources.getStringArray(track_types_rid);
                            expander.title = playlist_in.title;
                            expander.author = playlist_in.author;
                            expander.description = playlist_in.description;
                            expander.imageUrl = playlist_in.imageUrl;
                            playlist = expander.expand(file_names, titles, descs, track_types).build();
                        }
                    }
                }
                // Cancellation is checked only after expand returns, so a cancelled expansion
                // still finishes its call before CANCELLED_EXPANDING is reported.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the shared playlist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            sharedPlaylist = playlist;
                            broadcastPlaylistExpanded(playlist.id);
                        }
                        // The save runs synchronously on the same worker thread, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever the shared playlist is at the moment this intent is
                // handled.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist_in = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist_in, filename);
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends the save with ERROR_SAVING. Otherwise
     * loader is replaced by a PlaylistFile that wraps the playlist, so onDestroy sees SAVING and
     * leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Only IOException is caught here; other exceptions from save propagate out of
                // onHandleIntent.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is fresh enough.
     * For example, with max_age 86400000 and a timestamp two hours old the age is 7200000, which
     * is within the limit, so the playlist is read. A timestamp in the future gives a negative age
     * and STALE, unless max_age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // The current time is taken before open, so age is measured from the start of the
            // call.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If open leaves the loader cancelled or failed, the status stays LOADING and null is
            // returned.
            if (!(loader.isCancelled() || loader.isFailed())) {
                long age_in_mills = now - loader.timestamp;
                if (max_age <= 0L || ((age_in_mills >= 0L) && (age_in_mills <= max_age))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its handler must come first
            // to yield NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
