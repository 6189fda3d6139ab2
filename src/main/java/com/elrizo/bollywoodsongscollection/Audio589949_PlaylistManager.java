/*
 * Runs playlist work on IntentService's single worker thread, one queued intent at a time: loading
 * a playlist file, expanding the current playlist from string-array resources, and saving it back
 * to a file. A cancel intent is handled early in onStartCommand on the main thread, so the
 * volatile loader, expander and cancelled fields let it reach a job that is already running. Every
 * state change goes through setStatus, which keeps the status in memory and in shared preferences
 * so that other components can query it through the static helpers. Results leave as local
 * broadcasts, and the static currentPlaylist passes a loaded or expanded playlist on to later
 * EXPAND and SAVE intents.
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

public class Audio589949_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status, under KEY_STATUS, so readStatus can check
     * progress without talking to the service.
     */
    private static final String PREFS_NAME = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager";
    private static final String ACTION_PREFIX = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    /**
     * One hour in milliseconds; times 24 it gives the default maximum age of 86,400,000 ms.
     */
    private static final long OneHour = 3600000L;

    public static final String ACTION_LOAD = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.elrizo.bollywoodsongscollection.Audio589949.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; it is replaced only after a load or expand succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio589949_PlaylistManager() {
        super("Audio589949_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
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
        // The cancel intent is still handed to super, so it is queued as well and reaches the
        // empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a file write is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 hours; createLoadIntent passes 0, which
                // turns the age check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, OneHour * 24);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The main thread may have cancelled during loadPlaylist, so this is checked
                // before the result is used; a cancelled load sends an ERROR broadcast instead of
                // NOT_LOADED.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null playlist sends EXTRA_STATUS with whatever loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING; if the loader failed without an exception
                    // it is still LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so a setCurrentPlaylist call from elsewhere does not change
                // the playlist partway through this expand.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                // Each of the four ids must name a string-array resource, because the arrays are
                // read below with no fallback.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean save = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null){
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander goes into the field before expand runs, so a cancel on the
                        // main thread can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the metadata of the playlist it was
                            // built from.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The main thread can cancel the expander while expand or build is running, so
                // this is checked before the result is used.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    // EXPANDED is set before AudioService is told and before the broadcast goes
                    // out.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs in the same worker call, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE always writes currentPlaylist; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // LOAD methods

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        // A new loader on each call, so a cancel or onDestroy acts on the file that is being read
        // now.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader reports cancelled or failed after open, no playlist is read, null
                // is returned and the status is left unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with the default limit: a file stamped two hours ago has age
                    // 7,200,000, below 86,400,000, so it is read; one stamped 25 hours ago has age
                    // 90,000,000 and is STALE. A timestamp in the future gives a negative age and
                    // is also STALE.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before it is returned and broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // SAVE methods

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename ends here with ERROR_SAVING and an ERROR broadcast naming
        // the filename, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for the write; onDestroy skips cancelling it while the status
        // is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Status methods

    private void setStatus(final PlaylistStatus status) {
        // The memory copy is set first because broadcastError reads this.status; commit writes
        // synchronously, so once this returns readStatus sees the new value.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name must match a PlaylistStatus
     * constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                // The default is never used, since contains has already been checked.
                final String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // Broadcast methods

    private void broadcastPlaylistSaved(final String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so callers set the failing status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // Static methods

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 switches the age check off, so a file of any age is read.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Prefix shared by this class's action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
