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
 * Intents are handled one at a time on a single worker thread. CANCEL is therefore caught in
 * onStartCommand on the main thread, where it can reach work already running. Fields touched from
 * both threads are volatile.
 */
public class Podcast_1585200176_f42cb59d1a_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.SoldeDex.andapps18.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86400000.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	// the current playlist, shared with callers
	private static Playlist currentPlaylist;
	
	// current status of PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// loads and saves Playlist files
	private volatile Playlist.PlaylistLoader loader;
	
	// expands media file names in a Playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// set when a cancel action is received
	private volatile boolean cancelled;

	// broadcasts changes in playlist status
	private LocalBroadcastManager localBroadcastManager;
	

	
	/**
	 * Create new PlaylistManager intent and set parameters
	 * @param context caller's Context
	 * @param filename name of Playlist file
	 * @return new Intent for the caller to fire
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes this intent go only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585200176_f42cb59d1a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so playlists loaded
		// through this intent are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// run by a single background thread
	public Podcast_1585200176_f42cb59d1a_PlaylistManager() {
		super("Podcast_1585200176_f42cb59d1a_PlaylistManager");
	}

    
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    
	@Override
	public void onDestroy() {

		// stop a running or pending load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// While a write is under way the loader is left alone so the save can finish.
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
    }
    

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			
    	    	// indicate this thread should be canceled
    	    	cancelled = true;
    	    	if (loader != null)
    	    		loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    			
    		}
    	}
		// CANCEL is still queued by super, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
    
    
    @Override
	protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

        		// load and parse playlist file
                setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
        		Playlist playlist = null;
        		// A null or empty filename skips loading and reports ERROR_LOADING.
        		if ((filename != null) && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAge);
	        		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	        			
	        			// user or app cancelled before loading completed
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	        			
	        		} else if (playlist == null) {
	            		
	        			// broadcast results of playlist load attempt. there may be several failure cases
	        			final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Receivers tell the failure apart by this status: STALE, NOT_FOUND or
	        			// ERROR_LOADING.
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			localBroadcastManager.sendBroadcast(broadcastIntent);
	        			
	        		} else if (playlist != null) {
	
	        			// playlist has been loaded and parsed but paths and filenames have not yet been resolved.
	            		final Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Set before the broadcast so a receiver calling getCurrentPlaylist() sees
	        			// this playlist.
	        			currentPlaylist = playlist;  // make the playlist available via PlaylistManager.getCurrentPlaylist()
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			localBroadcastManager.sendBroadcast(broadcastIntent);
	        		}
        		} else {

        			// no filename given
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
            	
            } else if (ACTION_EXPAND.equals(action)) {

        		// get the current playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
        		Playlist expandedPlaylist = null;
        		String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
        			
	            	// get params
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty check; savePlaylist then reports
            		// ERROR_SAVING.
            		final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// expand the playlist
                	if (cancelled) {
                		
                		// user canceled. do nothing, and don't try to save the playlist by overwriting its file
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
                		
                	} else if (playlist != null) {
            			final Resources res = getResources();
            			if (res != null) {
    	            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    	                	if (expander != null) {
	    	            		final String[] files = res.getStringArray(filesResId);
	    	                	final String[] titles = res.getStringArray(titlesResId);
	    	                	final String[] descriptions = res.getStringArray(descriptionsResId);
	    	                	final String[] trackTypes = res.getStringArray(trackTypesResId);
	    	                	// The expanded playlist resolves its entries against the same
	    	                	// directories as the loaded one.
	    	                	expander.link = playlist.link;
	    	                	expander.folder = playlist.folder;
	    	                	expander.imageUrl = playlist.imageUrl;
	    	                	expander.detailActivityClassName = playlist.activityClassName;
	    	                	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    	                }
            			}
                	}
                	// Checked after the build because a CANCEL handled on the main thread may
                	// cancel the expander while it runs. A cancelled expansion is never saved.
                	if ((expander != null) && expander.isCancelled()) {
                		
            			// user cancelled. playlist should not be saved
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
                		
                	} else if (expandedPlaylist != null) {
                		
                		// playlist was successfully expanded. hand it to the audio service before broadcasting.
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                		if (expandedPlaylist != null) {
	                		final Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = expandedPlaylist;  // make the playlist available via PlaylistManager.getCurrentPlaylist()
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                			localBroadcastManager.sendBroadcast(broadcastIntent);
          	        	}
                		
	        			// save the expanded playlist if requested
	        			if (save)
	        	    		savePlaylist(expandedPlaylist, filename);
                	
	        		} else {
	        			
	        			// failed to expand playlist
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlist.id);
	        		}
            		
            	} else {
            		
            		// failed to expand playlist
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	
        		// get the playlist to save
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load, expansion or setCurrentPlaylist call left. A null
            	// playlist is reported as ERROR_SAVING.
            	final Playlist playlist = getCurrentPlaylist();
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            }
    	}
	}
    
    
	/**
	 * Load and parse Playlist but don't resolve any file names.
	 * @param filename Playlist filename
	 * @param maxAge maximum age of Playlist in milliseconds
	 * @return Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist resultPlaylist = null;
		
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// get Playlist file and metadata. loading is canceled if it's older than maxAge.
				long timestamp = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				// A negative age, where the file timestamp is ahead of the clock, counts as stale
				// too. Example: with maxAge 86400000, a file written 25 hours ago has age 90000000
				// and is STALE.
				long age = timestamp - loader.timestamp;
		    	if (maxAge > 0L) {
					if ((age < 0L) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// read in Playlist file
				resultPlaylist = loader.read(this);
				// FRESH is set only after read() returns. A throw from read leaves NOT_FOUND or
				// ERROR_LOADING instead.
				setStatus(PlaylistStatus.FRESH);

		    	// pass the loaded playlist to the audio service
		    	AudioService.onPlaylistLoaded(resultPlaylist);
				
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null on every failure path; the status set above tells the cause.
		return resultPlaylist;
	}
	
	
	/**
	 * Save a Playlist
	 * @param playlist Playlist to save
	 * @param filename name of file to save Playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		// save Playlist
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // Replaces any loader left from loading. While status is SAVING, onDestroy does not
	        // mark this one cancelled.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null)
	        	return;
			try {
	     		loader.save(this, filename);
				saved = true;
			} catch (final IOException e) {
				e.printStackTrace();
			}

			// set status on failure, broadcast result
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns the current Playlist
	 * @return Playlist
	 */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Sets the current Playlist
	 * @param playlist Playlist
	 */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Returns the prefix of PlaylistManager actions
	 * @return action prefix
	 */
    public static String getActionPrefix() {
		// Matches the ACTION_ and BROADCAST_ names. The EXTRA_ names use a shorter prefix and do
		// not start with this.
		return "com.SoldeDex.andapps18.Podcast_1585200176_f42cb59d1a.PlaylistManager.";
	}
	
	
	/**
	 * Sets the current status of PlaylistManager
	 * @param newStatus new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Kept in the field for broadcasts and in preferences for the static getters, which have
		// no service instance.
		putStatus(PREF_KEY_STATUS, newStatus);
	}
	
	
	/**
	 * Retrieve the current PlaylistManager status. note that status PlaylistStatus.UNKNOWN may also be
	 * returned if the current status hasn't been saved in preferences.
	 * @return PlaylistStatus
	 */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    
    /**
     * Returns true if PlaylistManager is currently expanding a playlist or last saved status was expanding
     * @return true if PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Returns true if PlaylistManager is currently loading or expanding a playlist
     * @return true if PlaylistManager is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	// Reads preferences, so a status stored just before the process died stays in effect until
    	// the next setStatus.
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns true if PlaylistManager is currently saving or expanding a playlist
     * @return true if PlaylistManager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Saves a PlaylistManager status in preferences
     * @param key preference key
     * @param status current PlaylistManager status
     */
    private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null)
			prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(key,  status.name());
			// commit() writes synchronously, so a receiver of the next broadcast reads the new
			// status from preferences.
			prefsEditor.commit();
		}
    }
    
    
	/**
	 * Broadcast a failure message
	 * @param playlistFilename Playlist filename
	 * @param playlistId Playlist ID
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before, so this carries the reason for the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Broadcast a message saying the Playlist has been successfully saved
	 * @param filename name of saved filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
