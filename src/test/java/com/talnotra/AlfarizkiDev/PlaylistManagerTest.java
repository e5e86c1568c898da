/*
 * Runs the same tests against both players' playlist managers, each given as a class plus the
 * names of its static status calls. The constructor derives the manager's action and broadcast
 * prefix from its class name and registers a BroadcastLog for its five broadcasts. Requests go
 * through app.startService, and BroadcastLog's until loop runs the started manager and the main
 * looper. The current playlist is read and set through the manager's static methods, and the
 * stored status lives in shared preferences named after the prefix, under the key STATUS.
 */
package com.talnotra.AlfarizkiDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/** Both players' playlist managers, driven by their own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra names use one prefix for both managers, unlike their actions and broadcasts.
     */
    static final String EXTRA = "com.talnotra.ExampleStudio.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is the manager class, then the names of its status call, its loading check and
        // its saving check; the expanding check is called isExpanding in both.
        return Arrays.asList(
                new Object[] {Audioplayer_1601915686_b3dad78ab9_PlaylistManager.class, "readStatus", "isLoading", "isSaving"},
                new Object[] {Audioplayer_1601915689_bd889cefe5_PlaylistManager.class, "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Service> manager;
    private final String[] statusCalls;
    private final String name;
    private final BroadcastLog log;

    public PlaylistManagerTest(Class<? extends Service> manager, String getStatus, String isLoading, String isSaving) {
        this.manager = manager;
        // Indexes used by status(int): 0 is the status, 1 loading, 2 expanding, 3 saving.
        this.statusCalls = new String[] {getStatus, isLoading, "isExpanding", isSaving};
        // A class named X_PlaylistManager gives the prefix
        // com.talnotra.ExampleStudio.X.PlaylistManager.
        name = "com.talnotra.ExampleStudio." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager");
        String broadcast = name + ".broadcast.";
        log = new BroadcastLog(app, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent intent(String action, String filename) {
        // The intent has both an action and an explicit component, with no data; the filename
        // extra may be null.
        return new Intent(name + ".action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent await(String broadcast, int count) {
        return log.await(name + ".broadcast." + broadcast, count);
    }

    private String awaitStatus(String broadcast, int count) {
        return await(broadcast, count).getStringExtra(EXTRA + "STATUS");
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private String stored() {
        // Mode 0 is private mode; the preferences are the manager's own.
        return app.getSharedPreferences(name, 0).getString("STATUS", null);
    }

    @Test
    public void loadGivesAFreshPlaylistAndReportsStaleMissingAndUnnamedFiles() throws Exception {
        Playlist saved = new Playlist("mix", "Mix");
        saved.files = new String[] {"http://h/1.mp3"};
        saved.maxItemCount = 4;
        // The playlist is written to the file and the current one is cleared, so whatever LOAD
        // reports must come from the file.
        new Playlist.PlaylistFile(saved).save(app, "list.json");
        setCurrent(null);

        // A 60000 ms maximum age means the file just written counts as fresh.
        app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        Intent loaded = await("PLAYLIST_LOADED", 1);
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", stored());
        assertArrayEquals(saved.files, current().files);
        assertEquals(4, current().maxItemCount);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age of the next load, which
        // must then report STALE.
        Thread.sleep(5);
        app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED", 1));
        app.startService(intent("LOAD", "missing.json"));
        // The count is 2 because the STALE report above is the first PLAYLIST_NOT_LOADED in the
        // log.
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED", 2));
        // An empty filename must end in ERROR_LOADING.
        app.startService(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR", 1));
    }

    @Test
    public void expandAddsTheAppsTracksAndSavesThem() {
        setCurrent(null);
        app.startService(intent("EXPAND", null));
        // Expanding with no current playlist must end in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR", 1));

        setCurrent(new Playlist("app", "App"));
        // The four resource arrays supply the tracks, and SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED for expanded.json follow the PLAYLIST_EXPANDED.
        app.startService(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("app", await("PLAYLIST_EXPANDED", 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] titles = app.getResources().getStringArray(R.array.audio_titles);
        assertArrayEquals(titles, current().titles);
        // AudioService's static playlist must receive the expanded titles as well.
        assertArrayEquals(titles, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist").titles);
        assertEquals("expanded.json", await("PLAYLIST_SAVED", 1).getStringExtra(EXTRA + "FILENAME"));

        // Loading the saved file into an empty slot proves the titles and files were written.
        setCurrent(null);
        app.startService(intent("LOAD", "expanded.json"));
        await("PLAYLIST_LOADED", 1);
        assertArrayEquals(titles, current().titles);
        assertArrayEquals(app.getResources().getStringArray(R.array.audio_files), current().files);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() {
        setCurrent(new Playlist("mine", "Mine"));
        app.startService(intent("SAVE", "saved.json"));
        assertEquals("saved.json", await("PLAYLIST_SAVED", 1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", stored());

        // Saving with no current playlist must end in ERROR_SAVING.
        setCurrent(null);
        app.startService(intent("SAVE", "saved.json"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR", 1));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // The service is built directly so the test holds its worker looper, read from the
        // instance's mServiceLooper field.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // With the worker paused, all three commands are delivered before the worker handles any
        // of them.
        shadowOf(worker).pause();
        setCurrent(new Playlist("p", "P"));
        controller.withIntent(intent("LOAD", "list.json")).startCommand(0, 1);
        controller.withIntent(intent("EXPAND", null)).startCommand(0, 2);
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 3);
        shadowOf(worker).unPause();

        // LOAD and EXPAND must each end in a cancellation ERROR, in that order.
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR", 1));
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR", 2));
        // Both loopers are drained so that nothing is still pending when the stored status and the
        // full broadcast list are checked.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored status is the last one written, the cancelled expand.
        assertEquals("CANCELLED_EXPANDING", stored());
        assertEquals(Arrays.asList("ERROR", "ERROR"), log.actions());
    }

    @Test
    public void theStatusCallsAnswerFromTheStoredStatus() {
        // With nothing stored, the status call answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status(0));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so the static calls below read the new value at once.
            app.getSharedPreferences(name, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, status(0));
            // EXPANDING counts as both loading and saving, so three of the four checks are true
            // for it.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, status(1));
            assertEquals(status == PlaylistStatus.EXPANDING, status(2));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, status(3));
        }
    }

    private Object status(int call) {
        // The parameter is declared as ContextWrapper, since the reflective lookup needs the
        // declared type.
        return ReflectionHelpers.callStaticMethod(manager, statusCalls[call], ClassParameter.from(ContextWrapper.class, app));
    }
}
