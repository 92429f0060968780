package com.SoldeDex.andapps18;

// Told of every status change in an AudioCacheMap.
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
