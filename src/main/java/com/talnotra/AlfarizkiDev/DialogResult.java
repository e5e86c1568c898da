package com.talnotra.AlfarizkiDev;

/** A track's info as the track info dialog shows it. */
public final class DialogResult {
    public final String artist;
    public final String album;
    public final String details;

    public DialogResult(String artist, String album, String details) {
        this.artist = artist;
        this.album = album;
        this.details = details;
    }
}
