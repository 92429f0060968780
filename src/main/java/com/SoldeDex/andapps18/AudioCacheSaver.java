/*
 * Persists one registered AudioCacheMap to internal storage on an intent service's worker thread.
 * onStartCommand enters the foreground before each request is queued; onHandleIntent looks up the
 * map, calls write and broadcasts the result. enterForeground and write are also used by
 * AudioCacheUpdater, and write's layout is exactly what AudioCacheLoader.read expects, so the two
 * have to change together.
 */
package com.SoldeDex.andapps18;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
// internal storage and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Runs a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel (created here too, in case AudioCacheService has not made it yet).
     */
    static void enterForeground(Service service) {
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id. Creating a channel that already exists again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    "audio_cache", service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // startForeground has to follow a startForegroundService start promptly or the system ends
        // the app, which is why callers run this first in onStartCommand.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    /**
     * Writes a temporary file and renames it over the old one, so a failed write keeps the old
     * file.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        Map<String, CacheItem> items;
        // Copying under the map's lock lets the slow write run without holding it, while other
        // threads can still call setStatus or setProgress. The copy keeps the access order, eldest
        // first, so read puts entries back in the same recency order.
        synchronized (cacheMap) {
            items = new LinkedHashMap<>(cacheMap.items);
        }
        // For a FILENAME of x the data first goes to x.tmp in the same directory.
        String temporary = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temporary, Context.MODE_PRIVATE)))) {
            // The count comes first because read counts down from it.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Stored by name, so renaming or removing a CacheStatus constant makes older files
                // fail to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes; the old file then stays as it was.
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
        // The stream is closed and flushed by the end of the try block before the rename replaces
        // the old file; a false result becomes an IOException, so the broadcast says ERROR and the
        // temporary file is left behind.
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename)))
            throw new IOException(filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before super queues the intent, so the foreground notice is up before any work
        // starts.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
        // Null when nothing is registered under that name; the file is then left untouched.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR by default covers both a missing map and a failed write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException exception) {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.SoldeDex.andapps18.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
