/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls against a
 * local HTTP server, then check files on disk, item state, notifications and the broadcasts
 * recorded by a BroadcastLog. Each test gets a new server and log in setUp, and the server is
 * closed in tearDown. command and bind return the service instance, statuses pulls out one URI's
 * sequence of status changes, and awaitGone polls until a background deletion has finished. Tests
 * keep a /slow/ download in progress until they count down server.gate, so they can act while the
 * download is still running.
 */
package com.talnotra.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each broadcast name is CACHE + "broadcast." + a suffix; NOT_FOUND uses a different prefix.
     */
    static final String CACHE = "com.talnotra.SampleStudio.AudioCache.";
    static final String EXTRA = "com.talnotra.SampleStudio.extra.";
    static final String FROM_URI = FileDownloaderTest.PREFIX + "extra.FROM_URI";
    static final String STATUS_CHANGE = CACHE + "broadcast.STATUS_CHANGE";
    static final String DOWNLOADED = CACHE + "broadcast.DOWNLOADED";
    static final String DELETED = CACHE + "broadcast.DELETED";
    static final String ERROR = CACHE + "broadcast.ERROR";
    static final String SAVED = CACHE + "broadcast.SAVED";
    static final String LOADED = CACHE + "broadcast.LOADED";
    static final String ALREADY_IN_CACHE = CACHE + "broadcast.ALREADY_IN_CACHE";
    static final String NOT_FOUND = "com.talnotra.SampleStudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private BroadcastLog log;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        log = new BroadcastLog(app, STATUS_CHANGE, DOWNLOADED, DELETED, ERROR, SAVED, LOADED, ALREADY_IN_CACHE,
                FileDownloaderTest.PROGRESS, FileDownloaderTest.CANCELLED, NOT_FOUND);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioCacheService command(String action, String extra, Object value) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(CACHE + "action." + action);
        // Only String and Boolean values become extras; a null value, as with START, adds none.
        if (value instanceof String) intent.putExtra(extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        app.startService(intent);
        log.runStartedServices();
        return log.service(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The binder is cast to ServiceBinder, and getService gives the service object itself, so
        // tests call its methods directly.
        return ((ServiceBinder<AudioCacheService>) command("START", null, null).onBind(new Intent())).getService();
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : log.intents) {
            // Keeps the order in which the broadcasts arrived, so one download gives QUEUED,
            // DOWNLOADING, DOWNLOADED.
            if (intent.getAction().equals(STATUS_CHANGE) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void awaitGone(File file) throws InterruptedException {
        // Runs up to 2000 rounds of idling the main looper and sleeping 5 ms, about ten seconds in
        // all, before asserting that the file is gone.
        for (int i = 0; file.exists() && i < 2000; i++) {
            shadowOf(app.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndAutoplay() {
        String uri = server.url("/slow/song.mp3");
        Intent intent = new Intent(app, AudioCacheService.class).setAction(CACHE + "action.DOWNLOAD")
                .putExtra(FROM_URI, uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(intent);
        log.await(FileDownloaderTest.PROGRESS);
        AudioCacheService service = log.service(AudioCacheService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // 6 << 20 is 6,291,456 bytes, the size of the /slow/ body, so the progress bar's maximum
        // equals the declared length.
        assertEquals(6 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // Opening the gate lets the held download finish.
        server.gate.countDown();
        assertEquals(service.getItemPath(uri), log.await(DOWNLOADED).getStringExtra(FileDownloaderTest.PREFIX + "extra.TO_PATH"));
        assertEquals(6 << 20, new File(service.getItemPath(uri)).length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // The autoplay PendingIntent has fired with its "play" action.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URI returns true and broadcasts ALREADY_IN_CACHE.
        assertTrue(service.download(uri));
        assertEquals(uri, log.await(ALREADY_IN_CACHE).getStringExtra(FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false and foreground stays stopped; once the
        // network is restored, the same URI downloads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = server.url("/audio/other.mp3");
        assertFalse(service.download(other));
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(service.download(other));
        log.await(DOWNLOADED, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteFetchesAgainAndDeleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        String uri = server.url("/audio/song.mp3");
        AudioCacheService service = command("DOWNLOAD", FROM_URI, uri);
        log.await(DOWNLOADED);
        File file = new File(service.getItemPath(uri));
        // Shrinks the cached file to 5 bytes, so a length of 1000 afterwards proves that the
        // second call fetched the file again.
        Files.write(file.toPath(), new byte[5]);
        service.downloadWithOptions(uri, true, false, null);
        log.await(DOWNLOADED, 2);
        assertEquals(1000, file.length());

        // Deleting broadcasts the path, removes the file and returns the item to READY, no longer
        // cached.
        command("DELETE", FROM_URI, uri);
        assertEquals(file.getPath(), log.await(DELETED).getStringExtra(FileDownloaderTest.PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndEndsAQueuedOneUnfetched() {
        String uri = server.url("/slow/song.mp3");
        String queued = server.url("/audio/queued.mp3");
        AudioCacheService service = bind();
        service.download(uri);
        service.download(queued);
        log.await(FileDownloaderTest.PROGRESS);

        // The queued download is cancelled before it starts, and the running one is cancelled
        // while it transfers.
        service.cancelDownload(queued);
        service.cancelDownload(uri);
        log.await(FileDownloaderTest.CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        server.gate.countDown();
        // Waits for the third CANCELLED broadcast after the gate opens; the queued item ends
        // CANCELLED, with no file written.
        log.await(FileDownloaderTest.CANCELLED, 3);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(queued).status);
        assertFalse(new File(service.getItemPath(queued)).exists());
    }

    @Test
    public void aSavedCacheLoadsInANewServiceAndAMissingOneIsAnError() {
        AudioCacheService service = bind();
        // No saved.map exists yet, so switching to it gives ERROR, yet the items set next still go
        // into the current map.
        service.switchCache("saved.map");
        log.await(ERROR);
        service.setItemFlag("http://h/a.mp3", true);
        service.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        // ONLY_IF_CHANGED is true, and the file is still written because the set calls changed the
        // map.
        command("SAVE_CACHE", EXTRA + "ONLY_IF_CHANGED", true);
        assertEquals("saved.map", log.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.map").exists());

        // With null registered under the name, the new service's switch ends in LOADED and finds
        // the item that was saved.
        AudioCacheService.registerCache("saved.map", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("saved.map");
        assertEquals("saved.map", log.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isCached("http://h/a.mp3"));
    }

    @Test
    public void switchSavesTheOldMapAndPreloadMergesAndDeletesItsFile() throws Exception {
        String uri = server.url("/slow/first.mp3");
        AudioCacheService service = bind();
        service.download(uri);
        log.await(FileDownloaderTest.PROGRESS);
        // Switches while the download is held; once it is released, a save follows and the URI
        // still shows as cached.
        service.switchCache("one.map");
        server.gate.countDown();
        log.await(SAVED);
        assertTrue(service.isCached(uri));
        service.setItemStatus("http://h/one.mp3", CacheItem.Status.READY);
        service.switchCache("two.map");
        // The second SAVED names one.map: switching writes out the map being left, and two.map
        // starts without its items.
        assertEquals("one.map", log.await(SAVED, 2).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(service.containsItem("http://h/one.mp3"));

        // Preloading merges one.map's items into the current map, and the file is then deleted in
        // the background.
        service.preloadCache("one.map");
        assertEquals("one.map", log.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("http://h/one.mp3"));
        awaitGone(app.getFileStreamPath("one.map"));

        log.intents.clear();
        service.preloadCache("none.map");
        log.await(NOT_FOUND);
        // After NOT_FOUND for none.map, a second preload of the same name starts no service.
        service.preloadCache("none.map");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnOldMapIsRecordedInItsFile() {
        String uri = server.url("/slow/old.mp3");
        AudioCacheService service = bind();
        service.switchCache("old.map");
        service.download(uri);
        log.await(FileDownloaderTest.PROGRESS);
        // The download was started under old.map and finishes after the switch to new.map.
        service.switchCache("new.map");
        server.gate.countDown();
        log.await(DOWNLOADED);

        AudioCacheService.registerCache("old.map", null);
        log.intents.clear();
        service.switchCache("old.map");
        log.await(LOADED);
        // Reloading old.map shows the finished download as cached, so it was recorded in that
        // map's file.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void anItemPastTheCapacityDeletesTheOldestFile() throws Exception {
        // The map registered for small.map holds one item, so adding a second item evicts the
        // first.
        AudioCacheService.registerCache("small.map", new AudioCacheMap(1, null));
        AudioCacheService service = bind();
        service.switchCache("small.map");
        String uri = server.url("/audio/first.mp3");
        service.download(uri);
        log.await(DOWNLOADED);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // Setting only a status for a second URI is enough to evict the first item: DELETED
        // carries its URI, and both its file and its entry are removed.
        service.setItemStatus("http://h/second.mp3", CacheItem.Status.QUEUED);
        assertEquals(uri, log.await(DELETED).getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void itemCallsThroughTheBinder() {
        AudioCacheService service = bind();
        String uri = "http://h/music/track.mp3";
        assertFalse(service.containsItem(uri));
        service.setItemInt(uri, 5);
        assertEquals(5, service.getCacheItem(uri).value);
        service.setItemIntAndStatus(uri, 7, CacheItem.Status.ERROR);
        assertEquals(7, service.getCacheItem(uri).value);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        // isCached follows the flag, not the status: a QUEUED item without the flag is not cached,
        // and setting the flag makes it cached.
        assertFalse(service.isCached(uri));
        service.setItemFlag(uri, true);
        assertTrue(service.isCached(uri));
        assertTrue(service.containsItem(uri));
        assertEquals("", service.getItemTempPath(uri));
        // Item paths sit inside the cache directory and end with the URI's last path segment, here
        // track.mp3.
        assertTrue(service.getItemPath(uri).startsWith(service.getCacheDirectory() + "/"));
        assertTrue(service.getItemPath(uri).endsWith("track.mp3"));
    }
}
