/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services, AudioService and AudioCacheService. onStart loads the playlist from
 * Podcast2125_PlaylistManager, draws the track at trackIndex, binds both services and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters them, so
 * service callbacks and broadcasts only reach this screen while it is started. Clicks and menu
 * choices become direct service calls, or intents when a service is not bound yet. The services
 * answer with broadcasts whose handlers act only when the file or track matches the episode shown.
 * The seek bar, status text, play/pause buttons and menu items are recomputed from trackIndex,
 * playlist and the two service references, any of which may be null.
 */
package com.SoldeDex.andapps18;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.SoldeDex.andapps18.AudioService.PlayerState;
import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The layout comes from setContentView() with audio_episode_main. onCreate inflates
 * episode_controls into its music_controls stub, and most views are then looked up by id lazily
 * and cached in fields, some of which onStop clears again.
 */
public class Podcast2125_Episode extends AndromoActivity {
	// Activity related
	int activityId = -1;
	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key whether the
	 * parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Never changed in this class. When false, onCreateContextMenu offers no download items and
	 * onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * False here, so onCreateOptionsMenu removes the share item; when true the item is forced into
	 * the toolbar with a share icon.
	 */
	private boolean shareEnabled = false;
	
	// Audio service
	private AudioService audioService;
	/**
	 * Set only in onServiceConnected once the binder yields a live service. Together with the
	 * requested flag it stops onStart and startAudioService from binding twice, and onStop clears
	 * both after unbinding.
	 */
	private boolean audioServiceBound;
	/**
	 * True from the bindService call until onStop, so a bind still waiting for its callback
	 * already counts for onStart, and onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBindRequested;
	
	// Cache service
	private AudioCacheService audioCacheService;
	/**
	 * Unlike the audio flag, this is set on connection even when the binder's reference is empty.
	 * While it is set, onStart only reloads the cache indexes instead of binding again.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	
	// Track and playlist
	private int trackIndex = -1; // active track index
	/**
	 * Comes from Podcast2125_PlaylistManager, or becomes the AudioService's own instance once
	 * onServiceConnected finds the two the same. trackIndex indexes into it, with -1 meaning no
	 * track shown. It stays null until onStart unless onNewIntent or the service sets it.
	 */
	private Playlist playlist;
	/**
	 * Only a default: onStart reads the preference each time, and playTrack uses it to choose
	 * between streaming and downloading a remote episode that is not cached.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	// UI
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and header texts. applyToolbarColor replaces it with the
	 * toolbar theme's text color when that attribute resolves, or with the swatch contrast color.
	 */
	private int iconColor = 0xDFFFFFFF;
	
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;        // dynamic
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null check in onStart is what prevents a second registration.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver; // dynamic
	private FileDownloaderReceiver fileDownloaderReceiver;    // dynamic
	
	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * Cached from onCreateOptionsMenu and null until the menu exists. updateMenuItems and
	 * onPrepareOptionsMenu toggle their visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Active status
	private ImageButton playButton;
	/**
	 * Only one of play and pause is visible at a time, as switched by updatePlayPauseButtons.
	 */
	private ImageButton pauseButton;
	/**
	 * The whole controls area. It is registered for the context menu, and its click listener is
	 * swapped between play and pause.
	 */
	private View buttonsLayout;
	/**
	 * Looked up lazily and nulled in onStop, so the next status update finds it again.
	 */
	private TextView statusText;
	
	/**
	 * Visible only while a FileDownloader progress broadcast reports less than the total;
	 * hideDownloadProgress hides it otherwise.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * Progress and max are in milliseconds: showTrack sets the max from the item duration in
	 * seconds times 1000, and updateSeekBar sets it from the service's duration.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * All three receivers go through this in-process manager, so they only see broadcasts sent
	 * through LocalBroadcastManager inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	// Handlers and listeners
	private final Handler handler = new Handler();
	/**
	 * Flipped by the blinker runnable each time it runs, so the current time alternates between
	 * shown and hidden while paused.
	 */
	private boolean blinkVisible;
	
	/**
	 * Single instances, so updatePlayPauseButtons can swap the layout's click listener back and
	 * forth without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Services
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder carries a reference to the service. When get() returns null, the method
			// leaves early with audioServiceBound still false.
			ServiceBinder typedBinder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)typedBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			
			// First the controls take over whatever the service is doing now, whether it is
			// playing this track or not.
			updateSeekBar();
			
			// With a playlist already loaded, decide which playlist the service should hold and
			// which instance this screen keeps.
			if (playlist != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				// A service with no playlist or an empty one simply gets this playlist and player
				// type 2.
				if ((playlistFromService == null) || (playlistFromService.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (!playlist.isSameAs(playlistFromService)) {
						// No match - only take over when the other playlist is not active
						AudioService.PlayerState state = playlistFromService.playerState;
						// Preparing, Playing and Paused count as active; any other state, such as
						// Stopped, lets this screen replace the service's playlist.
						boolean inactive = ((state != AudioService.PlayerState.Preparing) &&
											(state != AudioService.PlayerState.Playing) &&
											(state != AudioService.PlayerState.Paused));
						if (inactive) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else {
						// Use the service's instance
						playlist = playlistFromService;
					}
				}
				
				// Whether the goto-current-track item is shown depends on the playlists matching,
				// so the options menu is rebuilt after this decision.
				supportInvalidateOptionsMenu();
				
				// Paused on the track shown here
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == AudioService.PlayerState.Paused)) {
					// The blink resumes only if the paused item really is the one the service
					// holds, not just an item at the same index.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (currentItem.isSameAs(serviceCurrentItem)) {
							startStatusBlink();
						}
					}
				}
			}
			else {
				// Take the playlist and track index from the AudioService
				Playlist playlistFromService = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's playlist only
				// if the service runs player type 2 and the playlist was made for this activity's
				// class.
				if ((playlistFromService != null) && (playlistFromService.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						// Only for the same/matching activity
						String className = getClass().getName();
						
						// Accepts either the exact class name or a class name containing the
						// fragment stored with the playlist.
						if (className.equals(playlistFromService.activityClassName) ||
							className.contains(playlistFromService.classNameFragment)) {
							playlist = playlistFromService;
							// Draws the track the service is currently on, which also sets
							// trackIndex.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service went away unexpectedly. Nulling the reference makes every later null
			// check treat it as unbound, while the requested flag stays set, so onStart does not
			// bind again before onStop.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder typedBinder = (ServiceBinder)serviceBinder;
			// Unlike the audio connection, bound is set below even when this reference is empty;
			// only the work inside the null check is skipped.
			audioCacheService = (AudioCacheService)typedBinder.serviceReference.get();
			
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// The shared index name goes to setItem and this podcast's index name to
				// mergeAndDelete; the LOADED broadcast handler reacts only to these two names.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2125_cache.dat");
				
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// The status text of the shown episode can only be read now that the cache
						// service is available.
						refreshCacheState(currentItem.uri);
						
						// Example: the service is prepared on track 3 of the same playlist and
						// trackIndex is 3. samePlaylist is true, so the live position set by
						// updateSeekBar stays and the saved one is not applied.
						boolean samePlaylist =
							(audioService != null) && audioService.isPrepared() &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							(audioService.currentTrackIndex == trackIndex);
						// Only restore the saved position when the service has not prepared this track
						if (!samePlaylist) {
							restoreSeekProgress(currentItem.uri);
						}
					}
					// Download, cancel and delete visibility needs the cache service, so it is
					// recomputed once the service is connected.
					updateMenuItems();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	// Listeners
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Uses the play mode read from preferences in onStart.
			playTrack(playMode);
			
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// pausePlayback itself checks that the service is on this playlist and track.
			pausePlayback();
		}
	}

	
	// Runnables
	private Blinker blinker = new Blinker(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					// Runs each time the blinker fires it. Without the time view nothing toggles,
					// and blinkVisible keeps its value.
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null) {
				// The updater works only while the service is playing or paused. It reposts itself
				// every 1000 ms only while playing, so a pause or stop ends the loop until
				// updateSeekBar posts it again.
				if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
					boolean playlistMatching = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
					// A different playlist or track leaves the bar as it is, though the loop still
					// continues while the service plays.
					if (playlistMatching && (audioService.currentTrackIndex == trackIndex)) {
						int position = audioService.getPosition();
						// A position of 0 or below shows as 0:00 with the bar at the start.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
		
	};
	
	// Nested classes
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
				// The state must be the name of a PlayerState constant, since valueOf below parses
				// it.
				String state = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				
				// Only handle the state when it belongs to the episode shown here
				AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				
				// Five conditions must all hold: player type 2, a loaded playlist, an item in the
				// extra, the shown track being the playlist's current one, and that item matching
				// the one reported.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
					(playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
					// State changed for the current episode
					PlayerState playerState = PlayerState.valueOf(state);
					
					boolean playing = playerState == PlayerState.Playing;
					updatePlayPauseButtons(playing);
					
					// Statuses and seek bar
					if (playerState == PlayerState.Playing) {
						updateSeekBar();
						stopStatusBlink();
						
						// A cache status such as DOWNLOADED takes precedence over plain PLAYING;
						// only NONE falls back to PLAYING.
						CacheStatus defaultStatus = CacheStatus.PLAYING;
						CacheStatus cachedState = getStateOrDefault(getCurrentFileName(), defaultStatus);
						updateStatusText(cachedState);
					}
					else if (playerState == PlayerState.Paused) {
						startStatusBlink();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (playerState == PlayerState.Stopped) {
						// Stopped rewinds the bar display to 0:00 and shows the cache status, with
						// NONE falling back to STOPPED.
						resetSeekBar();
						stopStatusBlink();
						
						CacheStatus defaultStatus = CacheStatus.STOPPED;
						CacheStatus cachedState = getStateOrDefault(getCurrentFileName(), defaultStatus);
						updateStatusText(cachedState);
					}
					else if (playerState == PlayerState.Preparing) {
						stopStatusBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// Buffering is shown only for remote items that are not in the
								// cache; local or cached files start without the message.
								if (item.isRemote()) {
									if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					// The playlist's current index may have moved to this track, so the goto item
					// may need to hide.
					if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					// State of another item
					resetSeekBar();
					// Any state for another item means this episode is not playing, so the play
					// button returns, the bar resets and the blink stops.
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
				String activeFileName = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				// getCurrentFileName is the shown item's URI, so positions reported for other
				// files are ignored.
				boolean currentPlaying = isCurrentFile(activeFileName);
				
				if (!currentPlaying) {
					return;
				}
				
				int seekPosition = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
				// Update seekbar and the saved position
				if (getSeekBar() != null) {
					// getSeekBar in the condition fills the field when needed, which is why
					// seekBar is used directly here.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				
				if (audioCacheService != null) {
					// Persists the position so restoreSeekProgress can put it back when the
					// episode is shown again.
					audioCacheService.setProgress(activeFileName, seekPosition);
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				// The value is -1 when the extra is missing, and showTrack ignores any index with
				// no item.
				int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
				// No redraw when the service reports the track already shown or plays another playlist.
				if (newTrackIndex != trackIndex && isServicePlaylistActive()) {
					// Show the current track
					showTrack(newTrackIndex);
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
				// Shown only while a service is bound, whichever track the error belongs to.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// Missing or empty URIs are dropped before the comparison with the shown file's
				// URI.
				if ((fileUri != null) && (fileUri.length() > 0)) {
					// Is it us?
					if (fileUri.equals(getCurrentFileName())) {
						long completed = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
						// With no positive total only the byte count is shown, and the progress
						// bar is left as it was.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, completed, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Set progress 
							int progress = TimeFormatter.toKilobytes(completed);
							// Both counts go through toKilobytes, so the ProgressBar gets int
							// values for the long byte counts.
							int max = TimeFormatter.toKilobytes(total);
							
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar stays visible only while progress is below max, so a
								// final broadcast with equal values hides it.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusMessage(TimeFormatter.formatBytes(context, completed, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// The download state may have changed, for example from queued to
						// downloading, so menu visibility is recomputed.
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					// Is it us?
					if (fileUri.equals(getCurrentFileName())) {
						// Cancelling clears the progress bar and brings back the download item.
						updateStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)) {
					// Weren't we downloading this one?
					if (fileUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// A non-empty message from the downloader is shown in the
							// error_message format; otherwise the generic ERROR label is used.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				// The file name is that of a cache index that was loaded; only the two indexes
				// this activity loads matter here.
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");

				// Only for the indexes loaded by this activity
				if (filename == null || (!filename.equals("audio_cache.dat") &&
									     !filename.equals("Podcast2125_cache.dat"))) {
					return;
				}
				
				// After an index load, cached and downloadable states may differ, so the menu
				// items are recomputed.
				updateMenuItems();
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// Receive only what we're interested in 
				if ((fileUri != null) && (fileUri.length() > 0)) {
					// Only the menu changes here, because the cancel item depends on the
					// downloading status.
					if (fileUri.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// Receive only what we're interested in 
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						// A finished download or one already present both mean a cached copy now
						// exists, so progress hides and delete replaces download.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheStatus.DOWNLOADED);
						
						// seekPosition -1 stands for no audio service on this track. In that case only the
						// status is stored and the saved position is left as it was.
						if ((fileUri != null) && (audioCacheService != null) && (playlist != null)) {
							// isServicePlayingCurrent needs only the same playlist and track, not
							// actual playback. Example: paused at 42000 ms on this track stores
							// 42000 with DOWNLOADED.
							int seekPosition = isServicePlayingCurrent() ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								// Update the status and position of downloaded copy
								audioCacheService.setProgress(fileUri, seekPosition, CacheStatus.DOWNLOADED);
							}
							else {
								// Just update its status
								audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				// Receive only what we're interested in 
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						// Keep this message for some time, then show the current status again
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if (handler != null) {
							// After 4500 ms the status is rebuilt. A service playing or paused on
							// any track wins; otherwise the cache status of whatever episode is
							// shown then is used.
							handler.postDelayed(
								new Runnable() {
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												updateStatusText(CacheStatus.PLAYING);
											}
											else if (audioService.isPaused()) {
												updateStatusText(CacheStatus.PAUSED);
											}
											else if (audioCacheService != null) {
												updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
											}
										}
										else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentFileName()));
										}
										
										// Runs after the delay as well, since delete and download
										// visibility depend on the file being gone.
										updateMenuItems();
									}
								}, 4500);
						}
						
						// Shown at once, while the status message stays for the delay above.
						Toast.makeText(Podcast2125_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// Receive only what we're interested in 
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						// The cache service's own cancel reports CANCELLED and refreshes the menu,
						// but leaves the progress bar as it is.
						updateStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// Receive only what we're interested in
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// As with the downloader error, a non-empty message wins over the
							// generic ERROR label.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				// Receive only what we're interested in
				if ((fileUri != null) && (fileUri.length() > 0)) {
					if (fileUri.equals(getCurrentFileName())) {
						String statusName = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
						if (statusName != null) {
							// The status extra must be the name of a CacheStatus constant for
							// valueOf to parse it.
							CacheStatus status = CacheStatus.valueOf(statusName);
							updateStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
		
	}
	
	// Virtual methods
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast2125_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override // AndromoActivity
	public String[] getParentClassNamesArray() {
		// The possible parent screens come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override 
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// finish runs first, then super.onBackPressed runs on an activity that is already
		// finishing.
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // download and play
				{
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							// Both the direct call and the fallback intent carry a PendingIntent
							// that reopens this track, built with the request code from
							// IdGenerator.nextId.
							int requestCode = IdGenerator.nextId();
							
							PendingIntent autoplayIntent = Podcast2125.buildPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

							if (audioCacheService != null) {
								audioCacheService.download(getCurrentFileName(), false, true, autoplayIntent);
							}
							else {
								// With no bound cache service the request goes as a DOWNLOAD
								// intent carrying the URI, the autoplay flag and the same
								// PendingIntent.
								Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
								intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
								intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12: // download
				{
					if (audioCacheService != null) {
						audioCacheService.download(getCurrentFileName(), false);

					}
					else {
						// Let the AudioCacheService start the downloading
						Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
						intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13: // cancel download
				// Cancel needs the bound service; without one this item does nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				break;
			case 19: // delete
				{
					if (audioCacheService != null) {
						// Directly
						audioCacheService.deleteCachedFile(getCurrentFileName());
					}
					else {
						Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
						startService(intent);
					}
				}
				break;
			case 14: // stream
				playTrack(PlayerType.STREAM);
				
				getActivityTitleForAnalytics();
				break;
			case 15: // play
				playTrack(playMode);
				
				getActivityTitleForAnalytics();
				break;
				
			case 17: // stop
				// Stop is sent whenever the service holds this playlist, whichever of its tracks
				// is playing.
				if (isServicePlaylistActive()) {
					startService(new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				break;
			case 16: // pause
				// Pause applies only when the service is on this exact track.
				if (isServicePlayingCurrent()) {
					pausePlayback();
				}
				break;
				
			case 18: // rewind
				if (isServicePlaylistActive()) {
					// The seek goes to whatever track the service is on in this playlist. The
					// saved 0 is stored for the playlist's current item, and the bar resets only
					// if that is the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					
					if (getSeekBar() != null) {
						// If playing this item reset progress right away
						if (isServicePlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled id returns true; unknown ids go to the base class.
		return true;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);

		// Needed before onStart registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2125_activity_title);

		// Inflate the episode controls into the stub
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		// A missing stub leaves the layout as it is, and a failed inflate hides the stub.
		if (vs != null) {
			vs.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID makes the inflated controls keep the ids from episode_controls, which
			// every later findViewById relies on.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Buttons with click listeners
		if (playButton == null) {
			// Play, pause and the whole area are registered for the context menu, so a long press
			// on any of them opens the same audio menu.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Make the whole area a large button for long-press
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}


		if (activityId == -1) {
			// Resolved once per instance; showTrack passes it to getActivityName.
			activityId = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast2125");
		}

		// Recover our own state
		if (savedInstanceState != null) {
			// This restores the index saved by onSaveInstanceState. onStart also shows trackIndex
			// once it has loaded the playlist, so a restored index is drawn even when playlist is
			// still null here.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// No track shown, and not restored, use extra with index
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast2125_PlaylistManager.getPlaylist();

				showTrack(trackIndex);
			}
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initial colors from the toolbar theme
		applyToolbarColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a cache service or playlist the menu shows only its header.
		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = (audioItem != null) && audioItem.isRemote();
		boolean currentFileCached = (audioCacheService != null) && audioCacheService.isDownloaded(getCurrentFileName());
		// Downloading is offered only when enabled, the item is remote, no cached copy exists and
		// the status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
		boolean canDownload = downloadEnabled && downloadable && !currentFileCached && canDownload(getCurrentFileName());
		
		// Download and listen
		if (downloadable && !currentFileCached) {
			// Download
			if (canDownload) {
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			// Stream
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused, so NONE, QUEUED or CANCELLED allow it.
				canStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
							(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
							(status != CacheStatus.PAUSED);
			}
			if (canStream) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}
			
			// Stop/pause
			if (isServicePlayingCurrent() && audioService.isPlaying()) {
				// Pause and stop require the service to be on this track; pause additionally
				// requires it to be playing.
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else {
			// With no service, isServicePlayingCurrent is false, so the condition short-circuits
			// before audioService is used and Play is always offered.
			if (audioService == null) {
				if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				// Local or cached items: Play unless already playing here, Pause while playing
				// here, and Stop while playing or paused here.
				if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isServicePlayingCurrent() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			// Rewind appears only when the bar is past its start, whether from live playback or a
			// restored position.
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete
		if (audioCacheService.isDownloaded(getCurrentFileName())) {
			// Delete depends only on a cached copy, not on the item being remote.
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Kept in fields so visibility can be changed later without the Menu object.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
			
		// The item is switched to always-visible and given the share icon; otherwise it is removed
		// from the menu altogether.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
 	}
 	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent keeps getIntent up to date, and onStart reads TRACK_INDEX from it when
			// trackIndex is -1.
			setIntent(intent);
			
			// The manager's playlist replaces the current one only when it returns one.
			Playlist newPlaylist = Podcast2125_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing index keeps the episode shown now.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.rewind:
				// Only when playing anything from the same playlist
				if (isServicePlaylistActive()) {
					// The seek goes to the service's current track in this playlist. The saved 0
					// goes to the playlist's current item, and the bar resets only if the service
					// is on the shown track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}
					
					if (getSeekBar() != null) {
						// If playing this item reset progress right away
						if (isServicePlayingCurrent()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			// Episode	
			case R.id.stop:
				if (isServicePlaylistActive()) {
					startService(new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				return true;
				
			case R.id.share:
				AudioItem currentItem;
				// The activity title is used when there is no playlist. With a playlist but no
				// item at trackIndex, the shared text is empty.
				String trackTitle = getTitle().toString();
				   
				if (playlist != null) {
					trackTitle = "";
					currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean hasArtist = (artist != null) && (artist.length() > 0);
						boolean hasAlbum  = (album  != null) && (album.length()  > 0);
						boolean hasDate   = (date   != null) && date.length() > 0;

						// Example: title "Ep 5", artist A, no album and a parsable date give "Ep 5
						// (A, <short date>) <uri>". A date that does not parse adds nothing, so a
						// date-only item can end up with "Ep 5 () <uri>".
						if (hasArtist || hasAlbum || hasDate) {
							// In parenthesis
							title += " (";

							if (hasArtist) {
								title += artist;

								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								title += album;

								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							// Closed parenthesis
							title += ")";
						}

						// The episode URI always comes last, after a space, so the recipient gets
						// a link.
						title += " ";
						title += currentItem.uri;

						trackTitle = title;
					}
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent through the system share
				// chooser flow.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
										
				startActivity(sharingIntent);
				return true;
				
			case R.id.goto_current_track:
				if (playlist != null) {
					// -1 means the playlist has no current track, which gives a toast instead.
					int currentTrack = playlist.getCurrentIndex();

					if (currentTrack != -1) {
						(Podcast2125_Episode.this).showTrack(currentTrack);
					}
					else {
						Toast.makeText(Podcast2125_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Podcast2125_Episode.this, com.SoldeDex.andapps18.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			
			case R.id.download:
				// The same direct-or-intent choice as the context menu's download item, without
				// autoplay.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				}
				else {
					// Let the AudioCacheService start the downloading
					Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					// Cancel needs the bound service; without one nothing happens.
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;
				
			case R.id.delete:
				{
					if (audioCacheService != null) {
						// Directly
						audioCacheService.deleteCachedFile(getCurrentFileName());
					}
					else {
						Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileName());
						startService(intent);
					}
					return true;
				}
				
			case R.id.preferences:
				// The new play mode takes effect when onStart reads it again on return.
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				// Goto is shown only when the service holds this playlist, the playlist has a
				// current track and that track differs from the one shown.
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameAsService && (currentIndex != -1) && (currentIndex != trackIndex));
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download items need downloading to be enabled, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String fileName = getCurrentFileName();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null) && audioItem.isRemote();
			boolean currentFileCached = (audioCacheService != null) && audioCacheService.isDownloaded(fileName);
			boolean canDownload = downloadable && !currentFileCached && canDownload(fileName);
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload);
			}
			if (cancelDownloadItem != null) {
				// Here the cancel item is shown for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(downloadable && !currentFileCached && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(downloadable && audioCacheService.isDownloaded(getCurrentFileName()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the index is saved; the playlist is fetched again from Podcast2125_PlaylistManager.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart() {
	
		super.onStart();
		
		if (playlist == null) {
			// Loaded only when missing, so a playlist adopted from the service in an earlier
			// connection is kept.
			playlist = Podcast2125_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A known track is redrawn, refreshing status and saved position; otherwise the index
			// comes from the intent extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				// Read it from the current extras
				Intent intent = getIntent();
				if (intent != null) {
					int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrackIndex != -1) {
						showTrack(requestedTrackIndex);
					}
				}
			}
		}
		
		// Refresh music player mode preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind the audio service
		if (!audioServiceBound && !audioServiceBindRequested) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			audioServiceBindRequested = true;
			
			Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// Player type 2 also goes with every PLAY intent from playTrack and is the type the
			// connection callback and state handler check for.
			intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Start and bind to the cache service
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			
			Intent intent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// startService before bindService keeps the cache service running after onStop
			// unbinds, so downloads are not tied to this screen.
			startService(intent);
			
			bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			// Reload the indexes
			if (audioCacheService != null) {
				// Already bound: the indexes are reloaded instead, the same way as on first
				// connection.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2125_cache.dat");
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		
		// If the service is not yet connected this returns at once, and onServiceConnected calls
		// it again later.
		updateSeekBar();
		
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
		// Saving comes before the reference is nulled below; saveCache receives whatever reference
		// is set, possibly null.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// Unbind the audio service
		if (audioServiceBound || audioServiceBindRequested) {
			// Unbinding when only requested also covers a bind whose connection never arrived.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		
		// Unbind the cache service
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null) {
			// Receivers stop here so no broadcast reaches views while the activity is stopped.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// The blink is started again when the service reconnects after the next onStart. The time
		// is left visible, as it may be stopped in its hidden phase.
		if (blinker != null) {
			// The blink is stopped and the time view is shown directly, since stopStatusBlink
			// would skip this when the view is null.
			blinker.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
		
		// Clear lazily initialized views so they are looked up again
		statusText = null;
		// The seek bar is looked up again on the next updateSeekBar or getSeekBar.
		seekBar = null;
		
	}
	
	@Override // AndromoActivity
	protected void onToolbarSwatchReady(int luminance, int luminanceContrast)
	{
		// Change colors of our header area as well
		if (luminance != -1) {
			// -1 leaves the backgrounds as they are; otherwise the controls area and the header
			// both take the toolbar color.
			toolbarColor = luminance;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		// Component colors
		applyToolbarColor(luminanceContrast);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	
	// Private methods
	private void applyToolbarColor(int color) {
		// -1 picks the text color of the toolbar theme; a theme attribute that resolves to 0 keeps
		// the previous iconColor.
		if (color == -1) {
			// Use the color of the toolbar theme
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
			}
		}
		else {
			iconColor = color;
		}

		ImageView play = ((ImageView)findViewById(R.id.play));
		if (play != null) {
			// SRC_IN recolors the icon's shape with iconColor while keeping its transparency.
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = ((ImageView)findViewById(R.id.pause));
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = ((TextView)findViewById(R.id.time_current));
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		TextView status = ((TextView)findViewById(R.id.status_text));
		if (status != null) {
			status.setTextColor(iconColor);
		}
		TextView timeTotal = ((TextView)findViewById(R.id.time_total));
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}

		TextView trackText = ((TextView)findViewById(R.id.track_text));
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}
		TextView dateText = ((TextView)findViewById(R.id.date_text));
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}

	}

	private void startAudioService(Intent intent) {
		// Start audio service
		startService(intent);

		// Bound already?
		if (!audioServiceBound) {
			// If not bound, the same intent is used to bind, and the connection callback refreshes
			// the seek bar; if already bound, the bar is refreshed right away.
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	private static void addMenuItemIfMissing(ContextMenu menu, int menuItemID, int titleResID) {
		// Ids already present are skipped, so each item appears at most once even when two
		// branches add it.
		if (menu.findItem(menuItemID) == null) {
			menu.add(0, menuItemID, 0, titleResID);
		}
	}
	
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus state = audioCacheService.getStatus(fileName);
		
		// Example: NONE or CANCELLED allow a download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
		// do not. Without a cache service the answer is false.
		return (state != CacheStatus.QUEUED) && (state != CacheStatus.DOWNLOADING) && (state != CacheStatus.DOWNLOADED) && (state != CacheStatus.PLAYING);
	}
	
	private CacheStatus getStateOrDefault(String fileName, CacheStatus defaultState) {
		// Example: a cache status of NONE with default PLAYING returns PLAYING, while DOWNLOADED
		// is returned as is. With no cache service the default is always used.
		CacheStatus state = CacheStatus.NONE;

		if (audioCacheService != null) {
			state = audioCacheService.getStatus(fileName);
		}

		if (state == CacheStatus.NONE) {
			state = defaultState;
		}

		return state;
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			// The view is looked up once, then cached until onStop clears it.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private boolean isServicePlayingCurrent() {
		// Audio service is on this playlist and track
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex);
	}
	
	private boolean isServicePlaylistActive() {
		// Playlist matching
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(fileName);
		
		// Only DOWNLOADING counts here; QUEUED is handled by isQueuedOrDownloading.
		return status == CacheStatus.DOWNLOADING;
	}
	
	private boolean isPlaylistCurrentTrack() {
		// True when the playlist's current index equals the shown track; used to hide the goto
		// item.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(fileName);
		
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}
	
	private boolean isCurrentFile(String fileName) {
		// Null and empty names never match, even when getCurrentFileName returns an empty string.
		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName());
	}
	
	private CacheStatus getCacheState(String fileName) {
		// NONE stands in for every status when the cache service is not bound.
		return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
	}
	
	private void pausePlayback() {
		// First check if we're indeed playing this one
		boolean audioServiceActive =
			(audioService != null) &&
			(playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist()) &&
			(audioService.currentTrackIndex == trackIndex));
		
		if (audioServiceActive) {
			if (audioCacheService != null) {
				// PAUSED is stored in the cache index before the PAUSE intent goes out, so status
				// lookups already see it.
				audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}
	
	private void playTrack(PlayerType playMode) {
		// A missing playlist or an invalid index does nothing.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		if (audioService != null) {
			// The bound service gets this playlist and autoplay before the PLAY intent; without a
			// bound service the intent alone carries the track index and type.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			// Assets and local files are always played directly, whatever the play mode.
			if (audioItem.isAsset() || audioItem.isLocalFile()) {
				// Let the AudioService play it
				Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				
				// Playback starts from the bar position, which may be a restored saved position,
				// and the same value is stored in the cache.
				int seekTo = getSeekProgress();
				intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
				
				// Save the progress to the caching service
				if (audioCacheService != null) {
					audioCacheService.setProgress(audioItem.uri, seekTo);
				}
				
				updateStatusText(CacheStatus.PLAYING);
				
				startAudioService(intent);
			}
			else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
				// Stream or download
				if (audioCacheService != null) {
					
					// A cached copy is played directly, whatever the play mode.
					if (audioCacheService.isDownloaded(audioItem.uri)) {
						// Play the cached version
						Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
						
						int seekTo = getSeekProgress();
						intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
						
						audioCacheService.setProgress(audioItem.uri, seekTo);
						
						// STREAMING is shown only if the service is already streaming this same
						// file; otherwise PLAYING.
						CacheStatus status = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
						updateStatusText(status);
						
						startAudioService(intent);
					}
					else if (playMode == PlayerType.STREAM) {
						// Stream
						Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
						
						// Save the progress to the cache service
						int seekTo = getSeekProgress();
						intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekTo);
						
						audioCacheService.setProgress(audioItem.uri, seekTo);
						
						// PLAYING is shown only if the service already plays this file from the
						// cache; otherwise STREAMING.
						CacheStatus status = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
						updateStatusText(status);
						
						startAudioService(intent);
					}
					else {
						// Any other mode downloads first, passing a PendingIntent for this track
						// as the context menu's download-and-play does. Items that cannot be
						// downloaded are left alone.
						if (canDownload(audioItem.uri)) {
							String uri = audioItem.uri;
							if ((uri != null) && (uri.length() > 0)) {
								boolean sdCardAvailable = StorageUtils.isExternalStorageAvailable();
								if (sdCardAvailable) {
									audioCacheService.setProgress(audioItem.uri, getSeekProgress());
									
									// A false return means the download was not started, which is
									// reported with a toast.
									if (!audioCacheService.download(uri, false, true, Podcast2125.buildPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else {
					// Remote episodes need the bound cache service even for streaming. Live
					// streams and items that are neither local nor remote are not played here.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			// As with the other text setters, the view is found on first use and kept.
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setStatusMessage(String s) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(s);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		// An index with no item returns before trackIndex changes, so an invalid index keeps the
		// current episode shown.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		
		this.trackIndex = trackIndex;
		
		String title = audioItem.title;
		String description = audioItem.description;
		String date = audioItem.date;
		
		if ((date != null) && (date.length() > 0)) {
			// Show the date relative to now
			Date timeStamp = DateParser.parse(date);
			Date now = new Date();

			if (timeStamp != null) {
				// Example: a date three hours ago shows as a short relative span, with minutes as
				// the smallest unit; unparsable dates are shown as given.
				date = DateUtils.getRelativeTimeSpanString(timeStamp.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				// Unknown format - show it as is
				date = audioItem.date;
			}
		}
		
		{
			TextView textView = (TextView)findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(title);
			}
			
			textView = (TextView)findViewById(R.id.track_text);
			if ((this.trackIndex != -1) && (playlist != null)) {
				// Example: trackIndex 0 in a playlist of 12 passes 1 and 12 to x_of_y.
				String totalText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				
				if (textView != null) {
					textView.setText(totalText);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else { 
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			textView = (TextView)findViewById(R.id.date_text);
			if ((date != null) && (date.length() > 0)) {
				if (textView != null) {
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			
			textView = (TextView)findViewById(R.id.description_text);
			if (textView != null) {
				// A null description shows the no_description string; an empty one is shown as
				// empty.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				textView.setText(description);
			}

 			String artistTitle = "";
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View separator = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artistTitle.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artistTitle);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
		}
		
		// Show its cache state - only keep the progress bar while downloading
		refreshCacheState(audioItem.uri);
		// getCurrentFileName now returns this item's URI, since trackIndex was set above.
		CacheStatus cacheState = getCacheState(getCurrentFileName());
		if (cacheState != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		// Example: 1800 s gives a max of 1800000 ms. A duration of 0 or less leaves the total time
		// and max as they were.
		if (audioItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
			
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		
		// Restore the saved position
		restoreSeekProgress(getCurrentFileName());
		
		// Status and saved position are drawn first, then syncWithService may overwrite them with
		// the live service state.
		updateGotoTrackItem();
		
		updateMenuItems();
		
		syncWithService();
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
	}
	
	private void updateGotoTrackItem() {
		if (gotoTrackItem == null) {
			return;
		}
		
		boolean visible = gotoTrackItem.isVisible();
		
		// Shown only when a service holds this playlist and its current track is not the one
		// shown.
		boolean newVisible = (audioService != null) && (trackIndex != -1) && isServicePlaylistActive() && !isPlaylistCurrentTrack();
		
		// If changed, then update
		if (visible != newVisible) {
			// The options menu is rebuilt only when visibility actually changes.
			gotoTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}
	
	private void updateMenuItems() {
		// Without a cache service or playlist, any visible download item is hidden and the menu is
		// rebuilt only if something changed.
		if ((audioCacheService == null) || (playlist == null)) {
			// Hide downloading options
			boolean needRefresh = false;

			if (downloadItem != null) {
				boolean visibility = downloadItem.isVisible();
				if (visibility) {
					needRefresh = true;
					downloadItem.setVisible(false);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visibility = cancelDownloadItem.isVisible();
				if (visibility) {
					needRefresh = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			if (deleteItem != null) {
				boolean visibility = deleteItem.isVisible();
				if (visibility) {
					needRefresh = true;
					deleteItem.setVisible(false);
				}
			}

			if (needRefresh) {
				supportInvalidateOptionsMenu();
			}

			return;
		}

		boolean needRefresh = false;

		// Download things
		String fileName = getCurrentFileName();
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = (audioItem != null) && audioItem.isRemote();
		boolean currentFileCached = (audioCacheService != null) && audioCacheService.isDownloaded(fileName);
		// Download needs a remote item, no cached copy and a status that canDownload accepts.
		boolean canDownload = downloadable && !currentFileCached && canDownload(fileName);
		if (downloadItem != null) {
			boolean visibility = downloadItem.isVisible();
			boolean newVisibility = downloadable && canDownload;
			if (visibility != newVisibility) {
				needRefresh = true;
				downloadItem.setVisible(newVisibility);
			}
		}
		if (cancelDownloadItem != null) {
			boolean visibility = cancelDownloadItem.isVisible();
			// Here cancel is shown only while DOWNLOADING, not for QUEUED.
			boolean newVisibility = downloadable && !currentFileCached && isDownloading(fileName);
			if (visibility != newVisibility) {
				needRefresh = true;
				cancelDownloadItem.setVisible(newVisibility);
			}
		}
		if (deleteItem != null) {
			boolean visibility = deleteItem.isVisible();
			// Delete needs a remote item with a cached copy.
			boolean newVisibility = downloadable && audioCacheService.isDownloaded(getCurrentFileName());
			if (visibility != newVisibility) {
				needRefresh = true;
				deleteItem.setVisible(newVisibility);
			}
		}

		// One rebuild covers all three changes, and none happens when nothing changed.
		if (needRefresh) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void refreshCacheState(String uri) {
		if (audioCacheService != null) {
			// Without a cache service the status text is left as it is.
			CacheStatus state = audioCacheService.getStatus(uri);
			
			// Update status text
			updateStatusText(state);
		}
	}
	
	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(uri);
			// A saved position of 0 or below leaves the bar as it is.
			if ((seekPosition > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}
	
	// Reflect the state of the audio service in the controls
	private void syncWithService() {
		if (audioService == null) {
			return;
		}

		// The service state applies only when it is on the shown track.
		boolean currentTrack = isServicePlayingCurrent();
		// The pause button shows only while the service plays this exact track.
		updatePlayPauseButtons(currentTrack && audioService.isPlaying());

		// A service on another track yields a null state, which only stops the blink below.
		PlayerState playerState = currentTrack ? audioService.getState() : null;
		if (playerState == PlayerState.Playing) {
			updateSeekBar();
			stopStatusBlink();
			
			String fileName = getCurrentFileName();
			CacheStatus defaultStatus = CacheStatus.PLAYING;
			CacheStatus status = getStateOrDefault(fileName, defaultStatus);
			updateStatusText(status);
		}
		else if (playerState == PlayerState.Paused) {
			startStatusBlink();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (playerState == PlayerState.Stopped) {
			resetSeekBar();
			stopStatusBlink();
			
			String fileName = getCurrentFileName();
			CacheStatus defaultStatus = CacheStatus.STOPPED;
			CacheStatus status = getStateOrDefault(fileName, defaultStatus);
			updateStatusText(status);
		}
		else if (playerState == PlayerState.Preparing) {
			stopStatusBlink();
			
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if ((audioCacheService == null) || !audioCacheService.isDownloaded(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		else if (playerState == null) {
			// The service is bound but not on this track, so the time must not keep blinking.
			stopStatusBlink();
		}
	}
	
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			// The time text resets even when the seek bar cannot be found.
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			// 0 when there is no seek bar, so playback then starts from the beginning.
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void updatePlayPauseButtons(boolean running) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		// Clicking anywhere on the area pauses while running and plays otherwise.
		if (buttonsLayout != null) {
			// Change listener
			buttonsLayout.setOnClickListener(running ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			// Play and pause are toggled together so exactly one is visible.
			playButton.setVisibility(running ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(running ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateSeekBar() {
		// Looked up fresh on every call, replacing the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null)) {
			return;
		}
		
		boolean playlistMatching = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		boolean activeTrack = playlistMatching && (audioService.currentTrackIndex == trackIndex);
		// The live service position is used only when the service is prepared on this exact track;
		// otherwise the saved cache position is shown.
		if (audioService.isPrepared() && activeTrack) {
			int duration = audioService.getDuration();
			// Max and position both come from the service in milliseconds.
			seekBar.setMax(duration);

			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int totalTime = audioService.getDuration();
			// A duration of 0 or below shows 0:00 as the total.
			setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
			
			// Start updater
			if (audioService.isPlaying()) {
				// Starts the once-per-second updater; it stops itself when playback is no longer
				// running.
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
		else {
			// Use the saved position of the current item
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			
			// Without a cache service or item the bar goes to 0, but the time text is not reset.
			if ((audioCacheService != null) && (currentItem != null)) {
				int position = audioCacheService.getProgress(currentItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}
		
		// A new listener is set on each call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user count; the setProgress calls in this class report
				// fromUser false and are ignored.
				if (fromUser) {
					if (audioService != null) {
						boolean playlistMatching = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
						boolean activeTrack = playlistMatching && (audioService.currentTrackIndex == trackIndex);
						
						// Seek only if this track is active
						if (activeTrack) {
							// Dragging on another track only moves the bar and the saved position,
							// not the service.
							audioService.seekTo(progress);
						}
					
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						
						// Save the position as well
						if (audioCacheService != null) {
							// The position is saved even when this track is not active, so a later
							// play starts from here.
							audioCacheService.setProgress(getCurrentFileName(), progress); 
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
		});
		
		// Run last so the buttons match the service even when the bar was filled from the cache.
		updatePlayPauseButtons((audioService.isPlaying() && activeTrack));
		
	}
	
	private void startStatusBlink() {
		if (blinker != null) {
			// Paused playback starts the blink; it is stopped again by stopStatusBlink or onStop.
			blinker.start();
		}
	}
	
	private void stopStatusBlink() {
		// Nothing is stopped when the time view has not been looked up yet.
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private String getCurrentFileName() {
		// Returns an empty string without a playlist or a valid item, which never matches a
		// non-empty URI in the receivers.
		if (playlist == null) {
			return "";
		}
		AudioItem item = playlist.getItem(trackIndex);
		return item != null ? item.uri : "";
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null) {
			// The progress bar is found on first use, like the other lazily cached views.
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// No text for stopped and ready
			boolean ready = (status == CacheStatus.STOPPED) || (status == CacheStatus.READY);
			statusText.setText(!ready ? status.getLabel(this) : "");		
		}
	}
}
