/*
 * An IntentService that downloads one URI to a file at a time on its worker thread and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts, each carrying the
 * request's extras. CANCEL intents are first seen in onStartCommand on the main thread, while a
 * download may be running. A cancel that matches the running download's URI and timestamp sets the
 * volatile flags that the worker and the ProgressListener read. Any other cancel with a URI is
 * stored in queuedCancels, and a later download of that URI is checked against it. Each CANCEL
 * then passes through the work queue, where it clears its own stored entry.
 */
package com.talnotra.AlfarizkiDev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate before any intent arrives, and shared with ProgressListener, which sends its
     * broadcasts through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each download and read on the main thread by onStartCommand
     * and onDestroy, which is why it is volatile.
     */
    volatile ProgressListener progressListener;
    /**
     * Set on the main thread and read by the worker only after downloadFile returns. Nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancel times of URIs that were not running when their cancel came, for queued downloads.
    private final ConcurrentHashMap<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if either path is null or the transfer throws IOException.
     * An existing file is returned untouched when overwrite is false. If no file name can be
     * guessed, the IllegalArgumentException reaches the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadFile = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, the file name comes from the URI: a URI ending in
            // /files/report.pdf becomes report.pdf inside that directory.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // When overwrite is false and the file exists, nothing is fetched, yet the caller
            // still reports DOWNLOADED for it.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);

                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoEx) {
                            uoEx.printStackTrace();
                        }
                    }

                    String targetPath = toFile.getAbsolutePath();

                    Intent progressIntent = new Intent();
                    progressIntent.setAction("com.talnotra.examplestudio." +
                            "FileDownloader.broadcast.DOWNLOADING");
                    progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // Caller extras are copied first, so FROM_URI and TO_PATH put afterwards
                        // override any same-named values the caller sent.
                        progressIntent.putExtras(originalIntent.getExtras());
                    }
                    progressIntent.putExtra("com.talnotra.examplestudio.extra.FROM_URI", fromUri);
                    progressIntent.putExtra("com.talnotra.examplestudio.extra.TO_PATH", targetPath);
                    broadcastManager.sendBroadcast(progressIntent);

                    // Assigned before the transfer starts, so a cancel arriving mid-transfer can
                    // reach it through progressListener.cancelled.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                    FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    downloadFile = toFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // An IOException leaves downloadFile null, so onHandleIntent sends ERROR and
                    // no DOWNLOADED.
                    broadcastError(fromUri, ex.getMessage(), originalIntent);
                } finally {
                    // Runs on success, on IOException and on any runtime exception from the
                    // transfer.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                downloadFile = toFile;
            }
        }
        return downloadFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talnotra.examplestudio.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talnotra.examplestudio.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talnotra.examplestudio.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talnotra.examplestudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.talnotra.examplestudio.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing timestamp reads as 0.
        String uri = intent.getStringExtra("com.talnotra.examplestudio.extra.FROM_URI");
        long time = intent.getLongExtra("com.talnotra.examplestudio.extra.TIMESTAMP", 0);
        // remove(uri, time) deletes the entry only while it still holds this cancel's timestamp.
        // If a cancel at 400 replaced one at 300, the 300 CANCEL leaves the 400 entry in place.
        if ("com.talnotra.examplestudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The downloads queued before this cancel have had their turn.
            if (uri != null) queuedCancels.remove(uri, time);
            return;
        }
        // For example, a stored cancel at 100 stops a queued download at 50, but lets one at 250
        // run.
        Long cancelTime = uri != null ? queuedCancels.get(uri) : null;
        // A queued download ends as cancelled by the same timestamp rule as a running one.
        if (cancelTime != null && cancels(cancelTime, time)) {
            broadcastCancelled(uri, intent);
            return;
        }
        // Kept in fields so onStartCommand can match CANCEL requests against this download.
        fromUri = uri;
        timestamp = time;
        String toPath = intent.getStringExtra("com.talnotra.examplestudio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.talnotra.examplestudio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.talnotra.examplestudio.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.talnotra.examplestudio.extra.OVERWRITE", true);

        // Without FROM_URI or TO_PATH no download starts, and ERROR is sent with the URI, which
        // may be null.
        if (fromUri != null && toPath != null) {
            File downloadFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a file returned after a cancel arrived is still
            // reported as CANCELLED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadFile != null) {
                String targetPath = downloadFile.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.talnotra.examplestudio.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.talnotra.examplestudio.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.talnotra.examplestudio.extra.TO_PATH", targetPath);

                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * A cancel older than the download is ignored. With a cancel at 100 and a download at 200 it is
     * ignored, while 300 against 200 cancels. A 0 on either side always matches.
     */
    private static boolean cancels(long cancelTime, long downloadTime) {
        return cancelTime == 0 || downloadTime == 0 || cancelTime >= downloadTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be inside downloadFile, which is why a
        // cancel is acted on here and not in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.talnotra.examplestudio.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.talnotra.examplestudio.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.talnotra.examplestudio.extra.TIMESTAMP", 0);

                    // Compared against the running download's timestamp. A cancel at 300 against a
                    // download at 200 matches; 100 against 200 does not.
                    boolean match = cancels(timestamp, this.timestamp);
                    // A CANCEL without a URI stops the current download whatever its timestamp. An
                    // empty URI neither cancels nor is stored.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        broadcastCancelled(this.fromUri, intent);

                        stopSelf();
                    } else if (fromUri.length() > 0) {
                        // Kept for a later queued download of this URI. A second cancel for the
                        // same URI replaces the stored time.
                        queuedCancels.put(fromUri, timestamp);
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still handed to super and queued for onHandleIntent,
        // which starts no download for a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Made once for each download. It sends PROGRESS broadcasts and reports a cancel back to the
     * transfer through the value reportProgress returns.
     */
    final class ProgressListener implements FileTransfer.TransferListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2097152 bytes: 104857600 total gives
            // 5242880, while 10485760 or an unknown 0 gives 2097152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, it stops sending PROGRESS and returns true on each call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.talnotra.examplestudio.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.talnotra.examplestudio.extra.FROM_URI", fromUri);
            intent.putExtra("com.talnotra.examplestudio.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.talnotra.examplestudio.extra.TOTAL_BYTES", totalBytes);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
