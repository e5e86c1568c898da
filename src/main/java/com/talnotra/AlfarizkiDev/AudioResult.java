package com.talnotra.AlfarizkiDev;

/** The audio an AudioLookup found: the URI it comes from and its file in the cache. */
public final class AudioResult {
    public final String fromUri;
    public final String path;

    public AudioResult(String fromUri, String path) {
        this.fromUri = fromUri;
        this.path = path;
    }
}
