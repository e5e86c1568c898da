/*
 * Runs FileDownloader against a fresh LoopbackServer in each test and checks the broadcasts it
 * sends and the files it leaves in the app's files directory. Each request carries a source URI, a
 * target path and a tag that must come back on every broadcast. A test builds the service through
 * its own controller, then waits on the BroadcastLog, whose until loop also idles the main looper.
 * The cancel test holds the server's slow response at its gate so that a download is running when
 * the cancel arrives.
 */
package com.talnotra.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The shared prefix of the downloader's broadcast actions and extra names.
     */
    static final String PREFIX = "com.talnotra.examplestudio.";
    static final String DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private BroadcastLog log;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        log = new BroadcastLog(app, DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR);
        dir = app.getFilesDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        // A caller's extra that the first test expects copied onto each broadcast.
        intent.putExtra("tag", "mine");
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates the service and delivers the request once with start id 1; the cancel test sends
        // later commands through the returned controller.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrisNameWithBroadcasts() {
        // The target is a directory, so the file is named after the URI's last path segment,
        // song.mp3; the server sends 1000 bytes for a path outside /slow/.
        start(request(server.url("/audio/song.mp3"), dir.getPath()));

        Intent downloaded = log.await(DOWNLOADED);
        File file = new File(dir, "song.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(1000, file.length());
        // Exactly three broadcasts in this order, so the whole 1000-byte body is reported by a
        // single PROGRESS.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), log.actions());
        for (Intent intent : log.intents) assertEquals("mine", intent.getStringExtra("tag"));
        assertEquals(1000, log.find(PROGRESS).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
    }

    @Test
    public void withoutOverwriteAnExistingFileStays() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Intent intent = request(server.url("/audio/kept.mp3"), file.getPath());
        // With overwrite off and a 3-byte file already in place, DOWNLOADED still arrives, but no
        // DOWNLOADING is sent and the file keeps its 3 bytes.
        intent.putExtra(PREFIX + "extra.OVERWRITE", false);
        start(intent);

        log.await(DOWNLOADED);
        assertEquals(3, file.length());
        assertNull(log.find(DOWNLOADING));
    }

    @Test
    public void anUnacceptableContentTypeIsAnError() {
        File file = new File(dir, "page.html");
        Intent intent = request(server.url("/page.html"), file.getPath());
        // The server answers .html paths with "text/html; charset=utf-8", and the test expects
        // this list entry to reject that type and name it in the message.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        start(intent);

        assertTrue(log.await(ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
        assertNull(log.find(DOWNLOADED));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndIsNoRequest() {
        // A /slow/ path gets a 6 MB body whose second half is held until the gate is counted down,
        // so the download is still running when PROGRESS arrives.
        String uri = server.url("/slow/long.mp3");
        File file = new File(dir, "long.mp3");
        ServiceController<FileDownloader> controller = start(request(uri, file.getPath()));
        log.await(PROGRESS);

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", uri);
        // The cancel names the same URI and goes to the same service instance with start id 2.
        controller.withIntent(cancel).startCommand(0, 2);
        // Releasing the gate lets the server finish the body; DOWNLOADED must still not be sent.
        server.gate.countDown();

        assertEquals(uri, log.await(CANCELLED).getStringExtra(PREFIX + "extra.FROM_URI"));
        // The test expects a second CANCELLED broadcast besides the one carrying the URI.
        log.await(CANCELLED, 2);
        // The cancel command counts as handled once the service has stopped itself with its own
        // start id, 2.
        log.until(() -> shadowOf(controller.get()).getStopSelfId() == 2, () -> "the cancel was not handled");
        // Runs anything still posted to the main looper, so a late DOWNLOADED or ERROR would show
        // up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(log.find(DOWNLOADED));
        assertNull(log.find(ERROR));
        assertFalse(file.exists());
    }

    @Test
    public void aRequestWithoutTargetIsAnError() {
        // A null target path must be reported with the app's invalid-parameters message.
        start(request(server.url("/audio/a.mp3"), null));

        assertEquals(app.getString(R.string.error_invalid_parameters),
                log.await(ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
