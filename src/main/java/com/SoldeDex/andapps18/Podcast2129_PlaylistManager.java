/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action or STATUS extra tells receivers what
 * happened. Every stage is written through setStatus to a private SharedPreferences file, so
 * readStatus, isLoading, isSaving and isExpanding can answer from any component without a service
 * instance. The playlist that LOAD reads or EXPAND builds is kept in the static currentPlaylist,
 * which EXPAND and SAVE then use as their input, so LOAD or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander; the worker checks those flags after loading or building.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2129_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by each EXPAND before building; the main thread cancels it through this field.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; shared by getCurrentPlaylist, setCurrentPlaylist and the LOAD, EXPAND and
     * SAVE handlers.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which the framework runs before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit; a
     * LOAD intent without that extra gets the one-day default, 1000 * 60 * 60 * 24 = 86,400,000
     * ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.LOAD", null,
                context, Podcast2129_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Matches the action and broadcast names but not the extra keys, which start with
     * "com.SoldeDex.andapps18.PlaylistManager.extra.".
     */
    static public String getActionPrefix() {
        return "com.SoldeDex.andapps18.Podcast2129.PlaylistManager.";
    }

    /**
     * The name is given to IntentService, which uses it for its worker thread.
     */
    public Podcast2129_PlaylistManager() {
        super("Podcast2129_PlaylistManager");
    }

    /**
     * Returns null unless the stored playlist loads, is neither cancelled nor failed, and is young
     * enough. Stale, missing and unreadable files set STALE, NOT_FOUND or ERROR_LOADING, as does a
     * failed load. A cancelled load leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open() so a CANCEL arriving during the open can mark this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so the age is measured from when loading began.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Worked case: with maxAgeMillisecs 86,400,000, a timestamp 3,600,000 ms older
                    // than currentTime gives age 3,600,000 and the file is read; a timestamp later
                    // than currentTime gives a negative age and STALE.
                    long age = currentTime - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether a cancel overrides it.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the status name that saveStatus stores under "STATUS" in the same preferences file,
     * giving UNKNOWN when none is stored; the stored text must be a PlaylistStatus constant name
     * for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.SoldeDex.andapps18.Podcast2129.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work from without a LOAD; the stored
     * status is left as it was.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;

    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a CANCEL during the
            // save marks this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    result = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }

            } else {
                return;
            }
        } else {
            result = false;
        }

        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences file in step; saveStatus uses commit(), which writes
     * before returning, so readStatus sees the new value as soon as this call ends.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    // Service lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; otherwise a
        // loader that is still loading or saving is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check, so a LOAD with no filename still moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                1000L * 60L * 60L * 24L); // Defaults to once a day

                // A null or empty filename sends an error broadcast; broadcastError leaves out the
                // FILENAME extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load because CANCEL may set these from the main thread
                    // while open() runs. Any one of them outweighs a playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the expansion works from one playlist even if
                // setCurrentPlaylist runs on another thread meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String id = source.id;
                    // Each of the four ids is passed to getStringArray below, so every one must
                    // name a string-array resource.
                    int filesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // Checked before building so a CANCEL already received skips the expansion.
                    if (cancelled) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build() so a CANCEL on the main thread
                            // can cancel this expander.
                            expander = new Playlist.PlaylistExpander(source.id,
                                    source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the source's channel details onto the expander before the
                                // tracks are added and the playlist built.
                                playlistExpander.author = source.author;
                                playlistExpander.link = source.link;
                                playlistExpander.description = source.description;
                                playlistExpander.imageUrl = source.imageUrl;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel that arrives during build() wins even if build() returned a
                    // playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported by the cancelled branch above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist is set
                        // to the expanded one just below.
                        AudioService.onPlaylistExpanded(source);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving follows the EXPANDED broadcast, so the status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME"));
            } else if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued for onHandleIntent, so a
     * CANCEL can reach the loader or expander of an intent still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The STATUS extra comes from the status field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.SoldeDex.andapps18.Podcast2129.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes under the given key in the preferences file that readStatus reads; its only caller,
     * setStatus, passes "STATUS".
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.SoldeDex.andapps18.Podcast2129.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    } // saveStatus()
}
