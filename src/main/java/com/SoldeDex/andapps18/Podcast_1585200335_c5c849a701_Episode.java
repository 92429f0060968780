/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays audio and AudioCacheService downloads files and
 * stores per-URI status and resume positions. onStart loads the playlist, shows the chosen track,
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so that order must hold. When a service connects, the activity
 * reconciles its playlist with the one the service holds. After that, broadcasts for the shown URI
 * keep the play/pause buttons, seek bar, blinking time label, status text and menus in step.
 * trackIndex selects the shown item, and most helpers derive their URI from it through
 * getCurrentUri.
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

public class Podcast_1585200335_c5c849a701_Episode extends AndromoActivity {

	/**
	 * Gates the download entries in the context menu and the options menu. Nothing in this class
	 * changes it, so those entries depend only on the cache status checks.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * One checker is shared by all instances; it is used only in isParentReachable.
	 */
	private static ParentChecker parentChecker;
	static {
		parentChecker = new ParentChecker();
	}

	/**
	 * bound is set when the connection arrives and binding is set when bindService is requested.
	 * onStart binds only when both are false, which prevents a second bind while one is pending,
	 * and onStop clears both.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Code that
	 * reaches the service checks it or goes through isPlaylistActive, which requires it.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;

	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Stays -1 until onCreate resolves it from the podcast list activity's name; showTrack uses it
	 * for the analytics title.
	 */
	int sourceId = -1;
	/**
	 * Can be replaced by the service's own Playlist instance when both describe the same list, so
	 * both sides then read one current index and player state.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist, or -1 when none is shown. It is saved under "Track" and
	 * restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Overwritten from preferences in every onStart. In playTrack it decides whether an uncached
	 * remote episode is streamed or downloaded first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * These items are looked up when the options menu is inflated and are null before that, so
	 * every use checks for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Colors
	private int themeColor = 0xDFFFFFFF;
	private int toolbarColor;

	// Blinker
	private boolean statusVisible;
	/**
	 * The blinker runs while playback is stopped, playing or preparing and is stopped on pause,
	 * which leaves a steady time label. The tick does nothing until timeCurrentText has been
	 * looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * The same two listeners serve the play and pause buttons and the buttons container;
	 * updateControls swaps the container's listener so tapping it toggles playback.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reconciles playlists when the playback service connects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference that may yield null; in that case nothing is
			// marked bound and the rest is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioServiceBound = true;
				updateSeekBar();

				// With a playlist of our own there are three cases. An empty service gets our
				// list, a different list is replaced only if the service is not preparing, playing
				// or paused, and an equal list makes us adopt the service's instance.
				if (playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean audioServicePlaylistEmpty = (audioServicePlaylist == null || audioServicePlaylist.size() == 0);

					if (audioServicePlaylistEmpty) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

					} else if (!playlist.isSameAs(audioServicePlaylist)) {
						// A different playlist that is preparing, playing or paused stays in the
						// service, so opening this screen does not cut off other audio.
						boolean playing = (audioServicePlaylist.playerState == PlayerState.Preparing ||
							audioServicePlaylist.playerState == PlayerState.Playing ||
							audioServicePlaylist.playerState == PlayerState.Paused);
						if (!playing) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					} else {
						playlist = audioServicePlaylist;
					}
					// The goto-track option depends on which playlist the service holds, so the
					// menu is rebuilt.
					supportInvalidateOptionsMenu();

					// When the service is paused on this exact item, blinking stops so the paused
					// position stays readable.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlayerState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							boolean isCurrentFileLoaded = currentItem.isSameAs(audioService.getCurrentItem());
							if (isCurrentFileLoaded) {
								stopBlink();
							}
						}
					}
				} else {
					// Without a playlist of our own, the service's list is adopted only if it was
					// started by the same kind of screen. That holds when the class name matches
					// exactly or contains the stored fragment, and the service's current track is
					// then shown.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
						String activityClassName = Podcast_1585200335_c5c849a701_Episode.this.getClass().getName();
						boolean sameType = false;
						if (activityClassName.equals(audioServicePlaylist.activityClassName)) {
							sameType = true;
						}
						else if (activityClassName.contains(audioServicePlaylist.classNameFragment)) {
							sameType = true;
						}
						if (sameType) {
							playlist = audioServicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the references are cleared here; onStop does the unbinding.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheServiceBound is set before the null check, so onStop still unbinds when the
			// reference came back null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file, then merges this podcast's own cache file into
				// it. onStart repeats the same pair when the service is already bound, and the
				// LOADED receiver reacts to either name.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast_1585200335_c5c849a701_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Shows the stored status for the shown URI as soon as the cache can
						// answer.
						refreshCacheStatus(currentItem.uri);

						// A saved position is restored only when the service has not already
						// prepared this track. Otherwise the stored value would overwrite the live
						// position the service reports.
						boolean currentFileLoaded = ((audioService == null) ? false :
							(audioService.isPrepared() && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
						if (!currentFileLoaded) {
							restoreProgress(currentItem.uri);
						}
					}
					// Download, cancel and delete visibility all depend on the cache, which was
					// unavailable until now.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Receives playback broadcasts from AudioService through LocalBroadcastManager; onStart
	 * registers it and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change counts only if it is for player type 2, the service's current index
			// is the shown track and the broadcast item matches. Otherwise the controls fall back
			// to play, with the seek bar at zero and the time label blinking.
			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = (AudioItem) intent.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentAudioItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentAudioItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf needs the exact constant name; a missing or unknown STATE extra
					// throws instead of being ignored.
					PlayerState state = PlayerState.valueOf(stateString);
					updateControls(state == PlayerState.Playing);
					CacheStatus cacheStatus;
					String currentUri;
					// While playing, a status the cache knows wins over PLAYING. For example, a
					// cache entry of DOWNLOADED makes the label read DOWNLOADED, and NONE falls
					// back to PLAYING.
					if (state == PlayerState.Playing) {
						updateSeekBar();
						startBlink();
						currentUri = getCurrentUri();
						cacheStatus = CacheStatus.PLAYING;
						cacheStatus = resolveCacheStatus(currentUri, cacheStatus);
						setStatusText(cacheStatus);
					}
					else if (state == PlayerState.Paused) {
						// Paused always shows PAUSED whatever the cache holds, and the time label
						// stops blinking.
						stopBlink();
						cacheStatus = CacheStatus.PAUSED;
						setStatusText(cacheStatus);
					}
					else if (state == PlayerState.Stopped) {
						// STOPPED resolves to an empty status text in setStatusText unless the
						// cache reports something else for this URI.
						resetSeekBar();
						startBlink();
						currentUri = getCurrentUri();
						cacheStatus = CacheStatus.STOPPED;
						cacheStatus = resolveCacheStatus(currentUri, cacheStatus);
						setStatusText(cacheStatus);
					}
					else if (state == PlayerState.Preparing) {
						startBlink();
						// "Buffering" is shown only for a remote item the cache has not
						// downloaded; local or cached files prepare without it.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote()
								&& (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
								String bufferingMessage = getString(R.string.buffering);
								showStatusMessage(bufferingMessage);
							}
						}
					}

					// The goto-track option is rechecked only on Playing, the state in which the
					// service's current track can differ from the shown one.
					if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
						updateMenuVisibility();
					}
				}
				else {
					resetSeekBar();
					updateControls(false);
					startBlink();
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file URI, not by index. A match moves the seek
				// bar and time label and stores the position, for example 75000 ms, as the cache's
				// resume point.
				String currentFilename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				boolean isCurrentFileLoaded = isCurrentFile(currentFilename);
				if (isCurrentFileLoaded) {
					int pos = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					SeekBar seekbar = getSeekBar();
					if (seekbar != null) {
						seekBar.setProgress(pos);
						String str = TimeFormatter.formatMillis(pos);
						setCurrentTime(str);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentFilename, pos);
					}
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track only when the service is playing
				// our playlist; the extra defaults to -1 when absent.
				int currentTrackIndex = intent.getIntExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", -1);
				boolean trackIndexChanged = (currentTrackIndex != trackIndex && isPlaylistActive());
				if (trackIndexChanged)
					showTrack(currentTrackIndex);
			}
			else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
				// The generic error label is shown only while the playback service is bound.
				boolean serviceValid = (audioService != null);
				if (serviceValid) {
					CacheStatus cacheStatus = CacheStatus.ERROR;
					setStatusText(cacheStatus);
				}
			}
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the file downloader. Each branch acts
	 * only when FROM_URI equals the shown URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				// The length check matters because getCurrentUri returns "" when no track is
				// shown; without it an empty extra would match.
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					long progress = intent.getLongExtra("com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows "x of y" and the progress bar works in
					// kilobytes, max toKilobytes(total) and progress toKilobytes(progress). The
					// bar hides once the two are equal.
					if (total > 0) {
						String progressText = TimeFormatter.formatProgress(context, progress, total,
							context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressText);

						int progressBarValue = TimeFormatter.toKilobytes(progress);
						int maxValue = TimeFormatter.toKilobytes(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressBarValue);
							downloadProgress.setVisibility(progressBarValue < maxValue ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// With total 0 (unknown), only the byte count so far is shown and the bar
						// is left as it is.
						String progressText = TimeFormatter.formatBytes(context, progress,
							context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(progressText);
					}
					// A running download turns the download option into cancel, so the menus are
					// refreshed on every progress tick.
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					CacheStatus cacheStatus = CacheStatus.CANCELLED;
					setStatusText(cacheStatus);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					// A non-empty message from the downloader is preferred over the generic ERROR
					// label.
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String statusMessage = context.getString(R.string.error_message, errorMessage);
						showStatusMessage(statusMessage);
					}
					else {
						CacheStatus cacheStatus = CacheStatus.ERROR;
						setStatusText(cacheStatus);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts about load, download, delete and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				if (filename != null) {
					// Only the two cache file names this activity loads in onServiceConnected and
					// onStart trigger a menu refresh.
					boolean thisFile = (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast_1585200335_c5c849a701_cache.dat"));
					if (thisFile) {
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					// A finished download, or one found already cached, hides the progress bar and
					// swaps the download option for delete.
					hideDownloadProgress();
					updateMenuItems();

					CacheStatus cacheStatus = CacheStatus.DOWNLOADED;
					setStatusText(cacheStatus);

					// isCurrentTrackPlaying is true only with a bound service, so getPosition
					// always has a service behind it.
					if (uri != null && audioCacheService != null && playlist != null) {
						int playerPosition;
						// -1 means the player is not on this track. The cache then only records
						// the DOWNLOADED status and keeps the old position.
						if (isCurrentTrackPlaying())
							playerPosition = audioService.getPosition();
						else
							playerPosition = -1;
						if (playerPosition != -1) {
							audioCacheService.setProgress(uri, playerPosition, cacheStatus);
						}
						else {
							audioCacheService.setStatus(uri, cacheStatus);
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					// The "deleted" text stays for 4500 ms; after that the label shows the
					// player's state or the cache status again.
					String statusMessage = context.getString(R.string.status_deleted);
					showStatusMessage(statusMessage);
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Precedence after the delay is PLAYING if the service plays,
								// PAUSED if it is paused, and otherwise whatever the cache reports
								// for the current URI.
								boolean serviceValid = (audioService != null);
								if (serviceValid) {
									if (audioService.isPlaying()) {
										CacheStatus cacheStatus = CacheStatus.PLAYING;
										setStatusText(cacheStatus);
									}
									else if (audioService.isPaused()) {
										CacheStatus cacheStatus = CacheStatus.PAUSED;
										setStatusText(cacheStatus);
									}
									else if (audioCacheService != null) {
										String uri = getCurrentUri();
										CacheStatus cacheStatus = audioCacheService.getStatus(uri);
										setStatusText(cacheStatus);
									}
								}
								else if (audioCacheService != null) {
									String uri = getCurrentUri();
									CacheStatus cacheStatus = audioCacheService.getStatus(uri);
									setStatusText(cacheStatus);
								}
								// The delete option must disappear now that the file is gone.
								updateMenuItems();
							}
						}, 4500L);
					}

					String notificationTitle = context.getString(R.string.downloaded_file_deleted);
					Toast.makeText(Podcast_1585200335_c5c849a701_Episode.this, notificationTitle, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					CacheStatus cacheStatus = CacheStatus.CANCELLED;
					setStatusText(cacheStatus);
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				boolean relevant = false;
				if (uri != null && uri.length() > 0) {
					relevant = uri.equals(getCurrentUri());
				}
				if (relevant) {
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String statusMessage = context.getString(R.string.error_message, errorMessage);
						showStatusMessage(statusMessage);
					}
					else {
						CacheStatus cacheStatus = CacheStatus.ERROR;
						setStatusText(cacheStatus);
					}
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URI in the FILE extra instead of FROM_URI, but it is
				// compared with the shown URI the same way.
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				boolean relevant = false;
				if (filename != null && filename.length() > 0) {
					relevant = filename.equals(getCurrentUri());
				}
				if (relevant) {
					String status = intent.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
					if (status != null) {
						// The status string must be an exact CacheStatus constant name, or valueOf
						// throws.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Starts playback of the shown track using the player type read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the shown track; pausePlayback checks this itself.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		// A swatch of 0xFFFFFFFF leaves both backgrounds unchanged; any other color paints the
		// controls bar and the episode header.
		if (rgbColor != 0xFFFFFFFF) {
			toolbarColor = rgbColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * A color of 0xFFFFFFFF means "use the toolbar theme's text color". If that theme attribute
	 * does not resolve (0), themeColor keeps its previous value. onCreate passes 0xFFFFFFFF, so
	 * the first tint comes from the theme.
	 */
	private void applyThemeColor(int newColor) {
		if (newColor == 0xFFFFFFFF) {
			int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResource));
				themeColor = newColor;
			}
		}
		else {
			themeColor = newColor;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(themeColor);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(themeColor);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(themeColor);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(themeColor);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(themeColor);
	}

	/**
	 * Starting the service before binding keeps it running after onStop unbinds. When already
	 * bound, the seek bar is refreshed now; otherwise onServiceConnected does it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (! audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so a context menu never holds the
	 * same id twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	private void setStatusText(CacheStatus cacheStatus) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			boolean disabled = (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY);
			if (disabled)
				statusText.setText("");
			else
				statusText.setText(cacheStatus.getLabel(this));
		}
	}

	/**
	 * Prefers the cache's status and falls back to the given one only on NONE. For example, a
	 * cache entry of DOWNLOADED with default PLAYING returns DOWNLOADED, and NONE with default
	 * STOPPED returns STOPPED.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus result = CacheStatus.NONE;
		if (audioCacheService != null)
			result = audioCacheService.getStatus(uri);
		if (result == CacheStatus.NONE)
			result = defaultStatus;
		return result;
	}

	/**
	 * Handles three kinds of item. Local files and assets play at once. A remote, non-live item
	 * plays from the cache if downloaded, is streamed if the mode is STREAM, and is otherwise
	 * downloaded with autoplay. Items that are neither, such as live streams, start nothing here.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				boolean serviceValid = (audioService != null);
				if (serviceValid) {
					// Handing the service our playlist with autoplay first makes the following
					// PLAY intent's track index refer to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isLocalFile() || audioItem.isAsset()) {
						String uri = audioItem.uri;
						Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

						// Playback starts at the seek bar's position in milliseconds, and the
						// cache stores it too, so a later visit resumes from there.
						int position = getSeekPosition();
						playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", position);
						if (audioCacheService != null)
							audioCacheService.setProgress(uri, position);

						CacheStatus cacheStatus = CacheStatus.PLAYING;
						setStatusText(cacheStatus);
						startAudioService(playIntent);
					}
					else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
						if (audioCacheService != null) {
							String uri = audioItem.uri;
							boolean isFileInCache = audioCacheService.isDownloaded(uri);
							if (isFileInCache) {
								Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

								int position = getSeekPosition();
								playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", position);
								audioCacheService.setProgress(uri, position);

								CacheStatus cacheStatus;
								boolean serviceAvailable = (audioService != null);
								// The label reads STREAMING only if the service is already on this
								// same file and reports streaming; otherwise it reads PLAYING.
								boolean streaming = false;
								if (serviceAvailable) {
									String currentFile = audioService.getCurrentItem().uri;
									boolean isCurrentFile = isCurrentFile(currentFile);
									if (isCurrentFile)
										streaming = audioService.isStreaming();
								}
								if (streaming)
									cacheStatus = CacheStatus.STREAMING;
								else
									cacheStatus = CacheStatus.PLAYING;
								setStatusText(cacheStatus);
								startAudioService(playIntent);
							}
							else if (playerType == PlayerType.STREAM) {
								Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);

								int position = getSeekPosition();
								playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", position);
								audioCacheService.setProgress(uri, position);

								CacheStatus cacheStatus;
								boolean serviceAvailable = (audioService != null);
								boolean playingCached = false;
								// When streaming, the label reads PLAYING only if the service is
								// on this file and is actually reading it from the cache.
								if (serviceAvailable) {
									String currentFile = audioService.getCurrentItem().uri;
									boolean isCurrentFile = isCurrentFile(currentFile);
									if (isCurrentFile)
										playingCached = audioService.isPlayingFromCache();
								}
								if (playingCached)
									cacheStatus = CacheStatus.PLAYING;
								else
									cacheStatus = CacheStatus.STREAMING;
								setStatusText(cacheStatus);
								startAudioService(playIntent);
							}
							else if (canDownload(uri)) {
								if (uri != null && uri.length() > 0) {
									boolean mediaMount = StorageUtils.isExternalStorageAvailable();
									if (mediaMount) {
										int position = getSeekPosition();
										audioCacheService.setProgress(uri, position);
										// Uses the same arguments as "download and play" in the
										// context menu; the pending intent, with a fresh request
										// code, plays this track once the file is ready.
										boolean initSuccess = audioCacheService.download(uri, false, true, Podcast_1585200335_c5c849a701.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()));

										if (!initSuccess) {
											String errorMessage = getString(R.string.error_unable_to_start_download);
											Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
												.show();
										}
									}
									else {
										String errorMessage = getString(R.string.error_external_storage_not_available);
										Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
											.show();
									}
								}
							}
						}
						else {
							// Decisions about remote episodes need the cache, so without a bound
							// cache service the user gets a toast instead.
							String errorMessage = getString(R.string.error_unable_to_access_cache);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int result = 0;

		SeekBar seekbar = getSeekBar();
		if (seekbar != null) {
			result = seekBar.getProgress();
		}

		return result;
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click does what the visible
	 * button would do.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			View.OnClickListener onClick = (playing ? pauseClickListener : playClickListener);
			buttonsView.setOnClickListener(onClick);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Compares with the playlist's own current index. isCurrentTrackPlaying instead requires the
	 * service to hold this playlist and reads the service's index.
	 */
	private boolean isCurrentTrack() {
		int currentTrackIndex = (playlist == null ? -1 : playlist.getCurrentIndex());
		return (playlist != null && currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String uri) {
		boolean result = false;
		// An empty or null URI never matches, even though getCurrentUri itself returns "" when no
		// track is shown.
		if (uri != null && uri.length() > 0)
			result = uri.equals(getCurrentUri());
		return result;
	}

	private void setCurrentTime(String timeString) {
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);

		if (timeCurrentText != null)
			timeCurrentText.setText(timeString);
	}

	private void setTotalTime(String timeString) {
		if (timeTotalText == null)
			timeTotalText = (TextView)findViewById(R.id.time_total);

		if (timeTotalText != null)
			timeTotalText.setText(timeString);
	}

	/**
	 * Applies the same per-state updates as the STATE_CHANGED broadcast, but it polls the service.
	 * When the service is on another track, state is null, no branch runs, and only the controls
	 * reset to play.
	 */
	private void syncWithService() {
		boolean serviceValid = (audioService != null);
		if (serviceValid) {
			// The service's state applies only when it is on the shown track.
			boolean currentTrack = isCurrentTrackPlaying();
			boolean playing = currentTrack && audioService.isPlaying();
			updateControls(playing);

			PlayerState state = currentTrack ? audioService.getState() : null;
			CacheStatus cacheStatus;
			String currentUri;
			if (state == PlayerState.Playing) {
				updateSeekBar();
				startBlink();
				currentUri = getCurrentUri();
				cacheStatus = CacheStatus.PLAYING;
				cacheStatus = resolveCacheStatus(currentUri, cacheStatus);
				setStatusText(cacheStatus);
			}
			else if (state == PlayerState.Paused) {
				stopBlink();
				cacheStatus = CacheStatus.PAUSED;
				setStatusText(cacheStatus);
			}
			else if (state == PlayerState.Stopped) {
				resetSeekBar();
				startBlink();
				currentUri = getCurrentUri();
				cacheStatus = CacheStatus.STOPPED;
				cacheStatus = resolveCacheStatus(currentUri, cacheStatus);
				setStatusText(cacheStatus);
			}
			else if (state == PlayerState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
						String bufferingMessage = getString(R.string.buffering);
						showStatusMessage(bufferingMessage);
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or the index has no item, and callers treat "" as "no
	 * track".
	 */
	private String getCurrentUri() {
		String result = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				result = currentItem.uri;
			}
		}
		return result;
	}

	/**
	 * An index without an item is ignored and trackIndex stays unchanged. Otherwise the fields are
	 * filled, the cache status and stored position are restored, menus are refreshed and the state
	 * is synced with the service.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				trackIndex = index;

				String title = track.title;
				String description = track.description;
				String dateString = "";
				String artist = "";

				// A parseable date is shown as a relative span at minute resolution with
				// abbreviated units and months; an unparseable one is shown as its raw text.
				if (track.date != null && track.date.length() > 0) {
					String publishedAt = track.date;
					Date publishedDate = DateParser.parse(publishedAt);
					Date now = new Date();
					if (publishedDate != null) {
						CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(
							publishedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = relativeTimeSpanString.toString();
					}
					else {
						dateString = track.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				String trackText = null;
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The number shown is one-based; index 0 in a list of 12 passes 1 and 12 to
					// the x_of_y string.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateTextView != null) {
					if (dateString != null && dateString.length() > 0) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
					else {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				// artist starts empty and is not reassigned in this method, so this check decides
				// whether the artist heading, line and text are shown.
				if (artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				String uri = track.uri;
				refreshCacheStatus(uri);

				// The download progress bar is kept only while the cache reports DOWNLOADING for
				// the new URI.
				boolean isDownloading = (getCacheStatus(uri) == CacheStatus.DOWNLOADING);
				if (!isDownloading)
					hideDownloadProgress();

				int duration = track.duration;
				// The feed gives the duration in seconds and the seek bar works in milliseconds,
				// so 1800 s becomes max 1800000. updateSeekBar later uses the service's duration
				// once the track is prepared.
				if (duration > 0) {
					String timeText = TimeFormatter.formatSeconds(duration);
					setTotalTime(timeText);
					SeekBar seekbar = getSeekBar();
					if (seekbar != null)
						seekBar.setMax(duration * 1000);
				}
				// The stored position is restored before syncWithService, so a live Playing state
				// can overwrite it with the service's position.
				restoreProgress(uri);

				updateMenuVisibility();
				updateMenuItems();
				syncWithService();

				String activityTitle = getActivityTitleForAnalytics();
				activityTitle = "" + "Podcast" + " (" + ActivityIdResolver.getActivityName(this, sourceId) + ")";
			}
		}
	}

	/**
	 * Calls setVisible only when visibility actually changes, then rebuilds the options menu once
	 * if anything changed. Without the cache or a playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean menuItemsChanged = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioSource = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items not yet in the cache.
			boolean handleDownloads = (audioSource != null && audioSource.isRemote()
				&& !audioCacheService.isDownloaded(uri));

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = (handleDownloads && canDownload(uri));
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuItemsChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows here only for DOWNLOADING, while onPrepareOptionsMenu also shows it
				// for QUEUED.
				boolean shouldBeVisible = (handleDownloads && isDownloading(uri));
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuItemsChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = (audioSource != null && audioSource.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuItemsChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuItemsChanged = true;
				}
			}
		}
		if (menuItemsChanged)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Goto-track shows only while the service plays our playlist, a track is shown, and that track
	 * is not the playlist's current one.
	 */
	private void updateMenuVisibility() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean showGotoTrackMenuItem = (audioService != null && trackIndex != -1 &&
				isPlaylistActive() && !isCurrentTrack());
			if (isVisible != showGotoTrackMenuItem) {
				gotoTrackItem.setVisible(showGotoTrackMenuItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist equal to ours by isSameAs.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Does nothing without the cache service, so the label keeps its previous text.
	 */
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			setStatusText(status);
		}
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(String uri) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * A URI may be downloaded unless it is queued, downloading, downloaded or playing. For
	 * example, NONE or CANCELLED returns true and QUEUED returns false. Without the cache service
	 * this always returns false.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
		}
		return false;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Used by both menus to offer cancel while a download waits in the queue as well as while it
	 * runs.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Only a positive stored position moves the seek bar, so 0 leaves the current progress and
	 * label as they are.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				String currentTimeText = TimeFormatter.formatMillis(progress);
				setCurrentTime(currentTimeText);
			}
		}
	}

	/**
	 * Despite the name, this is true whenever the service holds our playlist with its index on the
	 * shown track, whether playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playlistActive = isPlaylistActive();
		boolean currentTrack = false;
		if (playlistActive) {
			int currentIndex = audioService.currentTrackIndex;
			currentTrack = (currentIndex == trackIndex);
		}
		return currentTrack;
	}

	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent, so the status is already
	 * recorded when the service's state broadcast arrives.
	 */
	private void pausePlayback() {
		boolean currentTrack = isCurrentTrackPlaying();
		if (currentTrack) {
			if (audioCacheService != null) {
				String currentUri = getCurrentUri();
				CacheStatus cacheStatus = CacheStatus.PAUSED;
				audioCacheService.setStatus(currentUri, cacheStatus);
			}

			Intent intent = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void showStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Used when the shown track is stopped or not the service's, so the time label reads "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		String startTime = "0:00";
		setCurrentTime(startTime);
	}

	/**
	 * Runs only while the service plays or is paused, and reschedules itself every 1000 ms only
	 * while playing, so a pause gives one final update. It reads the seekBar field, so it stops
	 * once onStop clears that field.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			SeekBar seekbar = seekBar;
			boolean serviceValid = (audioService != null);
			if (seekbar != null && serviceValid) {
				boolean playing = audioService.isPlaying();
				if (playing || audioService.isPaused()) {
					boolean playlistActive = (playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()));
					boolean currentTrack = false;
					if (playlistActive) {
						int currentIndex = audioService.currentTrackIndex;
						currentTrack = (currentIndex == trackIndex);
					}

					if (currentTrack) {
						int currentPosition = audioService.getPosition();
						String str;
						// A position of 0 or less shows as "0:00".
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							str = TimeFormatter.formatMillis(currentPosition);
							setCurrentTime(str);
						}
						else {
							seekBar.setProgress(0);
							str = "0:00";
							setCurrentTime(str);
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar once and caches it; onStop clears the cache so the next lookup finds
	 * it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Unlike getSeekBar, this always looks the seek bar up again and stores it in the field.
	 */
	private void updateSeekBar() {
		SeekBar seekbar = seekBar = (SeekBar)findViewById(R.id.seekbar);
		boolean serviceValid = (audioService != null);
		if (seekbar != null && serviceValid) {
			boolean playlistActive = (playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
			boolean currentTrack = false;
			if (playlistActive) {
				int currentIndex = audioService.currentTrackIndex;
				currentTrack = (currentIndex == trackIndex);
			}
			// If the service has prepared the shown track, its duration and position in
			// milliseconds drive the bar and labels, and ticking starts when it plays. Otherwise
			// the cache's stored position is shown.
			if ((audioService.isPrepared()) && currentTrack) {
				seekBar.setMax(audioService.getDuration());

				String str;
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					str = TimeFormatter.formatMillis(currentPosition);
					setCurrentTime(str);
				}
				else {
					seekBar.setProgress(0);
					str = "0:00";
					setCurrentTime(str);
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					str = TimeFormatter.formatMillis(duration);
					setTotalTime(str);
				}
				else {
					str = "0:00";
					setTotalTime(str);
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				AudioItem audioSource = (playlist != null ? playlist.getItem(trackIndex) : null);
				boolean progressAvailable = (audioCacheService != null && audioSource != null);
				if (progressAvailable) {
					int progress = audioCacheService.getProgress(audioSource.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						String str = TimeFormatter.formatMillis(progress);
						setCurrentTime(str);
					}
					else {
						seekBar.setProgress(0);
						String str = "0:00";
						setCurrentTime(str);
					}
				}
				else {
					// With no cache or item, only the bar is reset; the time label keeps its text.
					seekBar.setProgress(0);
				}
			}

			// A new listener is set on every call. Only user drags count: they seek the service
			// when it is on this track and always store the position in the cache, which
			// getSeekPosition reads at the next play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && audioService != null) {
						boolean playlistActive = (playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()));
						boolean currentTrack = false;
						if (playlistActive) {
							int currentIndex = audioService.currentTrackIndex;
							currentTrack = (currentIndex == trackIndex);
						}

						if (currentTrack) {
							audioService.seekTo(progress);
						}

						String currentTimeText = TimeFormatter.formatMillis(progress);
						setCurrentTime(currentTimeText);

						if (audioCacheService != null) {
							String currentUri = getCurrentUri();
							audioCacheService.setProgress(currentUri, progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar mSeekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar mSeekBar) {
				}
			});

			// The buttons show pause only when the service is playing this exact track.
			boolean isPlaying = audioService.isPlaying();
			boolean playingCurrentTrack = isPlaying && currentTrack;
			updateControls(playingCurrentTrack);
		}
	}

	/**
	 * Stopping always leaves the time label visible, even if the last tick hid it.
	 */
	private void stopBlink() {
		if (blinker != null)
			blinker.stop();
		if (timeCurrentText != null)
			timeCurrentText.setVisibility(View.VISIBLE);
	}

	/**
	 * Blinking starts only once the time label has been found, since the blinker's tick needs it.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Reports this activity to analytics under the podcast's title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		CharSequence activityTitle = getString(R.string.Podcast_1585200335_c5c849a701_activity_title);
		return activityTitle.toString();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activities come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Checks reachability through the shared checker using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Finishes this activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Cases ending in break fall through to
	 * the analytics call at the bottom, while cases that return true skip it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent downloadIntent;
		int itemId = item.getItemId();
		switch (itemId) {
			case 11: // download and play
				{
					AudioItem currentTrack = null;
					if (playlist != null)
						currentTrack = playlist.getItem(trackIndex);

					if (currentTrack == null)
						return true;

					// Each pending intent gets a fresh request code, so earlier autoplay intents
					// are not reused for this download.
					int requestCode = IdGenerator.nextId();
					String description = currentTrack.title;
					PendingIntent autoplayPendingIntent =
						Podcast_1585200335_c5c849a701.createPlayPendingIntent(this, playlist, trackIndex, description, requestCode);

					// When the cache service is bound it is called directly; otherwise a DOWNLOAD
					// intent starts it with the same URI and autoplay extras.
					boolean serviceValid = (audioCacheService != null);
					if (serviceValid) {
						String uri = getCurrentUri();
						audioCacheService.download(uri, false, true, autoplayPendingIntent);
					}
					else {
						downloadIntent =
							new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
						startService(downloadIntent);
					}
				}
				break;
			case 12: // download
				{
					boolean serviceValid = (audioCacheService != null);
					if (serviceValid) {
						String uri = getCurrentUri();
						audioCacheService.download(uri, false);
					}
					else {
						downloadIntent =
							new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			// Cancel has an effect only while the cache service is bound; there is no intent
			// fallback.
			case 13: // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
			// Forces streaming whatever the preferred play mode is.
			case 14: // stream
				PlayerType streamPlayerType = PlayerType.STREAM;
				playTrack(streamPlayerType);
				break;
			case 15: // play
				playTrack(playerType);
				break;
			case 16: // pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// Rewinds the service and zeroes the stored position of the playlist's current item.
			// The seek bar resets only if the service is on the shown track.
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrackSource = playlist.getCurrentItem();
						if (currentTrackSource != null) {
							audioCacheService.setProgress(currentTrackSource.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						String startTime = "0:00";
						setCurrentTime(startTime);
					}
				}
				return true;
			case 19: // delete
				{
					boolean serviceValid = (audioCacheService != null);
					if (serviceValid) {
						audioCacheService.deleteCachedFile(getCurrentUri());
					}
					else {
						downloadIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
						startService(downloadIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls are inflated from a stub into the layout set through setContentView, before
		// any control is looked up.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1585200335_c5c849a701_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons gives long-press access to the audio context menu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sourceId == -1)
			sourceId = ActivityIdResolver.getActivityId(this, "com.SoldeDex.andapps18.Podcast_1585200335_c5c849a701");

		if (savedInstanceState != null) {
			// The saved index is kept; onStart, which follows, shows it once the playlist has been
			// loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1585200335_c5c849a701_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts from the toolbar theme's text color until a swatch arrives in
		// onToolbarSwatchReady.
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * The menu is rebuilt on each long press from the current cache and player state. Without the
	 * cache service or a playlist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioSource = playlist.getItem(trackIndex);
			boolean handleDownloads = (audioSource != null && audioSource.isRemote()
				&& !audioCacheService.isDownloaded(getCurrentUri()));
			// A remote episode not yet cached offers download, cancel and stream choices. Cached
			// or local ones get play, pause and stop.
			if (handleDownloads) {
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean streamEnabled = false;
				if (audioCacheService != null) {
					String uri = getCurrentUri();
					CacheStatus status = audioCacheService.getStatus(uri);
					// Streaming is offered only when the URI is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream =
						status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED;
					streamEnabled = canStream;
				}
				if (streamEnabled) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null) {
				int progress = seekBar.getProgress();
				if (progress > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (audioCacheService.isDownloaded(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle.
	 * shareEnabled starts false and is not set elsewhere in this class, so the share item is
	 * removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the ad into the same container that onCreate filled once a delayed ad load is
	 * signalled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	/**
	 * Stops the blinker so no further ticks touch the time label after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * A new intent brings this screen back. It adopts the manager's current playlist if there is
	 * one and shows the given track; a missing index, -1, leaves the current track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1585200335_c5c849a701_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Options menu actions mirror several context menu actions. Download and delete fall back to
	 * service intents when the cache service is not bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent deleteIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;
			case R.id.goto_current_track:
				String errorMessage = null;
				// Jumps to the playlist's current track. Otherwise it toasts "no current track",
				// or "no playlist" when there is no playlist.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						break;
					}
					else {
						errorMessage = getString(R.string.no_current_track);
					}
				}
				else {
					errorMessage = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:

				// Without a playlist the activity title is shared. With a playlist but no item,
				// source stays "" and the shared title is empty.
				String source = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioSource = playlist.getItem(trackIndex);
					if (audioSource != null) {
						String trackTitle = audioSource.title;
						String authorName = audioSource.author;
						String album = audioSource.album;
						String publishedAt = audioSource.date;

						boolean haveAuthorName = (authorName != null && authorName.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean havePublishedAt = (publishedAt != null && publishedAt.length() > 0);
						// Builds "title (author, album, date) uri" from the parts that are
						// present. For example, author A and a parseable date with no album give
						// "T (A, <date>) uri", and with no parts the text is "T uri".
						if (haveAuthorName || haveAlbum || havePublishedAt) {
							trackTitle = trackTitle + " (";
							if (haveAuthorName) {
								trackTitle = trackTitle + authorName;
								if (haveAlbum)
									trackTitle = trackTitle + ", " + album;
								if (havePublishedAt) {
									Date date = DateParser.parse(publishedAt);
									if (date != null) {
										String formattedDate =
											DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										trackTitle = trackTitle + ", " + formattedDate;
									}
								}
							}
							else if (haveAlbum) {
								trackTitle = trackTitle + album;
								if (havePublishedAt) {
									Date date = DateParser.parse(publishedAt);
									if (date != null) {
										String formattedDate =
											DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										trackTitle = trackTitle + ", " + formattedDate;
									}
								}
							}
							else if (havePublishedAt) {
								Date date = DateParser.parse(publishedAt);
								if (date != null) {
									String formattedDate =
										DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									trackTitle = trackTitle + formattedDate;
								}
							}
							trackTitle = trackTitle + ")";
						}
						trackTitle = trackTitle + " ";
						trackTitle = trackTitle + audioSource.uri;
						source = trackTitle;
					}

					title = source;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String listeningTo = getString(R.string.listening_to, title);
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			// Same rewind steps as context menu item 18.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrackSource = playlist.getCurrentItem();
						if (currentTrackSource != null) {
							audioCacheService.setProgress(currentTrackSource.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						String startTime = "0:00";
						setCurrentTime(startTime);
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility from scratch each time the menu is shown, which updateMenuItems and
	 * updateMenuVisibility trigger by invalidating the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Goto-track shows when the service holds our playlist and that playlist's current
				// index is set and differs from the shown track.
				boolean shouldShow =
					(playlistActive && currentIndex != -1 &&
					currentIndex != trackIndex);
				gotoTrackItem.setVisible(shouldShow);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioSource = playlist.getItem(trackIndex);
			boolean handleDownloads = (audioSource != null && audioSource.isRemote()
				&& !audioCacheService.isDownloaded(uri));

			if (downloadItem != null)
				downloadItem.setVisible(handleDownloads && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(handleDownloads && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(audioSource != null && audioSource.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the shown index so onCreate can restore it after the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track come first, then the play mode, the service binds, the
	 * receivers and finally the seek bar. The service callbacks then fill in what needs a live
	 * service.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null)
			playlist = Podcast_1585200335_c5c849a701_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);

			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// The preferred mode is read again on every start, so a change in the preferences screen
		// applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent =
				new Intent("com.SoldeDex.andapps18.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this activity sets on the service and checks in its
			// broadcasts.
			intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent =
				new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_NOT_FOREGROUND keeps the binding from raising it to foreground
			// priority.
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_NOT_FOREGROUND);

		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast_1585200335_c5c849a701_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null, and onStop sets it back to
		// null, so there is one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverFilter =
				new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderReceiverFilter =
				new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS");
			fileDownloaderReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverFilter.addAction("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR");
			fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);

		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceReceiverFilter =
				new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			audioCacheServiceReceiverFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			audioCacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
		}

		// Shows the stored position at once; a connected service overrides it later.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved first, while the service reference is still set.
		AudioCacheService.saveCache(this, audioCacheService);

		// Bound or still pending, the connection is unbound and both flags are cleared so the next
		// onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		// The cached views are dropped so the next start finds them again, and the progress
		// updater ends once seekBar is null.
		statusText = null;

		seekBar = null;
	}

	/**
	 * Supplies the episode layout that the base activity sets as content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
