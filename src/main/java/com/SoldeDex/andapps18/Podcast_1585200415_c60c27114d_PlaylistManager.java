/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast. Every status change goes through
 * setStatus, which keeps the status in a field and also commits it to SharedPreferences, so the
 * static checks can read it from any component without binding to the service. The loaded or
 * expanded playlist is kept in the static lastPlaylist, and EXPAND and SAVE work on it, so a LOAD
 * or a setLastPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets flags that the worker checks after loading and expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1585200415_c60c27114d_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches the actions, except CANCEL, which onStartCommand acts on before the
     * intent is queued.
     */
    public static final String ACTION_SAVE = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.action.CANCEL";
    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this process
     * see them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.broadcast.ERROR";

    // Parameters for ACTION_LOAD requests
    public static final String EXTRA_FILENAME = "com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for the stored playlist: zero or less skips the check, and one day is used when
     * the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for ACTION_EXPAND requests
    public static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID";
    /**
     * All four are string-array resource ids. A missing one reads as 0, which getStringArray
     * cannot resolve, so EXPAND needs all four.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not empty; the expanded playlist is then saved under that
     * name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters for broadcasts
    public static final String EXTRA_STATUS = "com.SoldeDex.andapps18.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in LOADED, EXPANDED and ERROR broadcasts; receivers fetch the
     * playlist itself through getLastPlaylist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the stored status
    private static final String PREFERENCES_NAME = "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager";

    /**
     * Static, so it outlives the service instance. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread; the same
     * value is mirrored to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // either error or success, depending on the task
    /**
     * Replaced by each load and save. The main thread may mark it CANCELLED from onStartCommand or
     * onDestroy while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile; // the loader used to load/save the playlist
    private LocalBroadcastManager broadcastManager; // the broadcast manager
    /**
     * Still holds the expander from the latest EXPAND after that job finishes, so later
     * cancellation checks can see it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, and never reset for the life of this service
     * instance.
     */
    private volatile boolean cancelled; // flag informing that the user cancelled the last operation

    public Podcast_1585200415_c60c27114d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1585200415_c60c27114d_PlaylistManager");
    }

    // --------------------------------------------------------------
    // Static convenience methods, for creating requests to this IntentService
    // --------------------------------------------------------------
    /**
     * Creates an intent for action LOAD with the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Because the intent names this class explicitly, only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585200415_c60c27114d_PlaylistManager.class);
        intent.putExtra(Podcast_1585200415_c60c27114d_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast_1585200415_c60c27114d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); // zero age disables the staleness check
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet; otherwise valueOf maps the stored
     * enum name back to its constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        // retrieve the stored status from SharedPreferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SAVED_STATUS_KEY)) {
                // Read the stored value
                String storedStatus = preferences.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return result;
    }

    /**
     * There is one key, so each setStatus overwrites the previous value and only the latest status
     * is kept.
     */
    private static final String SAVED_STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        // The common start of the ACTION_ and BROADCAST_ strings, trailing dot included; the
        // EXTRA_ keys use a different prefix.
        return "com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // --------------------------------------------------------------
    // Static convenience methods, for checking the status of this IntentService.
    // The status is STORED on local preferences, not in memory.
    // --------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the committed status rather than a running instance, so any component gets the
        // same answer.
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // get the broadcast manager ready
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops outstanding work when the service goes away. A load is marked CANCELLED, but while
     * status is SAVING the loader is left alone so the file write can finish. A pending or running
     * expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // a pending or running load is cancelled, unless we are saving
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent the intent with the action to perform
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // LOAD a playlist file
            if (ACTION_LOAD.equals(action)) { // For LOAD action responses
                // The status is committed first, so isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                // Get the arguments
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                // A null or empty name skips loading and ends in ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over the result: any of the three flags reports
                    // CANCELLED_LOADING, even if a playlist was read. The expander field may still
                    // hold one from an earlier EXPAND in this instance, so that expander's
                    // cancellation counts here too.
                    if (cancelled
                            || (playlistFile != null
                            && playlistFile.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                    else if (newPlaylist != null) {
                        // The static is set before the broadcast, so receivers that call
                        // getLastPlaylist get the new playlist.
                        lastPlaylist = newPlaylist;
                        if (lastPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // read the playlist into memory
                            lastPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // No playlist and no cancellation: EXTRA_STATUS tells receivers why. It
                        // holds NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist, or FRESH
                        // when read returned null.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }
            // Expand the details of the last loaded playlist
            else if (ACTION_EXPAND.equals(action)) {
                // With no lastPlaylist the job ends in ERROR_EXPANDING, and the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps this run on one playlist even if setLastPlaylist replaces
                // the static in the meantime.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(Podcast_1585200415_c60c27114d_PlaylistManager.EXTRA_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // A null name also passes this test; savePlaylist later reports ERROR_SAVING
                    // for it.
                    if (!"".equals(fileName)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(Podcast_1585200415_c60c27114d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title, and then the author, image URL,
                            // description and link, from the current playlist. The expanded
                            // playlist keeps that metadata and gets its tracks from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.link = currentPlaylist.link;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                    }
                    // the expander may have been cancelled while it was running
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // EXPANDED is committed before the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives currentPlaylist, the playlist as it was before
                        // expanding, and is called before lastPlaylist is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // read the playlist into memory
                            lastPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving moves the status through SAVING to SAVED or ERROR_SAVING, so the
                        // committed status no longer reads EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        // A null result, for instance when getResources returned null, ends in
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; a null playlist or an empty name gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(Podcast_1585200415_c60c27114d_PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches the job the
        // worker is busy with instead of waiting its turn.
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL the current task
            if (Podcast_1585200415_c60c27114d_PlaylistManager.ACTION_CANCEL.equals(action)) { // For CANCEL action responses
                // The worker sees these flags at its next check. stopSelf then leads to onDestroy.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist, or null. It sets NOT_FOUND, STALE, ERROR_LOADING or FRESH, but leaves
     * the status at LOADING on a cancellation, which the caller reports.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist newPlaylist = null;
        // Stored in the field rather than a local, so onStartCommand and onDestroy can cancel it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before open(), so the time spent loading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                playlistFile.open(this, fileName);
                // A failure sets ERROR_LOADING; a cancellation is reported by the caller.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return newPlaylist;
                }
                else {
                    // For example, with currentTime 100000 and timestamp 40000 the age is 60000
                    // ms. That passes when maxAge is 86400000 and is STALE when maxAge is 30000. A
                    // negative age, from a timestamp later than now, is also STALE.
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAge > 0
                            && (age < 0
                            || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = playlistFile.read(this);
                    // FRESH is set only after read returns, so a conversion exception leaves
                    // LOADING.
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before the caller sends its
                    // broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty name; otherwise it sets ERROR_SAVING and
     * broadcasts the name as given.
     */
    private void savePlaylist(Playlist newPlaylist, String fileName) {
        if (newPlaylist != null
                && fileName != null
                && !"".equals(fileName)) {
            // persist the given playlist
            setStatus(PlaylistStatus.SAVING);
            // This loader replaces playlistFile while status is SAVING, so onDestroy leaves it
            // running.
            playlistFile = new Playlist.PlaylistLoader(newPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                // SAVED is set only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * The status name is attached so receivers can tell the failing stage apart, such as
     * CANCELLED_LOADING or ERROR_EXPANDING. A null filename or id is left out, and receivers then
     * read null for it.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The field is updated first, then the value is committed to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVED_STATUS_KEY, status);
    }

    private void saveStatus(String keyPrefix, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyPrefix, status.name());
                // commit writes synchronously on the worker thread, so the static checks see the
                // new status once setStatus returns.
                editor.commit();
            }
        }
    }
}
