package com.talnotra.AlfarizkiDev;

/** Takes the track info that was read, or null. */
public interface TrackInfoCallback {
    void onTrackInfo(DialogResult dialogResult);
}
