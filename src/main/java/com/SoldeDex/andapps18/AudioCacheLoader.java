/*
 * Loads one saved audio cache file on the service's worker thread and publishes the outcome.
 * onHandleIntent resolves FILENAME, read fills a fresh map, AudioCacheService takes it under that
 * name, and the broadcast action's suffix says which outcome happened. read is shared with
 * AudioCacheUpdater and must match AudioCacheSaver.write field for field.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Reads a cache file from internal storage into a new AudioCacheMap, registers it with
// AudioCacheService.putCacheMap and then broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Each
// broadcast echoes FILENAME and MERGE_AND_DELETE.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The format AudioCacheSaver.write writes: the entry count, then per entry the key, status
     * name, downloaded flag, path and position.
     */
    static AudioCacheMap read(File file) throws IOException {
        // Entries go straight into items, so no status listener fires while loading.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less gives an empty map; a file cut short makes readInt or
            // readUTF throw EOFException, an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a status name no CacheStatus
                // constant has.
                item.status = CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // items is access-ordered and capped, so more entries than the default size drop
                // the eldest ones as they are put.
                cacheMap.items.put(key, item);
            }
        } catch (IllegalArgumentException exception) {
            // Wrapped so a bad status name ends as ERROR, like any other read failure.
            throw new IOException(exception);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
        String result;
        // Resolved in the app's internal files directory, where AudioCacheSaver.write puts the
        // file.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(file));
                result = "LOADED";
            } catch (IOException exception) {
                result = "ERROR";
            }
        }
        // The result names the action, e.g. the suffix LOADED on a good read.
        Intent broadcast = new Intent("com.SoldeDex.andapps18.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
        // Echoed unchanged, false when the request had none.
        broadcast.putExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE",
                           intent.getBooleanExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
