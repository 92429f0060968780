package com.SoldeDex.andapps18;

import android.content.Context;

// One entry of an AudioCacheMap: the cache/playback status of a URI, whether its file is complete
// on disk, the file's path and the saved playback position (-1 when none).
public class CacheItem {
    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
