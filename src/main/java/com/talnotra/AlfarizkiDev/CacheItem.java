package com.talnotra.AlfarizkiDev;

/** One entry of an AudioCacheMap, keyed by the URI the audio comes from. */
public final class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /** Set while the downloaded file is in the cache. */
    public boolean flag;
    public int value;
    public String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
