/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * step's outcome is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, where the static status helpers read it. LOAD reads a file through
 * Playlist.PlaylistFile. EXPAND appends tracks from string-array resources to the static current
 * playlist through Playlist.PlaylistBuilder and may then save it. SAVE writes the current playlist
 * out, and results go out as local broadcasts. CANCEL is acted on in onStartCommand before it is
 * queued.
 */
package com.talnotra.AlfarizkiDev;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1601915689_bd889cefe5_PlaylistManager extends IntentService {
    
    /**
     * Loader from the latest load or save. It is volatile because onStartCommand and onDestroy
     * read and cancel it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL request and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Last value passed to setStatus; broadcastError and notifyPlaylistLoaded copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * MAX_AGE is set to 0, which loadPlaylist treats as no age limit, so the 24-hour default in
     * onHandleIntent only applies when the extra is absent.
     */
    static Intent createLoadIntent
	(
		final Context context,
		final String filename
	)
    {
		final Intent intent = new Intent
		(
			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.LOAD",
			null,
			context,
			Audioplayer_1601915689_bd889cefe5_PlaylistManager.class
		);
		intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
    }

    public Audioplayer_1601915689_bd889cefe5_PlaylistManager()
    {
        super(Audioplayer_1601915689_bd889cefe5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Shared start of this service's action and broadcast names; for example, the LOAD action is
     * this prefix followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
		return "com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.";
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh, and null otherwise. Example:
     * maxAge 86400000 and a file modified 90000000 ms before now give diff > maxAge, so STALE and
     * null. A modification time in the future gives a negative diff, which also counts as stale. A
     * maxAge of 0 or less skips the age check.
     */
    private Playlist loadPlaylist
    (
    	final String filename,
    	final long maxAge
    )
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is still busy or has failed, no status is set here and null is
				// returned, so status stays LOADING for onHandleIntent to handle.
				if (! loader.isBusy() && ! loader.isFailed())
				{
					final long lastMod = loader.lastModified;
					final long diffFromNow = now - lastMod;
					
					if	(
							maxAge > 0
							&&
							(
								diffFromNow < 0
								||
								diffFromNow > maxAge
							)
						)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
	    	catch (final FileNotFoundException ex)
			{
	    		// This catch must come before the IOException one because FileNotFoundException is
	    		// a subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, notifyPlaylistLoaded
     * replaces it, and callers use the static getter and setter.
     */
    private static Playlist currentPlaylist;
    
    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist
    (
    	final Playlist playlist,
    	final String filename
    )
    {
		if	(
				playlist != null
				&&
				filename != null
				&&
				! "".equals(filename)
			)
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Get the loader object to save the playlist.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
	    	try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        return;
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field feeds this instance's broadcasts, while the preference copy is what the static
     * getStatus helpers read from other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	// commit writes synchronously, so the stored value is updated before the worker thread
    	// moves on.
    	persistStatus("STATUS", status);
    }

	private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError
	(
		final String filename,
		final String playlistID
	)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
        	intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus
    (
    	final String shPrefKey,
        final PlaylistStatus status
    )
    {
		final SharedPreferences sharedPrefs = this.getSharedPreferences
		(
			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor shPrefsEditor = sharedPrefs.edit();
			if (shPrefsEditor != null)
			{
				shPrefsEditor.putString(shPrefKey, status.name());
				shPrefsEditor.commit();
			}
		}
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus
    (
    	final ContextWrapper context
    )
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Attempt to restore the last status of reading the
        // playlist from the app's persisted state.
        final SharedPreferences sharedPrefs = context.getSharedPreferences
		(
			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager",
			Context.MODE_PRIVATE
		);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
	        final String statusName = sharedPrefs.getString
			(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()
			);
	        
	        status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }

    static boolean isExpanding
	(
		final ContextWrapper context
	)
    {
    	// True only while an EXPAND request is between setting EXPANDING and its outcome.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding
    (
    	final ContextWrapper context
    )
    {
    	final PlaylistStatus status = getStatus(context);
    	// LOADING covers the span from the start of a LOAD request until loadPlaylist or an error
    	// path sets another status.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding
    (
    	final ContextWrapper context
    )
    {
    	final PlaylistStatus status = getStatus(context);
    	// SAVING is also set by the EXPAND path when it saves after expanding.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return	currentPlaylist;
    }
    
    static void setCurrentPlaylist
    (
    	Playlist playlist
    )
    {
    	// Replaces the shared playlist without sending any broadcast.
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Must be set here, because every broadcast method uses it and onHandleIntent only runs
    	// after onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// While a save is running the loader is left alone, so the save is not marked cancelled.
    	// An active builder is cancelled either way.
    	if (status != PlaylistStatus.SAVING)
    	{
			// If a load or save is in-progress or pending, cancel it.
    		final boolean isLoadingOrPending =
    		(
    			loader != null && (loader.isActive() || loader.isPending())
    		);
			if (isLoadingOrPending)
			{
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
    	}
    	
    	// If an expansion is in-progress, cancel it.
    	if	(
    			expander != null
    			&&
    			(expander.isRunning() || expander.isPending())
    		)
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Sets LOADING first, so isLoadingOrExpanding reports the request while the file is
            // read.
            if ("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.LOAD".equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME");
            	// The default, 24 * 60 * 60 * 1000 = 86,400,000 ms, applies only when the extra is
            	// missing.
            	final long maxAge = intent.getLongExtra
				(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					// Default to 24 hours.
					(24 * 60 * 60 * 1000)
				);
            	
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAge);
            	// A CANCEL that arrived during the load, or a loader still busy, overrides
            	// whatever status loadPlaylist set. Otherwise even a null playlist (stale,
            	// missing, or error) is passed on, and notifyPlaylistLoaded sends
            	// PLAYLIST_NOT_LOADED with that status.
            	if
            	(
        			cancelled
        			||
            		(loader != null && loader.isBusy())
            		||
            		(expander != null && expander.isCancelled())
            	)
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	                return;
            	}
            	
        		// Broadcast a notice saying we are done.
                notifyPlaylistLoaded(filename, playlist, false);
            }
            else if ("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	
            	// Local snapshot of the static field, so the whole expansion works on one playlist
            	// even if setCurrentPlaylist is called meanwhile.
            	final Playlist currentPlaylist = Audioplayer_1601915689_bd889cefe5_PlaylistManager.currentPlaylist;
            	if (currentPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	                return;
            	}
            	
            	// Kept so error broadcasts after the build still carry the ID of the playlist
            	// being expanded.
            	final String playlistID = currentPlaylist.playlistId;
        		final int filenamesResID = intent.getIntExtra
				(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.FILES_RES_ID",
					0
				);
        		final int titlesResID = intent.getIntExtra
				(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.TITLES_RES_ID",
					0
				);
        		final int descriptionsResID = intent.getIntExtra
				(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0
				);
        		final int trackTypesResID = intent.getIntExtra
				(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0
				);
            	final String filenameToSaveAs = intent.getStringExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME");
        		// Needs both the flag and a filename other than "". A null filename passes this
        		// test, and savePlaylist then rejects it with ERROR_SAVING.
        		final boolean saveAfterExpanding = (! "".equals(filenameToSaveAs))
    			&&
    			intent.getBooleanExtra
    			(
					"com.talnotra.ExampleStudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					false
    			);
        		
        		// Checked before any resources are read, so a CANCEL queued ahead skips the build.
        		if (cancelled)
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.playlistId);
					return;
        		}
        		else if (currentPlaylist != null)
        		{
        			final Resources res = getResources();
        			if (res != null)
        			{
        				expander = new Playlist.PlaylistBuilder
						(
							currentPlaylist.playlistId,
							currentPlaylist.title
						);
        				if (expander != null)
        				{
    			    		final String[] files = res.getStringArray(filenamesResID);
    			    		final String[] titles = res.getStringArray(titlesResID);
    			    		final String[] descriptions = res.getStringArray(descriptionsResID);
    			    		final String[] trackTypes = res.getStringArray(trackTypesResID);
    			    		
    			    		// Seed the builder with the current playlist's tracks before
    			    		// addTracks receives the arrays from resources.
    			    		expander.files = currentPlaylist.files;
    			    		expander.titles = currentPlaylist.titles;
    			    		expander.descriptions = currentPlaylist.descriptions;
    			    		expander.trackTypes = currentPlaylist.trackTypes;
    			    		
    			    		// Seeded with the current tracks, addTracks appends the resource
    			    		// arrays and build returns the expanded playlist.
    			    		playlist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build()
    			    		;
	            		}
	            	}
        		}
            	
        		// With no builder, as when getResources returned null, playlist stays null and
        		// leads to ERROR_EXPANDING. A cancelled builder leads to CANCELLED_EXPANDING
        		// instead.
        		if (expander == null || ! expander.isCancelled())
        		{
	            	if (playlist == null)
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
		                return;
	            	}
	            	
	        		// Broadcast a notice saying we are done.
			    	setStatus(PlaylistStatus.EXPANDED);
			    	// Order here is EXPANDED, then AudioService, then the broadcast that replaces
			    	// currentPlaylist. Any save comes last, so status ends as SAVED or
			    	// ERROR_SAVING.
			    	AudioService.onPlaylistExpanded(playlist);
			        notifyPlaylistLoaded(null, playlist, true);
			    	
			    	if (saveAfterExpanding)
			    	{
			    		savePlaylist(playlist, filenameToSaveAs);
			    	}
        		}
	            else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					
	                return;
				}
            }
            else if ("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.SAVE".equals(action))
            {
            	// savePlaylist sets SAVING again for valid input. With invalid input the status
            	// moves straight from this SAVING to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist
    			(
    				Audioplayer_1601915689_bd889cefe5_PlaylistManager.currentPlaylist,
            		intent.getStringExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME")
				);
            }
            else if ("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.CANCEL".equals(action))
            {
            	// The cancellation already occurred outside of this method.
            	// Execution of this service will terminate after this method returns.
            }
        }
    }
    
    /**
     * A non-null playlist becomes the new shared currentPlaylist and is announced as LOADED or
     * EXPANDED. A null one is announced as NOT_LOADED with the current status.
     */
    private void notifyPlaylistLoaded
    (
    	final String filename,
    	final Playlist playlist,
    	final boolean expanded
    )
    {
    	if (playlist != null)
		{
    		final Intent intent = new Intent();
    		final String action =
    		(
    			expanded ?
    			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.broadcast.PLAYLIST_EXPANDED" :
    			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
		    intent.setAction(action);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // Save the new (or expanded) playlist instance.
		    Audioplayer_1601915689_bd889cefe5_PlaylistManager.currentPlaylist = playlist;
		    
		    if (filename != null)
		    	intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME", filename);
		    // The playlist ID is always included, while the filename is only present for LOAD
		    // results, since EXPAND passes null.
		    intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		    broadcastManager.sendBroadcast(intent);
		}
    	else
    	{
    		final Intent intent = new Intent();
		    intent.setAction("com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
		    // LOADING if the loader never finished.
		    intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.STATUS", status.name());
		    if (filename != null)
		    	intent.putExtra("com.talnotra.ExampleStudio.PlaylistManager.extra.FILENAME", filename);
		    
		    broadcastManager.sendBroadcast(intent);
    	}
    }

	@Override
	public int onStartCommand
	(
		final Intent intent,
		final int flags,
		final int startId
	)
	{
		// This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// would only reach CANCEL after earlier queued requests. So this is where a running load
		// or expansion gets interrupted.
		if
		(
			intent != null
			&&
			"com.talnotra.ExampleStudio.Audioplayer_1601915689_bd889cefe5.PlaylistManager.action.CANCEL".equals(intent.getAction())
		)
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
