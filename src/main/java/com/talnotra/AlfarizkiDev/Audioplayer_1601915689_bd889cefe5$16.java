package com.talnotra.AlfarizkiDev;

/**
 * Passes lookup results for item on to the activity.
 */
final class Audioplayer_1601915689_bd889cefe5$16 implements AudioLookup.AudioListener {
    final Audioplayer_1601915689_bd889cefe5 activity;
    final AudioItem item;

    Audioplayer_1601915689_bd889cefe5$16(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        activity.handleAudioResult(item, audioResult);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only messages with code -3 or -1 are kept in errorMessage. All other codes are ignored.
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }
}
