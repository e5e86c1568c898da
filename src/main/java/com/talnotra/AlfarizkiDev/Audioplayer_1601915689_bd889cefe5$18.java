package com.talnotra.AlfarizkiDev;

/**
 * Shows the info dialog with only the title and path set, and clears every other field.
 */
final class Audioplayer_1601915689_bd889cefe5$18 implements Runnable {
    final Audioplayer_1601915689_bd889cefe5 activity;
    final AudioItem item;

    Audioplayer_1601915689_bd889cefe5$18(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoDetails = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        activity.infoDialogShown = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
