/*
 * Keeps, as an Android Service, a map from remote audio URIs to local files, and coordinates
 * helper services that download files and save, load or update map files, reacting to their local
 * broadcasts. Work arrives as start-intent actions in onStartCommand or as direct calls through
 * the bound API. Downloads go to FileDownloader, whose broadcasts update each item's status, the
 * pending-URI set and an active-download counter that keeps the service in the foreground until it
 * drops to zero. The current map is named by currentFilename and also sits in a static
 * filename-keyed registry that startSaver fills before starting a save. Saves and loads are
 * de-duplicated through savingFilename and loadingFilename, and lastUpdateTime against
 * lastSaveTime decides whether a save is due.
 */
package com.talnotra.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most item accessors near the end act on whichever map is current in cache and fall back to
 * false, "" or an empty item when cache is null, which it becomes in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Receiver fields double as "registered" flags: onCreate creates and registers one only while
	 * its field is null, and onDestroy unregisters it and sets the field back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver  downloaderReceiver;

	/**
	 * Name of the map file that backs cache; empty means no file has been chosen yet, which
	 * switchCache treats as the first selection and handles by merging.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight; startSaver skips a second save under the same name, and the
	 * saver receiver acts only on broadcasts for this name, then resets it to "".
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, used by loadCache and the loader receiver the same way
	 * savingFilename is used for saves.
	 */
	private String loadingFilename;
	/**
	 * A load queued behind a save; each saver outcome (saved, cancelled, error) starts loadCache
	 * for it and clears it.
	 */
	private String pendingFilename = "";

	/**
	 * Compared by hasUnsavedChanges: lastUpdateTime moves on every status change and load,
	 * lastSaveTime only on a confirmed save; e.g. update at 1000 and save at 900 means a save is
	 * due.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;

	private NotificationManager      notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download handed to the downloader and lowered by each terminal broadcast; it
	 * is clamped at zero, and reaching zero saves if needed and leaves the foreground.
	 */
	private int                      activeDownloads;

	/**
	 * Set in onCreate before any receiver is registered; every broadcast from this class stays
	 * inside the process through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * URIs handed to the downloader and not yet finished; created lazily and set back to null
	 * whenever it empties, so isPending can short-circuit on null.
	 */
	private Set<String> pendingDownloads;

	// Cache management
	private AudioCacheMap.ItemChangeListener deleteListener = new AudioCacheMap.ItemChangeListener()
	{
		// Called by the map when it deletes an item's file; success is reported as a deletion,
		// failure as an error whose message names the path.
		@Override
		public final void onItemDeleted(String fromUri, String toPath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Built at field initialisation so the service has a map before onCreate; onCreate replaces it
	 * only if it is null or the shared EMPTY placeholder.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Attached as the status listener of every map this service makes current, so any status
	 * change both marks the map as changed and is broadcast.
	 */
	private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status)
		{
			// Moving lastUpdateTime here is what makes hasUnsavedChanges true after status
			// changes, so the next saveIfChanged writes the map.
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChanged(fromUri, status);

			if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
		}
	};
	
	/**
	 * Optional extra listener; it is null-checked before each call and receives the same events
	 * after the broadcast is sent.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Size handed to each AudioCacheMap this service creates, both at startup and when switching
	 * to an unregistered file.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	// =========================================================================
	// Builder with support for android 8.0 notification channels

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// One builder is created lazily and reused, so text and progress set by the progress
		// handler stay on it until a later call overwrites them.
		if (notificationBuilder == null)
		{
			// The channel id must match the channel created in onCreate on Android 8.0 and later;
			// only-alert-once keeps progress updates silent and ongoing keeps the notification
			// from being dismissed.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call counts one more active download and re-posts the foreground notification under the
	 * same id that progress updates use, so they replace one another instead of stacking.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// =========================================================================

	public static void registerCache(String filename, AudioCacheMap cache)
	{
		// Null or empty names are ignored, so nothing is ever registered under an empty key.
		if (filename != null && filename.length() > 0)
		{
			// The registry is created on first use; ConcurrentHashMap lets helper services read it
			// while this service writes it.
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cacheMaps != null)
			{
				// Passing a null map removes the entry instead of storing it, which
				// ConcurrentHashMap would reject; registerCache(name, null) therefore unregisters
				// a name.
				if (cache != null)
				{
					cacheMaps.put(filename, cache);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a registry that was never created, and for an
	 * unregistered name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives; keys are map filenames.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// Keep track of cache files that were not found so that we can avoid
	// attempting to reload them
	private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

	/**
	 * Stores true under the not-found prefix plus the filename in private preferences named after
	 * this class, the same key preloadCache reads to skip the file; apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	// =========================================================================
	// Lifecycle members
	// =========================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come before the receiver registrations below, which all go through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8.0; the channel is low importance, hidden
		// on the lock screen and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Attaching internalStatusListener here is what lets status changes in the startup map
		// reach broadcasts and lastUpdateTime.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		cache.statusListener = internalStatusListener;

		// Register broadcast receivers
		if (downloaderReceiver == null)
		{
			// The downloader receiver listens for five downloader actions; the other three
			// receivers are registered the same way for their own action sets.
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from "" rather than null keeps the equals checks in startSaver and the
				// saver receiver on a real string.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action; START and SET_ITEM change nothing here beyond keeping
		// the service started.
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
			// nothing
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing filename falls back to currentFilename; if both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			// With the only-if-changed extra the save runs just when lastUpdateTime is past
			// lastSaveTime; otherwise it always runs.
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false))
			{
				if (hasUnsavedChanges()) saveCache(filename);
			}
			else
			{
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// nothing
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The autoplay PendingIntent is passed on so that it can be fired when the download
			// completes.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromUri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service with
		// a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Deregister broadcast receivers
		if (downloaderReceiver != null)
		{
			// Receivers are removed before the map is detached so no broadcast reaches a receiver
			// after cache becomes null.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cache is still set, so startSaver can register the map and start its save
		// before the reference is dropped.
		saveIfChanged();

		if (cache != null)
		{
			// The map may stay in the static registry, so its listeners are cleared to stop it
			// calling back into this destroyed service.
			cache.statusListener = null;
			cache.itemChangeListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	// =========================================================================

	private void addPending(String fromUri)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>(); // Non-synchronized set
		pendingDownloads.add(fromUri);
	}

	/**
	 * False for a null URI or when no download is pending.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater: a save recorded at the same millisecond as the last update counts as
		// up to date.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * The broadcast helpers below all send with CATEGORY_DEFAULT, matching the category that
	 * receivers registered in onCreate also declare.
	 */
	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name so receivers can restore it with valueOf; the URI goes
	 * under EXTRA_FILE, not EXTRA_FROM_URI.
	 */
	private void broadcastStatusChanged(String fromUri, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A generic error: an empty EXTRA_FILE and no message extra, used when no detail is available.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// =========================================================================

	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Skips null or empty names, a null map and a name already being saved; a save under
		// another name replaces savingFilename, so only broadcasts for the newest save are acted
		// on.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the filename before the saver starts.
			registerCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename; // record
			// startForegroundService is required for starting the saver from the background on
			// Android 8.0 and later.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// Uses currentFilename, so with no file chosen yet startSaver ignores it.
			saveCache(currentFilename);
		}
	}

	final void loadCache(String filename)
	{
		// A second request for the file already loading is dropped until the loader reports back
		// and loadingFilename is cleared.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename; // record

			startService(intent);

			// A queued load for the same name is now covered, so the queue entry is cleared.
			if (filename.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * When no map is registered under the name, a new map becomes current and is registered, and a
	 * load is started for it. When a map is found, it takes over the listeners. Either way the new
	 * map absorbs the outgoing map only when parentMergeEnabled is true.
	 */
	private void setCurrentCache(String filename, boolean parentMergeEnabled)
	{
		final AudioCacheMap newCache = getCache(filename);
		if (newCache == null)
		{
			final AudioCacheMap parent = cache;
			// The fresh map becomes current and registered before the load result arrives; on
			// LOADED for this name the receiver calls this method again with merging on, so
			// whatever map is then registered absorbs the interim one.
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = internalStatusListener;
			if (parentMergeEnabled && parent != null) cache.merge(parent);
			registerCache(filename, cache);
			loadCache(filename);
		}
		else
		{
			newCache.itemChangeListener = deleteListener;
			newCache.statusListener = internalStatusListener;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already current.
			if (parentMergeEnabled && cache != null && newCache != cache)
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * filename must be non-null, since its length is read first; an empty name is ignored.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentFilename)) return;

				// First selection: items gathered while no file was named are merged into the map
				// for the new name.
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					setCurrentCache(filename, true);
					return;
				}

				// Keep the current map registered while its file is being saved
				registerCache(currentFilename, cache);
				// Otherwise the outgoing map is saved under its own name and the new map starts
				// without a merge, so the two files stay separate.
				saveCache(currentFilename);
			}
			setCurrentCache(filename, false);
		}
	}

	public final void preloadCache(String filename)
	{
		// filename must be non-null; names already marked not found and the current name are
		// skipped.
		if (filename.length() > 0)
		{
			boolean notfound = false;
			if (filename.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null) notfound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + filename, false);
			}

			if (notfound == false && filename.equals(currentFilename) == false)
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);

				// Instruct the loader to merge the loaded values into the
				// current cache and to delete the file afterwards
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

				startService(intent);
			}
		}
	}

	// =========================================================================
	// Implementation

	public final boolean download(final String fromUri)
	{
		// Same as downloadWithOptions with no overwrite, no autoplay and no autoplay intent.
		return downloadWithOptions(fromUri, false, false, null);
	}

	public final boolean downloadWithOptions(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already pending reports success without starting a second download.
		if (isPending(fromUri)) return true;

		if (cache == null || fromUri == null || fromUri.length() == 0)
		{
			return false;
		}

		// A cached entry whose file still exists becomes READY and is answered with
		// ALREADY_IN_CACHE; if the file is gone, the code falls through to download it again.
		if (!overwrite && cache.isCached(fromUri))
		{
			// File exists and overwrite = false
			final String path = cache.getPath(fromUri);
			if (new File(path).exists())
			{
				cache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		// Nothing is queued and false is returned when NetworkUtil reports no network.
		if (NetworkUtil.isAvailable())
		{
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);

			// The cache directory is created if missing; the mkdirs result is not checked.
			new File(cache.getDirectory()).mkdirs();

			// Generate a new temp path for a new download attempt
			final String tempPath = cache.newTempPath(fromUri);
			// Each attempt gets its own temp path stored on the item, while the final path below
			// comes from the map.
			cache.setTempPath(fromUri, tempPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri)); // Get the final path from the cache
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

			intent.putExtra(EXTRA_AUTOPLAY, autoplay);

			// The current map's name is stamped on the request so completion broadcasts can be
			// matched against currentFilename, the isCurrent test in the downloader receiver.
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

			if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

			intent.putExtra(EXTRA_OVERWRITE, overwrite);

			final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");

			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

			// Only a download handed to the downloader counts as active. The counter is lowered by
			// the completion, cancel and error receivers.
			showForegroundNotification(getNotificationBuilder().setContentText("").build());
			startService(intent);
			addPending(fromUri);

			return true;
		}

		return false;
	}

	/** Hands a finished download that belongs to another cache file over to the AudioCacheUpdater. */
	private void startCacheUpdater(String cacheFilename, String key, String path, Intent source)
	{
		// Does nothing unless the map filename, key and path are all non-empty.
		if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
		{
			Intent intent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
			// The source extras are copied first, so autoplay settings carry over, and the three
			// explicit extras then override any same-named values.
			if (source != null) intent.putExtras(source.getExtras());
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
			intent.putExtra(EXTRA_KEY, key);
			intent.putExtra(EXTRA_PATH, path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// =========================================================================

	/** Broadcast receiver for updates to the cache map */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// A download the updater has recorded in another map file: autoplay is fired if
			// requested, and a CanceledException from the PendingIntent is ignored.
			if (UPDATER_BROADCAST_SAVED.equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_KEY);

				if (fromUri != null && fromUri.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
						}
					}

					// Only a still-pending URI counts down activeDownloads; a non-pending one is
					// just announced as downloaded.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);

						// Shared countdown: clamp at zero, then save the current map if it changed
						// and remove the foreground notification with stopForeground(true).
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			else if (UPDATER_BROADCAST_CANCELLED.equals(action))
			{
				// Cancelled and failed updates only clear the pending entry and count down; no
				// broadcast is sent for them.
				final String fromUri = intent.getStringExtra(EXTRA_KEY);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (UPDATER_BROADCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_KEY);

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// =========================================================================

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast receiver for messages from the file downloader */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// isCurrent compares the map name stamped at request time with the current one; e.g. a
			// download started under a.map finishing after a switch to b.map gives false.
			final String broadcastFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrent = broadcastFile != null && broadcastFile.equals(currentFilename);

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Events are applied when the download belongs to the current map or the
					// current map holds the URI; adding to the pending set again is harmless
					// because it is a set.
					if (isCurrent || cache.contains(fromUri))
					{
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);
						broadcastDownloading(fromUri, path);
					}
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						// The cached flag is set before the status changes, so a listener reacting
						// to DOWNLOADED already sees the item flagged.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// ignore
								}
							}
						}

						// If we're still in the current cache or it's still pending,
						// we need to count down our current activity
						final boolean update = isCurrent || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, path);

						if (update)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If we're not the current map, let the updater record the download
					if (!isCurrent)
					{
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						startCacheUpdater(broadcastFile, fromUri, path, intent);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
						final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

						// Get the filename without the internal path
						String filename = "";
						String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (fullPath != null)
						{
							// Keeps only the last path segment for the notification text, trying
							// '/' first and then '\\'; e.g. /data/audio/song.mp3 gives song.mp3.
							filename = fullPath;
							int index = filename.lastIndexOf('/');
							if (index < 0) index = filename.lastIndexOf('\\');
							if (index >= 0) filename = filename.substring(index + 1);
						}

						// The long byte counts are cast to int for setProgress.
						Notification notification = getNotificationBuilder().setContentText(filename)
								.setProgress((int) total, (int) progress, false)
								.build();

						// Posting under the foreground notification's id replaces it in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						// The countdown runs only for the current map or a pending URI, the same
						// rule as for completed downloads.
						if (isCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if (DOWNLOADER_BROADCAST_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.contains(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.ERROR);

						// A message from the downloader is forwarded with the URI; without one,
						// the generic error broadcast is sent.
						final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_ERROR);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_ERROR_MESSAGE, message);
							i.putExtra(EXTRA_FILE, fromUri);
							localBroadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						if (isCurrent || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

		void broadcastDownloading(String fromUri, String toPath)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, toPath);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	// =========================================================================

	/** Broadcast receiver for messages from the AudioCacheSaver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Broadcasts for any name other than the save in flight are ignored.
				if (filename != null && filename.equals(savingFilename))
				{
					// Record the last complete save
					lastSaveTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
					savingFilename = ""; // finished, clear it

					// Load the next cache if queued
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = ""; // finished, clear it

					// Load the next cache if queued
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if (SAVER_BROADCAST_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = ""; // finished, clear it

					// Load the next cache if queued
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	// =========================================================================

	/** Broadcast receiver for messages from the AudioCacheLoader service */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// If we've asked for a merge, merge with this instance's
					// currently loaded cache and delete the file
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean merged = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// The map registered under the preloaded name absorbs the current map,
							// becomes current and is re-registered under currentFilename.
							AudioCacheMap newCache = getCache(filename);
							if (newCache != null)
							{
								if (newCache != null)
								{
									newCache.itemChangeListener = deleteListener;
									newCache.statusListener = internalStatusListener;
									if (newCache != cache && cache != null)
									{
										newCache.merge(cache);
									}
									cache = newCache;
									registerCache(currentFilename, cache);
								}

								// The preloaded file is deleted asynchronously and the result
								// ignored; marking it not found stops preloadCache retrying it,
								// and its registry entry is dropped.
								File f = getFileStreamPath(filename);
								String mapPath = f.getAbsolutePath();
								if (f.exists())
								{
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onDeleted(boolean success)
										{
											/* nothing */
										}
									}
									).execute(new String[] { mapPath });
								}
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

								merged = true;
							}
						}

						// Moving lastUpdateTime makes the merged map count as changed, so the next
						// saveIfChanged writes it under the current name.
						if (merged)
						{
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Otherwise, this cache is the current application cache
						if (filename.equals(currentFilename))
						{
							// With merging on, the map registered for the loaded file absorbs the
							// interim map that setCurrentCache created when the load was started.
							setCurrentCache(filename, true);
							if (filename.equals(pendingFilename)) pendingFilename = "";
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = ""; // finished loading
						}
					}
				}
			}
			else if (LOADER_BROADCAST_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = ""; // finished loading
				}
			}
			else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file during a preload is recorded so it is not tried again; for a
				// normal load it is reported as a generic error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// Unable to load a preloaded cache map
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = ""; // finished loading
					}
				}
			}
			else if (LOADER_BROADCAST_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A failed preload is neither reported nor marked not found, so a later
				// preloadCache will try the file again.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// Unable to load a preloaded cache map
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = ""; // finished loading
					}
				}
			}
		}
	}

	/**
	 * The setters forward to the current map and do nothing while cache is null; the getters below
	 * return false, CacheItem.empty() or "" in that case.
	 */
	public final void setItemInt(String key, int value)
	{
		if (cache != null) cache.setValue(key, value);
	}

	public final void setItemIntAndStatus(String key, int value, CacheItem.Status status)
	{
		if (cache != null) cache.setValueAndStatus(key, value, status);
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cache != null) cache.setStatus(key, status);
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null) cache.setFlag(key, flag);
	}

	public final boolean containsItem(String fromUri)
	{
		if (cache != null) return cache.contains(fromUri);
		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cache != null) return cache.isCached(fromUri);
		return false;
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		if (cache != null) return cache.getItem(fromUri);
		return CacheItem.empty();
	}

	public final String getItemPath(String fromUri)
	{
		if (cache != null) return cache.getPath(fromUri);
		return "";
	}

	public final String getItemTempPath(String fromUri)
	{
		if (cache != null) return cache.getTempPath(fromUri);
		return "";
	}

	public final boolean deleteCache(final String fromUri)
	{
		// Returns false for a null map or an empty URI, and also when NetworkUtil reports no
		// network.
		if (cache == null || fromUri == null || fromUri.length() == 0) return false;

		if (!NetworkUtil.isAvailable())
		{
			return false;
		}

		// True means the URI is cached and handling has started; the file is removed
		// asynchronously and the outcome arrives through the callback.
		if (cache.isCached(fromUri))
		{
			final String path = cache.getPath(fromUri);

			if (path != null && path.length() > 0)
			{
				// We may have a cached file entry, but if there's no
				// corresponding file on disk, just change the status here
				// instead of wasting the effort to create and execute
				// the FileDeleter
				if (new File(path).exists())
				{
					// If deletion successful, broadcast message that the
					// file has been uncached and set the status back to
					// READY
					new FileDeleter(
							new FileDeleter.DeleteCallback()
							{
								@Override
								public final void onDeleted(boolean success)
								{
									// On success the item is unflagged, set back to READY and the
									// deletion broadcast; on failure an error names the path.
									if (success)
									{
										cache.setFlag(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, path);
									}
									else
									{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}
					).execute(new String[] { path });
				}
				else
				{
					// No need to actually delete, because the
					// path doesn't point to an existing file
					cache.setFlag(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/** Cancels a queued or running download. */
	public final void cancelDownload(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0)
		{
			return;
		}

		// Only QUEUED or DOWNLOADING items are sent a cancel; any other status is left alone.
		CacheItem.Status status = cache.getStatus(fromUri);
		if (status == CacheItem.Status.QUEUED
				|| status == CacheItem.Status.DOWNLOADING)
		{
			Intent intent = new Intent(
					DOWNLOADER_ACTION_CANCEL, null
					, getApplicationContext(), FileDownloader.class);

			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			// The current map name and a timestamp travel with the cancel; the countdown itself
			// happens when the downloader's CANCELLED broadcast arrives.
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

			startService(intent);
		}
	}

	// =========================================================================
	// API

	private final static String ACTION_START = "com.talnotra.SampleStudio.AudioCache.action.START";
	/**
	 * Action strings accepted by onStartCommand, followed by the broadcast actions this service
	 * sends.
	 */
	private final static String ACTION_DOWNLOAD = "com.talnotra.SampleStudio.AudioCache.action.DOWNLOAD";
	private final static String ACTION_DELETE = "com.talnotra.SampleStudio.AudioCache.action.DELETE";
	private final static String ACTION_SET_ITEM = "com.talnotra.SampleStudio.AudioCache.action.SET_ITEM";
	private final static String ACTION_SAVE_CACHE = "com.talnotra.SampleStudio.AudioCache.action.SAVE_CACHE";
	private final static String ACTION_LOAD_CACHE = "com.talnotra.SampleStudio.AudioCache.action.LOAD_CACHE";

	private final static String BROADCAST_DOWNLOADING = "com.talnotra.SampleStudio.AudioCache.broadcast.DOWNLOADING";
	private final static String BROADCAST_DOWNLOADED = "com.talnotra.SampleStudio.AudioCache.broadcast.DOWNLOADED";
	private final static String BROADCAST_DELETED = "com.talnotra.SampleStudio.AudioCache.broadcast.DELETED";
	private final static String BROADCAST_ERROR = "com.talnotra.SampleStudio.AudioCache.broadcast.ERROR";

	private final static String BROADCAST_ALREADY_IN_CACHE = "com.talnotra.SampleStudio.AudioCache.broadcast.ALREADY_IN_CACHE";
	private final static String BROADCAST_SAVED = "com.talnotra.SampleStudio.AudioCache.broadcast.SAVED";
	private final static String BROADCAST_LOADED = "com.talnotra.SampleStudio.AudioCache.broadcast.LOADED";
	private final static String BROADCAST_CANCELLED = "com.talnotra.SampleStudio.AudioCache.broadcast.CANCELLED";

	private final static String BROADCAST_STATUS_CHANGE = "com.talnotra.SampleStudio.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions exchanged with the helper services; the receivers registered in onCreate filter on
	 * exactly these strings, so a broadcast under any other string is not seen.
	 */
	private final static String DOWNLOADER_ACTION_CANCEL = "com.talnotra.examplestudio.FileDownloader.action.CANCEL";
	private final static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.talnotra.examplestudio.FileDownloader.broadcast.DOWNLOADED";
	private final static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.talnotra.examplestudio.FileDownloader.broadcast.DOWNLOADING";
	private final static String DOWNLOADER_BROADCAST_PROGRESS = "com.talnotra.examplestudio.FileDownloader.broadcast.PROGRESS";
	private final static String DOWNLOADER_BROADCAST_CANCELLED = "com.talnotra.examplestudio.FileDownloader.broadcast.CANCELLED";
	private final static String DOWNLOADER_BROADCAST_ERROR = "com.talnotra.examplestudio.FileDownloader.broadcast.ERROR";

	private final static String SAVER_BROADCAST_SAVED = "com.talnotra.SampleStudio.AudioCacheSaver.broadcast.SAVED";
	private final static String SAVER_BROADCAST_CANCELLED = "com.talnotra.SampleStudio.AudioCacheSaver.broadcast.CANCELLED";
	private final static String SAVER_BROADCAST_ERROR = "com.talnotra.SampleStudio.AudioCacheSaver.broadcast.ERROR";

	private final static String LOADER_BROADCAST_LOADED = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.LOADED";
	private final static String LOADER_BROADCAST_FILE_NOT_FOUND = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private final static String LOADER_BROADCAST_CANCELLED = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.CANCELLED";
	private final static String LOADER_BROADCAST_ERROR = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.ERROR";

	private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.talnotra.SampleStudio.AudioCacheUpdater.action.SET_DOWNLOADED";
	private final static String UPDATER_BROADCAST_SAVED = "com.talnotra.SampleStudio.AudioCacheUpdater.broadcast.SAVED";
	private final static String UPDATER_BROADCAST_CANCELLED = "com.talnotra.SampleStudio.AudioCacheUpdater.broadcast.CANCELLED";
	private final static String UPDATER_BROADCAST_ERROR = "com.talnotra.SampleStudio.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Extra keys shared by the intents sent to the helper services and by the broadcasts received
	 * from them.
	 */
	private final static String EXTRA_FROM_URI = "com.talnotra.examplestudio.extra.FROM_URI";
	private final static String EXTRA_TO_PATH = "com.talnotra.examplestudio.extra.TO_PATH";
	private final static String EXTRA_OVERWRITE = "com.talnotra.examplestudio.extra.OVERWRITE";
	private final static String EXTRA_ACCEPT_HEADER = "com.talnotra.examplestudio.extra.ACCEPT_HEADER";
	private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.talnotra.SampleStudio.extra.AUDIO_CACHE_FILENAME";
	private final static String EXTRA_TIMESTAMP = "com.talnotra.examplestudio.extra.TIMESTAMP";
	private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talnotra.examplestudio.extra.UNACCEPTABLE_MIME_TYPES";
	private final static String EXTRA_PROGRESS_BYTES = "com.talnotra.examplestudio.extra.PROGRESS_BYTES";
	private final static String EXTRA_TOTAL_BYTES = "com.talnotra.examplestudio.extra.TOTAL_BYTES";
	private final static String EXTRA_MERGE_AND_DELETE = "com.talnotra.SampleStudio.extra.MERGE_AND_DELETE";
	private final static String EXTRA_KEY = "com.talnotra.SampleStudio.extra.KEY";
	private final static String EXTRA_PATH = "com.talnotra.SampleStudio.extra.PATH";

	private final static String EXTRA_AUTOPLAY = "com.talnotra.SampleStudio.extra.AUTOPLAY";
	private final static String EXTRA_AUTOPLAY_INTENT = "com.talnotra.SampleStudio.extra.AUTOPLAY_INTENT";

	private final static String EXTRA_ONLY_IF_CHANGED = "com.talnotra.SampleStudio.extra.ONLY_IF_CHANGED";

	private final static String EXTRA_ERROR_MESSAGE = "com.talnotra.examplestudio.extra.ERROR_MESSAGE";

	private final static String EXTRA_FILE = "com.talnotra.SampleStudio.extra.FILE";
	private final static String EXTRA_STATUS = "com.talnotra.SampleStudio.extra.STATUS";
	private final static String EXTRA_FILENAME = "com.talnotra.SampleStudio.extra.FILENAME";

	/**
	 * Used both when the channel is created in onCreate and when the notification builder is made.
	 */
	private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

	public String getCacheDirectory()
	{
		// Returns "" when no map is current.
		if (cache != null) return cache.getDirectory();
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance, through which clients reach
		// the public API directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
}
