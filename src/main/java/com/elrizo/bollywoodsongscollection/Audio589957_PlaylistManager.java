/*
 * Runs playlist load, expand, save and cancel requests as queued IntentService work on one worker
 * thread, handling one intent at a time. Progress is kept in the volatile status field and also
 * written to private SharedPreferences, so the static getStatus, isLoading, isSaving and
 * isExpanding can read it from other components. The static loadedPls links the steps: a load sets
 * it, an expand reads it and replaces it with the expanded playlist, and a save writes it to a
 * file. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error), and
 * AudioService is also told about loaded and expanded playlists. A cancel request is acted on in
 * onStartCommand on the main thread, by setting the cancelled flag and cancelling the current
 * loader or expander.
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

/**
 * Audio589957_PlaylistManager is responsible for loading, expanding and saving playlists in the background 
 **/
public class Audio589957_PlaylistManager extends IntentService 
{
	/**
	 * Assigned in onCreate and used for every result and error broadcast, so it is null until the
	 * service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander in use, kept in fields so onStartCommand and onDestroy can cancel them
	 * from the main thread while onHandleIntent runs.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so an existing file is read however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{		
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio589957_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

	public Audio589957_PlaylistManager()
	{
		// IntentService uses the name passed here for its worker thread.
		super(TAG);
	}

	/**
	 * Returns the playlist only when the file opens, is not cancelled or failed, and is new
	 * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader
	 * ends cancelled or failed without an exception, the status is left as the caller set it.
	 * Example: with the one-day default of 86,400,000 ms and a file stamped two hours ago, age is
	 * 7,200,000, within the limit, so the file is read and marked FRESH.
	 */
	private Playlist loadPlaylist(String plFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before opening, so the age is measured from the start of the load; a
				// timestamp in the future gives a negative age, which counts as stale unless
				// maxAgeMillisecs is 0 or less.
				final long now = System.currentTimeMillis();
				loader.open(this, plFilename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * <code>getStatus</code> returns the status of the playlist manager
     *
	 */
    static PlaylistStatus getStatus(ContextWrapper ctxWrp)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctxWrp.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS))
		{
			String s = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
        
        return status;
    }

    /**
	 * <code>getPrefix</code> returns the prefix used by the playlist manager
     *
	 */
    public static String getPrefix()
    {
    	// Gives "com.elrizo.bollywoodsongscollection.Audio589957.PlaylistManager.", the
    	// preferences name plus a trailing dot.
    	return SHARED_PREFS_NAME + ".";
    }
    
	/**
	 * Updates the field first, so a later broadcastError reports the new status, then persists it
	 * for the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise SAVING,
	 * then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when save throws
	 * IOException.
	 */
	private void savePlaylist(Playlist pls, String plFilename)
	{
		if (pls == null || plFilename == null || "".equals(plFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(plFilename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running so the write can finish.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFile(pls);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, plFilename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(plFilename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(plFilename, null);
	}
		
	private void broadcastPlaylistSaved(String plFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, plFilename);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The status extra comes from the field, so callers set the status before calling; filename
	 * and playlist ID are added only when not null.
	 */
	private void broadcastError(final String filename, final String plID)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (plID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, plID);
        }

        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the value is stored before setStatus
	 * returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with the rest of the app through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPls = null;
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPls;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPls = playlist;
	}
	
	/**
	 * Both isLoading and isSaving also return true while the stored status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper ctxWrp)
	{
		PlaylistStatus status = getStatus(ctxWrp);
		return  status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrp)
	{
		PlaylistStatus status = getStatus(ctxWrp);
		return  status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrp)
	{
		return getStatus(ctxWrp) == PlaylistStatus.EXPANDING;
	}

	// local broadcast manager is not used by other apps
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running loader unless a save is in progress, then cancels a pending or
	 * running expander.
	 */
	@Override
	public void onDestroy()
	{
		// stop file loading if possible
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		// stop expanding playlist if possible
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can pass a null intent, which is ignored here.
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
	    
		if (ACTION_LOAD.equals(action))
		{
			// Persisted before reading the extras, so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String plFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is missing; intents from createLoadIntent
			// always carry 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

			if (plFilename != null && !"".equals(plFilename))
			{
				final Playlist pls = loadPlaylist(plFilename, maxAgeMillisecs);
				// Any of the flag, the loader or an expander from an earlier expand in this
				// instance being cancelled turns the result into CANCELLED_LOADING, even when a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(plFilename, null);
					return;
				}

				if (pls != null)
				{
					// make local copy available in this App
					if (pls != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before sending, so a receiver calling getLoadedPlaylist sees the new
						// playlist.
						loadedPls = pls;
						broadcast.putExtra(EXTRA_FILENAME, plFilename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pls.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				else // pls == null
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed without an exception.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, plFilename);
		
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(plFilename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist from the last load or expand; with none there, it
			// fails with ERROR_EXPANDING and an error broadcast that has no extras besides the
			// status.
			final Playlist plist = loadedPls;
			if (plist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}
			final String plID = plist.id;
			
			// Missing IDs default to 0, so the caller must supply all four resource IDs for
			// getStringArray to find the arrays.
			final int resIDFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resIDTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resIDDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A null filename passes this check, so save can still be true; savePlaylist then
			// reports ERROR_SAVING.
			if (!"".equals(filename))
			{
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			}

			Playlist newPlist = null;

			// Checked before the expansion starts, so a cancel that arrived earlier skips the
			// work.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, plID);
				return;
			}
			else if (plist != null)
			{
				final Resources res = getResources();
				if (res != null)
				{
					// Stored in the field before expanding, so a cancel intent arriving meanwhile
					// can reach it through onStartCommand.
					expander = new Playlist.PlaylistExpander(plist.id, plist.name);
					if (expander != null)
					{	
						final String[] files = res.getStringArray(resIDFiles);
						final String[] titles = res.getStringArray(resIDTitles);
						final String[] descriptions = res.getStringArray(resIDDescs);
						final String[] trackTypes = res.getStringArray(resIDTrackTypes);

						expander.title = plist.title;
						expander.author = plist.author;
						expander.description = plist.description;
						expander.image = plist.image;
						// The four arrays are passed in the order files, titles, descriptions,
						// track types; title, author, description and image are copied from the
						// source playlist.
						newPlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// this condition must precede the next
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
				broadcastError(null, plID);
				return;
			}
			else if (newPlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlist);
	
				// make local copy available in this App
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
				loadedPls = newPlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlist.id);
		
				broadcastManager.sendBroadcast(broadcast);
				
				// The save runs on this same worker thread after the expanded broadcast, moving
				// the status on to SAVING and then SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(newPlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	
				broadcastError(null, plID);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever is in loadedPls at the time this intent is handled.
			setStatus(PlaylistStatus.SAVING);

			final Playlist plist = loadedPls;
			final String plFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(plist, plFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// do nothing (supposed to interrupt the current action but not be processed after that action as a queued action)
		}
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel can interrupt
	 * the intent being handled; super still queues the cancel intent, which onHandleIntent then
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
    private static final String TAG = "Audio589957_PlaylistManager";

    private static final String PACKAGE_NAME = "com.elrizo.bollywoodsongscollection";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default maximum age for a load.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
    
    // playlist loaded
    private static final String ACTION_LOAD = PACKAGE_NAME + ".Audio589957.PlaylistManager.action.LOAD";
    // playlist saved
    private static final String ACTION_SAVE = PACKAGE_NAME + ".Audio589957.PlaylistManager.action.SAVE";
    // playlist expanded
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio589957.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio589957.PlaylistManager.action.CANCEL";

    /**
     * Also the name of the SharedPreferences file where the status is stored under the STATUS key.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".Audio589957.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    // playlist loaded
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio589957.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // playlist not loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio589957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // playlist broadcast after saved
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio589957.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // playlist broadcast after expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio589957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio589957.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
