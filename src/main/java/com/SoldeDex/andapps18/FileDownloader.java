/*
 * Runs URL-to-file downloads as a started service on one background thread, so requests run one
 * after another in arrival order, and reports each stage as a local broadcast. onStartCommand
 * either queues a Download runnable in a shared copy-on-write list or, for the cancel action,
 * flags the matching entries. A finished worker removes itself from that list and posts stopIfDone
 * to the main thread, which stops the service once the list is empty. Cancellation is cooperative:
 * download() checks a volatile flag after each buffer read and deletes the partial file.
 */
package com.SoldeDex.andapps18;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and
// then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras, so
// AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the sender. The CANCEL action
// stops the queued and running requests for its FROM_URI.
public class FileDownloader extends Service {
    /**
     * Broadcast actions are this prefix plus the event name, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.SoldeDex.andapps18.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key read from a request or added to a broadcast.
     */
    private static final String EXTRA = "com.SoldeDex.andapps18.extra.";

    /**
     * A single thread keeps transfers sequential, and a request waiting in its queue can still be
     * cancelled before it starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write because the main thread iterates it in onStartCommand and onDestroy while the
     * worker removes entries; each loop walks a snapshot.
     */
    private final List<Download> downloads = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * stopSelf(int) stops the service only if this is still the most recent start id, so a command
     * that arrives later keeps it alive.
     */
    private int lastStartId;

    private class Download implements Runnable {
        final Intent request;
        /**
         * Volatile because the main thread sets it and the worker thread reads it.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A request flagged before it starts skips the network entirely; download() returns
            // false when it saw the flag mid-transfer.
            try {
                if (cancelled || !download(this))
                    broadcast(request, "CANCELLED");
            } catch (Exception exception) {
                // A failure after cancellation is reported as CANCELLED, not ERROR; String.valueOf
                // turns a null message into the text "null".
                if (cancelled)
                    broadcast(request, "CANCELLED");
                else
                    broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE",
                                         getString(R.string.download_failed, String.valueOf(exception.getMessage()))),
                              "ERROR");
            } finally {
                // The list shrinks on the worker thread, but stopIfDone is posted to the main
                // thread, where lastStartId is written.
                downloads.remove(this);
                mainHandler.post(FileDownloader.this::stopIfDone);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Flags every queued or running download with this FROM_URI, since several can match.
        if ("com.SoldeDex.andapps18.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            for (Download download : downloads) {
                if (download.request.getStringExtra(EXTRA + "FROM_URI").equals(fromUri))
                    download.cancelled = true;
            }
            // Without this check, a cancel that matched nothing would leave the service running
            // with an empty queue.
            stopIfDone();
        } else {
            Download download = new Download(intent);
            downloads.add(download);
            executor.execute(download);
        }
        // Not restarted after the process is killed, so requests queued at that time are not
        // redelivered.
        return START_NOT_STICKY;
    }

    private void stopIfDone() {
        if (downloads.isEmpty())
            stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads)
            download.cancelled = true;
        // shutdown() does not interrupt; tasks already queued still run, but they see the flag and
        // broadcast CANCELLED.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Returns false when cancelled, after removing the partial file.
     */
    private boolean download(Download download) throws IOException {
        Intent request = download.request;
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file without OVERWRITE is reported as DOWNLOADED at once, without any
        // network access.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return true;
        }
        broadcast(request, "DOWNLOADING");
        URLConnection connection = new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        // Milliseconds: 15 s to connect, 30 s of silence between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        // Only HTTP(S) connections are status-checked; any code other than 200, including 206,
        // fails the download.
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Compares the media type alone: "Text/HTML; charset=UTF-8" becomes "text/html". List
        // entries must therefore be lowercase and carry no parameters.
        if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            throw new IOException(type);
        // An unknown length (-1) becomes 0, which receivers get as TOTAL_BYTES.
        long total = Math.max(connection.getContentLengthLong(), 0);
        // Writes to a sibling "<target>.part" so that the target path only ever holds a complete
        // file.
        File part = new File(target.getPath() + ".part");
        part.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long lastReport = 0;
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (download.cancelled) {
                    // Closed before the delete so the file handle is released; the second close by
                    // try-with-resources does nothing.
                    out.close();
                    part.delete();
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports. After that, at most
                // one report per 250 ms, plus one when the byte count reaches a known total. With
                // total 0, that final report never fires.
                if (now - lastReport >= 250 || bytes == total) {
                    lastReport = now;
                    broadcast(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                      .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                }
            }
        } catch (IOException exception) {
            // Read or write errors delete the partial file and rethrow to run(), which broadcasts
            // ERROR or CANCELLED.
            part.delete();
            throw exception;
        }
        // Catches a cancel that landed after the last read.
        if (download.cancelled) {
            part.delete();
            return false;
        }
        // Clears an old target (the OVERWRITE case) first; a failed rename throws with the target
        // path, which run() reports as ERROR.
        target.delete();
        if (!part.renameTo(target))
            throw new IOException(target.getPath());
        broadcast(request, "DOWNLOADED");
        return true;
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // An intent with a category matches only filters that list it, so receivers must include
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so the sender gets back whatever it passed.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
