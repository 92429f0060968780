/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * stored playlist, expands the current playlist with tracks from string-array resources, or saves
 * it to a file. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. The static currentPlaylist holds the playlist that load and expand produce and that
 * expand and save consume. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so static helpers such as getStatus can check progress from any
 * context. A cancel intent is caught in onStartCommand on the main thread and signals the loader
 * and expander that the worker thread is using.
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

public class Podcast2125_PlaylistManager extends IntentService {

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it keeps pointing at the last loader after the
     * work ends.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request and never reset in this class, so every later load or expand handled
     * by the same service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read this field, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: it is the playlist that a later expand or
     * save request works on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.SoldeDex.andapps18.Podcast2125.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.SoldeDex.andapps18.PlaylistManager";
    
    /**
     * Actions (external API)
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Actions (broadcasts)
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for the persisted status inside the preferences file named by ACTION_PREFIX.
     */
    private static final String STATUS_PREF = "STATUS";

    /** One day */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Podcast2125_PlaylistManager() {
        super("Podcast2125_PlaylistManager");
    }

    /**
     * Returns the prefix with a trailing dot, which every action and broadcast name defined here
     * starts with, e.g. the prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
       return ACTION_PREFIX + ".";
    }

    /**
     * Builds a load request; onHandleIntent later answers it with a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast2125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(Playlist newplaylist) {
        currentPlaylist = newplaylist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works with no running
     * service; with no stored value it returns UNKNOWN, and values written by saveStatus are enum
     * names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusValue = null;
        SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF)) {
            statusValue = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusValue);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast in onHandleIntent and in the helpers goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader's state is set directly; loadPlaylist checks isCancelled after
                    // open returns.
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // If there's an active task to load or expand the playlist, cancel it
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();        
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Playlist playlist = null;
        
        Intent broadcastIntent;
        
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra means one day; e.g. a file whose timestamp is two days old
            // then comes back STALE.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // An empty or missing filename fails before any loader is made; status is set first
            // because broadcastError copies the current status into the broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, because a cancel can arrive while
            // loading.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast that the playlist was loaded
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before listeners are told, so a receiver
                    // that calls getPlaylist sees the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Here status holds the outcome of loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Kept as a local copy so the whole expand works on one playlist even if setPlaylist
            // replaces the static field meanwhile.
            final Playlist playlistToExpand = currentPlaylist;
            String playlistId = null;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlistToExpand.id;

            // Each of these ids must name a string-array resource for getStringArray below; an
            // absent extra yields 0.
            final int fileNamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int trackTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int trackDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs a filename: an empty one turns it off, while a null one passes this
            // test and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building so onStartCommand can cancel it
                    // mid-build; the new playlist keeps the id and title, and the next lines copy
                    // folder, image URL, author and type.
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander != null) {
                        String[] fileNames = resources.getStringArray(fileNamesArrayResId);
                        String[] trackTitles = resources.getStringArray(trackTitlesArrayResId);
                        String[] trackDescriptions = resources.getStringArray(trackDescriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                        playlistExpander.folder = playlistToExpand.folder;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.type = playlistToExpand.type;

                        playlist = playlistExpander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }
            // A cancel delivered through onStartCommand during build is detected here.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistToExpand);
                // Broadcast that the playlist was expanded
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Save the expanded playlist if that was requested
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when resources were null or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is shared right now; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Opens the file, which gives the loader its timestamp, and reads the playlist only when it is
     * fresh enough; it returns null for stale, missing, failed or cancelled loads, and status
     * tells which, except for a cancel, which leaves status at LOADING for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                
                    // age < 0 means a timestamp in the future, which also counts as stale; e.g.
                    // with the one-day default, a timestamp 25 hours old gives age 90000000 >
                    // 86400000, so STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // A stale playlist is not read
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    
        return result;
    }
    
    /**
     * Every failure, whether a null playlist, a null or empty filename or an IOException, ends in
     * ERROR_SAVING and an ERROR broadcast; success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedSuccessfully = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel request reaches this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                savedSuccessfully = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (! savedSuccessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Uses the status field as it stands, so callers set the failure status first; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }
}
