/*
 * Loads a saved cache map on the IntentService worker thread, one intent at a time, and hands it
 * to AudioCacheService under its file name. It then reports the outcome by local broadcast.
 * AudioCacheUpdater also uses read, when no map is registered for a file.
 */
package com.talnotra.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app file EXTRA_FILENAME, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.talnotra.SampleStudio.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.";

    /**
     * Set in onDestroy; an intent handled after that skips the read and reports CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // The merge flag goes back exactly as it was received, false when absent, so the receiver
        // of the broadcast gets the request's flag back.
        AudioCacheSaver.broadcast(this, BROADCAST + result, new Intent()
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
