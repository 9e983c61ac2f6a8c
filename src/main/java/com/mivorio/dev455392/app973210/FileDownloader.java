/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) that carries the
 * requesting intent's extras. onHandleIntent reads the request extras, and downloadFile resolves
 * the destination, holds a Wi-Fi lock and hands the transfer to ResumableDownloader with a
 * ProgressReporter as its listener. A CANCEL intent is acted on in onStartCommand, which runs on
 * the main thread, so it can set the volatile cancel flags while a download is still running. The
 * worker checks those flags after downloadFile returns. fromUri and timestamp record the running
 * download so that a cancel request can be matched against it.
 */
package com.mivorio.dev455392.app973210;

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

public class FileDownloader extends IntentService {

    /**
     * Listener for the current download, replaced on each download; onStartCommand and onDestroy
     * flag it as cancelled from outside the worker thread.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel request or by onDestroy, and read on the worker thread once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /** A cancel request already reported CANCELLED for the running download. */
    private volatile boolean cancelReported;
    /**
     * URI of the request being handled, set in onHandleIntent; onStartCommand compares cancel
     * requests against it.
     */
    private volatile String fromUri;
    /**
     * TIMESTAMP extra of the current request, or 0 when the extra is absent.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or when it already exists and overwrite is false.
     * Returns null when an argument is null or an IOException occurs, and the IOException is also
     * broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (!(fromUri != null && toPath != null)) {
            return null;
        }
        final File destFile;
        final File f = new File(toPath);
        // When the destination is a directory, the name comes from URLUtil.guessFileName given
        // only the URI, with no content disposition or MIME type.
        if (f.isDirectory()) {
            //Destination is a directory, so guess a file name to put inside it
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Unlike an IOException, this is thrown to the caller instead of being reported as
                // an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destFile = new File(f, filename);

        } else {
            destFile = f;
        }

        // The download is skipped, and because a non-null file comes back, onHandleIntent still
        // sends DOWNLOADED for the existing file.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release() frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    //acquire() may throw UnsupportedOperationException
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, destFile.getAbsolutePath(), originalIntent);

            // The reporter is created before the transfer starts, so a cancel arriving during the
            // transfer can flag it. It gets a copy of the request intent so the request extras go
            // out on every PROGRESS broadcast.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            ResumableDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (final IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);

            return null;
        } finally {
            // The lock is released only when held, which skips the case where acquire() threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return destFile;
    }

    /**
     * The request extras are copied first and FROM_URI is put after them, so the explicit value
     * replaces any copied one; the other send methods follow the same order.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage can be null, for example from an IOException without a message, and fromUri can
     * be null when the request lacked it.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent just before the transfer starts, with TO_PATH set to the resolved file path rather than
     * the requested path, which may be a directory.
     */
    private void sendDownloading(String fromUri, String filePath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app973210.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method and the reporter use this manager, so it must exist before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the worker is still inside downloadFile, onHandleIntent then reports CANCELLED
        // instead of DOWNLOADED, and the reporter stops sending PROGRESS.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand; only its start passes through the queue.
        if ("com.mivorio.dev455392.app973210.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand on the main thread can match cancel requests against
        // the running download.
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app973210.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app973210.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the request sets
        // the extra to false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app973210.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a cancel is reported even if the file finished, once: a cancel
            // request has reported it already.
            if (cancelled) {
                if (!cancelReported)
                    sendCancelled(fromUri, intent);
            } else if (file != null) {
                sendDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing, so the FROM_URI reported here may be
            // null.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev455392.app973210.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app973210.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev455392.app973210.extra.TIMESTAMP", 0);
                //Ignore cancel requests older than the current download
                final boolean timestampOk = timestamp == 0
                        || this.timestamp == 0
                        || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever is running and an empty one matches nothing;
                // any other value must equal the running URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    // Set first, so the running download never sees the cancel unreported.
                    cancelReported = true;
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The report uses the stored URI of the running download, not the URI from the
                    // request.
                    sendCancelled(this.fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same cancel flags
                    // again.
                    this.stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is passed on, so IntentService queues it; onHandleIntent
        // then returns at once for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Supplies the read buffer size, records the total size and broadcasts PROGRESS for each
     * progress call, returning the cancel flag to the downloader.
     */
    private final class ProgressReporter implements ResumableDownloader.ProgressListener {

        /**
         * Written from the service's other threads; once it is true, progress broadcasts stop.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is at least 2097152 bytes (2 MiB), or 5% of the total when that is
            // larger. For example, a 100,000,000-byte total gives 5,000,000 bytes, while
            // 10,000,000 bytes gives 2097152. Before setTotalBytes runs the total is 0, so the 2
            // MiB floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev455392.app973210.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev455392.app973210.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app973210.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES is whatever setTotalBytes last stored, or 0 if it has not been
                // called.
                intent.putExtra("com.mivorio.dev455392.app973210.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
