package com.talnotra.AlfarizkiDev;

/** A track of the playlist: its title and where its audio is. */
public final class AudioItem {
    public final String title;
    public final String path;

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
