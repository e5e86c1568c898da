/*
 * Keeps the playlist that the playlist managers hand over in a static field. It plays one file per
 * ACTION_PLAY start on a single MediaPlayer, which it creates on first use and releases in
 * onDestroy.
 */
package com.talnotra.AlfarizkiDev;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays the audio file of ACTION_PLAY with a MediaPlayer. The playlist
 * managers hand it the playlist it plays from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.talnotra.AlfarizkiDev.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.talnotra.AlfarizkiDev.AudioService.extra.PATH";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (player == null) player = new MediaPlayer();
            try {
                // reset returns the player to idle from any state, which setDataSource requires; a
                // file that is still playing stops.
                player.reset();
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare blocks until the file is ready, and here it runs on the main thread.
                player.prepare();
                player.start();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
