/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through LocalBroadcastManager broadcasts. Each job
 * records a PlaylistStatus both in the volatile status field and in a private SharedPreferences
 * file, so the static readStatus helpers can query progress from any context. A load reads a
 * stored playlist through a PlaylistLoader and checks its age. An expand turns currentPlaylist
 * plus four string-array resources into a fuller playlist through a PlaylistExpander, and can go
 * on to save it. The static currentPlaylist is replaced whenever a load or expand succeeds, and it
 * is the input for both expand and save.
 */
package com.SoldeDex.andapps18;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast2127_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.SoldeDex.andapps18.Podcast2127.PlaylistManager";
    /**
     * Status is kept in a preferences file whose name equals the action prefix, and KEY_STATUS
     * holds the enum constant's name.
     */
    private static final String STATUS_FILE = "com.SoldeDex.andapps18.Podcast2127.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";
    // Extras use a prefix without the "Podcast2127" part
    public static final String EXTRA_PREFIX = "com.SoldeDex.andapps18.PlaylistManager";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 fits in int arithmetic before widening to long. It is the
     * default maximum age when a load intent has no age extra.
     */
    private static final long MILLISECS_IN_DAY = 1000 * 60 * 60 * 24;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses the same fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and stays readable through
     * getCurrentPlaylist after a broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, and every broadcast method needs it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Podcast2127_PlaylistManager() {
        super("Podcast2127_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent uses the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Podcast2127_PlaylistManager.class);
        intent.putExtra(Podcast2127_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise the stored name is turned back
     * into the enum, and valueOf throws IllegalArgumentException for a name that matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(KEY_STATUS)) {
                String statusString = sharedPreferences.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix with a trailing dot; for example, ACTION_LOAD begins with this string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because IntentService hands queued intents to onHandleIntent one
        // by one, so a cancel sent while a job runs would otherwise wait until that job ended.
        // Marking the loader cancelled and cancelling the expander lets the running job end and
        // report CANCELLED_LOADING or CANCELLED_EXPANDING.
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state =
                            Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most one day old, while createLoadIntent
                // passes 0 to turn the check off.
                long maxAgeMilliseconds = intent.getLongExtra(
                        Podcast2127_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_DAY);
                // A missing or empty filename ends the job with ERROR_LOADING and an error
                // broadcast, and no load is attempted.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation outranks the result: if any of the three flags is set,
                // CANCELLED_LOADING is reported even when a playlist was read.
                if(cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // In this branch status holds whatever loadPlaylist set, such as STALE or
                    // NOT_FOUND, and the not-loaded broadcast passes it on.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first. With none set, the job ends in ERROR_EXPANDING with an error broadcast
                // that carries no filename or id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                String file = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // Each missing resource ID extra becomes 0.
                    int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    file = intent.getStringExtra(Podcast2127_PlaylistManager.EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename other than the empty
                    // string. A missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = ("".equals(file) == false) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips building entirely and is
                    // reported at once.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander starts from the source playlist's id and title, and the
                            // lines below copy its author, link, description and image URL onto
                            // it.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if(playlistBuilder != null) {
                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titleResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionResourceId);
                                String[] types = resources.getStringArray(typeResourceId);
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;

                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Testing the status field here keeps an early cancel from being reported
                    // twice.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above
                    } else if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // The playlist builder was cancelled so we don't actually have a valid
                        // playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        // On success AudioService is notified first, then the broadcast makes the
                        // expanded playlist the new currentPlaylist. The optional save runs last
                        // and moves status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(save) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist. savePlaylist itself reports ERROR_SAVING when there is no
                // current playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(Podcast2127_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
            return;
        }
    }

    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            // Let the saving actions finish
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state =
                        Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and passed
     * the age check; otherwise it returns null and leaves the reason in status. A cancelled open
     * leaves status at LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // now is taken before open, so the time spent opening does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // Only use the loaded data if loading was neither cancelled nor failed
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example with the default one-day limit: a timestamp 90,000,000 ms ago gives
                    // age 90,000,000 > 86,400,000, so the status becomes STALE and null is
                    // returned. A limit of 0 skips this test.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliseconds > 0 &&
                            (age < 0 || age > maxAgeMilliseconds)) {
                        // The file is too old or its timestamp lies in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                // FileNotFoundException must be caught before IOException because it is a
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory copy used by broadcasts and onDestroy in step with the stored copy read
     * by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
            // gets the playlist named by EXTRA_PLAYLIST_ID.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error broadcast carries the current status name. Filename and playlist id are added
     * only when non-null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A fresh loader wrapping the playlist replaces playlistFile, so onStartCommand and onDestroy
     * act on it during the save. Success sets SAVED and broadcasts the filename; a null playlist,
     * a null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
