package com.SoldeDex.andapps18;

import android.os.Environment;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries of one cache file, keyed by audio URI. It holds at most maxSize entries; the
// least recently used one beyond that is dropped and its downloaded file deleted, with the result
// reported to deleteListener. Every status change is reported to statusListener. Synchronized,
// since the saver reads it on a worker thread.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    // Filled by AudioCacheLoader before the map is shared; read by AudioCacheSaver under the
    // map's lock.
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize)
                    return false;
                final String key = eldest.getKey();
                final String path = eldest.getValue().fileName;
                if (eldest.getValue().downloaded && path.length() > 0 && new File(path).exists()) {
                    new FileDeleter(success -> {
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null)
                            listener.onDelete(key, path, success);
                    }).execute(path);
                }
                return true;
            }
        };
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheStatus status) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path != null ? path : "";
    }

    /**
     * The entry's own path if it has one (so a new download replaces the old file), else a path in
     * getDirectory() named after the URI's last segment, made unique against the files there and
     * the paths of the other entries ("ep.mp3", "ep-1.mp3", ...).
     */
    public synchronized String createPath(String key) {
        if (getPath(key).length() > 0)
            return getPath(key);
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; new File(path).exists() || getKey(path).length() > 0; i++)
            path = new File(getDirectory(), base + "-" + i + extension).getPath();
        return path;
    }

    /**
     * The app's audio folder on external storage (what getExternalFilesDir(DIRECTORY_PODCASTS)
     * gives).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.SoldeDex.andapps18/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * The URI whose entry has this path, or "" when none has.
     */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(path))
                return entry.getKey();
        }
        return "";
    }

    /**
     * Takes the other map's entries, which are the newer ones: a new key or a downloaded entry is
     * copied whole; otherwise the other's status and position replace these, keeping this map's
     * download.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || theirs.downloaded) {
                    items.put(entry.getKey(), theirs);
                } else if (theirs.status != CacheStatus.NONE) {
                    mine.status = theirs.status;
                    mine.progress = theirs.progress;
                }
            }
        }
    }
}
