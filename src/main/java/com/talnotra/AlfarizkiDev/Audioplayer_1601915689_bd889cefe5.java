/*
 * Lists the playlist's tracks, plays them through AudioLookup and AudioService, and shows track
 * metadata in managed dialogs. onCreate binds AudioCacheService, registers for playlist broadcasts
 * and asks the playlist manager to load the saved playlist. With none saved, playlistReceiver has
 * a new playlist expanded and saved. Metadata is read on a HandlerThread and handed back to the
 * main thread, where a timeout and a cancelled flag let at most one outcome of each request show.
 * The nested listener classes write the info fields and errorMessage, then call back into the
 * activity.
 */
package com.talnotra.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The audio player screen: lists the playlist's tracks by title, plays a tapped track and shows the
 * info of a long-pressed one. Dialog 2 is the track info, dialog 3 shows while it is read.
 */
public class Audioplayer_1601915689_bd889cefe5 extends Activity {
    static final String PLAYLIST_FILENAME = "Audioplayer_1601915689_bd889cefe5.playlist";
    /**
     * After 10000 ms without a result, the info dialog opens showing only the title and path.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * Prefix of the playlist manager's extra keys; the receiver appends each field name to it.
     */
    private static final String EXTRA = "com.talnotra.ExampleStudio.PlaylistManager.extra.";

    /**
     * LookupResultListener.onMessage writes this and handleAudioResult reads it once the lookup
     * ends; play clears it first.
     */
    String errorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoDetails = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * True while dialog 2 is up: set when it is shown and cleared by its dismiss listener.
     */
    boolean infoDialogShown;

    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Results, timeouts and failures all run through this main-thread handler, so the info fields
     * and dialogs are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandlerThread trackInfoThread;
    private Handler trackInfoHandler;
    /**
     * The request in flight, or null; cancelTrackInfoRequest clears it.
     */
    private TrackInfoRequest trackInfoRequest;
    private AlertDialog trackInfoDialog;
    private View trackInfoView;
    /**
     * Null until the binding connects and after it drops; a lookup started then reports
     * CODE_UNAVAILABLE.
     */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Shows a loaded or expanded playlist; with none saved, expands a new one from the app's tracks. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1601915689_bd889cefe5_PlaylistManager.getActionPrefix();
            if (intent.getAction().equals(prefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                Audioplayer_1601915689_bd889cefe5_PlaylistManager.setCurrentPlaylist(
                        new Playlist("Audioplayer_1601915689_bd889cefe5", getString(R.string.app_name)));
                // The new playlist is made current before it is expanded, and the expand request
                // asks for it to be saved under PLAYLIST_FILENAME, so the next start can load it.
                startService(new Intent(prefix + "action.EXPAND", null, context, Audioplayer_1601915689_bd889cefe5_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME));
                // The list is not rebuilt yet; the PLAYLIST_EXPANDED broadcast that follows fills
                // it.
                return;
            }
            Playlist playlist = Audioplayer_1601915689_bd889cefe5_PlaylistManager.getCurrentPlaylist();
            items.clear();
            // Titles are read at the same index as files, so the playlist needs a title for each
            // file.
            for (int i = 0; i < playlist.files.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        DetachingRecyclerView list = findViewById(R.id.audio_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        // Metadata is read on its own thread so that a slow file does not block the UI.
        trackInfoThread = new HandlerThread("TrackInfo");
        trackInfoThread.start();
        trackInfoHandler = new Handler(trackInfoThread.getLooper());
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        String prefix = Audioplayer_1601915689_bd889cefe5_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's broadcast cannot arrive
        // ahead of it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1601915689_bd889cefe5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The request is cancelled first, so a result or timeout still queued for the main thread
        // does nothing.
        cancelTrackInfoRequest();
        trackInfoThread.quit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void play(AudioItem item) {
        errorMessage = null;
        // A fresh listener for each tap ties the result to the tapped item.
        new AudioLookup(this, cache, item, new LookupResultListener(this, item)).start();
    }

    /** Hands found audio to AudioService; without it, shows the message the lookup left. */
    void handleAudioResult(AudioItem item, AudioResult audioResult) {
        // A null result with no message, as after a CANCELLED status, shows nothing.
        if (audioResult != null) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, audioResult.path));
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Any earlier request is dropped, so its result cannot replace the new one's.
        cancelTrackInfoRequest();
        showDialog(3);
        trackInfoRequest = new TrackInfoRequest(item);
        trackInfoHandler.post(trackInfoRequest);
        // Whichever comes first, the delivered read or the timeout, stops the other: deliver
        // removes the timeout, and the timeout cancels the request.
        handler.postDelayed(trackInfoRequest.timeout, TRACK_INFO_TIMEOUT_MILLIS);
    }

    /** Drops the pending read, the pending timeout and any result still to come. */
    void cancelTrackInfoRequest() {
        if (trackInfoRequest != null) {
            // removeCallbacks only reaches a read that has not started; the flag also keeps one
            // that is already running from delivering.
            trackInfoRequest.cancelled = true;
            trackInfoHandler.removeCallbacks(trackInfoRequest);
            handler.removeCallbacks(trackInfoRequest.timeout);
            trackInfoRequest = null;
        }
    }

    /** Puts the info fields into the views of dialog 2. */
    void updateTrackInfo() {
        // Null until dialog 2 is first created; onCreateDialog calls this itself after inflating
        // the view.
        if (trackInfoView == null) return;
        ((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
        ((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
        ((TextView) trackInfoView.findViewById(R.id.info_details)).setText(infoDetails);
        ((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
        ((TextView) trackInfoView.findViewById(R.id.info_path)).setText(infoPath);
    }

    /** Puts the info title into dialog 2. */
    void refreshTrackInfoDialog() {
        // A managed dialog is created once and reused by later showDialog calls, so its title has
        // to be set again here.
        if (trackInfoDialog != null) trackInfoDialog.setTitle(infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // This runs only the first time dialog 2 is shown; later shows reuse this dialog and
            // view, which updateTrackInfo and refreshTrackInfoDialog refresh.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(infoTitle).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
            trackInfoDialog.setOnDismissListener(dialog -> infoDialogShown = false);
            updateTrackInfo();
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            // Cancelling the progress dialog, for example with Back, drops the read and its
            // timeout.
            progress.setOnCancelListener(dialog -> cancelTrackInfoRequest());
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Reads a track's metadata on the track info thread and hands it to the main thread. */
    private final class TrackInfoRequest implements Runnable {
        final AudioItem item;
        final Runnable timeout;
        volatile boolean cancelled;

        TrackInfoRequest(AudioItem item) {
            this.item = item;
            timeout = new TrackInfoTimeout(Audioplayer_1601915689_bd889cefe5.this, item);
        }

        @Override
        public void run() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.path, new HashMap<String, String>());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The duration comes in milliseconds: 185000 gives 185 seconds, formatted below as
                // "3:05"; with no duration the details are empty.
                long seconds = duration != null ? Long.parseLong(duration) / 1000 : 0;
                DialogResult result = new DialogResult(text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        duration != null ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60) : "");
                TrackInfoCallback callback = new TrackInfoResult(Audioplayer_1601915689_bd889cefe5.this, item);
                deliver(() -> callback.onTrackInfo(result));
            } catch (RuntimeException ex) {
                deliver(new TrackInfoFailure(Audioplayer_1601915689_bd889cefe5.this));
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing left to free
                }
            }
        }

        private String text(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        private void deliver(Runnable runnable) {
            // The cancelled check runs on the main thread when the post is handled, so a request
            // cancelled after its read ended still shows nothing; removing the timeout keeps it
            // from firing after the result.
            handler.post(() -> {
                if (!cancelled) {
                    handler.removeCallbacks(timeout);
                    runnable.run();
                }
            });
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // Listeners are set on every bind, so a recycled holder acts on the item it now shows.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_title);
        }
    }

    /**
     * Passes lookup results for item on to the activity.
     */
    private static final class LookupResultListener implements AudioLookup.AudioListener {
        final Audioplayer_1601915689_bd889cefe5 activity;
        final AudioItem item;

        LookupResultListener(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final AudioResult audioResult) {
            // AudioLookup calls this once, when it finishes, after any onMessage that set
            // errorMessage.
            activity.handleAudioResult(item, audioResult);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            // Only messages with CODE_DOWNLOAD_FAILED or CODE_UNAVAILABLE are kept in errorMessage.
            // All other codes are ignored.
            if (code == AudioLookup.CODE_DOWNLOAD_FAILED || code == AudioLookup.CODE_UNAVAILABLE) {
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Closes dialog 3, fills the track-info fields for item and shows dialog 2.
     */
    private static final class TrackInfoResult implements TrackInfoCallback {
        final Audioplayer_1601915689_bd889cefe5 activity;
        final AudioItem item;

        TrackInfoResult(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final DialogResult dialogResult) {
            // Removing dialog 3 rather than just dismissing it makes the next showDialog(3) build
            // a new progress dialog.
            activity.removeDialog(3);
            // Marks the finished request cancelled and forgets it; deliver has already removed its
            // timeout.
            activity.cancelTrackInfoRequest();
            activity.infoTitle = item.title;
            // A null result leaves artist, album and details as empty strings instead of null.
            if (dialogResult != null) {
                activity.infoArtist = dialogResult.artist;
                activity.infoAlbum = dialogResult.album;
                activity.infoDetails = dialogResult.details;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoDetails = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            // If dialog 2 already exists, this fills its views; otherwise onCreateDialog fills
            // them when showDialog(2) creates it.
            activity.updateTrackInfo();
            activity.infoDialogShown = true;
            activity.refreshTrackInfoDialog();
            activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the title and path set, and clears every other field.
     */
    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1601915689_bd889cefe5 activity;
        final AudioItem item;

        TrackInfoTimeout(final Audioplayer_1601915689_bd889cefe5 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Marks the request cancelled, so a read that finishes later is dropped in deliver
            // instead of replacing this dialog.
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

    /**
     * Closes dialog 3 and shows a toast saying track info could not be fetched.
     */
    private static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1601915689_bd889cefe5 activity;

        TrackInfoFailure(final Audioplayer_1601915689_bd889cefe5 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // deliver has already removed the timeout, so this toast is the request's only
            // outcome; trackInfoRequest stays set until the next request or onDestroy cancels it.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
