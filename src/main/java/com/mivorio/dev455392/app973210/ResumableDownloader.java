/*
 * Streams an HTTP response into a file, resuming from the file's current length when it already
 * holds bytes. The response code picks the path: 416 on a resume means the file is complete, 206
 * appends, and any other success restarts the file from zero. The listener gets the total size
 * first, then running byte counts after each full buffer, and it can stop the copy.
 */
package com.mivorio.dev455392.app973210;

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
 * Downloads a URL into a file over HTTP. A partial file is resumed with a Range request.
 */
public final class ResumableDownloader {

    /**
     * Told the total size first, then the bytes held after each filled buffer and at the end.
     */
    interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private ResumableDownloader() {
    }

    /**
     * Sends acceptHeader as Accept and throws when the response's type is one of
     * unacceptableMimeTypes or the server answers with an error. A stop asked for by the listener
     * returns normally and leaves the partial file to be resumed.
     */
    public static void download(String fromUri, File destFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // The existing file's length is the resume point; for example, a 1000-byte partial file
        // sends Range bytes=1000-.
        long offset = destFile.isFile() ? destFile.length() : 0;
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            final int code = connection.getResponseCode();
            if (code == 416 && offset > 0) {
                // nothing left past the partial file: it is complete
                return;
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String type = connection.getContentType();
            // The check uses the bare media type, so "Audio/MPEG; charset=x" is tested as
            // "audio/mpeg".
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // A 200 answer to a Range request carries the whole body, so the file is overwritten
            // rather than appended.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // the server sends the whole file
                offset = 0;
            }
            // getContentLengthLong needs API 24, so the header is read.
            final String header = connection.getHeaderField("Content-Length");
            final long length = header == null ? -1 : Long.parseLong(header.trim());
            // The total is the offset plus the remaining length: 1000 bytes held plus a
            // Content-Length of 500 gives 1500. Without the header, 0 is reported.
            listener.setTotalBytes(length >= 0 ? offset + length : 0);

            final byte[] buffer = new byte[listener.getBufferSize()];
            final InputStream in = connection.getInputStream();
            // Append mode is used only when resuming, so a fresh download truncates any old file.
            final OutputStream out = new FileOutputStream(destFile, offset > 0);
            try {
                long bytes = offset;
                int filled = 0;
                int n;
                // Reads repeat until the buffer is full, so bytes are written and progress is
                // reported once per buffer rather than once per read.
                while ((n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                    filled += n;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        if (listener.onProgress(bytes)) {
                            // filled is zero here, so no read bytes are left unwritten and the
                            // partial file can be resumed later.
                            return;
                        }
                    }
                }
                out.write(buffer, 0, filled);
                // Writes the last, partly filled buffer; the final count is reported even when
                // filled is zero.
                listener.onProgress(bytes + filled);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
