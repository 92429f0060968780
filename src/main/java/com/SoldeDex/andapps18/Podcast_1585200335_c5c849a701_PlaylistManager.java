/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist if it is young
 * enough. EXPAND builds a new playlist from four string-array resources on top of the current one.
 * SAVE writes the current playlist to a file. Loaded and expanded playlists become the static
 * current playlist that EXPAND and SAVE start from, so a LOAD must succeed first. Each step
 * records its status in a field and in shared preferences, where static helpers read it, and a
 * CANCEL is acted on in onStartCommand on the main thread.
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

public class Podcast_1585200335_c5c849a701_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy and the broadcast builders; other
	 * components see only the copy stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; successful LOAD and EXPAND results replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Set by a CANCEL and not cleared anywhere in this class, so later LOAD and EXPAND requests on
	 * this instance are reported as cancelled once they reach their check.
	 */
	private volatile boolean cancelled = false;
	
	public Podcast_1585200335_c5c849a701_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast_1585200335_c5c849a701_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service Context, which is ready only from onCreate, so it cannot be set in the
		// constructor.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load is marked cancelled and the expander
		// is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading()
						|| this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isPending()
					|| this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is 24 hours; a value of 0 or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null
						&& !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				
					// The playlist is read first and dropped here if any of the three cancel
					// signals fired meanwhile, so a cancelled load never becomes currentPlaylist.
					if (!this.cancelled
							&& (this.loader == null
									|| !this.loader.isCancelled())
							&& (this.expander == null
									|| !this.expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// setStatus must run before broadcastError, because the error broadcast
						// copies the current status into its STATUS extra.
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
			
				// Read once into a local so the whole expansion uses one source even if the static
				// field is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				String filename = null;
			
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
			
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				
					// Each id must name a string-array resource; the default 0 names none, so the
					// caller has to supply all four.
					filesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
					filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
					
					// An empty filename keeps saveAfterExpanding false whatever the extra says.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
				
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();
					
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles =  resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the source playlist's settings so the expanded playlist
								// keeps its shuffle mode, type, detail activity and folder.
								this.expander.shuffleMode = sourcePlaylist.shuffleMode;
								this.expander.type = sourcePlaylist.type;
								this.expander.detailActivityClassName = sourcePlaylist.activityClassName;
								this.expander.folder = sourcePlaylist.folder;
								
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			
				// A CANCEL during build() marks the expander, so the result is dropped and
				// nothing is saved.
				if (this.expander != null
						&& this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			
				// playlist is still null if getResources() returned null, which leads to
				// ERROR_EXPANDING below.
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
				
					// The broadcast also makes the expanded playlist current, so later SAVE
					// requests write it.
					broadcastPlaylistExpanded(playlist);
				
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so listeners learn of the expansion
						// even if this save then ends in ERROR_SAVING.
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
			
				final String filename = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME");
				
				// With no loaded or expanded playlist, savePlaylist reports ERROR_SAVING and
				// writes nothing.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach work already running on the worker thread; the queued CANCEL itself
				// does nothing in onHandleIntent.
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.PlaylistStoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// stopSelf() without a start id stops the service without waiting for queued
				// intents.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is missing, reading fails, the loader is cancelled or the
	 * playlist is stale; the status set here tells which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		try {
			this.loader = new Playlist.PlaylistLoader();
			
			if (this.loader != null) {
				// Taken before open(), so the time spent opening does not add to the playlist's
				// age.
				final long now = System.currentTimeMillis();
				
				this.loader.open(this, filename);
			
				if (!this.loader.isCancelled()
						&& !this.loader.isFailed()) {
					final long ageMillisecs = now - this.loader.timestamp;
				
					// && binds tighter than ||, so a max age of 0 or less accepts any timestamp,
					// otherwise the age must lie in [0, max]; with max 86400000 and a timestamp
					// 1000 ms old the playlist is read, while a future timestamp gives a negative
					// age and STALE.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0)
							&& (ageMillisecs <= maxAgeMillisecs)) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// yield NOT_FOUND.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
	
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus an
	 * error broadcast naming the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
		
			// Replaces the loader so a CANCEL during the save marks this one; onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
		
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void putStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = this.getSharedPreferences("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes to storage before returning, so the new status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		this.putStatus("STATUS", playlistStatus);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if (preferences != null
				&& preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isBusy(final ContextWrapper contextWrapper) {
		boolean busy = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		
		// LOADING is not busy here, unlike in isLoading, which counts both LOADING and EXPANDING.
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			busy = true;
		}
		
		return busy;
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
		
			playlistLoadedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
			playlistLoadedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
			this.broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing loaded.
		playlistNotLoadedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", this.status.name());
		playlistNotLoadedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
	
		this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
		
			playlistExpandedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
			this.broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
	
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS", this.status.name());
	
		if (filename != null) {
			errorIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
		}
	
		if (playlistId != null) {
			errorIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	public static String getActionPrefix() {
		// Every action and broadcast string in this class begins with this prefix; the extra keys
		// use a different one.
		return "com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean loading = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		
		return loading;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent("com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701.PlaylistManager.action.LOAD",
												null,
												context,
												Podcast_1585200335_c5c849a701_PlaylistManager.class);
												
			loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", filename);
			// 0 turns off the age check, so the stored playlist loads however old it is.
			loadIntent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
}
