/*
 * Runs as a background IntentService that loads a playlist from a file, expands a playlist from
 * string-array resources, and saves a playlist to a file, in response to LOAD, EXPAND and SAVE
 * intents, reporting each result as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so callers outside the service can poll it through readStatus
 * and the is* helpers. A loaded or expanded playlist is published in a static field, which EXPAND
 * and SAVE then read as their input. CANCEL is acted on in onStartCommand on the calling thread,
 * where it sets flags that the worker thread checks.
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

public class Podcast2128_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded write it just before broadcasting.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Written by the worker thread in setStatus and read in onDestroy, which runs on the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand and never cleared, so on this instance it also affects any LOAD or
	 * EXPAND that runs after the CANCEL.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, for loading or saving, so that cancel and onDestroy can reach
	 * work that is under way.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
    public Podcast2128_PlaylistManager() {
        super("Podcast2128_PlaylistManager");
    }
    
	/**
	 * Prefixes action and broadcast names; extra keys use a shorter prefix that is not built from
	 * this string.
	 */
	public static String getActionPrefix() {
		return "com.SoldeDex.andapps18.Podcast2128.PlaylistManager.";
	}
    
  	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
    static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast2128_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
	
	/**
	 * Reads the persisted status, so it reflects the last step recorded even after the service has
	 * stopped; returns UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.SoldeDex.andapps18.Podcast2128.PlaylistManager", 0);
		if (pref != null && pref.contains("STATUS")) {
			value = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * For example, after a save completes the stored status is SAVED, so this and the other two
	 * helpers all return false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String playlistId = null;
		String filename = null;
		
		if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                
            	filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
            	// Defaults to one day (86,400,000 ms) when the extra is absent.
            	long maxAgeMillisecs = intent.getLongExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		
            		// Cancellation takes precedence even if a playlist was read: it is then
            		// neither shared nor broadcast, although loadPlaylist may already have passed
            		// it to AudioService.
            		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
            				(playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			// playlistId is still null on this path, so the broadcast carries only the
            			// filename and status.
            			broadcastError(filename, playlistId);
            		} else if (playlist != null) {
            			broadcastPlaylistLoaded(playlist, filename);
            		} else {
            			// The status field carries the reason that loadPlaylist set, such as STALE
            			// or NOT_FOUND.
            			broadcastPlaylistNotLoaded(filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, playlistId);
            	}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// EXPAND works from whatever playlist an earlier LOAD, EXPAND or setSharedPlaylist
            	// left here.
            	Playlist sourcePlaylist = getSharedPlaylist();
            	if (sourcePlaylist != null) {
            		playlistId = sourcePlaylist.id;
            		
            		// The four ids must name string-array resources; the default of 0 names none.
            		int filesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID",0);
            		int titlesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID",0);
            		int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
            		int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
            		filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
            		// A null filename passes this test, but savePlaylist then rejects it and
            		// reports ERROR_SAVING.
            		boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
            		if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);
            		} else {
            			if (sourcePlaylist != null) {
                			Resources resources = getResources();
                			if (resources != null) {
                				playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                			
                				if (playlistExpander != null) {
                    				String[] files = resources.getStringArray(filesResId);
                            		String[] titles = resources.getStringArray(titlesResId);
                            		String[] descriptions = resources.getStringArray(descriptionsResId);
                            		String[] trackTypes = resources.getStringArray(trackTypesResId);
                    				
                            		// Copies these settings from the source so that the built
                            		// playlist keeps them.
                            		playlistExpander.link = sourcePlaylist.link;
                            		playlistExpander.detailActivityClassName = sourcePlaylist.activityClassName;
                            		playlistExpander.folder = sourcePlaylist.folder;
                            		playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                            		
                        			// The four arrays are passed side by side to addTracks;
                        			// build() returns the expanded playlist.
                        			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                				}

                			}
                		}
            		}
            		
            		// Skipping this case keeps a second error broadcast from being sent for the
            		// cancel reported earlier.
            		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            			// Already reported as CANCELLED_EXPANDING above.
            		} else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
            		} else {
            			if (playlist != null) {
            				setStatus(PlaylistStatus.EXPANDED);
            				
                    		// AudioService receives the source playlist, while the broadcast below
                    		// publishes the expanded one as the shared playlist.
                    		AudioService.onPlaylistExpanded(sourcePlaylist);
            				
                    		broadcastPlaylistExpanded(playlist);

                    		// The save runs after the expanded broadcast, so the status goes
                    		// EXPANDED, SAVING, SAVED and listeners get PLAYLIST_EXPANDED before
                    		// PLAYLIST_SAVED.
                    		if (saveAfter) {
                    			savePlaylist(playlist, filename);
                    		}
            			} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, playlistId);
            			}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
           } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
        		// If no playlist is shared yet, savePlaylist reports ERROR_SAVING.
        		savePlaylist(getSharedPlaylist(), filename);
           } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	   // no-op
           }
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
    		stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }
	
    private void setStatus(PlaylistStatus status) {
    	this.status=status;
    	// The field feeds the STATUS extra of the broadcasts; the preference feeds the static
    	// helpers.
    	saveStatusPref("STATUS", status);
    }
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences("com.SoldeDex.andapps18.Podcast2128.PlaylistManager", 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
        }
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Each
	 * case sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	playlistStore = new Playlist.PlaylistLoader();
    	
    	if (playlistStore != null) {
    		 PlaylistStatus errorStatus = null;
    		 try {
				// Taken before open(), so the time spent opening the file does not add to the
				// file's age.
				long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                	long entryAge = now - playlistStore.timestamp;
                	// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                	// now, entryAge exceeds the limit and the file is STALE; a timestamp in the
                	// future gives a negative age and is also STALE.
                	if (maxAgeMillisecs > 0L && (entryAge < 0L || entryAge > maxAgeMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                		playlist = playlistStore.read(this);
    					setStatus(PlaylistStatus.FRESH);
    	            	// AudioService is notified here, before onHandleIntent decides whether to
    	            	// broadcast.
    	            	AudioService.onPlaylistLoaded(playlist);
                	}
                } else if (playlistStore.isFailed()) {
                	errorStatus = PlaylistStatus.ERROR_LOADING;
                }
    		 } catch (FileNotFoundException fnfe) {
    			 // FileNotFoundException is a subclass of IOException, so it must be caught first
    			 // to get NOT_FOUND.
    			 errorStatus = PlaylistStatus.NOT_FOUND;
    		 } catch (IOException ioe) {
    			ioe.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
     		 }
  			 if (errorStatus != null) {
	 			 setStatus(errorStatus);
			 }
    	}
    	 
    	return playlist;
    }
	
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The playlist is shared before sending, so receivers that call getSharedPlaylist see the
		// new playlist.
		setSharedPlaylist(playlist);
			
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		setSharedPlaylist(playlist);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The FILENAME and PLAYLIST_ID extras are added only when known; STATUS is always sent.
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
    		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
    		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replaces any earlier loader, so CANCEL and onDestroy now reach this save.
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		
    		if (playlistStore != null) {
    			try {
    				playlistStore.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				// Only a successful save returns early; a null playlist, a null or empty
    				// filename, or an IOException all fall through to ERROR_SAVING.
    				return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    
}
