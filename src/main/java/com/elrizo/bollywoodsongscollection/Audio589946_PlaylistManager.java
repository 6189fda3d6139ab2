/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is stored both in the status
 * field and in shared preferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from other components. The static currentPlaylist links the steps: expand and save both
 * work on it, and it is set after a successful load or expand broadcast, or through
 * setCurrentPlaylist. A cancel is handled in onStartCommand on the main thread, which sets flags
 * that the worker checks after loading or expanding.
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

public class Audio589946_PlaylistManager extends IntentService {

	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * before the intent reaches the worker queue.
	 */
	private static final String ACTION_LOAD = "com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from request intents; the four resource ID extras name string-array resources
	 * that expandPlaylist reads.
	 */
	private static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras added to outgoing broadcasts: the status name for error and not-loaded reports, and
	 * the playlist id for loaded, expanded and error reports.
	 */
	private static final String EXTRA_STATUS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = 
			"com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager.broadcast.ERROR";

	// Default maximum age (one day) when the load intent carries no age extra
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Holds the last status as an enum name under PREFERENCE_KEY_STATUS, and is also the base of
	 * getActionPrefix.
	 */
	private static final String PREFERENCES_NAME = "com.elrizo.bollywoodsongscollection.Audio589946.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel request in onStartCommand; the load and expand paths check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	
	public Audio589946_PlaylistManager() {
		super("Audio589946_PlaylistManager");
	}


	/**
	 * Builds the load request the caller passes to startService; the load target is the given file
	 * name.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589946_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the read playlist or null, and sets the status but leaves broadcasting to
	 * onHandleIntent. With the default one-day limit, a file written 10 hours ago has age 36000000
	 * and loads as FRESH, while one written 25 hours ago (90000000) gives STALE and null.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before open, so the time open itself takes is not counted in
				// the age.
				long currentTimeInMillis = System.currentTimeMillis();
				playlistFile.open(this, fileName);

				// If open was cancelled or failed, nothing is read and the status stays LOADING
				// from onHandleIntent.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long playlistAge = currentTimeInMillis - playlistFile.timestamp;

					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the check is disabled with a limit of 0 or less.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Returns UNKNOWN when no status has been written yet; otherwise converts the name stored by
	 * writeStatus back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREFERENCE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix(){
		return (PREFERENCES_NAME + '.');
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
	 * otherwise goes from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Each change is stored both in memory and in preferences, so broadcastError and the static
	 * checks see the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFERENCE_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();			

			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so setStatus must be called first; both the file
	 * name and the playlist id extras are optional.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds a new playlist from the base playlist's id, title and metadata plus the tracks listed
	 * in four string-array resources named by the intent. All four resource extras must be
	 * present, because a missing one gives id 0, which getStringArray rejects. When cancelled, it
	 * sets CANCELLED_EXPANDING, broadcasts the error itself and returns null.
	 */
	private Playlist expandPlaylist(final Intent intent, final Playlist playlist) {
		Playlist expandedPlaylist = null;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, (playlist != null) ? playlist.id : null);
		}
		else if (playlist != null) {
			Resources resources = getResources();

			if (resources != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

				if (playlistExpander != null) {
					String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
					String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
					String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
					String[] trackTypes = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

					playlistExpander.description = playlist.description;
					playlistExpander.category = playlist.category;
					playlistExpander.author = playlist.author;
					playlistExpander.artwork = playlist.artwork;

					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}

		return expandedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so they work from any component with a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running file load is marked cancelled
		// instead.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so isLoading reports it for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0,
				// which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = loadPlaylist(fileName, maxAgeMillis);

					// A cancel that arrived during loading wins over any playlist that was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					}
					else {
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the shared playlist once, so later changes to currentPlaylist do
				// not affect this request.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = basePlaylist.id;
					boolean saveAfterExpanding = false;

					Playlist expandedPlaylist = null;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been reported.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					expandedPlaylist = expandPlaylist(intent, basePlaylist);

					// A cancel that expandPlaylist has already reported ends the request here.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}

					// Covers a cancel that reached the expander while expand was running, after
					// expandPlaylist's own flag check.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, which broadcastPlaylistExpanded
						// also stores as current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);

						// The save runs after the expanded broadcast, so listeners see EXPANDED
						// before SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The playlist is made current before sending, so receivers that call getCurrentPlaylist get
	 * the new one.
	 */
	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {		
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND,
	 * ERROR_LOADING, or LOADING after a failed open.
	 */
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}		

		return super.onStartCommand(intent, flags, startId);
	}
}
