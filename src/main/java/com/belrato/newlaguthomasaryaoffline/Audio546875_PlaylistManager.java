/*
 * An IntentService that loads, expands and saves the app's playlist on its worker thread and
 * reports each outcome through local broadcasts. Progress is tracked in a status value that is
 * also written to private SharedPreferences, so other components can query it through the static
 * helpers. The playlist itself sits in a static field that both the worker thread and callers read
 * and write. Cancel intents are handled in onStartCommand, which flags the active loader and
 * expander while onHandleIntent may still be busy. An expand notifies AudioService and can chain a
 * save, and a load goes through loadPlaylist before the loaded or not-loaded broadcast.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546875_PlaylistManager extends IntentService {
	
	/**
	 * Preference file that holds only the status entry.
	 */
	private static final String PREFS_NAME = "com.example.musicplayer.Audio546875.PlaylistManager";
	
	/**
	 * Stores the PlaylistStatus constant's name; getStatus turns it back into the enum with
	 * valueOf.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	//action to load the current playlist from the given file
	private static final String ACTION_LOAD = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.LOAD";
	
	//action to expand the current playlist with the given resource arrays
	private static final String ACTION_EXPAND = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.EXPAND";
	
	//action to save the current playlist to the given file
	private static final String ACTION_SAVE = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.SAVE";
	
	//action to cancel any current activities
	private static final String ACTION_CANCEL = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent when a load finished without a playlist. It carries the status loadPlaylist left, such
	 * as STALE or NOT_FOUND, plus the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Error broadcasts carry the current status and, when given, the filename and a playlist id.
	 */
	private static final String BROADCAST_ERROR = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.broadcast.ERROR";
	
	//the filename of the file to load the playlist from, or to save the current playlist to
	private static final String EXTRA_FILENAME = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILENAME";
	
	//the max age in milliseconds that the file to be loaded may have, in order to be accepted (0 or less accepts any age)
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	//the id of the playlist - is an extra value returned to the broadcast receiver
	//i.e. the id of the loaded or expanded playlist, or the id of the current playlist when an error occurs
	private static final String EXTRA_PLAYLIST_ID = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	//whether to save the playlist after expanding it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//the status of the playlist manager class, sent with errors and when a playlist was not loaded
	private static final String EXTRA_STATUS = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource id of the string array of files handed to the expander. This and the three ids
	 * below default to 0 when the extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives any one service instance. It is set on the worker thread after a
	 * successful load or expand, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set only by a cancel intent and not cleared afterwards, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled = false;
	
	//creates an intent that starts this service to load the given file
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Explicit intent that targets this class with the load action.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio546875_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		// Returns "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.". The broadcast actions
		// start with it too; the extra keys do not.
		return ACTION_LOAD.substring(0, ACTION_LOAD.length()-"action.LOAD".length());
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the persisted status rather than an instance field, so the check works from any
		// component even when no service instance exists.
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio546875_PlaylistManager.currentPlaylist;
	}

	static void	setCurrentPlaylist(final Playlist playlist)
	{
		Audio546875_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    
    
    private LocalBroadcastManager broadcastManager;
    
	public Audio546875_PlaylistManager() {
		super("Audio546875_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() 
	{
    	// A save in progress is left to finish. A running load is cancelled, and a running or
    	// pending expansion is cancelled in every case.
    	if (this.status != PlaylistStatus.SAVING)
    	{
    		if ((this.playlistLoader != null) && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
    		{
    			this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		}
    	}
    	if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
    	{
    		this.playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
	}


	
	/**
	 * Handles the load, expand and save actions; the results are broadcast locally.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);			
				// The fallback of one day applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null filename is passed on, so the error broadcast then carries no filename
				// extra.
				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);				
				}
				else
				{												
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation can arrive through the flag or through the loader or expander
					// being cancelled by onStartCommand or onDestroy.
					if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))												
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);				
						this.broadcastError(filename, null);
					}
					else if (!this.broadcastPlaylistLoaded(playlist, filename))
					{
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				
				// Without a current playlist there is nothing to expand, and the error at the end
				// of this branch carries no id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					//record the id of the currentPlaylist, so it can be broadcast if expanding fails
					final String currentPlaylistId = currentPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A saving step runs only if the flag is set and the filename is not empty. A
					// null filename still passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						this.broadcastError(null, currentPlaylist.id);
					}
					else
					{
						if (currentPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander keeps the current id and name, and the settings
								// copied below carry the current playback settings into the
								// expanded playlist.
								this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (this.playlistExpander != null)
								{
									// Each of the four extras must name a string-array resource;
									// the default 0 names none.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistExpander.chunkTime = currentPlaylist.chunkTime;
									this.playlistExpander.transitionTime = currentPlaylist.transitionTime;
									this.playlistExpander.volume = currentPlaylist.volume;
									this.playlistExpander.playbackRate = currentPlaylist.playbackRate;
									newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation is reported even if the expander returned a playlist. A cancel
					// seen before expanding was reported above.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
						this.broadcastError(null, currentPlaylistId);
					}
					else if ((newPlaylist == null) && !this.cancelled)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);				
						this.broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);				
						// AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						this.broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding)
						{
							// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
							// replacing EXPANDED.
							this.savePlaylist(newPlaylist, filename);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);				
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if it is null, the result is ERROR_SAVING.
				this.savePlaylist(Audio546875_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//nothing to do here: cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// onHandleIntent is still working on earlier intents.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// unless a save is running.
			this.stopSelf();
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try 
			{
				// The time is taken before reading, so a slow read does not count toward the
				// file's age.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);				
				// A cancelled load returns null without changing the status. A file that holds no
				// playlist gives ERROR_LOADING.
				if (this.playlistLoader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!this.playlistLoader.isCancelled())
				{
					long deltaMilliSecs = currentTimeMilliSecs - this.playlistLoader.savedAtMillis;
					// Example: a file saved two hours ago with a one-day limit is FRESH. A save
					// time in the future gives a negative delta and STALE, unless the limit is 0
					// or less.
					if ((maxAgeMilliSecs <= 0L) || ((deltaMilliSecs >= 0L) && (deltaMilliSecs <= maxAgeMilliSecs)))
					{
						playlist = this.playlistLoader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);					
					}
				}
			} 
			catch (final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	//broadcasts the given playlist if it's not null - returns false if the playlist is null
	private boolean broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (playlist != null)
		{
			final Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before the broadcast, so receivers can fetch it through
			// getCurrentPlaylist.
			Audio546875_PlaylistManager.currentPlaylist = playlist;
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistIntent);
			return true;
		}
		return false;
	}

	private boolean broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio546875_PlaylistManager.currentPlaylist = playlist;
			//NOTE: no filename is sent for expanded playlists
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistIntent);
			return true;
		}
		return false;
	}



	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Any failed check falls through to the error report at the end of the method.
		if ((playlist != null) && !"".equals(filename) && (filename != null))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader makes later cancels target this saver, but onDestroy leaves
			// it alone while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null)
			{
				try 
				{
					this.playlistLoader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					final Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistIntent);
					// Returning here skips the error report below.
					return;
					
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, an empty or null filename, or an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	//broadcasts an error with the current status, and the filename and playlist id if given
	private void broadcastError(final String filename, final String currentPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
    
}
