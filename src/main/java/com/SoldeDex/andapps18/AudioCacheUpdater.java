package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

// SET_DOWNLOADED: records a download (KEY, PATH) in a cache file that was not current when it
// finished (AUDIO_CACHE_FILENAME): in its registered map if there is one, else in the file read
// from storage, then saves the file. Broadcasts SAVED (with the request's extras, AUTOPLAY and
// AUTOPLAY_INTENT included) or ERROR with KEY. Started as a foreground service.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SoldeDex.andapps18.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                File file = getFileStreamPath(filename);
                cacheMap = file.exists() ? AudioCacheLoader.read(file)
                                         : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            cacheMap.setFlag(key, true);
            cacheMap.setPath(key, intent.getStringExtra("com.SoldeDex.andapps18.extra.PATH"));
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
        } catch (IOException exception) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
