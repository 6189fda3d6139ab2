package com.elrizo.bollywoodsongscollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.bollywoodsongscollection.Playlist.PlaylistExpander;
import com.elrizo.bollywoodsongscollection.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} used to load and, optionally, save, playlists.
 * <p/>
 * <p>A broadcast intent is sent after a playlist has been successfully loaded or saved. A broadcast
 * intent is also sent if an error occurs when loading or saving.</p>
 * <p/>
 * <p>Clients can use the {@code readStatus()}, {@code isLoading()}, and {@code isSaving()} static
 * methods to check the status of the playlist manager.</p>
 */
public class Audio589972_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. Each
	 * change is also persisted by setStatus so that readStatus can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save. onStartCommand may mark it cancelled on the main thread
	 * while the worker thread is still using it.
	 */
	private volatile PlaylistFile playlistLoader;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives this service instance. EXPAND and SAVE read it, and getCurrentPlaylist
	 * and setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio589972_PlaylistManager() {
		super("Audio589972_PlaylistManager");
	}

	private static final String ACTION_PREFIX = "com.elrizo.bollywoodsongscollection.Audio589972.PlaylistManager.";

	/**
	 * Identifies the intent filter for broadcast messages for playlists that are loaded successfully.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Identifies the intent filter for broadcast messages for playlists that are expanded and perhaps
	 * also saved, but not loaded, successfully.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Identifies the intent filter for broadcast messages for playlists that are saved successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Identifies the intent filter for broadcast messages when playlists can't be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Identifies the intent filter for broadcast messages when errors occur.
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	/**
	 * Passed to the listener as an intent extra if a playlist was loaded or expanded, or if an error
	 * occurs. Identifies the Playlist's id.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Passed to the listener as an intent extra if an error occurs or a playlist can't be loaded.
	 * Identifies the current status code (see {@code PlaylistStatus}).
	 */
	public static final String EXTRA_STATUS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";

	/**
	 * Passed to the listener as an intent extra if an errors occurs. Identifies the name of the
	 * file which was attempting to be loaded or saved at the time the error occurred.
	 */
	public static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";


	private static final String PREFS_FILE_NAME = "com.elrizo.bollywoodsongscollection.Audio589972.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Creates 'load' intent to load a playlist, passed into {@code startService()}. A broadcast is
	 * made once the playlist has been loaded or the loading has failed.
	 * 
	 * @param context Current context or activity.
	 * @param filename The name of the playlist file to load.
	 * @return The created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589972_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, because that check runs only when maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86400000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename fails before any loader is created. The error broadcast
				// then carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load because a cancel arrives on another thread while the load
				// runs. Any of the three flags outranks a playlist that did load.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					Audio589972_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// It is still LOADING if the loader ended early without parsing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId;
				// Expanding needs a playlist that is already loaded. Without one, the error
				// broadcast has neither a filename nor an id.
				Playlist oldPlaylist = Audio589972_PlaylistManager.currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					oldPlaylistId = oldPlaylist.id;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename is passed on, and
				// savePlaylist rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.version);
						if (playlistExpander != null) {
							// The resource ids default to 0 when the extras are missing.
							// Resources.getStringArray throws NotFoundException for an id that
							// does not exist.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.sourceUrl = oldPlaylist.sourceUrl;
							playlistExpander.name = oldPlaylist.name;
							playlistExpander.version = oldPlaylist.version;
							playlistExpander.extra = oldPlaylist.extra;
							playlist = playlistExpander.expand(
									files,
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}
				// Checked before the null test so that a cancel during expansion is reported as
				// cancelled rather than as an expansion error.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio589972_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs after the EXPANDED broadcast, so any SAVED or error broadcast arrives
					// after it.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio589972_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Every change is written through to shared preferences so that the static status checks see
	 * it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Runs on the main thread as each intent arrives, not in queue order, so a cancel reaches work
	 * that is already in progress. The cancel intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra is always present. The filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				// The default passed here is never used, because contains() was already checked.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN
						.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads the playlist within this thread.
	 * 
	 * @param filename Playlist filename.
	 * @param maxAge Maximum age in milliseconds.
	 * @return The Playlist loaded, null if not loaded.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// Returns null without changing the status, so the status stays LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}
				// Example: now = 1000000 and lastModified = 900000 give diff = 100000, which is
				// fresh under a one-day maxAge. A negative diff, meaning a timestamp in the
				// future, also counts as stale.
				long diff = now - playlistLoader.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.readPlaylist(this);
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

	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid playlist or filename fails before the status moves to SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		} else {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is only saving is not cancelled, so the save can complete.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			// Stop an unfinished load; a save in progress is left to complete.
			playlistLoader.state = PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding also counts as saving because an expansion may save afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that EXPAND and SAVE will work on next.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio589972_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
