package com.talnotra.AlfarizkiDev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audioplayer_1601915689_bd889cefe5$19 implements Runnable {
    final Audioplayer_1601915689_bd889cefe5 activity;

    Audioplayer_1601915689_bd889cefe5$19(final Audioplayer_1601915689_bd889cefe5 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
