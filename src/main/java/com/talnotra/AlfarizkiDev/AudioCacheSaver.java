/*
 * Persists a registered cache map while running as a foreground service. It also holds helpers
 * that AudioCacheLoader and AudioCacheUpdater share: the foreground notification, the whole-file
 * write and the local broadcast. onStartCommand enters the foreground before the IntentService
 * queues the intent. onHandleIntent then looks the map up in AudioCacheService, writes it and
 * broadcasts the result.
 */
package com.talnotra.AlfarizkiDev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app file, in the foreground, and
 * broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.talnotra.SampleStudio.extra.FILENAME";
    private static final String BROADCAST = "com.talnotra.SampleStudio.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onDestroy and checked once, before writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started through startForegroundService, a helper enters the foreground on every start. */
    static void enterForeground(Service service, int notificationId) {
        // The notification is posted on the "audio_cache" channel, with a download icon and the
        // channel's string as its title.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    /** Replaces the file whole, so a reader never sees half of it. */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Both this service and AudioCacheUpdater call this; the class-level lock keeps two writes
        // from using the same ".tmp" file at once.
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        // The map goes to a sibling ".tmp" file first; the rename swaps it in only after the
        // stream has been flushed and closed.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        // The receiving filters declare CATEGORY_DEFAULT, so the intent carries it too;
        // LocalBroadcastManager delivers only inside this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the service enters the foreground at every
        // start, not only when the worker picks the intent up.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays ERROR when no map is registered under the name or when the write
        // throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        broadcast(this, BROADCAST + result, new Intent().putExtra(EXTRA_FILENAME, filename));
    }
}
