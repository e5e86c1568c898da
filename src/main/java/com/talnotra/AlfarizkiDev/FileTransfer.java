/*
 * Streams one HTTP response body into a local file and reports byte counts to a listener that can
 * stop the copy. download first rejects non-2xx codes and listed MIME types with an IOException,
 * then gives the listener the expected length and copies in 8 KiB reads. The outer finally
 * disconnects and deletes toFile unless the copy reached the end without a stop request.
 */
package com.talnotra.AlfarizkiDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an HTTP response body into a file, reporting progress to a TransferListener once per
 * chunk. A partial file is removed when the transfer fails or is cancelled.
 */
public final class FileTransfer {

    public interface TransferListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true when the transfer is to stop. */
        boolean reportProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any code outside 200 to 299, such as 304 or 404, fails here; the finally then still
            // deletes whatever file already sits at toFile.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is folded, so "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length, which getContentLength gives as -1, reaches the listener as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Reports only once at least chunkSize new bytes have built up; with chunkSize
                    // 65536 and full 8192-byte reads, every eighth read reports, and a chunkSize
                    // of 0 or less reports on each read.
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        if (listener.reportProgress(progressBytes)) {
                            // A stop request returns normally without an exception, but complete
                            // stays false, so the partial file is deleted.
                            return;
                        }
                    }
                }
                // Sends a final report for the bytes past the last chunk boundary; a stop request
                // here also leaves the file deleted.
                if (progressBytes > reportedBytes && listener.reportProgress(progressBytes)) {
                    return;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
