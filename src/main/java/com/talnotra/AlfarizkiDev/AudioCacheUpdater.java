/*
 * Marks one key of a cache map as downloaded and writes the map back through
 * AudioCacheSaver.write, running as a foreground IntentService. The map is the one registered in
 * AudioCacheService if there is one. Otherwise it is read from the file, or created empty at the
 * default size when the file is missing.
 */
package com.talnotra.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache map of another app file, in the foreground, and
 * broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talnotra.SampleStudio.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.talnotra.SampleStudio.extra.KEY";
    private static final String BROADCAST = "com.talnotra.SampleStudio.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set in onDestroy; an intent handled after that changes nothing and reports CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                // A map still in memory takes the change too, so its next save keeps it
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException ex) {
                        // Only a missing file starts a new map; other read errors reach the outer
                        // catch and report ERROR.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // setFlag adds the key if it is absent, so the setStatus that follows finds the
                // key and notifies the map's statusListener, if any.
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // The received intent is passed as the extras, so receivers get back the file name and key
        // it carried.
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }
}
