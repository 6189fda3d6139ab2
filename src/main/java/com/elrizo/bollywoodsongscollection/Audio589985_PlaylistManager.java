package com.elrizo.bollywoodsongscollection;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**

 Service which loads, expands and saves a Playlist in the background and reports the results
 with local broadcasts.

 @see Playlist
 @see #onHandleIntent
 @see #onStartCommand
 @see AudioService
 @see Playlist.PlaylistExpander
 @see Playlist.PlaylistFile

 */
public class Audio589985_PlaylistManager extends IntentService {
	/**
	 Status of this object
	 @note The status is also written to SharedPreferences so other components can read it
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 Static Playlist which is shared within this process
	 @see #getSharedPlaylist
	 @see #setSharedPlaylist
	 */
	private static Playlist sharedPlaylist;

	/**
	 Create an Intent to load a named Playlist, which will be loaded in the background
	 @param context In which context the request is given
	 @param filename Which file to load
	 @return The Intent which can be started using context.startService
	 @see android.content.Context#startService
	 */
	static Intent createLoadIntent(
		@NonNull final Context context, String filename) {
		final Intent intent =
			new Intent(
				"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.LOAD",
				null, context, Audio589985_PlaylistManager.class);
		intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME", filename);

		// Zero means the loaded Playlist never expires
		intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 Load a Playlist from the named file
	 @param fileName Which file to load
	 @param maxAgeMillisecs Maximum age of the saved Playlist. When this number is less than or
	 equal to zero there is no maximum age constraint
	 @return The loaded Playlist, or null when it was not loaded
	 */
	private Playlist loadPlaylist(
		@NonNull String fileName,
		long maxAgeMillisecs) {
		Playlist playlist = null;

		// The new file object is kept in the field so onStartCommand and onDestroy can cancel it
		// while it is reading.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();

				playlistFile.open(this, fileName);
				if (false == playlistFile.isCancelled() &&
					false == playlistFile.isFailed()) {
					// For example, with a maxAgeMillisecs of 86_400_000 (one day), a file stamped
					// 90_000_000 ms ago is STALE. When maxAgeMillisecs is greater than zero, a
					// negative age (a timestamp in the future) is also treated as STALE.
					long ageMillisecs = now - playlistFile.timestamp;
					if (maxAgeMillisecs > 0L &&
						(ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						// The saved Playlist is too old
						status = PlaylistStatus.STALE;
						setStatus(status);
					} else {
						playlist = playlistFile.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);

						// Inform the AudioService another Playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException exceptFexist) {
				// The file does not exist
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException ioExcept) {
				ioExcept.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio589985_PlaylistManager() {
		super("Audio589985_PlaylistManager");
	}

	/**
	 Get the prefix to use to identify Actions
	 @return The String which prefixes all actions in this class
	 */
	public static String getActionPrefix() {
		return "com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.";
	}

	/**
	 Check if this PlaylistManager is currently expanding a Playlist
	 @param contextWrapper A ContextWrapper, such as an IntentService
	 @return Whether this object is currently expanding a Playlist
	 */
	static boolean isExpanding(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus existingStatus = readStatus(contextWrapper);
		return (existingStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 Check if this PlaylistManager is currently loading a Playlist
	 @param contextWrapper A ContextWrapper, such as an IntentService
	 @return Whether this object is currently loading a Playlist
	 */
	static boolean isLoading(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus existingStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading as well as saving, because an expansion may be followed by a
		// save.
		return (existingStatus == PlaylistStatus.LOADING ||
			existingStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 Check if this PlaylistManager is currently saving a Playlist
	 @param contextWrapper A ContextWrapper, such as an IntentService
	 @return Whether this object is currently saving a Playlist
	 */
	static boolean isSaving(@NonNull final ContextWrapper contextWrapper) {
		final PlaylistStatus existingStatus = readStatus(contextWrapper);
		return (existingStatus == PlaylistStatus.SAVING ||
			existingStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 Statically read the last saved status of this PlaylistManager
	 @param context A context whose SharedPreferences can be read
	 @return The current status of this object
	 */
	@NonNull
	static PlaylistStatus readStatus(@NonNull final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
			"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String enumString = sharedPreferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name, so only writeStatus should write this key.
			status = PlaylistStatus.valueOf(enumString);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}

		return status;
	}

	/**
	 Set the shared Playlist
	 @param playlist The Playlist to share
	 @see #getSharedPlaylist
	 */
	static void setSharedPlaylist(@Nullable final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 Get the shared Playlist
	 @return The shared Playlist
	 @see #setSharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 Save the given Playlist to the file of the given name.
	 @param playlist Which Playlist to save
	 @param filename Which file to save to
	 */
	private void savePlaylist(
		@Nullable final Playlist playlist,
		@Nullable final String filename) {
		// A missing Playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null
			|| filename == null
			|| "".equals(filename)
			) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}

		// When called from the SAVE action, SAVING is written twice. This is harmless, and keeps
		// the method correct when it is called after an expansion.
		status = PlaylistStatus.SAVING;
		setStatus(status);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;

		try {
			playlistFile.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioExcept) {
			ioExcept.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}

	/**
	 Set the status of this object and write it to SharedPreferences
	 @param status The new status */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 Broadcast a Playlist saved now as a file
	 @param filename Where the Playlist is saved to
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(
			"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 Broadcast an error occurred - such as it was not possible to load a Playlist as a file
	 @param filename Which file was involved, if any
	 @param playlistId Which Playlist was involved, if any
	 */
	private void broadcastError(
		@Nullable final String filename,
		@Nullable final String playlistId
	) {
		Intent intent = new Intent();
		intent.setAction(
			"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is sent with the broadcast, so callers must set the status before
		// calling this method.
		intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
			intent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 Write a named status value to SharedPreferences so a requestor can find the detailed status
	 */
	@SuppressLint("ApplySharedPref")
	private void writeStatus(
		@NonNull String key,
		@NonNull PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager",
			Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
			editor.putString(key, value.name());
			// commit writes synchronously, unlike apply, so readStatus called from another
			// component right after sees the new value. The lint warning about this is suppressed
			// above.
			editor.commit();
		}
	}

	/* Get the local broadcast manager used to report results */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 Stop any load or expansion still in progress
	 @see #onCreate
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, so a file being written is allowed to
		// finish; only reads, or writes made while the status is not SAVING, are marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 @return How to handle the Service if it is killed
	 */
	@Override
	public int onStartCommand(
		@Nullable final Intent intent,
		int flags,
		int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread, while
			// IntentService queues intents for onHandleIntent one at a time. Handled there, a
			// cancel would only run after the current load or expansion had finished. The fields
			// it touches are volatile so the worker thread sees the change.
			if ("com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Stop any playlist file or expander that is working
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

	/**
	 Do the work for this Service on its worker thread
	 @param intent What action is being requested of this object
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.LOAD".equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);

				// Which file to load the Playlist from
				String filename =
					intent.getStringExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME");

				/**
				 How old the saved Playlist may be, in milliseconds.
				 When this number is less than or equal to zero
				 there is no maximum age constraint.
				 */
				long maxAgeMillisecs = intent.getLongExtra(
					"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 60L * 60L * 1_000L); // 86_400_000 = 1 day

				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else { // Load the Playlist from the file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns, so a cancelled request
					// is reported as CANCELLED_LOADING even when a Playlist was read before the
					// cancel arrived.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify the local receivers
							Intent brdIntent = new Intent();
							brdIntent.setAction(
								"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.broadcast.PLAYLIST_LOADED");
							brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared Playlist is set before broadcasting, so a receiver can
							// fetch it with getSharedPlaylist as soon as the broadcast arrives.
							// Only the id and filename travel in the Intent.
							sharedPlaylist = playlist;
							brdIntent.putExtra(
								"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME",
								filename);
							brdIntent.putExtra(
								"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcastManager.sendBroadcast(brdIntent);
						}
					} else {  /** Not loaded */
						Intent brdIntent = new Intent();
						brdIntent.setAction(
							"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Report the status as a String
						brdIntent.putExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS", status.name());
						brdIntent.putExtra(
							"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME",
							filename);

						broadcastManager.sendBroadcast(brdIntent);
					}
				}
			} else if ("com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.EXPAND".equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);

				// The shared Playlist is the one to expand
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Which resources to expand onto the Playlist
					@ArrayRes
					int filesResId = intent.getIntExtra(
						"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID", 0);
					@ArrayRes
					int titlesResId = intent.getIntExtra(
						"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID", 0);
					@ArrayRes
					int descriptionsResId =
						intent.getIntExtra(
							"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					@ArrayRes
					int trackTypesResId =
						intent.getIntExtra(
							"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Where to save the Playlist after expanding it
					String filename =
						intent.getStringExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME");

					// An empty filename always disables saving. A null filename can still enable
					// it, in which case savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding =
						"".equals(filename)
							? false
							: intent.getBooleanExtra(
							"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					if (cancelled) {
						playlist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							/** Create an expander to expand resources onto the Playlist */
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
							if (playlistExpander == null) {
								playlist = null;
							} else {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// The expander starts from the shared Playlist's tracks, position,
								// current track and play mode, so expanding keeps the current
								// playback state.
								playlistExpander.tracks = playlist.tracks;
								playlistExpander.trackPosition = playlist.trackPosition;
								playlistExpander.currentTrack = playlist.currentTrack;
								playlistExpander.playMode = playlist.playMode;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Report cancellation, success or failure of the expansion
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						playlist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);

						AudioService.onPlaylistExpanded(playlist);

						// Notify the local receivers
						if (playlist != null) {
							Intent brdIntent = new Intent();
							brdIntent.setAction(
								"com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							brdIntent.putExtra(
								"com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcastManager.sendBroadcast(brdIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before the file is written. The status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if ("com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.SAVE".equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				savePlaylist(
					sharedPlaylist,
					intent.getStringExtra("com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME"));
			} else if ("com.elrizo.bollywoodsongscollection.Audio589985.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
