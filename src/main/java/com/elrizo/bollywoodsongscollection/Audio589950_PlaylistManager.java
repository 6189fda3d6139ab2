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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 */
public class Audio589950_PlaylistManager extends IntentService {
	// Broadcast actions
	private static final String ACTION_PREFIX = "com.elrizo.bollywoodsongscollection.Audio589950.";
	/**
	 * All broadcast actions share this prefix. Receivers must filter on these exact strings, so
	 * renaming a constant changes what listeners match.
	 */
	private static final String BROADCASTS_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";
	
	// The current playlist
	private static Playlist currentPlaylist;
	
	// The current state of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The file used to read/write playlists
	private volatile Playlist.PlaylistFile file;
	
	// The object used to expand playlists
	private volatile Playlist.PlaylistExpander expander;
	
	// Is the current operation cancelled?
	private volatile boolean cancelled;
	
	// The local broadcast manager for sending broadcasts
	private LocalBroadcastManager broadcastManager;
	
	// Intent actions
	private static final String ACTION_PREFIX_INTENT = ACTION_PREFIX + "PlaylistManager.action.";
	/**
	 * Kept private because onStartCommand handles cancel requests as soon as they arrive, not
	 * through the worker queue.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX_INTENT + "CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX_INTENT + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX_INTENT + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX_INTENT + "EXPAND";
	
	// Extra keys
	private static final String EXTRA_PREFIX = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, separate from the action prefix. Senders and this service
	 * must use the same constants.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Shared preference names
	public static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
	/**
	 * Stores a PlaylistStatus constant name. readStatus turns it back with valueOf, so renaming an
	 * enum constant breaks values already saved.
	 */
	public static final String PREF_STATUS = "STATUS";
	
    /**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio589950_PlaylistManager() {
		super("Audio589950_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check. Without the extra, onHandleIntent falls back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create the intent to load the playlist with its filename.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 max age indicates no maximum, so load playlist no matter what age the file is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist with the supplied filename.
	 * This is called by {@link #onHandleIntent(Intent)} when the
	 * {@link #ACTION_LOAD} action is received.
	 */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Stays null when the file is stale, missing, failed, cancelled or unreadable. Each case
    	// sets its own status first.
    	Playlist playlist = null;
    	file = new Playlist.PlaylistFile();
    	// Only try to load the playlist if we were able to create the file.
    	if (file != null) {
    		try {
				// Load the file.
    			long now = System.currentTimeMillis();
    			file.open(this, filename);
				// Load the playlist only if the file is available.
    			if (!file.isCancelled() && !file.isFailed()) {
    				// Example: now = 10000 and timestamp = 4000 give an age of 6000. With maxAge =
    				// 5000 the file is stale, and a negative age is stale too.
    				long fileAge = now - file.timestamp;
    				// With a positive max age, a file that is too old or dated in the future
    				// is stale and no playlist is returned.
    				if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
        				setStatus(PlaylistStatus.STALE);
        				return playlist;
    				}
    				// Get the playlist.
	    			playlist = file.readPlaylist(this);
    				// Status is saved before AudioService is told, so a check made from that
    				// callback already sees FRESH.
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				// Catch any other exception.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Get the current status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// valueOf throws IllegalArgumentException if the saved text is not a constant name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
    }
	
	// Return the action prefix.
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save the supplied {@link Playlist} to the supplied {@link #EXTRA_FILENAME}. The playlist
	 * is expected to have been expanded already.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Error-check arguments.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
    		// Null or empty input is reported as a save error without touching any file.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the shared field lets onDestroy and a cancel request see this save's file.
		file = new Playlist.PlaylistFile(playlist);
		// Return now if we haven't created the file
		if (file == null) {
			return;
		}
		try {
			// Save the file.
			file.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// If we successfully saved the file, broadcast an intent indicating it.
			broadcastSaved(filename);
			return;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only after write threw an IOException. A successful write returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set and save a new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// Static helpers such as isLoading read only the saved preference, not this field. Both
		// must be updated together.
		this.status = status;
    	saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Broadcast that we have saved a playlist.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Save a new status to the shared preferences.
	 */
    private void saveStatus(String key, PlaylistStatus status) {
    	// commit writes synchronously. That is acceptable here because this runs on the worker
    	// thread.
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
	/**
	 * Broadcast an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so setStatus must be called before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
	}
	

    /**
     * Is the status expanding?
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the status loading?
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as loading, so callers treat an expansion as a load in progress.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Is the status saving?
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as saving, because an expansion may be followed by a save.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Called by the system when the service is first created */
    @Override public void onCreate() {
    	super.onCreate();

        // Get an instance of the local broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /** Called by the system to notify the service it is no longer used and is being removed */ 
    @Override public void onDestroy() {
    	// Cancel a running file operation unless a save is in progress, and cancel a running
    	// expansion.
    	if ((status != PlaylistStatus.SAVING) && (file != null) && (file.isRunning() || file.isPending())) {
    		// A running save is not cancelled here, only a read. An expansion is cancelled either
    		// way.
    		file.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent
	 * is processed at a time, but the processing happens on a worker thread that runs
	 * independently from other application logic. So, if this code takes a long time, it will
	 * hold up other requests to this service, but it will not block the UI thread, hence keeping
	 * the app responsive.
	 * 
	 * Do not call this method directly.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String action, filename, playlistId;
		long maxAge;
		boolean saveAfterExpanding;
    	
		// The system can deliver a null intent. Nothing is done in that case.
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}
		// Always set the current status to the action type that was requested. If we try to do an
		// action and can't, the status will be set inside the operation.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// By default, we try to load a new playlist if the one we have is more than a day old.
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
    		if ((filename == null) || "".equals(filename)) {
    			// If no filename was provided, mark the status as an error and send a broadcast.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else {
				playlist = loadPlaylist(filename, maxAge);
				// Report a cancellation if this service, the file or the expander was cancelled.
				if (cancelled || ((file != null) && file.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
				}
				else {
		    		if (playlist != null) {
		    	        // Broadcast the new playlist
		                if (playlist != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The current playlist is set before the broadcast, so receivers
			                // calling getCurrentPlaylist get this playlist.
			                setCurrentPlaylist(playlist);
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
		                }
		                // Returning here skips the NOT_LOADED broadcast below.
		                return;
		    		} else {
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
		                // ERROR_LOADING.
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastManager.sendBroadcast(broadcastIntent);
		    		}
				}
    		}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist.
			Playlist original = getCurrentPlaylist();
			if (original != null) {
				playlistId = original.id;
			} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
                return;
			}
			// 0 is the default when the extra is missing. getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename is not equal to "", so it can still turn saving on. savePlaylist
    		// then reports ERROR_SAVING.
    		saveAfterExpanding = ((!"".equals(filename)) &&
    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    		playlist = null;
			if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, original.id);
    			return;
			}
			else if (original != null) {
	    		Resources resources = this.getResources();
	    		if (resources != null) {
	    			// Stored in the field so a cancel request or onDestroy can reach this expander
	    			// while it runs.
	    			expander = new Playlist.PlaylistExpander(original.id, original.name);
	        		if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.location = original.location;
						expander.author = original.author;
						expander.info = original.info;
						expander.image = original.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        		}
	    		}
			}
			// Report a cancellation if the expander was cancelled.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Check to make sure we created a playlist before broadcasting.
			if (playlist != null) {
				// Set and save to the shared preferences the status.
				setStatus(PlaylistStatus.EXPANDED);
				// Pass the expanded playlist to the audio service.
				AudioService.onPlaylistExpanded(playlist);
	    		if (playlist != null) {
					// Send a broadcast indicating the expanded playlist.
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The expanded playlist replaces the current one before the broadcast goes
		            // out.
		            setCurrentPlaylist(playlist);
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(broadcastIntent);
	    		}
	    		// Save the playlist if that option was set.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
				return;
			}
			// Set and save to the shared preferences the error.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Send a broadcast indicating the error.
			broadcastError(null, playlistId);
			return;			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the current playlist.
			playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
    	
    	return;
	}
	
    /** The system calls this method when something starts this service with a call to
     *  startService(). A cancel request is handled here right away: running operations are
     *  cancelled and the service is stopped.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread, before the intent is queued. That lets a cancel
    	// reach an operation the worker thread is already running.
    	// If we were requested to cancel operations, do that immediately.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		// Cancel any pending file I/O.
    		cancelled = true;
    		if (file != null) {
    			file.state = Playlist.PlaylistFile.FileState.CANCELLED;
    		}
    		// Cancel any expander operation.
    		if (expander != null) {
    			expander.cancel();
    		}
			// Stop the service.
			stopSelf();
    	}
    	// The cancel intent is still queued by the superclass. onHandleIntent then does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
