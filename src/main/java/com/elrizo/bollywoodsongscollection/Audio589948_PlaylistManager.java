/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Callers build intents, such as
 * createLoadIntent for loading, and listen for broadcast names that start with getActionPrefix.
 * Every status change goes through setStatus, which keeps it in a field and commits it to shared
 * preferences so the static helpers can read it from any Context. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which expand and save read as their input, so a load or
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread and reaches the worker through volatile fields.
 */
package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589948_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.elrizo.bollywoodsongscollection.Audio589948";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + ".action";
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast";
    private static final String EXTRA_PREFIX = "com.elrizo.bollywoodsongscollection.PlaylistManager";

    /**
     * Returns the shared prefix plus a dot; every ACTION_ and BROADCAST_ name starts with it, so a
     * receiver can match all of this service's intents by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private static final String ACTION_LOAD = ACTION_PREFIX_ACTION + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_ACTION + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + ".CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + ".ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared across instances and threads: written by load, expand and setCurrentPlaylist, read by
     * expand and save as their input, and kept after the service stops.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled; its broadcasts reach only
     * receivers in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio589948_PlaylistManager() {
        super("Audio589948_PlaylistManager");
    }

    /**
     * Intents built here always carry a max age of 0, which overrides the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
        return intent;
    }

    /**
     * Returns the read playlist or null, leaving the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or LOADING unchanged when the loader reports cancelled or failed after open.
     * AudioService is told only on success, here, before the caller checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long now;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            long age;
            try {
                // The clock is read before open, so time spent opening the file does not count
                // toward the age.
                now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000 and the file is STALE; a timestamp 1,000 ms ahead of
                    // now gives age -1,000, also STALE.
                    age = now - playlistLoader.timestamp;
                    // a positive max age rejects files that are older or dated in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status committed by any instance, so callers need no running service; gives
     * UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus constant name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast; otherwise the
     * playlist is wrapped and written, ending in SAVED with a saved broadcast, or ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field for the broadcasts' status extras and persists the name for the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(name, status.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current once setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers learn which failure occurred, such as
     * ERROR_SAVING or CANCELLED_LOADING; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below test the persisted status, so they answer from the last
     * setStatus even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while pending or running, and not while status is
        // SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole job,
                // including the early error path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, through the service flag or
                    // either worker's state; a cancelled load ends in CANCELLED_LOADING even if a
                    // playlist was read, and currentPlaylist keeps its old value.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left,
                            // such as STALE or NOT_FOUND.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by a load or setCurrentPlaylist; with none,
                // it ends in ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource, read with getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then ends the save with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, copies
                            // its other header fields, then builds a new playlist from the four
                            // arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.sourceUrl = playlist.sourceUrl;
                                playlistExpander.title = playlist.title;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Expander cancellation is checked before the result, so a playlist built as a
                    // cancel arrived is dropped and currentPlaylist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast is sent; the save, if asked for, runs last and sends its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever currentPlaylist holds now, which may come from an
                // earlier load or expand in this queue.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is set just before the loaded broadcast, so receivers calling
     * getCurrentPlaylist find the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes queued
     * intents one at a time; so a cancel reaches the running job at once through the volatile
     * fields.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf stops the service, after which onDestroy cancels any worker still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where no work is done for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
