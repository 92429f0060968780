package com.SoldeDex.andapps18;

// Per-URI cache status and saved position, as the episode list shows them.
public interface AudioSource {
    CacheItem.CacheStatus getStatus(String key);

    int getProgress(String key);
}
