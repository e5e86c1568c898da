/*
 * Holds a playlist as per-track string arrays plus list limits, with two helpers that move it
 * between forms. PlaylistFile turns a playlist into JSON, writes it with a save time to an
 * app-private file and reads it back, recording its progress in a state that a cancel set on
 * another thread is not overwritten by. PlaylistBuilder appends tracks through a locked state
 * machine, so that an add, a build and a cancel exclude one another.
 */
package com.talnotra.AlfarizkiDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/** A player's tracks, four arrays of the same length, and the limits its lists keep to. */
public class Playlist {
    public final String playlistId;
    public final String title;
    /**
     * Nothing here checks that the four track arrays have equal lengths; PlaylistFile and
     * PlaylistBuilder carry each one as given.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    public int listMaxLength;
    public int minItemCount;
    public int maxItemCount;
    public int maxNumberOfListsAfterShuffle;

    public Playlist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Saves a playlist to an app file, with the time it was saved, and loads it back. */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a state set on another thread, such as CANCELLED, is seen by a load or
         * save that is running.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * The playlist as JSON; it stays null after the no-argument constructor until a load reads
         * a file that is not empty.
         */
        private JSONObject content;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                // These key names must match the ones toPlaylist reads back; each array becomes a
                // JSON array that keeps its element order.
                content = new JSONObject()
                        .put("playlistId", playlist.playlistId)
                        .put("title", playlist.title)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                        .put("listMaxLength", playlist.listMaxLength)
                        .put("minItemCount", playlist.minItemCount)
                        .put("maxItemCount", playlist.maxItemCount)
                        .put("maxNumberOfListsAfterShuffle", playlist.maxNumberOfListsAfterShuffle);
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isActive() {
            return isLoading() || isSaving();
        }

        /** Not finished yet: pending, loading or saving. */
        public boolean isBusy() {
            return isPending() || isActive();
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** True when nothing was loaded, as from an empty file. */
        public boolean isEmpty() {
            return content == null;
        }

        /** A cancel that comes while this runs is kept. */
        private void finish(PlaylistFileState from, PlaylistFileState to) {
            synchronized (this) {
                if (state == from) state = to;
            }
        }

        /**
         * Returns the exception so a catch block can write throw failed(...); the move to FAILED
         * follows finish's rule, so a cancel already in place is kept.
         */
        private IOException failed(PlaylistFileState from, IOException ex) {
            finish(from, PlaylistFileState.FAILED);
            return ex;
        }

        public void load(Context context, String filename) throws IOException {
            // Replaces any earlier state here, CANCELLED included.
            state = PlaylistFileState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop also ends on a cancel, which is checked after each 8 KiB read.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                // On a cancel the method returns with state left at CANCELLED and with content and
                // lastModified unchanged.
                if (isCancelled()) return;
                String text = new String(bytes.toByteArray(), UTF_8).trim();
                // An empty or whitespace-only file parses nothing: content keeps its current
                // value, and the state still becomes LOADED.
                if (!text.isEmpty()) {
                    JSONObject file = new JSONObject(text);
                    // The file must hold both keys; a missing one throws JSONException, which is
                    // rethrown as an IOException with the state set to FAILED.
                    lastModified = file.getLong("lastModified");
                    content = file.getJSONObject("playlist");
                }
                finish(PlaylistFileState.LOADING, PlaylistFileState.LOADED);
            } catch (JSONException ex) {
                throw failed(PlaylistFileState.LOADING, new IOException(ex));
            } catch (IOException ex) {
                throw failed(PlaylistFileState.LOADING, ex);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is taken before anything is written and stays in lastModified even
                // if the write then fails.
                lastModified = System.currentTimeMillis();
                // The file's layout is {"lastModified": millis, "playlist": {...}}, which is the
                // layout load expects.
                JSONObject file = new JSONObject().put("lastModified", lastModified).put("playlist", content);
                out.write(file.toString().getBytes(UTF_8));
                finish(PlaylistFileState.SAVING, PlaylistFileState.SAVED);
            } catch (JSONException ex) {
                throw failed(PlaylistFileState.SAVING, new IOException(ex));
            } catch (IOException ex) {
                throw failed(PlaylistFileState.SAVING, ex);
            }
        }

        /** The loaded playlist, or null when nothing was loaded. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (content == null) return null;
            try {
                // A missing or mistyped key throws JSONException, which comes out as an
                // IOException.
                Playlist playlist = new Playlist(content.getString("playlistId"), content.getString("title"));
                playlist.files = strings(content.getJSONArray("files"));
                playlist.titles = strings(content.getJSONArray("titles"));
                playlist.descriptions = strings(content.getJSONArray("descriptions"));
                playlist.trackTypes = strings(content.getJSONArray("trackTypes"));
                playlist.listMaxLength = content.getInt("listMaxLength");
                playlist.minItemCount = content.getInt("minItemCount");
                playlist.maxItemCount = content.getInt("maxItemCount");
                playlist.maxNumberOfListsAfterShuffle = content.getInt("maxNumberOfListsAfterShuffle");
                return playlist;
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            // Copies the elements in order; an empty JSON array gives an empty array.
            for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
            return strings;
        }
    }

    /** Builds a playlist from the tracks it has and the tracks added to them. */
    public static class PlaylistBuilder {
        /**
         * PENDING allows adds and a build, RUNNING marks an add in progress, DONE follows a build
         * and CANCELLED follows cancel; every change except cancel goes through move.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String playlistId;
        private final String title;
        private volatile State state = State.PENDING;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        public int listMaxLength;
        public int minItemCount;
        public int maxItemCount;
        public int maxNumberOfListsAfterShuffle;

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // Sets the state without the lock and overrides any state; an add in progress then
            // cannot return to PENDING, and build returns null.
            state = State.CANCELLED;
        }

        /**
         * Locked check-and-set: the change is made only from the expected state, and the return
         * value tells the caller whether it was made.
         */
        private synchronized boolean move(State from, State to) {
            if (state != from) return false;
            state = to;
            return true;
        }

        /** Adds the tracks of four arrays of the same length after the builder's own. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // When the builder is not PENDING (another add is running, it was built, or it was
            // cancelled), the tracks are dropped and the builder is returned unchanged.
            if (move(State.PENDING, State.RUNNING)) {
                // Each array is lengthened on its own; for example, 2 existing tracks plus 3 added
                // give arrays of 5, with the new tracks at indexes 2 to 4.
                this.files = concat(this.files, files);
                this.titles = concat(this.titles, titles);
                this.descriptions = concat(this.descriptions, descriptions);
                this.trackTypes = concat(this.trackTypes, trackTypes);
                // This fails after a cancel made during the add, so CANCELLED stays.
                move(State.RUNNING, State.PENDING);
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // Also returns null on a second build or while an add is running, because those states
            // are not PENDING either.
            if (!move(State.PENDING, State.DONE)) return null;
            Playlist playlist = new Playlist(playlistId, title);
            // The playlist takes these array references directly, without copying them.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.listMaxLength = listMaxLength;
            playlist.minItemCount = minItemCount;
            playlist.maxItemCount = maxItemCount;
            playlist.maxNumberOfListsAfterShuffle = maxNumberOfListsAfterShuffle;
            return playlist;
        }

        private static String[] concat(String[] first, String[] second) {
            // copyOf sizes the result to both lengths and fills the tail with nulls, which
            // arraycopy then overwrites; first [a, b] and second [c] give [a, b, c].
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }
}
