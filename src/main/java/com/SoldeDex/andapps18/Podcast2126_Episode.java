/*
 * Shows one podcast episode from a shared Playlist, with play and pause controls, a seek bar,
 * status text and menu actions to stream, download, cancel or delete its audio. In onStart it
 * binds to AudioService for playback and to AudioCacheService for the download cache, and it
 * registers three local broadcast receivers; onStop undoes all of this. The receivers and the
 * service connections update the same views, and they use currentTrack through getCurrentFileUri
 * to ignore events about other episodes. Playback is started through startService intents, which
 * carry the shown track index, PLAYER_TYPE 2 and a SEEK_TO position taken from the seek bar.
 * Positions are saved per uri in the cache service, so a track resumes where its seek bar last
 * stood.
 */
package com.SoldeDex.andapps18;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import java.util.Date;

public class Podcast2126_Episode extends AndromoActivity {
	/**
	 * Handles the cache service's broadcasts. Every branch except LOADED acts only when the uri
	 * extra equals the uri of the shown track, so events about other episodes leave the screen as
	 * it is.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// LOADED is matched by the cache data file name, not by uri; both accepted names are
			// the ones passed to setItem and mergeAndDelete when the cache service connects.
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || 
						filename.equals("Podcast2126_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// The length check matters because getCurrentFileUri returns "" when no track is
				// shown; without it, a broadcast with an empty uri would match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The progress bar is hidden first, so a finished download does not leave a
					// full bar on screen.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					
					// The downloaded status is recorded with the player's position when the
					// service is playing or paused on this track. Otherwise the position is -1,
					// and only the status is stored.
					if (audioCacheService != null && playlist != null) {
						int position = -1;
						// isPlayingCurrentTrack already checks that audioService is bound, so the
						// isPlaying and isPaused calls here cannot run on a null service.
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgress(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The "deleted" text stays for 4500 ms, and then the posted runnable below
					// replaces it with the real state.
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Precedence is playing, then paused, then whatever status the
								// cache holds for the shown uri.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast2126_Episode.this, 
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// The cancelled status and menu refresh apply only to the shown track's
						// download.
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
						// A non-empty error message from the service is shown in place of the
						// generic ERROR label.
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusText(context.getString(R.string.error_message, 
									errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					// Find out what the new status is
					final String statusText = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
					if (statusText != null) {
						// valueOf throws IllegalArgumentException when the extra is not the name
						// of a CacheStatus constant, so the sender must use the enum names.
						final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
						
						// Show it
						showCacheStatus(status);
						
						// Update the menu items
						updateMenuItems();
						
					}
				}
			}
		}
	}

	/**
	 * Handles the player's broadcasts: state changes, position ticks, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				final int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				final AudioItem current = (AudioItem) intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				// The state is applied only when the player runs with PLAYER_TYPE 2, its
				// playlist's current index is the shown track, and the broadcast item is that same
				// item; every other state broadcast falls to the else branch below.
				if (playerType == 2 && playlist != null && 
						current != null &&
						playlist.getCurrentIndex() == currentTrack &&
						current.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws when stateName is null or not a PlayerState name.
					final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
					if (state == AudioService.PlayerState.Playing) {
						setupSeekBar();
						startBlinking();
						// A known cache status wins over the fallback; a DOWNLOADED file that is
						// playing shows DOWNLOADED, not PLAYING.
						final CacheItem.CacheStatus status = resolveCacheStatus(
							getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
						showCacheStatus(status);
					} else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						// Stopped rewinds the bar to 0:00, and blinking marks the time as not
						// advancing.
						resetSeekBar();
						startBlinking();
						final CacheItem.CacheStatus status = resolveCacheStatus(
							getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
						showCacheStatus(status);
					} else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(currentTrack);
							// "Buffering" is shown only for remote items that are not cached,
							// because a cached file plays from local storage.
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// A state change for another track or player type shows this screen as idle.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
				final String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				// Position ticks for the shown track move the seek bar, and they are stored so a
				// later visit can restore the same point.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
					
			} else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				// The -1 default reaches showTrack only when it differs from currentTrack, and
				// showTrack returns without change when the playlist yields no item.
				final int track = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
				if (track != currentTrack && isPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action) &&
					audioService != null) {
				showCacheStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
	}
	
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Uses playbackMode, which onStart reads from the preferences, so a tap streams or
			// downloads as the user has configured.
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Shows byte progress, cancellation and errors from the downloader for the shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						final long progressBytes = intent.getLongExtra(
							"com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra(
							"com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
						// With a known total, both the text and the bar are updated; the bar hides
						// once progress reaches max, e.g. with max 2000, progress 1999 keeps it
						// visible and progress 2000 hides it.
						if (totalBytes > 0) {
							showStatusText(TimeFormatter.formatProgress(context, 
								progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize)));
							final int progress = TimeFormatter.toKilobytes(progressBytes);
							final int max = TimeFormatter.toKilobytes(totalBytes);
							
							// The bar is looked up on first use and kept in the field after that.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							// With an unknown total (0 or less), only the downloaded byte count is
							// shown as text and the bar is left as it is.
							showStatusText(TimeFormatter.formatBytes(context, 
								progressBytes, 
								context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						final String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusText(context.getString(R.string.error_message, 
									errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						// Like CANCELLED, an error hides the progress bar after setting the status
						// text.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Connection to AudioService. On connect it either gives the service this screen's playlist or
	 * adopts the service's playlist, and then it syncs the seek bar and the menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// When the binder's reference yields no service, serviceBound stays false and nothing
			// else is set up.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			
			serviceBound = true;
			
			// Called before the playlist is settled, so the seek bar shows the service's position
			// if it already holds this track.
			setupSeekBar();
			
			if (playlist != null) {
				// Check to see if the service has a playlist
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If not, hand it the one being shown
					audioService.setPlaylist(playlist);
					// Type 2 is the same player type this activity sends in its PLAY and START
					// intents and checks in state broadcasts.
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
					    // If the playlist matches the one we're showing, use the one
					    // that is in the service instead
						playlist = servicePlaylist;
					} else {
						// If the service is Playing, Preparing, or Paused, leave
						// it alone, otherwise set it up with this playlist
						if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
								servicePlaylist.playerState != AudioService.PlayerState.Playing &&
								servicePlaylist.playerState != AudioService.PlayerState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// Make sure the menu is up-to-date
				supportInvalidateOptionsMenu();
				
				if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
					// If this is paused and is the playlist track being shown,
					// stop the blinker
					if (audioService.state == AudioService.PlayerState.Paused) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && 
								currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			} else {
				// Check the service to see if it is already playing something
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// Only take over the service's playlist if it was started
						// for this activity
						final String activityClassName = Podcast2126_Episode.this.getClass().getName();
						// The service's playlist is adopted only if it was started by this
						// activity class, matched by full name or by the stored class name
						// fragment.
						if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// The binding flag and reference are cleared, so later calls see an unbound service
			// and skip player work.
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * Index into playlist of the shown episode, or -1 when none is shown; it is saved under
	 * "Track" and restored in onCreate.
	 */
	private int currentTrack = -1;
	private boolean shareVisible = true;
	int sectionId = -1;
	private AudioService audioService;
	/**
	 * serviceConnecting is set as soon as bindService is called, so onStart does not bind twice
	 * and onStop unbinds even before the connection completes.
	 */
	private boolean serviceBound, serviceConnecting;
	/**
	 * Same pair of flags for the cache service binding.
	 */
	private boolean cacheConnecting, cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The default STREAM applies until onStart replaces it with the user's preferred play mode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Gates the download options in both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Chooses how to play the shown track. Assets and local files play at once, live or non-remote
	 * items do nothing, and remote items play from cache if downloaded, otherwise they stream or
	 * download depending on playerType. A remote item needs the cache service to be bound.
	 */
	private void startPlayback(final PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		
		// The playlist is handed over before the PLAY intent, so TRACK_INDEX in the intent refers
		// to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		final AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}
		if (item.isAsset() || item.isLocalFile()) {
			final Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", 
					null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrack);
			playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			
			// The seek bar position in milliseconds becomes SEEK_TO, so playback resumes at the
			// point the bar shows; it is also stored as the track's saved progress.
			final int seekPosition = getSeekPosition();
			playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			
			// (Re-)set the status
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			
			// Starts the service and binds only if no binding exists yet.
			startAndBindAudio(playIntent);
		} else if (item.isLiveStream() || !item.isRemote()) {
			// Cannot cache this file
		} else if (audioCacheService != null) {
			// A downloaded file plays from the cache with the same PLAY intent as a local file.
			if (audioCacheService.isDownloaded(item.uri)) {
				// The file is cached, so use it
				final Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", 
						null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				
				// (Re-)set the status
				showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
					CacheItem.CacheStatus.PLAYING);
				
				startAndBindAudio(playIntent);
			} else if (playerType == PlayerType.STREAM) {
				// Start (or restart) streaming
				final Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", 
						null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				
				// (Re-)set the status
				showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : 
					CacheItem.CacheStatus.STREAMING);
				
				startAndBindAudio(playIntent);
			} else if (canDownload(item.uri)) {
				// Cache it
				final String fromUrl = item.uri;
				if (fromUrl != null && fromUrl.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						audioCacheService.setProgress(item.uri, getSeekPosition());
						final boolean started = audioCacheService.download(fromUrl, false, true,
								Podcast2126.createPlayPendingIntent(this, playlist, currentTrack, item.title, IdGenerator.nextId()));
						// download returns false when it cannot start, and the user is told with a
						// toast.
						if (!started) {
							Toast.makeText(this, 
									R.string.error_unable_to_start_download, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, 
								R.string.error_external_storage_not_available, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			// A remote item with no bound cache service cannot be played or downloaded from here.
			Toast.makeText(this, 
					R.string.error_unable_to_access_cache, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Pauses only when the service is on this playlist and on the shown track, so pausing from
	 * this screen never stops another episode.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		
		if (playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == currentTrack) {
			if (audioCacheService != null) {
				// PAUSED is stored before the PAUSE intent goes out, so the cache shows the paused
				// state even before the player's broadcast arrives.
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null, 
				getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * These references are captured in onCreateOptionsMenu, which lets updateMenuItems toggle the
	 * items without waiting for the menu to be rebuilt.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem goToTrackItem;
	
	private int toolbarColor;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: still white, with alpha lowered
	 * from 255 to 223. It stays in use when the theme supplies no toolbar colour.
	 */
	private int tintColor = Color.WHITE & 0xDFFFFFFF;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private TextView statusTextView;
	
	/**
	 * startService runs first so the service outlives this binding; when the service is already
	 * bound, only the seek bar is refreshed.
	 */
	private void startAndBindAudio(final Intent startAndPlay) {
		startService(startAndPlay);
		if (!serviceBound) {
			serviceConnecting = true;
			bindService(startAndPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Moves the seek bar to the saved position for uri; a saved value of 0 or less leaves the bar
	 * where it is.
	 */
	private void restoreDownloadProgress(final String uri) {
		if (audioCacheService != null) {
			final int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				showCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	/**
	 * Adds the entry only when the menu has no item with that id yet, so one id never appears
	 * twice.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int id, 
			final int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}
	
    // Toggles the current time view on and off
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible, so successive ticks alternate the current-time view
			// between visible and invisible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    private boolean blinkVisible;
    
    /**
     * The view fields below are looked up lazily. seekBar and statusTextView are cleared in
     * onStop, so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static checker shared by every instance of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
    public void onBackPressed() {
    	finish();
    	super.onBackPressed();
    }

	/**
	 * Handles the context-menu ids 11 to 19 added in onCreateContextMenu. Cases that break fall
	 * through to the shared return true at the end, and the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Download-and-play: the pending intent with a fresh request id plays the shown track
			// when its download completes.
			case 11: {
				if (playlist == null) {
					return true;
				}
				
				final AudioItem current = 
					playlist.getItem(this.currentTrack);
				if (current == null) {
					return true;
				}
				
				final int requestCode = IdGenerator.nextId();
				
				final PendingIntent playOnFinish = 
						Podcast2126.createPlayPendingIntent(this, playlist, 
						this.currentTrack, current.title, 
						requestCode);
				
				// With the cache service bound, the download is requested directly; otherwise a
				// DOWNLOAD intent with the same autoplay pending intent starts the service.
				if (this.audioCacheService != null) {
					this.audioCacheService.download(
						getCurrentFileUri(), false, true, playOnFinish);
				} else {
	                final Intent autoDownloadAndPlayIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", 
	                	null, getApplicationContext(), AudioCacheService.class);
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", playOnFinish);
	                startService(autoDownloadAndPlayIntent);
				}
				
				break;
			}
			// Download only, with autoplay false, through the bound service or through a service
			// intent.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
	                final Intent autoDownloadAndPlayIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", 
	                	null, getApplicationContext(), AudioCacheService.class);
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
	                startService(autoDownloadAndPlayIntent);
				}
				return true;
			}
			case 13: {
				// Cancelling needs the bound service; unbound, this does nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 14: {
				// Stream is forced here, whatever the preferred mode is.
				startPlayback(PlayerType.STREAM);
				break;
			}
			case 15: {
				startPlayback(playbackMode);
				break;
			}
			case 16: {
				if (!isPlayingCurrentTrack()) {
					return true;
				}
				pausePlayback();
				return true;
			}
			case 17: {
				if (!isPlaylistActive()) {
					return true;
				}
				final Intent stopIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
				return true;
			}
			// Rewind. When the player holds this playlist it seeks to 0 and clears the saved
			// position of the playlist's current item.
			case 18: {
				if (!isPlaylistActive()) {
					// Without the player on this playlist, only the shown track's saved position is
					// reset.
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUri(), 0);
					}
					if (getSeekBar() != null) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
					return true;
				}
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				// The seek bar is reset only when the player is on the shown track, because the
				// bar shows that track.
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				return true;
			}
			// Deletes the cached file, through the bound service or through a DELETE service
			// intent.
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
	                final Intent deleteFileIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", 
	                	null, getApplicationContext(), AudioCacheService.class);
	                deleteFileIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
	                startService(deleteFileIntent);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the controls, the context-menu registrations, the ad area and the audio stream.
		// The playlist itself is loaded in onStart, and onCreate only restores currentTrack for
		// it.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast2126_activity_title);
		
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the episode controls into the stub; NO_ID keeps the inflated layout's own
			// root id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons gives them a long-press context menu built by
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (sectionId == -1) {
			sectionId = ActivityIdResolver.getActivityId(this, 
				"com.SoldeDex.andapps18.Podcast2126");
		}
		
		if (savedInstanceState != null) {
			// The restored index is picked up by onStart, which shows it in place of the intent's
			// TRACK_INDEX.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			// Check the intent
			final Intent intent = getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast2126_PlaylistManager.getCurrentPlaylist();
				showTrack(track);		
			}
		}
		
		final LinearLayout contentAdLayout = 
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 asks applyToolbarTint to use the theme's toolbar text colour until a palette colour
		// arrives.
		applyToolbarTint(-1);
		
	}
	
    @Override
    public void onCreateContextMenu(final ContextMenu menu, 
    		final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    	// Builds the long-press menu from the current cache and player state. Without a bound
    	// cache service or a playlist, only the header title is set.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null) {
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	// Determine which buttons to show
    	if (audioCacheService == null || playlist == null) {
    		return;
    	}
    	
    	final AudioItem item = playlist.getItem(currentTrack);
		// Items that are not remote, or remote items already downloaded, get play, pause and stop
		// controls; remote items not yet cached get the download and stream controls instead.
		if (item == null || !item.isRemote() || 
				audioCacheService.isDownloaded(getCurrentFileUri())) {
			if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// Play
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// Play
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				
				// Pause is offered only while the player is playing the shown track.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					// Pause
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
					// Stop
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			// Download entries are offered when downloads are enabled and the track is not queued,
			// downloading, downloaded or playing.
			if (downloadsEnabled && canDownload(getCurrentFileUri())) {
				// Download and play
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				// Download only
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUri())) {
				// Cancel
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			final String uri = getCurrentFileUri();
			boolean canStream = false;
			if (audioCacheService != null) {
				final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
				// Streaming is offered for any other status; e.g. CANCELLED or ERROR gives true
				// and DOWNLOADING gives false.
				canStream = status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
			}
			if (canStream) {
				// Stream
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
				// Pause
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
				audioService.isPaused())) {
				// Stop
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind is offered only when the seek bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered whenever the cache service reports the shown file as downloaded, in
		// either branch above.
		if (audioCacheService.isDownloaded(getCurrentFileUri())) {
			// Delete file
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Add items
		final MenuInflater inflater = getMenuInflater();
		// Keeps references to the inflated items so their visibility can be changed later by
		// updateMenuItems and updateGoToTrackItem.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Configure items
		if (shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout contentAdLayout = 
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}
	
	@Override
	public void onDestroy() {
		stopBlinking();
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent
			// in place of the one that created the activity.
			setIntent(intent);
			
			// Restore the playlist, if there is a current one
			final Playlist existingPlaylist = 
				Podcast2126_PlaylistManager.getCurrentPlaylist();
			// The manager's current playlist replaces the held one only when it is non-null.
			if (existingPlaylist != null) {
				playlist = existingPlaylist;
			}
			
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				} else {
	                final Intent deleteFileIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", 
		                	null, getApplicationContext(), AudioCacheService.class);
		                deleteFileIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
		                startService(deleteFileIntent);
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					
	                final Intent autoDownloadAndPlayIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", 
	                	null, getApplicationContext(), AudioCacheService.class);
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentFileUri());
	                autoDownloadAndPlayIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
	                startService(autoDownloadAndPlayIntent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// This local hides the field: it is the playlist's current index, i.e. the
					// track the player uses, not the one shown.
					final int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.rewind: {
				// Rewinding needs the player to hold this playlist, and it resets the saved
				// position of that playlist's current item.
				if (!isPlaylistActive()) {
					return true;
				}
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				return true;
			}
			case R.id.share: {
				// Without a playlist, the activity title is shared. With an episode, the text is
				// its title, then artist, album and date in parentheses, then its uri, e.g. "Ep 5
				// (Host, Show, 3 Jan) uri".
				String episodeName = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem episode = 
						playlist.getItem(currentTrack);
					if (episode != null) {
						final String artist = episode.artist;
						final String album = episode.album;
						final String dateText = episode.date;
						final boolean hasArtist = (artist != null && artist.length() > 0);
						final boolean hasAlbum = (album != null && album.length() > 0);
						final boolean hasDate = (dateText != null && dateText.length() > 0);
						
						String dialogTitle = episode.title;
						if (hasArtist || hasAlbum || hasDate) {
							dialogTitle += " (";
							if (hasArtist) {
								dialogTitle += artist;
								if (hasAlbum) {
									dialogTitle += ", " + album;
								}
								if (hasDate) {
									// The date is added only when DateParser can read it;
									// unparsable dates are left out of the text.
									final Date date = DateParser.parse(dateText);
									if (date != null) {
										dialogTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								dialogTitle += album;
								if (hasDate) {
									final Date date = DateParser.parse(dateText);
									if (date != null) {
										dialogTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date date = DateParser.parse(dateText);
								if (date != null) {
									dialogTitle += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							dialogTitle += ")";
						}

						episodeName = dialogTitle + " " + episode.uri;
					}
					title = episodeName;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built title is wrapped in the listening_to string and sent as plain text
				// through ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				break;
			}
			case R.id.stop: {
				if (!isPlaylistActive()) {
					return true;
				}
				// Stop playback, but leave everything setup to resume
				startService(new Intent("com.SoldeDex.andapps18.audio.action.STOP", null, 
					getApplicationContext(), AudioService.class));
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		
		startActivity(intent);
		return true;
	}
	
    @Override
    public void onPause() {
        super.onPause();
    }
    
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Enable / disable the proper items
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			} else {
				final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				// Go-to-track is shown when the player holds this playlist and its current index
				// is set and differs from the shown track, e.g. playing index 3 while index 1 is
				// shown.
				goToTrackItem.setVisible(isSamePlaylist && 
						currentTrack != -1 && 
						currentTrack != this.currentTrack);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String uri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(currentTrack);
			// Only a remote item that is not yet cached counts as downloadable.
			final boolean isDownloadable = (item != null && 
					item.isRemote() && !audioCacheService.isDownloaded(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable &&
						canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel is shown for both queued and downloading files; updateMenuItems
				// shows it for downloading files only.
				cancelDownloadItem.setVisible(isDownloadable && 
						isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null &&
						audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		} else {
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
    protected void onRestoreInstanceState(
    		final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    }
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved so onCreate can restore the shown track after the activity is recreated.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	    // Restore the playlist
		if (playlist == null) {
			playlist = Podcast2126_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored currentTrack wins over the intent's TRACK_INDEX.
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}	
				}
			}
        }
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started here; it is started only when playback
		// begins, through startAndBindAudio.
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
	        final Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, 
	        	getApplicationContext(), AudioService.class);
	        intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			final Intent cacheServiceIntent = 
				new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, 
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				// With the cache already bound, the cache file is selected again and the old
				// per-podcast file is merged into it, as the connection callback does.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2126_cache.dat");
			}
		}
	    
		// Receivers are created only when their field is null; onStop nulls the fields, so each
		// start registers exactly one of each.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = 
				new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = 
				new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = 
				new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		// This does nothing until audioService is bound; the service connection calls it again
		// once it connects.
		setupSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Runs before the unbinding below, while audioCacheService still refers to the bound
		// service.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// The unbind also runs while still connecting, because bindService has already been called
		// in that case.
		if (serviceBound || serviceConnecting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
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
		
		// These views are dropped so they are looked up again on the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
		// -1 means no palette colour is available, so the control and header backgrounds are left
		// unchanged; the tint is applied either way.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			final LinearLayout musicControls = 
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout header = 
					(LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(vibrantTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
    /**
     * Resets the bar to 0 and shows "0:00"; the time text is updated even when the bar is missing.
     */
    private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
    }

	
	/**
	 * Refreshes the seek bar from the player once a second. It posts itself again only while the
	 * player is playing, so pausing or stopping ends the loop, and it changes the bar only when
	 * the player holds the shown track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isSamePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				if (isSamePlaylist && audioService.currentTrackIndex == currentTrack) {
					int currentPosition = audioService.getPosition();
					// A position of 0 or less shows as 0:00.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						showCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Connection to the cache service. On connect it selects the shared cache file, merges the
	 * podcast's own file into it, and shows the shown track's cache status and saved position.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// setItem comes before mergeAndDelete, so the merged entries land in the selected
				// file.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2126_cache.dat");
				
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						refreshCacheStatus(item.uri);
						
						boolean isCurrentTrackLoadedInPlayer = false;
						if (audioService != null) {
							isCurrentTrackLoadedInPlayer = 
								(audioService.isPrepared() && playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == currentTrack);
						}
						// The saved position is restored only when the player is not holding this
						// track prepared. If it is, the player's live position from setupSeekBar wins.
						if (!isCurrentTrackLoadedInPlayer) {
							restoreDownloadProgress(item.uri);
						}
					}
					// Called only when a playlist exists, since the download and delete items need
					// the shown track.
					updateMenuItems();
				}

			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private SeekBar getSeekBar() {
		// Looked up on first use and kept; onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
    /**
     * Returns the cache status for uri unless it is NONE or the cache service is unbound, in which
     * case it returns fallback; e.g. NONE with fallback STOPPED gives STOPPED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(
    		final String uri, final CacheItem.CacheStatus fallback) {
    	CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    	if (audioCacheService != null) {
    		status = audioCacheService.getStatus(uri);
    	}
    	if (status != CacheItem.CacheStatus.NONE) {
    		return status;
    	}
    	return fallback;
    }
    
    private void applyToolbarTint(int vibrantTextColor) {
    	// For -1 the colour comes from the theme's toolbar attribute; when that attribute cannot
    	// be resolved, tintColor keeps its previous value.
    	if (vibrantTextColor == -1) {
			// Retrieve default color
			final int attr = 
				ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				vibrantTextColor = 
					ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, attr));
				tintColor = vibrantTextColor;
			}
		} else {
			tintColor = vibrantTextColor;
		}
		
		// The same tint is applied to the play and pause icons and to every text view in the
		// controls and the header.
		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		
		final TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
    	final TextView dateText = (TextView)findViewById(R.id.date_text);
    	if (dateText != null) {
    		dateText.setTextColor(tintColor);
    	}
    }
    
    /**
     * Shows the cache status for uri; nothing changes while the cache service is unbound.
     */
    private void refreshCacheStatus(final String uri) {
		if (audioCacheService != null) {
			final CacheItem.CacheStatus status =
				audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
    }
    
	/**
	 * Shows exactly one of play and pause, and points the shared buttons view at the matching
	 * click listener so that a tap anywhere on it toggles.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing 
				? pauseClickListener 
				: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * STOPPED and READY show an empty status line; every other status shows its own label.
	 */
	private void showCacheStatus(final CacheItem.CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
		    if (status == CacheItem.CacheStatus.STOPPED || 
			    	status == CacheItem.CacheStatus.READY) {
			    statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}
	
	private void showCurrentTime(final String formattedTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(formattedTime);
		}
	}
	
	private void showStatusText(final String text) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}
	
	private void showTotalTime(final String formattedTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(formattedTime);
		}
	}
	
	/**
	 * Makes index the shown track and fills the header, time, status and menu from that item. An
	 * index with no item in the playlist leaves everything unchanged.
	 */
	private void showTrack(final int index) {
		if (playlist == null) {
			return;
		}
		
		final AudioItem current = playlist.getItem(index);
		if (current == null) {
			return;
		}
		
		// Set before any view work, because getCurrentFileUri and the helpers called below read
		// currentTrack.
		currentTrack = index;
		
		final String track = "";
		final String dateText;
		if (current.date != null && current.date.length() > 0) {
			final Date date = DateParser.parse(current.date);
			final Date today = new Date();
			if (date != null) {
				// Relative time is given with a minimum resolution of 60000 ms, one minute; a date
				// DateParser cannot read is shown as the raw text.
				dateText = 
					DateUtils.getRelativeTimeSpanString(date.getTime(), 
						today.getTime(), 60000, 
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateText = current.date;
			}
		} else {
			dateText = "";
		}
		
		final TextView title = (TextView)findViewById(R.id.title_text);
		if (title != null) {
			title.setText(current.title);
		}
		
		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			final String trackInfo = 
					getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackInfo);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		
		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		
		final TextView description = (TextView)findViewById(R.id.description_text);
		if (description != null) {
			description.setText(
				current.description == null 
					? getString(R.string.no_description) 
					: current.description);
		}
		
		final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView)findViewById(R.id.artist_text);
		// track is always the empty string here, so the artist heading, line and text take the
		// hidden branch.
		if (track.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(track);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		refreshCacheStatus(current.uri);
		
		final CacheItem.CacheStatus status = 
			getCacheStatus(current.uri);
		
		// The download bar stays visible only while the track is downloading.
		if (status != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		if (current.duration > 0) {
    		showTotalTime(TimeFormatter.formatSeconds(current.duration));
			if (getSeekBar() != null) {
				// duration is in seconds and the bar works in milliseconds, e.g. 95 s gives a max
				// of 95000.
				seekBar.setMax(current.duration * 1000);
			}
		}
		
		// Moves the bar to the saved position; when the player holds the track, syncPlaybackState
		// then calls setupSeekBar, which uses the live position.
		restoreDownloadProgress(current.uri);
		
		updateGoToTrackItem();
		updateMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (")
			.append(ActivityIdResolver.getActivityName(this, sectionId)).append(")");
	}
	
	private void setupSeekBar() {
		// Fetched again on every call, not through getSeekBar, so it always matches the current
		// layout.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		final boolean isCurrentTrackLoaded = playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == currentTrack;
		
		// When the player has this track prepared, its live duration and position drive the bar;
		// otherwise the saved position for the track's uri is used.
		if (audioService.isPrepared() && isCurrentTrackLoaded) {
			seekBar.setMax(audioService.getDuration());
			final int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				showCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				showCurrentTime("0:00");
			}
			final int duration = audioService.getDuration();
			showTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
			if (audioService.isPlaying()) {
				// Starts the once-a-second updater only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
			if (audioCacheService != null && item != null) {
				final int position = audioCacheService.getProgress(item.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
				// Only user drags take effect. The player seeks only when it holds the shown
				// track, but the position is always saved, so the next PLAY intent starts from it.
				if (fromUser && audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == currentTrack) {
						audioService.seekTo(progress);
					}
					showCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar bar) {
			}
		});
		
		// Pause shows only when the player is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackLoaded);
	}
	
	/**
	 * Applies the player's current state to the controls, using the same branches as the
	 * STATE_CHANGED broadcast, but without checking which track the player holds.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		final AudioService.PlayerState state = audioService.getState();
		if (state == AudioService.PlayerState.Playing) {
			setupSeekBar();
			startBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlayerState.Paused) {
			stopBlinking();
			showCacheStatus(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlayerState.Stopped) {
			resetSeekBar();
			startBlinking();
			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlayerState.Preparing) {
			startBlinking();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isRemote()) {
					if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing until timeCurrentView has been looked up by showCurrentTime.
	 */
	private void startBlinking() {
		if (blinker == null || timeCurrentView == null) {
			return;
	    }
		blinker.start();
		timeCurrentView.setVisibility(View.VISIBLE);
	}
	
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
		// The time view is left visible, so stopping never freezes it in the hidden phase.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A track can be downloaded unless it is queued, downloading, downloaded or playing; with no
	 * cache service it cannot be.
	 */
	private boolean canDownload(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheStatus status =
			audioCacheService.getStatus(uri);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * NONE stands for an unbound cache service, and is the same value the service reports for an
	 * unknown uri in resolveCacheStatus.
	 */
	private CacheItem.CacheStatus getCacheStatus(final String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}
	
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			final boolean wasVisible = goToTrackItem.isVisible();
			// Visible when the player holds this playlist and the playlist's current index differs
			// from the shown track.
			final boolean isVisible = audioService != null &&
				currentTrack != -1 &&
				isPlaylistActive() &&
				!isCurrentTrack();
			// The menu is invalidated only when visibility actually changes, so repeated calls
			// cost nothing.
			if (wasVisible != isVisible) {
				goToTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache status of the shown
	 * track, and rebuilds the menu only when at least one of them changed.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			final String uri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean isDownloadable = (item != null && 
					item.isRemote() && !audioCacheService.isDownloaded(uri));
			
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean isVisible = isDownloadable &&
					canDownload(uri);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean isVisible = isDownloadable && 
					isDownloading(uri);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean isVisible = item != null &&
					audioCacheService.isDownloaded(getCurrentFileUri());
				
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					needInvalidate = true;
				}
			}
		} else {
			// Without a cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)
				findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at currentTrack; the broadcast handlers rely
	 * on this empty value never matching a real uri.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * The seek bar's position in milliseconds, or 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Null and empty uris never match, even though getCurrentFileUri can return "".
	 */
	private boolean isCurrentFile(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}
	
	private boolean isDownloading(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheStatus status =
			audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheItem.CacheStatus status =
			audioCacheService.getStatus(uri);
		return status == CacheItem.CacheStatus.QUEUED || 
			   status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * True when the player holds this playlist and its track index is the shown track, whatever
	 * the playback state.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && 
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == currentTrack;
	}
	
	/**
	 * Compares the playlist's current index with the shown track, without checking the player.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}
	
	/**
	 * True when the bound player holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

}
