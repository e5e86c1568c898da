/*
 * Loads, expands and saves a playlist on a background worker thread, one intent at a time, and
 * reports each outcome through in-process local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through loadPlaylist and checks its age. EXPAND rebuilds the static
 * current playlist with tracks taken from four resource string arrays. SAVE writes the current
 * playlist through savePlaylist. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers, while a CANCEL intent is caught in onStartCommand on the main thread and
 * flags the in-flight loader and builder.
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

public class Audioplayer_1601915686_b3dad78ab9_PlaylistManager extends IntentService {

	/**
	 * Name of the shared preferences file that holds the status; getNamePrefix returns it with a
	 * trailing dot.
	 */
	public static final String PREFERENCES_NAME = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager";
	/**
	 * Extra keys are built from this shorter prefix, while the action names use the longer
	 * class-qualified one.
	 */
	private static final String EXTRA_PREFIX = "com.talnotra.ExampleStudio.PlaylistManager";
	/**
	 * Preference key under which the status is stored as its enum constant name.
	 */
	private static final String STATUS_KEY_NAME = "STATUS";

	/**
	 * Incoming actions: onHandleIntent handles LOAD, EXPAND and SAVE, and onStartCommand acts on
	 * CANCEL.
	 */
	public static final String ACTION_LOAD = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing local broadcast actions; every intent sent by this service also carries
	 * CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.talnotra.ExampleStudio.Audioplayer_1601915686_b3dad78ab9.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * Maximum age for LOAD; zero or a negative value turns the staleness check off, and a missing
	 * extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of string arrays read by EXPAND; a missing extra gives 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	// Last loaded or expanded playlist.
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; it mirrors the value last written by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on a CANCEL intent; nothing resets it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The file handler and builder in use are kept in fields so that the main thread can mark them
	 * cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1601915686_b3dad78ab9_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1601915686_b3dad78ab9_PlaylistManager");
	}

	public static String getNamePrefix() {
		return PREFERENCES_NAME + ".";
	}

	/**
	 * Sends the current status field, so callers call setStatus before this to report the right
	 * error kind.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
    		intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

    /**
     * A max age of 0 disables the expiration test in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audioplayer_1601915686_b3dad78ab9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((null != preferences) && preferences.contains(STATUS_KEY_NAME)) {
			status = PlaylistStatus.valueOf(preferences
					.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the worker moves on to its
	 * next step.
	 */
	private void saveStatus(String keyName, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (null != preferencesEditor) {
				preferencesEditor.putString(keyName, value.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Keeps the field, used in broadcasts, and the preference, read by the static helpers, in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY_NAME, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Is playlist being loaded?
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving also counts it as saving, because an
		// expand can be followed by a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Is playlist being expanded?
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Is playlist being saved?
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Null playlist, null filename or empty filename: ERROR_SAVING and an error broadcast carrying
	 * the filename. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast,
	 * or ERROR_SAVING with an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist outputPlaylist, String filename) {
		if ((null == outputPlaylist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field so that onStartCommand can reach it; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistFile(outputPlaylist);
		if (null == loader) {
			return;
		}

		try {
			loader.save(this, filename);

			// Update status.
			setStatus(PlaylistStatus.SAVED);

			// Inform receivers about status via a broadcast.
			broadcastSaved(filename);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when loading is cancelled, the result is empty, the file is stale or missing,
	 * or an IOException occurs. Only the fresh path fills a playlist, sets FRESH and notifies
	 * AudioService. Example: with expiration 86400000 and age 90000000, the status becomes STALE
	 * and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long expiration) {
		Playlist inputPlaylist = null;

		loader = new Playlist.PlaylistFile();
		if (null == loader) {
			return inputPlaylist;
		}

		try {
			// If saved playlist does not exist or is corrupted, then return 
			// null (handled by FileNotFoundException and IOException 
			// handlers).
			long now = System.currentTimeMillis();
			// now was read before this call, so the time spent reading the file does not add to
			// the computed age.
			loader.load(this, filename);
			if (loader.isCancelled()) {
				// Loading was cancelled.
				return inputPlaylist;
			}
			// The empty and cancelled exits leave the status at LOADING; for an empty file, the
			// LOAD handler then broadcasts NOT_LOADED with status LOADING.
			if (loader.isEmpty()) {
				// inputPlaylist is null here.
				return inputPlaylist;
			}
			// For example, with lastModified 1000 and now 5000 the age is 4000 ms, which is fresh
			// under the one-day default.
			long age = now - loader.lastModified;

			// If saved playlist is too old, then return null.
			// If age is negative, then either:
			// 1. Saved playlist creation time is invalid.
			// 2. Or it was saved on a different device and current device 
			// clock has been adjusted after it was saved.
			// Either way, do not use stale playlist.
			if ((expiration > 0) && ((age < 0) || (age > expiration))) {
				// Update status.
				setStatus(PlaylistStatus.STALE);

				// inputPlaylist is null here.
				return inputPlaylist;
			}

			// Fill playlist with loaded in items.
			inputPlaylist = loader.toPlaylist(this);

			// Update status.
			setStatus(PlaylistStatus.FRESH);

			// Update AudioService with new playlist.
			AudioService.onPlaylistLoaded(inputPlaylist);
		} catch (FileNotFoundException exception) {
			// Saved playlist does not exist: no printStackTrace().
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exception) {
			// Any IOException other than FileNotFoundException is logged, and null is returned
			// with ERROR_LOADING.
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return inputPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running load is marked cancelled unless the status is SAVING, so a save in progress can
	 * finish; a builder that is running or pending is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel possibly ongoing loading, unless saving.
		if (((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))) {
			// Send cancel message to PlaylistFile.
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Cancel PlaylistBuilder.
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist outputPlaylist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long expiration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist inputPlaylist = loadPlaylist(filename, expiration);
				// Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
				// loadPlaylist returned a playlist; currentPlaylist is then not replaced.
				if (cancelled || ((loader != null) && loader.isCancelled()) 
						|| ((builder != null) && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null == inputPlaylist) {
					// Inform receivers that no playlist was loaded.
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Add data for any receivers.
					outgoingIntent.putExtra(EXTRA_STATUS, status.name());
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
	
					broadcastManager.sendBroadcast(outgoingIntent);
					
					return;
				}
	
				outputPlaylist = inputPlaylist;
				if (null != outputPlaylist) {
					// Inform receivers about the loaded playlist via a broadcast.
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
					// The playlist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the loaded one.
					currentPlaylist = outputPlaylist;
	
					// Add data for any receivers.
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.playlistId);
	
					broadcastManager.sendBroadcast(outgoingIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the static playlist, so it needs an earlier successful LOAD or a
				// setCurrentPlaylist call in the same process.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentId = inputPlaylist.playlistId;
				// All four ids must be supplied, because getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when it is requested and the filename is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = (!"".equals(filename)) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.playlistId);
					return;
				} else if (inputPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the current id and title, and the four size
						// limits are copied over before the tracks are added.
						builder = new Playlist.PlaylistBuilder(inputPlaylist.playlistId, inputPlaylist.title);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.listMaxLength = inputPlaylist.listMaxLength;
							builder.minItemCount = inputPlaylist.minItemCount;
							builder.maxItemCount = inputPlaylist.maxItemCount;
							builder.maxNumberOfListsAfterShuffle = inputPlaylist.maxNumberOfListsAfterShuffle;
							outputPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// builder.cancel() from the main thread during build ends the expand as
				// CANCELLED_EXPANDING, and currentPlaylist is left unchanged.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				}
	
				if (outputPlaylist != null) {
					// After EXPANDED, AudioService is told, then the broadcast is sent, and only
					// then an optional save moves the status to SAVING, then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Update AudioService with the expanded playlist.
					AudioService.onPlaylistExpanded(outputPlaylist);

					if (null != outputPlaylist) {
						// Inform receivers about creation of expanded playlist via a broadcast.
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						currentPlaylist = outputPlaylist;

						// Add data for any receivers.
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.playlistId);
		
						broadcastManager.sendBroadcast(outgoingIntent);
					}

					if (savePlaylist) {
						// Save expanded playlist file.
						savePlaylist(outputPlaylist, filename);
					}
				} else {
					// No resources or no built playlist is reported as an expand error that
					// carries the old playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist inputPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				savePlaylist(inputPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent is delivered, before it is
		// queued, so a cancel can reach a loader or builder that the worker is still using.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Tell loading/saving and expanding to abort.
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}

			// Requests shutdown, which leads to onDestroy repeating the cancellation checks.
			stopSelf();
		}
		
        // The CANCEL intent is still passed on to IntentService, which queues it; onHandleIntent
        // then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
