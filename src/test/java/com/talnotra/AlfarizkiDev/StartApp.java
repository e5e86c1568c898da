/*
 * Launches the player screen in a simulated 360 by 640 dp xhdpi device with native graphics, after
 * taking on the host's part: the loopback server as HTTP proxy for the tracks, a fixed duration
 * for every shipped track and the audio cache bound. It waits for the list to show rows, draws the
 * window into a PNG under target and prints the screen's title and each row's text.
 */
package com.talnotra.AlfarizkiDev;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start on its host, Robolectric (not a test): mvn -q test -Dtest=StartApp. It does the
 * host's part only, launches the player screen, saves a screenshot and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Closing the server at the end, even on failure, also clears the proxy properties.
        try (LoopbackServer server = new LoopbackServer().proxyForTracks()) {
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
            // Every URL in the shipped track list gets the same 125000 ms duration as the player
            // reports.
            for (String track : app.getResources().getStringArray(R.array.audio_files)) {
                ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
            }
            // With no actions the log records nothing; it is used only to bind, to run started
            // services and to wait.
            BroadcastLog host = new BroadcastLog(app);
            host.bind(AudioCacheService.class);
            Activity screen = Robolectric.buildActivity(Audioplayer_1601915689_bd889cefe5.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.audio_list);
            host.until(() -> list.getChildCount() > 0, () -> "the screen lists no tracks");

            View root = screen.getWindow().getDecorView();
            // The bitmap matches the laid-out window size; native graphics mode is what makes the
            // drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            System.out.println("The screen shows " + screen.getTitle() + " with the tracks:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
