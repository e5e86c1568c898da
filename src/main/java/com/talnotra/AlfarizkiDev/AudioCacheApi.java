package com.talnotra.AlfarizkiDev;

/** The audio cache as its clients see it. */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
