/*
 * Runs an Android service that keeps one current audio cache map (URI keys to downloaded files)
 * tied to a named cache file, and drives downloads into it through FileDownloader. Saving, loading
 * and out-of-file updates run in the separate AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, which report back over LocalBroadcastManager to the four inner
 * receivers registered in onCreate. Those receivers update the map, the set of tracked downloads
 * and the active-download counter that keeps a foreground notification alive, then rebroadcast
 * results under AudioCache actions. Maps are shared by file name through a static registry, and a
 * save is due only when lastChangeTime is newer than lastSaveTime. Clients either bind and call
 * the public methods or send action intents handled in onStartCommand.
 */
package com.SoldeDex.andapps18;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio cache maps per cache file and downloads audio into the current one.
public class AudioCacheService extends Service implements AudioSource {
    /**
     * Registry of maps by cache file name, shared across instances; created lazily by putCacheMap,
     * so it stays null until the first registration and getCacheMap must tolerate that.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the current map belongs to; empty means no name yet, and then
     * startSaving and loadFile both ignore it. download stamps it on each request so the receivers
     * can tell current downloads from others.
     */
    private String currentFileName = "";
    /**
     * File whose save is in flight; startSaving skips a second request for the same name, and the
     * saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * File whose load is in flight; loadFile uses it to skip duplicate loads, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when they match it.
     */
    private String loadingFile;
    /**
     * Name to load once the current save finishes; the saver receiver loads it and clears it, and
     * loadFile clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Number of downloads holding the foreground notification; each download() adds one and each
     * counted finish, cancel or error removes one, clamped at zero, and reaching zero saves and
     * drops the notification.
     */
    private int activeDownloads;
    /**
     * Dirty check: status changes and merges set lastChangeTime, a completed save sets
     * lastSaveTime, and a save is pending while the first is larger; both start at 0, so a fresh
     * instance has nothing pending.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save started; copied into lastSaveTime on success so that changes made
     * while the saver ran still count as unsaved.
     */
    private long savingStartTime;
    /**
     * URIs this service knows to be downloading; created on first use and set back to null when it
     * empties, so isTracked can short-circuit on null.
     */
    private Set<String> downloadingSet;

    /**
     * Given to every map this service creates or adopts, so file deletions done by a map are
     * reported as DELETED or as an ERROR with a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = (String key, String path, boolean success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already assigned here;
     * declaring it below this line would pass null to the map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional extra listener; internalStatusListener forwards to it only when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Attached to the current map as its status listener: every status change marks the cache
     * dirty, broadcasts STATUS_CHANGE with the status name and key, then calls statusListener.
     */
    private StatusListener internalStatusListener = (String key, CacheStatus status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.STATUS", status.name());
        intent.putExtra("com.SoldeDex.andapps18.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    /**
     * Capacity argument passed to every AudioCacheMap built by this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download; startForeground with the same notification id
     * replaces the shown notification instead of adding one, so a single notification covers all
     * downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the dirty check runs directly; otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED is sent, so onStartCommand applies the same check. A service started just
     * for that has no name and no pending change, so nothing is saved.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null)
            service.saveIfChanged();
        else {
            Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.SAVE_CACHE",
                                       null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.SoldeDex.andapps18.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored; a null map unregisters the name instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (cacheMap != null)
                    sCacheMaps.put(filename, cacheMap);
                else
                    sCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records in private preferences that a cache file was missing or already merged, under
     * "notfound_" plus its name; mergeAndDelete reads this flag so the same file is never merged
     * twice. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts saver
     * @param filename name for save file
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A request for the file already being saved is dropped, while a different name
            // replaces savingFile, so the earlier save's result no longer matches and is ignored.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so the saver can
                // look it up by the FILENAME extra alone.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
                savingFile = filename;
                // Example: a change at 100 ms, a save started at 150 and another change at 170;
                // when SAVED arrives, lastSaveTime becomes 150, which is below 170, so the cache
                // stays dirty.
                savingStartTime = System.currentTimeMillis();
                // Started as a foreground service so it may run while the app is in the background
                // on newer Android versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When the name has no registered map, a fresh map, or with a merge the current one, is made
     * current at once and the file is loaded in the background. When it does have one, this
     * service's listeners are attached to it
     * and, if asked, the previous map is merged into it.
     */
    private void setCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) { // May happen by setting filename like empty string or null
            // Without merging, a fresh empty map replaces the old one; with merging, the current
            // map and its entries carry over under the new name.
            if (!mergeCache || this.cacheMap == null)
                this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = internalStatusListener;
            // For a null or empty name both this registration and the load below are skipped, so
            // the map becomes current without being registered.
            putCacheMap(filename, this.cacheMap);
            // When the loader reports LOADED for this still-current name, its receiver calls back
            // here with merging on and finds the registered map.
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            if (mergeCache && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * none.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && sCacheMaps != null)
            cacheMap = sCacheMaps.get(filename);
        return cacheMap;
    }

    private void saveIfChanged() {
        // Saves the current map under currentFileName only when a change is newer than the last
        // save; an empty current name makes startSaving drop the request.
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromURI);
        intent.putExtra("com.SoldeDex.andapps18.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only while a status change or merge happened after the start of the last save that
     * completed.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused: PROGRESS updates change its text and progress in place, and
     * download() clears the text before each new foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this service, which lets bound
        // clients call the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the low-importance channel keeps
        // progress updates silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY placeholder so that statusListener is never assigned on that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is created only once per instance and is unregistered in onDestroy; all
        // filters require CATEGORY_DEFAULT, which every broadcast in this class adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty so the equals checks against savingFile compare against a known
                // value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result can reach this instance once teardown
        // has begun.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared above, so this save is not mistaken for a duplicate; its result
        // is never received because the saver receiver is already gone.
        saveIfChanged();
        // Detaches the listeners so a map left in the static registry no longer calls back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart this service after killing it, so the
        // intent is not null here.
        String action = intent.getAction();
        // START and SET_ITEM only cause the service to be created, which runs onCreate.
        if (action.equals("com.SoldeDex.andapps18.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.SoldeDex.andapps18.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.SoldeDex.andapps18.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED, as sent by saveCache, skips the save when nothing changed since the
            // last one.
            if (!onlyIfChanged || hasPendingChanges())
                saveFile(filename);
        } else if (action.equals("com.SoldeDex.andapps18.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.SoldeDex.andapps18.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent is fired when the download completes and AUTOPLAY is set.
            download(intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI"),
                     intent.getBooleanExtra("com.SoldeDex.andapps18.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false),
                     (PendingIntent)intent.getParcelableExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.SoldeDex.andapps18.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI"));
        }
        // Intents are not redelivered after the process is killed, so pending requests must be
        // sent again by callers.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles FileDownloader results for the current cache file, and for other files whose URI
     * also appears in the current map; the status set here goes through internalStatusListener, so
     * every handled event also marks the cache dirty.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file name stamped on the request by download() or
            // cancelDownload() with the current one; a download started before setItem switched
            // files therefore counts as not current.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An event from another cache file is still applied when the same URI is a key
                    // in the current map.
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps18.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Tracking here also covers downloads this instance did not start, so
                        // their later results can pass the isTracked checks.
                        trackDownloading(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.SoldeDex.andapps18.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps18.extra.TO_PATH");
                        // Sets the map's flag for this URI to true, the same call deleteCachedFile
                        // uses with false.
                        cacheMap.setFlag(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent comes back inside the downloader's broadcast;
                        // a cancelled one is silently skipped.
                        if (intent.getBooleanExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // Ignored
                                }
                            }
                        }
                        // Must be checked before the URI is removed from downloadingSet below, or
                        // isTracked would always be false and the counter would never drop for
                        // non-current downloads.
                        boolean decrementActiveDownloads = isCurrent || isTracked(fromURI);
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromURI);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (decrementActiveDownloads) {
                            --activeDownloads;
                            // Clamped at zero in case more results arrive than downloads counted;
                            // the last one saves the map and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also holds the URI, so a download stamped
                    // with another file name is always recorded in that file too.
                    if (!isCurrent) { // Downloads for another cache file are recorded through AudioCacheUpdater
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps18.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.SoldeDex.andapps18.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                              null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can trigger
                                // autoplay.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.SoldeDex.andapps18.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.SoldeDex.andapps18.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.SoldeDex.andapps18.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Only updates the shared notification; no map status or progress value is changed
            // here.
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.SoldeDex.andapps18.extra.TO_PATH");
                        if (toPath == null)
                            toPath = "";
                        else {
                            // Shows just the file name: "/data/audio/a.mp3" becomes "a.mp3";
                            // backslashes are searched only when there is no slash at all.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = toPath.lastIndexOf('\\');
                            if (separatorIndex >= 0)
                                toPath = toPath.substring(separatorIndex + 1);
                        }
                        // Both byte counts are narrowed to int for setProgress.
                        notificationManager.notify(R.id.audio_download_notification,
                                                   getNotificationBuilder()
                                                           .setContentText(toPath)
                                                           .setProgress((int)totalBytes, (int)progressBytes, false)
                                                           .build());
                    }
                }
            }
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheStatus.CANCELLED);
                        // Unlike DOWNLOADED, the URI is removed from the tracked set only when it
                        // counted toward the foreground notification.
                        boolean decrementActiveDownloads = isCurrent || isTracked(fromURI);
                        if (decrementActiveDownloads) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromURI);
                                if (downloadingSet.isEmpty())
                                    downloadingSet = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // The error message from the downloader is passed through with the URI as key.
                    if (isCurrent || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
                        broadcastError(fromURI, error);
                        boolean decrementActiveDownloads = isCurrent || isTracked(fromURI);
                        if (decrementActiveDownloads) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(fromURI);
                                if (downloadingSet.isEmpty())
                                    downloadingSet = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file; only tracked
     * keys count against activeDownloads, but any successful key is rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.SoldeDex.andapps18.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.SoldeDex.andapps18.extra.PATH");
                    if (intent.getBooleanExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // Ignored
                            }
                        }
                    }
                    // Tracked keys release their foreground count; untracked ones were never
                    // counted, so they are only announced.
                    if (isTracked(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.SoldeDex.andapps18.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel or error for an untracked key is dropped without any broadcast.
                    if (isTracked(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.SoldeDex.andapps18.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isTracked(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the save named by savingFile; each outcome clears savingFile and then starts any
     * load held in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                // Results for a file other than the one last started are stale and ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // Recorded when the saver reports completion, as the time the save started.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // The pending load starts only after the save ends, so it cannot race with the
                    // save.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Broadcasts the generic error, which carries no key or message.
                    broadcastError();
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results, either for a normal load of the current file or for a
     * MERGE_AND_DELETE request from mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the loaded map for an old file name absorbs the current map,
                    // becomes current under currentFileName, and the old file is deleted so its
                    // entries are kept only in the current file.
                    if (intent.getBooleanExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteNow = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = internalStatusListener;
                                // The direction is current into loaded, so entries already in the
                                // current map are merged into the loaded one rather than the
                                // reverse.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Registers the merged map under the current name, so the next
                                // save writes it there.
                                putCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                                // Destroy loaded file
                                File file = getFileStreamPath(filename);
                                // The old cache file is resolved in the app's private files
                                // directory and deleted in the background; the deletion result is
                                // not used.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(response -> {
                                        // Don't care
                                    }).execute(path);
                                }
                                // Marked as not found so mergeAndDelete will not try this name
                                // again, and the old name is dropped from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && sCacheMaps != null)
                                    sCacheMaps.remove(filename);
                                deleteNow = true;
                            }
                        }
                        if (deleteNow) {
                            // Marks the merged map dirty so the next saveIfChanged writes it under
                            // the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Only a load for the file that is still current is applied;
                        // setCurrentFile with merging folds in entries recorded while the load was
                        // running.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                // Loader results for a file no longer being loaded are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                // A missing file in merge mode is marked so the merge is not retried; a missing
                // file in a normal load is reported as an error.
                if (intent.getBooleanExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.SoldeDex.andapps18.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
                // Merge-mode errors are dropped and not marked, so a later mergeAndDelete may try
                // again.
                if (!intent.getBooleanExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    final void loadFile(String filename) {
        // Null, empty and already-loading names are skipped; the loader starts as a plain
        // background service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
            loadingFile = filename;
            this.startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * filename must be non-null, since length() is called on it first; the request is not recorded
     * in loadingFile, so each call that passes the checks starts another loader.
     */
    public final void mergeAndDelete(String filename) {
        // This doesn't set the current cache status and it's merged and destroyed
        if (filename.length() > 0) {
            // We need to check we didn't try that before
            boolean alreadyTried = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    alreadyTried = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself, and a name already marked not found is
            // skipped.
            if (!alreadyTried && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", filename);
                intent.putExtra("com.SoldeDex.andapps18.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null. Switching files first registers and saves the old map, then makes
     * the new name current without merging, so its entries come from the registry or the loader.
     */
    public final void setItem(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Re-selecting the current file is a no-op.
                if (filename.equals(currentFileName)) {
                    return;
                }
                // With no name yet, entries gathered so far are kept and become the new file's
                // map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Convenience overload: no overwrite and no autoplay PendingIntent.
     */
    public final boolean download(String fromURI, boolean autoplay) {
        return download(fromURI, false, autoplay, null);
    }

    public final boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already tracked returns true without sending a new request.
        if (isTracked(fromURI)) // Already downloading
            return true;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // A file already downloaded is reused only if it still exists on disk; otherwise
            // execution falls through and it is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromURI)) {
                String toPath = cacheMap.getPath(fromURI);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromURI, CacheStatus.READY);
                    broadcastAlreadyInCache(fromURI, toPath);
                    return true;
                }
            }
            // Without external storage nothing is queued and false is returned.
            if (StorageUtils.isExternalStorageAvailable()) {
                cacheMap.setStatus(fromURI, CacheStatus.QUEUED);
                // Download
                String directory = cacheMap.getDirectory();
                File directoryFile = new File(directory);
                directoryFile.mkdirs(); // Just in case
                // A fresh target path is created and stored for the key before the downloader is
                // told where to write.
                String toPath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromURI);
                intent.putExtra("com.SoldeDex.andapps18.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("com.SoldeDex.andapps18.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.SoldeDex.andapps18.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.SoldeDex.andapps18.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.SoldeDex.andapps18.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.SoldeDex.andapps18.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // The foreground notification starts before the downloader, and counts this
                // download in activeDownloads.
                startForegroundNotification(getNotificationBuilder()
                                                    .setContentText("")
                                                    .build());
                this.startService(intent);
                trackDownloading(fromURI);
                // True means a request was sent, not that the file has arrived; completion arrives
                // later as a DOWNLOADED or ERROR broadcast.
                return true;
            }
        }
        return false;
    }

    /**
     * ArraySet keeps the small set compact; adding a URI already present leaves it unchanged.
     */
    private void trackDownloading(String fromURI) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fromURI);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isTracked(String fromURI) {
        return downloadingSet != null && fromURI != null && downloadingSet.contains(fromURI);
    }

    public final void cancelDownload(String fromURI) {
        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                CacheStatus status = cacheMap.getStatus(fromURI);
                // Only queued or running downloads are cancelled; the outcome returns through the
                // downloader receiver's CANCELLED handler.
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.SoldeDex.andapps18.FileDownloader.action.CANCEL", null,
                                               getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromURI);
                    intent.putExtra("com.SoldeDex.andapps18.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.SoldeDex.andapps18.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any entry that the map reports as downloaded, even when the path is empty
     * or the background deletion later fails; false when it is not downloaded or storage is
     * unavailable.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isExternalStorageAvailable()) {
            if (cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Captures the map that holds the entry, so the callback updates that map
                        // even if setItem switched the current map meanwhile.
                        final AudioCacheMap deletingMap = cacheMap;
                        new FileDeleter(response -> {
                            if (response) {
                                deletingMap.setFlag(uri, false);
                                deletingMap.setStatus(uri, CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // A file already gone is unmarked at once, with no DELETED broadcast.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setStatus(uri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The accessors below all delegate to the current map and return a fixed fallback once
     * onDestroy has set it to null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final CacheStatus getStatus(String key) {
        if (cacheMap != null)
            return cacheMap.getStatus(key);
        return CacheStatus.NONE;
    }

    @Override
    public final int getProgress(String key) {
        if (cacheMap != null)
            return cacheMap.getProgress(key);
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setProgress(String key, int progress, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress, status);
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * The path of a cached file from its CacheItem.fileName: kept when absolute, else resolved
     * against the cache directory.
     */
    public final String getFilePath(String fileName) {
        File file = new File(fileName);
        // Example: with directory "/cache/audio", "a.mp3" becomes "/cache/audio/a.mp3", while
        // "/music/b.mp3" is returned unchanged.
        return file.isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    public final String getKey(String path) {
        if (cacheMap != null)
            return cacheMap.getKey(path);
        return "";
    }

    public final String getDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final void setFlag(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setFlag(key, value);
    }

    /**
     * Sent both for downloads into the current map and for updater results recorded in another
     * cache file.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromURI);
        intent.putExtra("com.SoldeDex.andapps18.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", fromURI);
        intent.putExtra("com.SoldeDex.andapps18.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the parameter holds whichever file name
     * applies.
     */
    final void broadcastCancelled(String savingFile) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", savingFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String savingFile) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FILENAME", savingFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no key or message, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes into both FILE and FROM_URI, so receivers reading either extra find it.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.SoldeDex.andapps18.extra.FILE", key);
        intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
