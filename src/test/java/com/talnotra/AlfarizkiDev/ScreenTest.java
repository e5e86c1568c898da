/*
 * Drives the second player's screen from start to finish in its host setting. setUp makes the
 * loopback server the JVM's HTTP proxy so the app's track URLs reach it, records the playlist
 * manager's PLAYLIST_SAVED and the audio cache's DOWNLOADED broadcasts, binds AudioCacheService
 * before the activity starts and waits for the list to show three rows. The tests tap and
 * long-press rows, then use BroadcastLog to wait while started services and the main looper run.
 */
package com.talnotra.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The tests assume the app's tracks are this base followed by 1.mp3, 2.mp3 and 3.mp3, in list
     * order.
     */
    static final String TRACK = "http://example.com/audio/track";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private BroadcastLog log;
    private Audioplayer_1601915689_bd889cefe5 screen;
    private DetachingRecyclerView list;

    /** The host's part: the shipped tracks' server on loopback, the audio cache to bind, the screen. */
    @Before
    public void setUp() throws Exception {
        // While the server is open, plain HTTP requests for the tracks' host go to it; close
        // clears the proxy settings.
        server = new LoopbackServer().proxyForTracks();
        log = new BroadcastLog(app, Audioplayer_1601915689_bd889cefe5_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                AudioCacheServiceTest.DOWNLOADED);
        // Bound before the activity is built, so the screen's bindService call receives this
        // instance's binder.
        log.bind(AudioCacheService.class);
        screen = Robolectric.buildActivity(Audioplayer_1601915689_bd889cefe5.class).setup().get();
        list = screen.findViewById(R.id.audio_list);
        // until also runs the playlist manager the screen starts, which fills the list.
        log.until(() -> list.getChildCount() == 3, () -> "tracks: " + list.getChildCount());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String title(int position) {
        // Each row of the list is a TextView holding the track title.
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void startListsTheAppsTracksAndSavesTheExpandedPlaylist() {
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Track 1", title(0));
        assertEquals("Track 3", title(2));
        log.await(Audioplayer_1601915689_bd889cefe5_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath(Audioplayer_1601915689_bd889cefe5.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void aTappedTrackIsDownloadedAndPlayedOrItsErrorShown() {
        // Every data source reports a 1000 ms duration, which lets the shadow player prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(0).performClick();
        // The path extra of the cache's DOWNLOADED broadcast names the local file the player must
        // use.
        String path = log.await(AudioCacheServiceTest.DOWNLOADED).getStringExtra(FileDownloaderTest.PREFIX + "extra.TO_PATH");
        // Runs services started since the last round, so AudioService is in the log before
        // service() looks it up.
        log.runStartedServices();
        MediaPlayer player = log.service(AudioService.class).player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

        // With no active network, tapping the second track must show the unavailable toast naming
        // it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.audio_unavailable, "Track 2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressedTracksInfoShowsWhenReadWhenLateOrAsAnError() {
        ShadowMediaMetadataRetriever.addMetadata(TRACK + "1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // A 125000 ms duration is 125 s, shown as "2:05".
        ShadowMediaMetadataRetriever.addMetadata(TRACK + "1.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        list.getChildAt(0).performLongClick();
        // A progress dialog shows while the info is read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        log.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), () -> "no info");
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track 1", shadowOf(info).getTitle().toString());
        assertEquals("Artist", ((TextView) info.findViewById(R.id.info_artist)).getText().toString());
        assertEquals("2:05", ((TextView) info.findViewById(R.id.info_details)).getText().toString());
        info.dismiss();

        // Pausing the screen's info-reading thread keeps the second track's read from finishing.
        Looper reader = ((HandlerThread) ReflectionHelpers.getField(screen, "trackInfoThread")).getLooper();
        shadowOf(reader).pause();
        list.getChildAt(1).performLongClick();
        // Once the timeout has passed on the main looper, the info dialog shows anyway with the
        // path but no artist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1601915689_bd889cefe5.TRACK_INFO_TIMEOUT_MILLIS));
        // The same dialog object is shown again, now for the second track.
        assertTrue(info.isShowing());
        assertEquals("Track 2", shadowOf(info).getTitle().toString());
        assertEquals(TRACK + "2.mp3", ((TextView) info.findViewById(R.id.info_path)).getText().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.info_artist)).getText().toString());
        // Lets the held read finish before the next step.
        shadowOf(reader).unPause();
        info.dismiss();

        // Reading the third track's metadata throws, which must end in the unable-to-get-info
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK + "3.mp3"), new IllegalArgumentException());
        list.getChildAt(2).performLongClick();
        log.until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()), () -> "no toast");
    }
}
