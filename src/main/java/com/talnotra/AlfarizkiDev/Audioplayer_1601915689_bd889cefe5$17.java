package com.talnotra.AlfarizkiDev;

/**
 * Closes dialog 3, fills the track-info fields for item and shows dialog 2.
 */
final class Audioplayer_1601915689_bd889cefe5$17 implements TrackInfoCallback {
    final Audioplayer_1601915689_bd889cefe5 activity;
    final AudioItem item;

    Audioplayer_1601915689_bd889cefe5$17(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final DialogResult dialogResult) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null result leaves artist, album and details as empty strings instead of null.
        if (dialogResult != null) {
            activity.infoArtist = dialogResult.artist;
            activity.infoAlbum = dialogResult.album;
            activity.infoDetails = dialogResult.details;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoDetails = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        activity.infoDialogShown = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
