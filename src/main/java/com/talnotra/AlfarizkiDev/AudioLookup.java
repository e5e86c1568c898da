/*
 * Registers a one-shot local receiver, then asks AudioCacheService to download the item's path;
 * the cache answers by broadcast. A DOWNLOADED or ALREADY_IN_CACHE broadcast that carries this
 * path ends the lookup with an AudioResult. A STATUS_CHANGE to ERROR or CANCELLED ends it with
 * null. finish unregisters the receiver before calling onResult, so a lookup stops listening once
 * it has reported.
 */
package com.talnotra.AlfarizkiDev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's audio through the audio cache: the cached copy, or a download into the cache.
 * Failures come as messages with codes; onResult then gets null.
 */
public class AudioLookup {
    /** The download could not start: no network, or no cache yet. */
    public static final int CODE_UNAVAILABLE = -1;
    /** The download failed. */
    public static final int CODE_DOWNLOAD_FAILED = -3;

    private static final String BROADCAST = "com.talnotra.SampleStudio.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.talnotra.examplestudio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.talnotra.examplestudio.extra.TO_PATH";

    public interface AudioListener {
        void onResult(AudioResult audioResult);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cache;
    private final AudioItem item;
    private final AudioListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BROADCAST + "STATUS_CHANGE")) {
                // All lookups share these actions, so status broadcasts for other files are
                // ignored.
                if (!item.path.equals(intent.getStringExtra("com.talnotra.SampleStudio.extra.FILE"))) return;
                String status = intent.getStringExtra("com.talnotra.SampleStudio.extra.STATUS");
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    listener.onMessage(context.getString(R.string.unable_to_download_audio, item.title), CODE_DOWNLOAD_FAILED);
                } else if (!CacheItem.Status.CANCELLED.name().equals(status)) {
                    return;
                }
                finish(null);
            } else if (item.path.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                finish(new AudioResult(item.path, intent.getStringExtra(EXTRA_TO_PATH)));
            }
        }
    };

    public AudioLookup(Context context, AudioCacheService cache, AudioItem item, AudioListener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download is requested, so a broadcast the cache
        // sends at once still finds it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // A null cache, as before the activity's binding connects, or a refused download ends the
        // lookup at once with CODE_UNAVAILABLE.
        if (cache == null || !cache.download(item.path)) {
            listener.onMessage(context.getString(R.string.audio_unavailable, item.title), CODE_UNAVAILABLE);
            finish(null);
        }
    }

    private void finish(AudioResult result) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(result);
    }
}
