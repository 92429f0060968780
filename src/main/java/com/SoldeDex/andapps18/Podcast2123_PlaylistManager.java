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
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link com.SoldeDex.andapps18.Playlist} instances.
 */
public class Podcast2123_PlaylistManager extends IntentService {

    /**
     * Action for an intent that expands the current playlist.
     *
     * The current playlist (the static {@link #currentPlaylist} property)
     * must be set. The string array resources to expand from are passed
     * as extras of the action intent:
     * <ul>
     *     <li>Tracks and playlist items: {@link #extraFilesResId}</li>
     *     <li>Track titles: {@link #extraTitlesResId}</li>
     *     <li>Track descriptions: {@link #extraDescriptionsResId}</li>
     *     <li>Track types: {@link #extraTrackTypesResId}</li>
     * </ul>
     *
     * If {@link #extraSaveAfterExpanding} is true, the expanded playlist is
     * saved to the file given by {@link #extraFileName}.
     *
     * This service will broadcast {@link #ActionPlaylistExpanded}
     * if successful or {@link #ActionError} otherwise.
     */
    final static String ActionExpand =
            getActionPrefix() + "action.EXPAND";

    /**
     * Intent extra holding the string array resource ID of the files.
     */
    final static String extraFilesResId =
            "com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra holding the string array resource ID of the track titles.
     */
    final static String extraTitlesResId =
            "com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra holding the string array resource ID of the track descriptions.
     */
    final static String extraDescriptionsResId =
            "com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra holding the string array resource ID of the track types.
     */
    final static String extraTrackTypesResId =
            "com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra boolean. Whether the expanded playlist should be saved.
     * The filename to use is retrieved from the {@link #extraFileName} extra.
     */
    final static String extraSaveAfterExpanding =
            "com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra long. The maximum age of a playlist file, in milliseconds,
     * above which a loaded playlist is considered stale.
     */
    final static String extraMaxAgeMillisecs =
            "com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action for an intent that loads the playlist file given by
     * {@link #extraFileName}.
     *
     * Broadcasts {@link #ActionPlaylistLoaded} if successful,
     * {@link #ActionPlaylistNotLoaded} if no playlist was read, or
     * {@link #ActionError} on cancellation or a missing file name.
     */
    final static String ActionLoad =
            getActionPrefix() + "action.LOAD";

    /**
     * Action for an intent that saves the current playlist
     * ({@link #currentPlaylist}) to the file given by {@link #extraFileName}.
     *
     * This service will send broadcast {@link #ActionPlaylistSaved} if no error occurs
     * or {@link #ActionError} otherwise.
     */
    final static String ActionSave =
            getActionPrefix() + "action.SAVE";

    /**
     * Action for an intent to cancel either loading or expanding a playlist.
     * The service stops itself on reception.
     */
    final static String ActionCancel =
            getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast action on the completion of a load operation.
     * Carries {@link #extraFileName} and {@link #extraId}.
     */
    public final static String ActionPlaylistLoaded =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action when a load operation did not produce a playlist.
     * Carries {@link #extraStatus} and {@link #extraFileName}.
     */
    public final static String ActionPlaylistNotLoaded =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action on the successful conclusion of an expansion
     * operation.
     */
    public final static String ActionPlaylistExpanded =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action on the successful conclusion of a playlist saving operation.
     */
    public final static String ActionPlaylistSaved =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";


    /**
     * Action to broadcast on error or cancellation.
     *
     * The extras' keys are:
     * <ul>
     *     <li>{@link #extraStatus} contains the service's last status as a textual ID
     *     (the enum's name)</li>
     *     <li>{@link #extraFileName} contains the playlist filename, if any</li>
     *     <li>{@link #extraId} contains the playlist ID, if any</li>
     * </ul>
     */
    public final static String ActionError =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Intent extra. The service's status when broadcasting
     * a {@link #ActionError} intent.
     */
    final static String extraStatus =
            "com.SoldeDex.andapps18.PlaylistManager.extra.STATUS";

    /**
     * Intent extra. The playlist ID.
     */
    final static String extraId =
            "com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra. The playlist file name.
     */
    final static String extraFileName =
            "com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME";

    /**
     * Application-wide current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Stores this service's latest status. Initially unknown.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader of the latest load or save operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander of the latest expansion operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether this service has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A local broadcast manager. Set in {@link #onCreate()}.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast2123_PlaylistManager() {

        // IntentService uses this name for its worker thread; onHandleIntent runs there, one
        // intent at a time.
        super("Podcast2123_PlaylistManager");
    }

    /**
     * Helper method to create an intent that loads a playlist file.
     * It sets the action to {@link #ActionLoad}, the file name and
     * a maximum age of 0.
     * @param c the context
     * @param fromFile path to the playlist file
     * @return an intent that can be used to load the given playlist file
     */
    static Intent createLoadIntent(Context c, String fromFile) {

        // The component class is set explicitly, so the intent always starts this service whatever
        // other apps declare.
        Intent i = new Intent(Podcast2123_PlaylistManager.ActionLoad, null, c, Podcast2123_PlaylistManager.class);
        i.putExtra(Podcast2123_PlaylistManager.extraFileName, fromFile);
        i.putExtra(extraMaxAgeMillisecs, (long) 0); // 0 disables the age check
        return i;
    }

    /**
     * @see #ActionLoad
     * Loads the specified playlist file.
     * @param source the playlist file
     * @param maxAgeMillis if positive, the playlist is stale when its age is negative or greater than this
     * @return the loaded playlist or null upon failure
     */
    private Playlist loadPlaylist(String source, long maxAgeMillis) {

        // This stays null unless the file opens and is fresh, so a stale, missing or failed file
        // returns null.
        Playlist freshPlaylist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            // loader started...
            try {
                // The time is taken before opening, so a slow open does not add to the file's age.
                long loadTime = System.currentTimeMillis();

                loader.open(this, source);
                // On cancellation no status is set here, so it stays LOADING and null is returned;
                // the caller reports it. A failure sets ERROR_LOADING below.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // load the playlist file
                    long age = loadTime - loader.timestamp;
                    // For example, with maxAgeMillis 86400000 and a timestamp 3600000 earlier, age
                    // is 3600000, so the file is fresh. A timestamp in the future gives a negative
                    // age, which counts as stale. A maxAgeMillis of 0 or less skips the age check.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        freshPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist before the caller is told it
                        // loaded.
                        AudioService.onPlaylistLoaded(freshPlaylist);
                    }
                    else {

                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {

                // A missing file is not an error broadcast; onHandleIntent sends
                // ActionPlaylistNotLoaded with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return freshPlaylist;
    }

    /**
     * Reads the service status from the shared preferences.
     * @param senderContext another context requesting service status
     * @return the service status
     */
    static PlaylistStatus readStatus(ContextWrapper senderContext) {

        // UNKNOWN is returned when the status was never written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot. It must match
        // the name built in putStatus, or status reads and writes use different files.
        String preferencesToken =
                getActionPrefix().substring(0, getActionPrefix().length() - 1);
        SharedPreferences preferences = senderContext.getSharedPreferences(preferencesToken, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * @return a string that can be used to identify
     * intent actions.
     */
    public static String getActionPrefix() {

        // The trailing dot is required: the preference file name is built by dropping the last
        // character. Changing this string also changes every action string and the preferences
        // file.
        return "com.SoldeDex.andapps18.Podcast2123.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist a loaded and/or expanded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // A static field shared by every instance and thread, with no locking.
        Podcast2123_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @see #ActionSave
     * @param playlist the playlist to save
     * @param toFile the path to the file where to save it
     */
    private void savePlaylist(Playlist playlist, String toFile) {

        // A null playlist or a null or empty file name falls through to ERROR_SAVING below.
        if (playlist != null && toFile != null && !"".equals(toFile)) {

            // new playlist saving operation
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field makes onDestroy and onStartCommand act on this saver rather than
            // on an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            // loader started...
            try {

                // save playlist file
                loader.save(this, toFile);
                setStatus(PlaylistStatus.SAVED);

                // broadcast playlist saved
                broadcastSaved(toFile);
                // Returning here keeps a successful save from also broadcasting an error.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException. A null toFile leaves the file name extra
        // out of the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFile, null);
    }

    /**
     * Keeps the specified status and writes it
     * into the shared preferences storage.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {

        // The status is kept both in memory and in preferences, so readStatus can report it from
        // any context.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * @see #ActionPlaylistSaved
     * Broadcasts a playlist saved notification.
     * @param filename the name of the saved playlist file
     */
    private void broadcastSaved(String filename) {

        Intent i = new Intent();
        i.setAction(ActionPlaylistSaved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extraFileName, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Saves the given status in the given shared preferences key
     * and commits changes.
     * @param key the key in which to store the status
     * @param status the value to store
     */
    private void putStatus(String key, PlaylistStatus status) {

        // determine shared preferences token
        String sharedPreferencesToken =
                getActionPrefix().substring(0, getActionPrefix().length() - 1);

        // open shared preferences storage
        SharedPreferences preferences = getSharedPreferences(sharedPreferencesToken, Context.MODE_PRIVATE);

        // open shared preferences editor
        SharedPreferences.Editor editor;

        // insert key-value and commit
        if (preferences != null && (editor = preferences.edit()) != null) {

            editor.putString(key, status.name());
            // commit() writes synchronously, so a readStatus call made after setStatus returns
            // sees the new value.
            editor.commit();
        }
    }

    /**
     * @see #ActionError
     * Broadcasts an error.
     * @param playlistFileName the filename of the playlist, if any
     * @param playlistId the ID of the playlist, if any
     */
    private void broadcastError(String playlistFileName, String playlistId) {

        Intent i = new Intent();
        i.setAction(ActionError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers must call setStatus before broadcastError.
        i.putExtra(extraStatus, status.name());

        // broadcast playlist file name (if any)
        if (playlistFileName != null)
            i.putExtra(extraFileName, playlistFileName);

        // broadcast playlist ID (if any)
        if (playlistId != null)
            i.putExtra(extraId, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return the current playlist instance.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Tells whether this service is running an expansion operation.
     * @param callerContext the caller context
     * @return true if this service is expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper callerContext) {

        // This reads the last persisted status, so the value is still reported after the service
        // has stopped.
        return readStatus(callerContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether this service is running a playlist loading or expansion operation.
     * @param callerContext the caller context
     * @return true if this service is loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper callerContext) {

        // Based on the persisted status, like isExpanding.
        PlaylistStatus status = readStatus(callerContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether this service is running a playlist saving or expansion operation.
     * @param callerContext the caller context
     * @return true if this service is saving or expanding a playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper callerContext) {

        PlaylistStatus status = readStatus(callerContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel the loader unless saving
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
        }

        // cancel the expander if it is active
        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            // Each action sets its status first, so readStatus shows the operation as running
            // while it works.
            if (ActionLoad.equals(action)) {

                // new load operation
                setStatus(PlaylistStatus.LOADING);

                // unpack extras; the maximum age defaults to one day
                final String filename = intent.getStringExtra(extraFileName);
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);

                // A null or empty name never reaches loadPlaylist.
                if (filename != null && !"".equals(filename)) {

                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The check also covers the expander of an earlier expansion, if it was
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            // broadcast playlist loaded
                            Intent i = new Intent();
                            i.setAction(ActionPlaylistLoaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the loaded playlist.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(extraFileName, filename);
                            i.putExtra(extraId, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {

                        // broadcast playlist not loaded
                        Intent i = new Intent();
                        i.setAction(ActionPlaylistNotLoaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why no playlist came back, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        i.putExtra(extraStatus, status.name());
                        i.putExtra(extraFileName, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {

                    // no file has been specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The file name extra is sent only when the name is empty, not when it is
                    // null.
                    broadcastError(filename, null);
                }
            }
            else if (ActionExpand.equals(action)) {

                // the current playlist must be expanded
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // the source during the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                String currentPlaylistId = null;

                if (sourcePlaylist != null) {

                    // current playlist ID
                    currentPlaylistId = sourcePlaylist.id;

                    // resolve playlist resource IDs
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int mediaTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    // filename to save the expanded playlist to, if any
                    String filename = intent.getStringExtra(extraFileName);
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // start expansion
                    Playlist newExpandedPlaylist = null;
                    if (cancelled) {

                        // report the cancellation once and stop here
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {

                        Resources r;
                        if (null != (r = getResources())) {

                            // new playlist expander started...
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null){

                                // get main resources
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descsResId);
                                String[] mediaTypes = r.getStringArray(mediaTypesResId);

                                // copy the source playlist's settings
                                expander.folder = sourcePlaylist.folder;
                                expander.link = sourcePlaylist.link;
                                expander.detailActivityClassName = sourcePlaylist.activityClassName;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;

                                // expand source
                                newExpandedPlaylist = expander.
                                        addTracks(files, titles, descs, mediaTypes).
                                        build();
                            }
                        }
                    }

                    // stop expanding if user cancels!
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (newExpandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // broadcast playlist expanded
                        if (newExpandedPlaylist != null) {

                            Intent i = new Intent();
                            i.setAction(ActionPlaylistExpanded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = newExpandedPlaylist;
                            i.putExtra(extraId, newExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // save the expanded playlist, if asked
                        if (savePlaylist)
                            savePlaylist(newExpandedPlaylist, filename);
                    }
                    else {

                        // playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {

                    // no playlist has been set for this action
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the ID is null, so the error carries no ID extra.
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ActionSave.equals(action)) {

                // save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name leads to an ERROR_SAVING
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFileName));
            }
            else if (ActionCancel.equals(action)) {

                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while onHandleIntent may be busy on the worker thread.
        // Because of that, a cancel acts at once instead of waiting its turn in the queue.
        if (intent != null) {

            // get the intent's action and testing for cancel
            String action = intent.getAction();
            if (ActionCancel.equals(action)) {

                // mark ourselves as cancelled and stop running
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // super still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
