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

public class Audio589956_PlaylistManager extends IntentService {
	// Actions supported by the PlaylistManager service
	private static final String ACTION_LOAD = "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager.action.CANCEL";		
	// Extra parameters supported by the PlaylistManager service
	private static final String EXTRA_FILENAME = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.elrizo.bollywoodsongscollection.PlaylistManager.extra.STATUS";
	// Name of the shared preferences file holding the status
	private static final String PREFERENCES_FILE = "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager";
	// A copy of the most recently loaded playlist
	private static Playlist loadedPlaylist = null;
	// Objects doing the file and expansion work
	private volatile Playlist.PlaylistFile fileStore; // Save or retrieve from file store
	private volatile Playlist.PlaylistExpander expander; // Expand the playlist
	// Broadcast manager to provide results from the intent service
    private LocalBroadcastManager broadcastManager;
    // Track the status of the playlist management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // User can cancel playlist loading operations (true if cancelled)
    private volatile boolean cancelled = false;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589956_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the age check, so an explicit load always
		// reads the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	public Audio589956_PlaylistManager() {
		super("Audio589956_PlaylistManager");
	}
	
	/*****************************
	* Response to an Intent class
	*****************************/			
	// Act on the value of the first parameter, and call the appropriate helper
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlistExpanded = null;
		
		// Parse out the action and decide what to do with the resources
	    if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the passed in filename
				updateStatus(PlaylistStatus.LOADING);	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms = 24 h) applies only when the intent carries no
				// age extra; createLoadIntent always sends 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);			
				// A null or empty filename never reaches loadPlaylist; it is reported as a loading
				// error instead.
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked after loading and takes priority, so a playlist read
					// just before a cancel is still reported as cancelled and is not broadcast as
					// loaded.
					if (cancelled || 
							(fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}	else if (playlistLoaded != null) {
						broadcastPlaylistLoaded(playlistLoaded, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					} 
					
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);		
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static copy kept by the last load or expansion; savePlaylist reports
				// an error if nothing has been loaded yet.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);	
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {

				// Resource ids of the string arrays used for the expansion
				int fileStringsResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				int titleStringsResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				int descStringsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				int typeStringsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);		
				// File to save the expanded playlist to
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
			// A null filename passes this test; savePlaylist later rejects it, so no save happens
			// in that case.
			boolean saveAfterExpanding = (!"".equals(filename) && 
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 	

			// The cancelled flag is set from onStartCommand on the main thread while this runs on
			// the worker thread, which is why it is volatile.
			if (cancelled) {
				// Stop expanding
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);					
				playlistExpanded = null;
				return;
			} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new
								Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.type);	
						if (expander != null) {
							String[] fileList = res.getStringArray(fileStringsResId);
							String[] titleList = res.getStringArray(titleStringsResId);
							String[] descList = res.getStringArray(descStringsResId);
							String[] trackTypeList = res.getStringArray(typeStringsResId);
							expander.author = playlistToExpand.author; 
							expander.description = playlistToExpand.description; 
							expander.title = playlistToExpand.title; 
							expander.link = playlistToExpand.link; 

							// Hand off to the expander to expand the playlist
							playlistExpanded = 
									expander.expand(fileList, titleList, descList, trackTypeList).build();
						}
					}
				}			
			
			
				// Has the user cancelled the expansion?
				if (expander == null || 
						!expander.isCancelled()) {				
				// A null result covers a missing Resources object as well as an expander that
				// produced nothing.
				if (playlistExpanded != null) {	
					// Overwrite the audio service's copy of the playlist
					updateStatus(PlaylistStatus.EXPANDED);	
					AudioService.onPlaylistExpanded(playlistExpanded);		
					// Update our copy immediately (rather than wait for the LOADED response)
					broadcastPlaylistExpanded(playlistExpanded);
					// Saving happens only after the expanded broadcast, so listeners see EXPANDED
					// before SAVING and SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlistExpanded, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, playlistToExpand.id);						
				}
				} else {
					// The user cancelled the expansion after it started!
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);				
				}
				} else {
					// No playlist has been loaded to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	    } 
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && 
				filename != null && !"".equals(filename)) {			
			updateStatus(PlaylistStatus.SAVING);			
            // A new file store replaces the previous one on every save, so cancel and onDestroy
            // act on the most recent file operation.
            fileStore = new Playlist.PlaylistFile(playlistToSave);	
			if (fileStore == null) return;
			try {
				fileStore.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
            	ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);					
                broadcastError(filename, null);
            }
		} else {
			// Playlist cannot be saved and/or filename is invalid
			updateStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);		
		}
	}
	
	// Record the status and persist it in the shared preferences
	private void updateStatus(PlaylistStatus value) {
		status = value;
		// The status goes to shared preferences so other components can read it through readStatus
		// without holding this service.
		saveStatus("STATUS", status);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}	
	
	public static String getActionPrefix() {
		// The trailing dot lets broadcast names be appended directly, for example
		// "...PlaylistManager.broadcast.ERROR".
		return "com.elrizo.bollywoodsongscollection.Audio589956.PlaylistManager.";
	} 	

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = wrapper.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		} 
		return status;
	}	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as saving, since an expansion may be followed by a save.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}	
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, value.name());
		        // commit writes synchronously, so the new status can be read as soon as this
		        // returns.
		        edit.commit();
			}
		}
	}		

	/*****************************
	 * Broadcasting to other class
	 ****************************/	
	// Reports the loaded playlist
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_LOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Save a copy in memory for expansion
		loadedPlaylist = playlist;
		responseIntent.putExtra(EXTRA_FILENAME, filename);	
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
		broadcastManager.sendBroadcast(responseIntent);	
	}	

	// Reports that the playlist could not be loaded
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_NOT_LOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());	
		responseIntent.putExtra(EXTRA_FILENAME, filename);	
		broadcastManager.sendBroadcast(responseIntent);	
	}	
	
	// Reports the file the playlist was saved to
	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(responseIntent);	
	}	

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + 
				"broadcast.PLAYLIST_EXPANDED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Save a copy in memory for expansion
		loadedPlaylist = playlist;
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(responseIntent);	
	}	

	private void broadcastError(String filename, String id) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + 
				"broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error, so a receiver can tell which step failed.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (id != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, id);	
		}
		broadcastManager.sendBroadcast(responseIntent);	
	} 	
			
	/*****************************
	 *   Loading the Playlist
	 ****************************/

	// Load the playlist from the given file if it is not older than the maximum age
	// Returns the loaded playlist, or null if it was not loaded
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
            
        fileStore = new Playlist.PlaylistFile();
        if (fileStore == null) return playlist;
        try {
            // Read the last date/time of the file, millisecs back from epoch
            long currentMilliSecs = System.currentTimeMillis();
            fileStore.open(this, filename);

            if (fileStore.isCancelled() ||
            		fileStore.isFailed()) {
            	return playlist;
            } else {          
                // Example: a file modified 1000 ms ago with a max age of 86400000 is fresh. A
                // modification time in the future gives a negative age, which counts as stale
                // unless the max age is zero or less.
                long ageMilliSecs = currentMilliSecs -
                        fileStore.timestamp;
                if (maxAgeMilliSecs <= 0 || 
                        (ageMilliSecs >= 0 &&
                                ageMilliSecs <= maxAgeMilliSecs)) {
                    // FRESH is set only after readPlaylist returns; if it throws an IOException,
                    // the status becomes ERROR_LOADING instead.
                    playlist = fileStore.readPlaylist(this);	
                    updateStatus(PlaylistStatus.FRESH);
                    // Store the returned feed
                    AudioService.onPlaylistLoaded(playlist);
                } else {  
                	updateStatus(PlaylistStatus.STALE);		
                }            	
            }
        } catch (FileNotFoundException FNFEx) {
            // A missing file gets its own NOT_FOUND status rather than a general loading error.
            updateStatus(PlaylistStatus.NOT_FOUND);					
        } catch (IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);					
        }
		
		return playlist;		
	}
	
	
	/*****************************************
	 * Lifecycle 
	 *****************************************/	
	@Override
	public void onCreate() {
		super.onCreate();
		// Returns expanded playlist to the calling activity
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	// Cancel any file or expansion work still in progress
	@Override
	public void onDestroy() {
		// A file store that is saving is not cancelled, so a write in progress can finish.
		if (status != PlaylistStatus.SAVING && fileStore != null &&
				(fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && 
				(expander.isRunning() || 
						expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*****************************************
	 * Command handling
	 *****************************************/
	// Processes the command that started the intent service
	@Override
	public int onStartCommand(Intent intent, final int flags, int startId) {
		// A null intent goes straight to the base class without any cancel handling.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);	
		}
		
		// Cancel the work in progress
		if (ACTION_CANCEL.equals(intent.getAction())) { 
			// Cancel is handled here, on the main thread, because queued work runs one item at a
			// time and would otherwise start only after the current load or expansion ends.
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
		// The cancel intent is still queued; onHandleIntent matches none of its actions and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);	
	}	

}
