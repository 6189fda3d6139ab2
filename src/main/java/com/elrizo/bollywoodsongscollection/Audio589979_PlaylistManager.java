package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one process-wide playlist on its worker thread, one
 * intent at a time, and reports each outcome as a local broadcast.
 */
public class Audio589979_PlaylistManager extends IntentService {

	private static final String STATUS_KEY = "STATUS";

	private static final String PREFS_NAME =
			"com.elrizo.bollywoodsongscollection.Audio589979.PlaylistManager";

	private static final String ACTION_PREFIX =
			PREFS_NAME + ".action.";

	private static final String BROADCAST_PREFIX =
			PREFS_NAME + ".broadcast.";

	public static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";

	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";

	public static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";

	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS =
			"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
		"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast Intent actions
	public static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String ACTION_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so activities read the result through getSharedPlaylist() after a broadcast instead
	 * of carrying it in the intent; it is replaced on every successful load or expansion.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Each change is also written to shared preferences by setStatus, so readStatus and the is*
	 * checks can see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile playlistIo;

	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates and returns an Intent to load a playlist from a playlist file,
	 * without a maximum age.
	 *
	 * If the playlist file is found and can be opened, the app's
	 * internally shared playlist will be updated, and the action
	 * com.elrizo.bollywoodsongscollection.Audio589979.PlaylistManager.broadcast.PLAYLIST_LOADED
	 * will be broadcast.
	 *
	 * If the file could not be opened, the action
	 * com.elrizo.bollywoodsongscollection.Audio589979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
	 * will be broadcast.
	 *
	 * To retrieve the Playlist object, use the LocalBroadcastManager
	 * from the v4 support library to attach a broadcast receiver that
	 * listens for the com.elrizo.bollywoodsongscollection.Audio589979.PlaylistManager.broadcast.PLAYLIST_LOADED
	 * action, then get the Playlist object using getSharedPlaylist().
	 * Example code:
	 *
	 * // I. Define instance variables in the activity class:
	 * private android.support.v4.content.LocalBroadcastManager broadcastManager;
	 * private android.content.BroadcastReceiver playlistLoadedReceiver;
	 *
	 * // II. In method like onCreate(), init the broadcast receiver:
	 *
	 * broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	 * playlistLoadedReceiver = new android.content.BroadcastReceiver() {
	 *
	 *		public void onReceive(android.content.Context context, android.content.Intent intent) {
	 *			if (intent == null) {
	 *				return;
	 *			}
	 *			Playlist playlist = Audio589979_PlaylistManager.getSharedPlaylist();
	 *			doSomethingWith(playlist);
	 *		}
	 *	};
	 *
	 * // III. At some point, generate intent to load, register the broadcast receiver and start the service:
	 *
	 * android.content.Intent intent = Audio589979_PlaylistManager.createLoadIntent(this, "playlistfile.plx");
	 * broadcastManager.registerReceiver(playlistLoadedReceiver, new android.content.IntentFilter(Audio589979_PlaylistManager.ACTION_PLAYLIST_LOADED));
	 * startService(intent);
	 *
	 * // IV. If desired, unregister broadcast receiver during shutdown:
	 *
	 * broadcastManager.unregisterReceiver(playlistLoadedReceiver);
	 *
	 * @param context Context
	 * @param filename Playlist file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 is passed on purpose: loadPlaylist treats any value <= 0 as "accept any
		// age", while a missing extra defaults to one day in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589979_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistFile pio = new Playlist.PlaylistFile();
		this.playlistIo = pio;
		Playlist playlist = null;
		if (pio != null) {
			try {
				// Taken before open() so the age is measured from when loading started, not after
				// a slow read.
				long now = System.currentTimeMillis();
				pio.open(this, filename);
				if (pio.isCancelled() || pio.isFailed()) {
					return null;
				}
				// A timestamp in the future gives a negative age, which only passes when
				// maxAgeMillis <= 0. Example: max 86400000 with a file saved 90000000 ms ago is
				// STALE.
				long ageMillis = now - pio.timestamp;
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = pio.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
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

	/**
	 * Reads the last stored status of a PlaylistManager (if any).
	 *
	 * @see PlaylistStatus
	 * @param context Context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws if the stored string is not a PlaylistStatus constant; renaming
			// constants breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Provides the prefix for our custom action and broadcast values.
	 *
	 * Sample usage:
	 *
	 * // setup a LocalBroadcastReceiver for our EXPANDED action:
	 * String actionPlaylistExpanded = Audio589979_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	 * LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
	 * BroadcastReceiver playlistExpandedReceiver =
	 * 			new BroadcastReceiver() {
	 * 				public void onReceive(Context context, Intent intent) {
	 * 					// do something once Audio589979_PlaylistManager is done expanding a playlist...
	 * 					// assuming playlist has been shared, do something with it, eg:
	 * 					Playlist playlist = Audio589979_PlaylistManager.getSharedPlaylist();
	 * 					doSomethingWithPlaylist(playlist);
	 * 				}
	 * 			};
	 * localBroadcastManager.registerReceiver(playlistExpandedReceiver, new IntentFilter(actionPlaylistExpanded));
	 *
	 * @return string prefix
	 */
	public static String getActionPrefix() {
		// Ends with ".", so appending "broadcast.X" or "action.X" matches the BROADCAST_ and
		// ACTION_ constants.
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or no playlist, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistFile(playlist);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Not saved:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit() writes synchronously, so the stored status is current before the next broadcast
		// goes out.
		storeStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must be called before this to report the right
		// cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Provides the playlist shared by the last load or expansion.
	 *
	 * @return Playlist, possibly null
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @param context Context
	 * @return true if the stored status is PlaylistStatus.EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context
	 * @return true if the stored status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context Context
	 * @return true if the stored status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio589979_PlaylistManager() {
		super("Audio589979_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cut short, so the file is not left half written; a pending or
		// running load is.
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel loader, except while it is saving:
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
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
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day in milliseconds applies only when the extra is absent; createLoadIntent
			// always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a cancel may arrive from onStartCommand while
			// loadPlaylist runs.
			if (this.cancelled ||
					(this.playlistIo != null && this.playlistIo.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on whatever the last load or expansion shared; without one it fails
			// immediately.
			final Playlist origPlaylist = sharedPlaylist;
			Playlist newPlaylist = null;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = origPlaylist.id;
			// Resource id 0 makes getStringArray throw Resources.NotFoundException, so all four
			// ids must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			} else if (origPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.creator = origPlaylist.creator;
						expander.annotation = origPlaylist.annotation;
						expander.location = origPlaylist.location;
						expander.image = origPlaylist.image;
						newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				// Replaces sharedPlaylist with the expanded one before any save, so a later
				// ACTION_SAVE writes the expanded list.
				broadcastPlaylistExpanded(newPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Does nothing.
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// Share the loaded playlist:
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			sharedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels the loader and expander again unless
				// saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
