package com.miritix.phillcollins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Downloads files over HTTP, one at a time on its own thread.
 * A start with no action queues a download of FROM_URI to TO_PATH; the CANCEL action stops the
 * queued or running download of FROM_URI. Every broadcast carries the request's extras (so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the sender). */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.miritix.phillcollins.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.miritix.phillcollins.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.miritix.phillcollins.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.miritix.phillcollins.extra.TO_PATH";

    /** Least time between two PROGRESS broadcasts of a download, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    private ExecutorService executor;

    /** Downloads queued or running, by key (FROM_URI); guarded by this. */
    private final Map<String, Download> downloads = new HashMap<>();

    /** The latest start id, so the service stops only when no start came after the last download. */
    private int lastStartId;

    /** One requested download. Its state is guarded by the FileDownloader. */
    private class Download implements Runnable {
        final Intent request;
        Future<?> future;
        boolean started;
        boolean cancelled;
        HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Checking cancelled and setting started under one lock means a cancel either finds
            // the download still queued or finds it started, never both.
            synchronized (FileDownloader.this) {
                if (cancelled) {
                    return;
                }
                started = true;
            }

            broadcast("DOWNLOADING", request);

            try {
                if (download(this)) {
                    broadcast("DOWNLOADED", request);
                } else {
                    broadcast("CANCELLED", request);
                }
            } catch (IOException e) {
                if (isCancelled(this)) {
                    // Closing the connection to cancel makes the read fail.
                    broadcast("CANCELLED", request);
                } else {
                    Intent error = new Intent();
                    error.putExtras(request);
                    error.putExtra("com.miritix.phillcollins.extra.ERROR_MESSAGE", e.getMessage());
                    broadcast("ERROR", error);
                }
            } finally {
                finished(this);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        Download cancelledDownload = null;
        HttpURLConnection connection = null;

        synchronized (this) {
            // Recorded before any stop, so stopSelf(startId) stops nothing while a later start is
            // still being handled.
            lastStartId = startId;

            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = downloads.get(key);
                if (download != null) {
                    download.cancelled = true;
                    if (! download.started) {
                        // Still queued: take it off the queue and report it here.
                        download.future.cancel(false);
                        downloads.remove(key);
                        cancelledDownload = download;
                    } else {
                        // Running: closing its connection ends a read that is waiting.
                        connection = download.connection;
                    }
                }
            } else if (! downloads.containsKey(key)) {
                // A key that is already queued or running is not downloaded twice.
                Download download = new Download(intent);
                downloads.put(key, download);
                download.future = executor.submit(download);
            }
        }

        // Broadcasting and disconnecting happen outside the lock, so a slow disconnect doesn't
        // hold up the download thread's checks.
        if (cancelledDownload != null) {
            broadcast("CANCELLED", cancelledDownload.request);
        }
        if (connection != null) {
            connection.disconnect();
        }

        stopIfIdle();
        // A killed service is not restarted, and its queued downloads are lost.
        return START_NOT_STICKY;
    }

    /** Downloads the request's FROM_URI to its TO_PATH.
     * @return true when the file is stored, false when the download was cancelled */
    private boolean download(Download download) throws IOException {
        final Intent request = download.request;
        final File toFile = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Data goes to the .part file and is renamed only when complete, so TO_PATH never holds a
        // partial download.
        final File partFile = new File(toFile.getPath() + ".part");

        if (toFile.exists() && ! request.getBooleanExtra("com.miritix.phillcollins.extra.OVERWRITE", false)) {
            throw new IOException("File exists: " + toFile);
        }

        HttpURLConnection connection =
                (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
        // The connection is published only if no cancel came first; a later cancel finds it and
        // disconnects it.
        synchronized (this) {
            if (download.cancelled) {
                return false;
            }
            download.connection = connection;
        }

        try {
            final String accept = request.getStringExtra("com.miritix.phillcollins.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            // The MIME type is the content type without its parameters (such as "; charset=...").
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Locale.ROOT keeps case-folding independent of the device language. Example:
                // "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            }
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.miritix.phillcollins.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + mimeType);
            }

            // getContentLength() gives -1 when the length is unknown or exceeds an int, so
            // TOTAL_BYTES is 0 then.
            final long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long lastProgressTime = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(download)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;

                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progressIntent = new Intent();
                        progressIntent.putExtras(request);
                        progressIntent.putExtra("com.miritix.phillcollins.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.miritix.phillcollins.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progressIntent);
                    }
                }
            }

            // Catches a cancel during the last read, before the target is replaced.
            if (isCancelled(download)) {
                return false;
            }

            // The target only exists here with OVERWRITE; removing it first lets the rename take
            // its place.
            toFile.delete();
            if (! partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            return true;
        } catch (RuntimeException e) {
            // HttpURLConnection is not thread-safe: a cancel's disconnect can also fail the
            // request under way with a RuntimeException.
            if (isCancelled(download)) {
                return false;
            }
            throw e;
        } finally {
            connection.disconnect();
            // After a successful rename the .part file no longer exists, so this deletes only
            // leftovers.
            partFile.delete();
        }
    }

    private synchronized boolean isCancelled(Download download) {
        return download.cancelled;
    }

    /** Forgets a download that has ended, and stops the service when none is left. */
    private void finished(Download download) {
        synchronized (this) {
            final String key = download.request.getStringExtra(EXTRA_FROM_URI);
            // A newer download queued under the same key is left in place.
            if (downloads.get(key) == download) {
                downloads.remove(key);
            }
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        int startId;
        synchronized (this) {
            if (! downloads.isEmpty()) {
                return;
            }
            startId = lastStartId;
        }
        // stopSelf(startId) does nothing if a later start was delivered, so a request that arrived
        // meanwhile keeps the service running.
        stopSelf(startId);
    }

    /** Sends a local broadcast of the given kind with the extras of the given intent. */
    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, since every category of an intent
        // must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Running downloads end as cancelled.
        synchronized (this) {
            // Queued downloads are marked too; their run() returns without any broadcast.
            for (Download download : downloads.values()) {
                download.cancelled = true;
                if (download.connection != null) {
                    download.connection.disconnect();
                }
            }
        }
        // Queued tasks may still run, but each sees cancelled and returns; shutdown() doesn't wait
        // for them.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
