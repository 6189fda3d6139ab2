/*
 * Runs playlist jobs on a background IntentService: loading a playlist file, expanding a loaded
 * playlist with track data from string-array resources, and saving it back to a file. Callers
 * start it with LOAD, EXPAND, SAVE or CANCEL action intents, and it reports results as local
 * broadcasts whose extras carry the filename, playlist id and status. Each job's progress goes
 * through setStatus, which updates a volatile field and writes the status to private
 * SharedPreferences, so the static isLoading/isSaving/isExpanding queries can read it from any
 * context. The current playlist is kept in a static field shared by service instances. EXPAND
 * works on whatever LOAD, or setLoadedPlaylist, put there.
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

public class Audio589958_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, so receivers must match these exact
     * strings. getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX =
    		"com.elrizo.bollywoodsongscollection.Audio589958.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    // Messages we can broadcast
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Actions we will respond to
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from actions, so extra keys must be built from this constant
     * and not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
    		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. This is the default maximum file age when a LOAD intent
     * has no age extra.
     */
    private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the private preferences file where the last status is kept under the key STATUS.
     */
    private static final String PREFS_NAME =
    		"com.elrizo.bollywoodsongscollection.Audio589958.PlaylistManager";

    // The current status of things
    private static final String STATUS = "STATUS";

    /**
     * Obtained in onCreate. Every broadcast here is local to the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent writes these fields on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND after their work, so
     * a cancel that arrives mid-job is seen when that job finishes.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
     * SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio589958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio589958_PlaylistManager() {
        super("Audio589958_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled or fails, or when the file is stale, missing or
     * unreadable. Only a successful read returns a playlist, after setting FRESH and notifying
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.open(this, filename);

                // If loading was cancelled or failed, return now.
                if (loader.isCancelled() || loader.isFailed()) return null;

                // The staleness check runs only for a positive max age. For example, with a max
                // age of 86,400,000 and a file timestamp two days before the start, the age is
                // 172,800,000, so the result is STALE. A timestamp later than the start gives a
                // negative age, which is also treated as stale.
                long fileAge = loadStartTime - loader.timestamp;
                if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                    // File is too old, maybe we should get a new one
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With no stored key, the result is UNKNOWN. A stored string must exactly match a
     * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes replace the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws, the status becomes ERROR_SAVING and an error broadcast is sent. On success the
     * status is SAVED, followed by a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the save did not return early, that is, when the input was rejected or
        // an IOException was caught.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes to the field and to preferences, so status seen in this instance and status seen
     * through readStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made just after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus with the failure status before
     * this. Filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
        }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving, so it makes both isLoading and isSaving
     * report true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader is left alone so the write can finish. Any pending or
     * running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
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

    /**
     * IntentService hands intents to this method one at a time on its worker thread. A SAVE queued
     * after a LOAD or EXPAND therefore sees the playlist that job stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra, the default is one day. Intents from createLoadIntent carry
                // 0, which skips the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
				    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still thrown away if a cancel came in during the load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // We were cancelled while loading the playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentbroadcast = new Intent();
                            intentbroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            intentbroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentbroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentbroadcast);
                        }

                    } else {
                        // A null result with no cancellation ends up here. The status extra tells
                        // the receiver whether the file was STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentbroadcast = new Intent();
                        intentbroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentbroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentbroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentbroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so a LOAD, or setLoadedPlaylist, must
                // happen first. Otherwise the result is ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion, even when the save extra
                    // is true.
                    boolean saveAfterExpanding = ("".equals(filename) ? false :
                	    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander gets the id and name from the loaded playlist. The
                            // fields set below copy its URL, extension, image and category, so the
                            // expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                expander.baseUrl = playlist.baseUrl;
                                expander.fileExtension = playlist.fileExtension;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation of the expander wins over a built result, matching the order
                    // used for LOAD.
                    if (expander != null && expander.isCancelled()) {
                        // Expander got cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentbroadcast = new Intent();
                            intentbroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentbroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so later EXPAND or
                            // SAVE intents act on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            intentbroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentbroadcast);
                        }
                        // Saving happens after the expanded broadcast has been sent. A failed save
                        // then sends its own error broadcast with status ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. This early call makes sure the status is
                // already SAVING before the filename is read.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is not cleared anywhere in this class, so it affects every later LOAD
                // and EXPAND on this instance.
                this.cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent. There
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
