/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers. Outcomes are announced
 * through LocalBroadcastManager, and the last loaded or expanded playlist is kept in a static
 * field that expand and save read from. Cancel requests are handled in onStartCommand on the main
 * thread, where they set flags and object states that the worker thread checks between steps.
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

public class Audio589953_PlaylistManager extends IntentService {
    /**
     * Prefix for both the intent actions and the broadcast actions below; extras use the separate
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.elrizo.bollywoodsongscollection.Audio589953.PlaylistManager.";

    private static final String SHARED_PREFS_NAME = "com.elrizo.bollywoodsongscollection.Audio589953.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String EXTRA_PREFIX = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the load age limit used when a LOAD intent
     * carries no MAX_AGE extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24L * 60 * 60 * 1000;

    private LocalBroadcastManager broadcaster = null;

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy; volatile makes those writes visible across the
     * two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance. Expand uses it as its input and
     * save writes it out.
     */
    private static Playlist currentPlaylist = null;

    public Audio589953_PlaylistManager() {
        super("Audio589953_PlaylistManager");
    }

    /**
     * MAX_AGE is set to 0, which loadPlaylist treats as no age limit, so any readable file is
     * accepted. The caller still has to start the service with the returned intent.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio589953_PlaylistManager.class);
        intent.putExtra(FILENAME, filepath);

        intent.putExtra(MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or failed, and sets
     * the matching status except in the cancelled or failed case, where status stays LOADING.
     * Example: with a one-day limit and a timestamp 25 hours old, age is 90,000,000 > 86,400,000,
     * so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filepath);

                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                long age = now - loader.timestamp;

                // A maxAge of 0 or less skips the age test. A timestamp later than now gives a
                // negative age and counts as stale.
                if ((maxAgeInMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeInMilliSecs))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can receive a playlist whose load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    private static final String ERROR = BROADCAST_PREFIX
            + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so any component with a context can query it without binding to
     * the service. Enum.valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_PREF_KEY)) {
                retval = PlaylistStatus.valueOf(sharedPrefs.getString
                        (STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, the loader field holds the file being written, so it is left alone; an
        // expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            // LOADING is written before the path is checked, so pollers see that work has begun
            // even if it fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filepath = intent.getStringExtra(FILENAME);

            // An absent extra falls back to one day; createLoadIntent always sends 0.
            final long maxAgeInMilliSecs = intent.getLongExtra(MAX_AGE,
                    ONE_DAY_IN_MILLISECS);

            if ((filepath == null) || filepath.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filepath, null);
                return;
            }

            Playlist playlist = loadPlaylist(filepath, maxAgeInMilliSecs);

            // Any of the three cancel signals makes the outcome CANCELLED_LOADING, even when a
            // playlist was read.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filepath, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before sending, so receivers that call
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(FILENAME, filepath);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // The STATUS extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                // when the loader failed without being cancelled.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, filepath);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist left by an earlier load or expand.
            Playlist inputPlaylist = getCurrentPlaylist();

            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;

            String inputId = inputPlaylist.id;

            // Each id defaults to 0 when missing, so the sender must supply all four array
            // resources.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

            String filepath = intent.getStringExtra(FILENAME);

            // True only if the extra asks for it and the path is not "". A null path still passes
            // here, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterwards =
                    (!"".equals(filepath))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);

            // A cancel that arrived before this request started stops it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            }
            else {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                            inputPlaylist.title);

                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);

                        String[] titles = resources.getStringArray(titlesResId);

                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);

                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);

                        // Carries the input's metadata over, so the expanded playlist keeps its
                        // version, date, album index and image index.
                        expander.version = inputPlaylist.version;
                        expander.date = inputPlaylist.date;
                        expander.albumIndex = inputPlaylist.albumIndex;
                        expander.imageIndex = inputPlaylist.imageIndex;

                        playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel that arrived from onStartCommand or onDestroy while expand was
            // running.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputId);
                return;
            }

            if (playlist != null) {
                // Order: status, AudioService, current playlist, broadcast, then the optional
                // save, which moves status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                if (saveAfterwards)
                    savePlaylist(playlist, filepath);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputId);
            }
        }
        else if (SAVE_ACTION.equals(action)) {
            // Writes the current playlist to the FILENAME extra; savePlaylist reports an error if
            // either is missing.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
        }
        else if (CANCEL_ACTION.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Stores the new PlaylistFile in the shared loader field, so a cancel can reach it, while
     * onDestroy skips it because status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if ((playlist == null) || (filepath == null) || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filepath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filepath);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * The field feeds the STATUS extra of broadcasts, and the preference serves readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_PREF_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so a receiver of the broadcast that follows already
                // reads the new status through readStatus.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filepath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filepath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first, as every
     * caller here does.
     */
    private void broadcastError(String filepath, String inputId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());

        if (filepath != null) {
            broadcastIntent.putExtra(FILENAME, filepath);
        }

        if (inputId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, inputId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the request in progress.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, where CANCEL_ACTION reaches an
        // empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
