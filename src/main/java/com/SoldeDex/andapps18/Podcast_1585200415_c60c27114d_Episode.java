/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * onStart binds an audio player service and an audio cache service and registers three local
 * broadcast receivers; onStop unbinds both services, unregisters the receivers and drops some
 * cached view references, so service fields are non-null only between those calls. Clicks, the
 * context menu and the options menu call playTrack, pausePlayback or cache operations, either
 * directly on a bound service or by sending service intents. The services report back through
 * broadcasts, which update the buttons, seek bar, status text and menu item visibility. trackIndex
 * picks the shown item in playlist, and many checks compare playlist and trackIndex with the
 * service's playlist and currentTrackIndex to decide whether the service holds the shown track.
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

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides the AndromoActivity hooks used below for analytics names, toolbar colors, parent
 * navigation and the content layout.
 */
public class Podcast_1585200415_c60c27114d_Episode extends AndromoActivity {
	/**
	 * Read by onCreateContextMenu and onPrepareOptionsMenu; when false the download entries are
	 * not offered and the download, cancel and delete options items are hidden.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	//
	// AudioService interaction
	//
	private boolean audioServiceBound;
	/**
	 * Binding is set when bindService is called, and Bound only once onServiceConnected gets a
	 * live service. onStop unbinds when either flag is set, and onStart binds only when both are
	 * false.
	 */
	private boolean audioServiceBinding;
	
	/**
	 * Index into playlist of the shown episode, with -1 meaning none. showTrack changes it only
	 * when the playlist has an item at the new index, and onSaveInstanceState keeps it under the
	 * "Track" key.
	 */
	private int trackIndex = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	/**
	 * Overwritten in onStart from the podcast preferences. PlayClickListener and context item 15
	 * pass it to playTrack, where only STREAM plays an uncached remote file at once; any other
	 * mode queues a download that plays when done.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * May be swapped for the service's own instance when isSameAs matches, so that current index
	 * changes made by the service show up here.
	 */
	private Playlist playlist;
	private AudioService audioService;
	
	/**
	 * Created with the activity, so its delayed runnables run on the thread that built the
	 * activity; used for the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Resolved in onCreate from the podcast activity class name when still -1.
	 */
	int episodeId = -1;
	
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View buttonsView;
	
	private int swatchColor;
	/**
	 * Used as is when applyTextColor(-1) finds no toolbar theme attribute.
	 */
	private int textColor = -536870913;
	
	private ProgressBar downloadProgress;
	
	/**
	 * The four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every update checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Both listeners live as long as the activity; updatePlayPauseButtons swaps them on the shared
	 * buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Receives the player service. When a service arrives, its playlist and this screen's playlist
	 * are reconciled before the seek bar and menus are refreshed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {		
			// The binder holds only a reference to the service, which can already be cleared.
			// Returning early leaves audioServiceBound false. onStop still unbinds the pending
			// binding, so the next onStart binds again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			
			audioServiceBound = true;
			
			refreshSeekBar();
			
			// With a local playlist: an empty service gets ours; an equal one is adopted so both
			// sides share the same instance; a different one is replaced only while the service is
			// not preparing, playing or paused, so audio already running from another playlist
			// keeps going.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the value AudioServiceReceiver requires on STATE_CHANGED,
					// and the branch below requires it before adopting the service's playlist.
					audioService.playerType = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
						&& servicePlaylist.playerState != AudioService.PlayerState.Playing
						&& servicePlaylist.playerState != AudioService.PlayerState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Asks for onPrepareOptionsMenu again, since the go-to-track item depends on the
				// service that just became known.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the shown track, the blink stops so the current
				// time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlayerState.Paused) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null
							&& playlistItem.isSameAs(audioService.getCurrentItem())) {
						stopStatusBlink();
					}
				}
			} else {
				// No local playlist: the service's playlist is adopted only when this activity
				// class started it, by exact class name or by the stored name fragment. The screen
				// then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String ownClassName = getClass().getName();
					if (ownClassName.equals(servicePlaylist.activityClassName)
							|| ownClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the service so every later check treats it as gone; the binding flag stays
			// set, so onStop still unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	//
	// AudioCache interaction
	//
	private AudioCacheService audioCacheService;
	
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	
	private boolean statusBlinkOn;
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound is set even if the reference is already cleared, which is why onStart's else
			// branch also checks audioCacheService for null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			audioCacheBound = true;
			
			if (audioCacheService != null) {
				// The same two calls onStart makes when the cache is already bound. These two file
				// names are also the ones the LOADED broadcast handler accepts.
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast_1585200415_c60c27114d_cache.dat");	
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the service has not prepared
						// this exact track. Otherwise the live position from the service wins.
						if (audioService == null || !audioService.isPrepared()
								|| (!playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)) {
							restoreCachedProgress(item.uri);
						}
					}
					
					// Menu visibility depends on cache status, which is only known now.
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Each run flips statusBlinkOn, so runs alternate the current time between visible and
	 * invisible; stopStatusBlink forces it visible again.
	 */
	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar once a second while the service plays. It updates only when the
	 * service holds this playlist at trackIndex, and stops rescheduling itself once playback
	 * pauses or stops. A position of 0 or less shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if ((audioService.isPlaying() || audioService.isPaused())) {
					boolean same = true;
					if (playlist == null
							|| !playlist
									.isSameAs(audioService.getPlaylist())) {
						same = false;
					} else if (audioService.currentTrackIndex != trackIndex) {
						same = false;
					}
					
					if (same) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter
									.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the loop to that view; refreshSeekBar
						// starts the first run.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Returns the cache service's status for url, or fallback when no cache is bound or it reports
	 * NONE. For example, a DOWNLOADED file that starts playing shows DOWNLOADED, while a file
	 * unknown to the cache shows the fallback PLAYING.
	 */
	private CacheStatus resolveCacheState(String url,
			CacheStatus fallback) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		return status != CacheStatus.NONE ? status : fallback;
	}
	
	/**
	 * A suggestedColor of -1 means the color comes from the toolbar theme; if that attribute
	 * resolves to 0, the current textColor is kept. The chosen color then goes to the play and
	 * pause icons and to five text views.
	 */
	private void applyTextColor(int suggestedColor) {
		if (suggestedColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemeColor(this, toolbarTheme));
			}
		} else {
			textColor = suggestedColor;
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN paints the icon's opaque pixels in textColor and keeps its transparency.
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}
		
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(textColor);
		}
		
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(textColor);
		}
		
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(textColor);
		}
		
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(textColor);
		}
	}
	
	/**
	 * startService keeps the player alive after unbinding. When already bound, onServiceConnected
	 * will not run again, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}
	
	/**
	 * Adds an item only when no item with that id exists, so each id appears at most once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuId,
			int titleResource) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, titleResource);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; any other status shows its own label.
	 */
	private void showCacheStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (cacheStatus == CacheStatus.STOPPED
					|| cacheStatus == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}
	
	/**
	 * Does nothing unless trackIndex is valid. Local and asset files play at once. A remote,
	 * non-live item plays from the cache when downloaded, streams when the mode is STREAM, and
	 * otherwise is queued for download if its cache status allows. Each play intent carries the
	 * seek bar position, which is also saved as the cached progress.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// set up the playlist 
			if (audioService != null) {
				// Autoplay is set on the service before any PLAY intent is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// Play the file
					
					Intent playIntent = new Intent(
							"com.SoldeDex.andapps18.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					// The track index and player type 2 tell the service which item to play;
					// SEEK_TO resumes from the shown seek bar position.
					playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE",
							2);
					
					// Seek bar progress is in milliseconds, since showTrack sets its max to
					// duration × 1000; 90 seconds into an episode gives 90000.
					int position = getSeekProgress();
					playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO",
							position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					
					showCacheStatus(CacheStatus.PLAYING);
					
					startAudioService(playIntent);
					
				} else if (!item.isLiveStream() && item.isRemote()) {
					// Check whether the file is already in the audio cache
					
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							
							// The file is in the cache; play it directly 
							// from there
							
							Intent playIntent = new Intent(
									"com.SoldeDex.andapps18.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra(
									"com.SoldeDex.andapps18.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra(
									"com.SoldeDex.andapps18.extra.PLAYER_TYPE",
									2);
							
							int position = getSeekProgress();
							playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO",
									position);
							audioCacheService.setProgress(item.uri, position);
							
							// Stays PLAYING unless the service is already streaming this same
							// file, in which case STREAMING is shown.
							CacheStatus cacheStatus = CacheStatus.PLAYING;
							if (audioService != null
									&& isCurrentFile(audioService
											.getCurrentItem().uri)) {
								if (audioService.isStreaming()) {
									cacheStatus = CacheStatus.STREAMING;
								}
							}
							
							showCacheStatus(cacheStatus);
							
							startAudioService(playIntent);
						} else {
							
							// Not cached: only STREAM mode plays now; other modes fall through to
							// a download that plays when finished.
							if (playerType == PlayerType.STREAM) {
								
								// The file is not in the cache; stream it
								
								Intent playIntent = new Intent(
										"com.SoldeDex.andapps18.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra(
										"com.SoldeDex.andapps18.extra.TRACK_INDEX",
										trackIndex);
								playIntent.putExtra(
										"com.SoldeDex.andapps18.extra.PLAYER_TYPE",
										2);
								
								int position = getSeekProgress();
								playIntent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO",
										position);
								audioCacheService.setProgress(item.uri, position);
								
								// Starts as STREAMING, but shows PLAYING when the service already
								// plays this file from the cache.
								CacheStatus cacheStatus = CacheStatus.STREAMING;
								if (audioService != null
										&& isCurrentFile(audioService
												.getCurrentItem().uri)) {
									if (audioService.isPlayingFromCache()) {
										cacheStatus = CacheStatus.PLAYING;
									}
								}
								
								showCacheStatus(cacheStatus);
								
								startAudioService(playIntent);
								
							} else if (isDownloadable(item.uri)) {
								
								// An empty URI does nothing here and shows no message.
								if (item.uri != null
										&& item.uri.length() > 0) {
									// Downloads need external storage; without it the user gets a
									// toast and nothing is queued.
									if (StorageUtils.isExternalStorageAvailable()) {
										
										int position = getSeekProgress();
										audioCacheService.setProgress(item.uri, position);
										
										// A false return means the download could not be queued,
										// and the user is told. The play intent is sent once the
										// file is in.
										if (!audioCacheService
												.download(item.uri, false, true, Podcast_1585200415_c60c27114d.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							
						}
					} else {
						// Without a bound cache service there is no way to tell whether the file
						// is cached, so the user is told and nothing plays.
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a click on the buttons container triggers the
	 * same action as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False without a bound cache. Otherwise true unless the file is queued, downloading,
	 * downloaded or playing; NONE, CANCELLED and ERROR all count as downloadable.
	 */
	private boolean isDownloadable(String from_uri) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(from_uri);
		return status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}
	
	/**
	 * An index with no item changes nothing, including trackIndex. Otherwise fills title, relative
	 * date, "x of y", description and duration, then restores the saved position and brings menus
	 * and play state in line with the services.
	 */
	private void showTrack(int newTrackIndex) {
		if (playlist != null) {
			String title = "";
			String description = "";
			String pubDate = "";
			
			int duration = 0;
			
			AudioItem item = playlist.getItem(newTrackIndex);
			if (item != null) {
				trackIndex = newTrackIndex;
				
				title = item.title;
				description = item.description;
				
				if (item.date != null && item.date.length() > 0) {
					// If the date does not parse, the raw date string is shown as is.
					Date pubDateAsDate = DateParser.parse(item.date);
					Date now = new Date();
					
					if (pubDateAsDate != null) {
						// Relative to now at minute resolution, with abbreviated units and month
						// names.
						pubDate = DateUtils
								.getRelativeTimeSpanString(
										pubDateAsDate.getTime(),
										now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						pubDate = item.date;
					}
				}
				
				duration = item.duration;
				
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1
						&& playlist != null) {
					// Shows a 1-based position: index 2 in a playlist of 10 shows 3 and 10.
					String str = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					
					if (trackView != null) {
						trackView.setText(str);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				
				TextView pubDateView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (pubDateView != null) {
						pubDateView.setText(pubDate);
						pubDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (pubDateView != null) {
						pubDateView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description text, but an empty one stays
					// empty.
					descriptionView
							.setText(description == null ? getString(R.string.no_description)
									: description);
				}
				
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				
				// Episodes carry no artist text, so the artist line stays hidden
				String artistText = "";
				
				if (artistText.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(item.uri);
				
				CacheStatus cacheStatus = getCacheStatus(item.uri);
				// Keeps a progress bar left over from another track from staying on screen unless
				// this file is downloading now.
				if (cacheStatus != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Duration is in seconds and the seek bar works in milliseconds: 1800 seconds
				// gives a max of 1800000. A zero duration leaves the previous max and total time
				// as they were.
				if (duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(duration);
					
					setTotalTime(totalTime);
					
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
					}
				}
				
				// Runs after the max is set, because a seek bar clamps progress to its max.
				restoreCachedProgress(item.uri);
				
				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(
						ActivityIdResolver.getActivityName(this, episodeId)).append(")");
			}
		}
	}
	
	/**
	 * True only when the service is bound and holds a playlist equal to ours; which track it is on
	 * is not checked.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * True only for DOWNLOADING; a queued file counts as false.
	 */
	private boolean isDownloading(String from_uri) {
		boolean success = false;
		
		if (audioCacheService == null) {
			return success;
		}
		
		if (audioCacheService.getStatus(from_uri) == CacheStatus.DOWNLOADING) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Reads the current index of our playlist, which is the service's own instance once the two
	 * have been matched.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isQueuedOrDownloading(String from_uri) {
		boolean success = false;
		
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(from_uri);
			success = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		
		return success;
	}
	
	/**
	 * True when the service holds our playlist with its currentTrackIndex on trackIndex; whether
	 * it is actually playing is not checked.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean success = false;
		if (audioService == null || playlist == null) {
			return success;
		}
		
		if (!playlist.isSameAs(audioService.getPlaylist())) {
			return success;
		}
		success = (audioService.currentTrackIndex == trackIndex);
		
		return success;
	}
	
	/**
	 * A null or empty file never matches, even when no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		boolean success = false;
		if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
			success = true;
		}
		return success;
	}
	
	private CacheStatus getCacheStatus(String from_uri) {
		CacheStatus status = CacheStatus.NONE;
		
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(from_uri);
		}
		
		return status;
	}
	
	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, and only when the service holds the
	 * shown track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (isPlayingCurrentTrack()) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
				}
				Intent pauseIntent = new Intent("com.SoldeDex.andapps18.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
	/**
	 * Returns 0 when no seek bar is found.
	 */
	private int getSeekProgress() {
		int position = 0;
		
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		
		return position;
	}
	
	private void setStatusMessage(String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}
	
	/**
	 * Returns an empty string when nothing is shown. Every receiver first checks that the incoming
	 * URI is non-empty, so that empty string never matches a broadcast.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}
	
	
	/**
	 * Plays in the preferred mode from onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Handles broadcasts from the player service. STATE_CHANGED updates the controls fully only
	 * when player type 2 reports the playlist's current item, with that index equal to trackIndex;
	 * any other track resets the controls to play mode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
				
				// Update the play/pause buttons and time if the file is playing
				// Update the status text if we're preparing
				String playerStateString = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				int playerTypeInt = intent.getIntExtra(
						"com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				AudioItem item = intent
						.getParcelableExtra("com.SoldeDex.andapps18.extra.CURRENT_ITEM");
				
				// First check if this is current audio file
				if (playerTypeInt == 2
						&& playlist != null
						&& item != null
						&& (playlist.getCurrentIndex() == trackIndex && item
								.isSameAs(playlist.getCurrentItem()))) {
					// The STATE extra must name a PlayerState constant exactly, or valueOf throws.
					AudioService.PlayerState playerState = AudioService.PlayerState
							.valueOf(playerStateString);
					
					updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);
					
					CacheStatus cacheStatus;
					
					// Playing refreshes the seek bar, which starts the per-second updater. Stopped
					// rewinds the display; its fallback status STOPPED shows an empty line unless
					// the cache reports something else.
					if (playerState == AudioService.PlayerState.Playing) {
						refreshSeekBar();
						startStatusBlink();
						cacheStatus = resolveCacheState(
								getCurrentUrl(),
								CacheStatus.PLAYING);
					} else if (playerState == AudioService.PlayerState.Paused) {
						// paused state
						stopStatusBlink();
						cacheStatus = CacheStatus.PAUSED;
					} else if (playerState == AudioService.PlayerState.Stopped) {
						// stopped state
						resetSeekBar();
						startStatusBlink();
						cacheStatus = resolveCacheState(
								getCurrentUrl(),
								CacheStatus.STOPPED);
					} else if (playerState == AudioService.PlayerState.Preparing) {
						// Preparing returns before showCacheStatus so that the buffering text is
						// not overwritten; other unknown states also return.
						startStatusBlink();
						
						// Show buffering for on-demand files that are not cached
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							
							if (playlistItem != null
									&& playlistItem.isRemote()) {
								if (audioCacheService == null
										|| !audioCacheService
												.isDownloaded(playlistItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
						
						return;
					} else {
						return;
					}
					
					showCacheStatus(cacheStatus);
					
					if (playerState == AudioService.PlayerState.Playing) {
						// The go-to-track item may need hiding once this track is the one playing.
						updateGotoTrackItem();
					}
					
				} else {
					// Reset the seek bar on other files
					
					resetSeekBar();
					
					// Change the play/pause buttons back to play mode
					
					updatePlayPauseButtons(false);
					// Blinks the current time to show that the service is busy on another track.
					startStatusBlink();
					
				}
				
			} else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED"
					.equals(action)) {
				
				// Update position seek bar and time if this is the file that's playing
				// (the position updates are coming from the audio service)
				
				String file = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				
				// Reacts only when the reported file is the shown one. The position is also saved
				// in the cache so it survives leaving the screen.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra(
							"com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
				
			} else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// No action for now-playing text changes
			} else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1, and showTrack ignores any index with no item.
				int newTrackIndex = intent.getIntExtra(
						"com.SoldeDex.andapps18.extra.TRACK_INDEX",
						-1);
				
				// Only a real change of index, while the service plays this playlist, redraws the
				// track.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
				
			} else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles download broadcasts; every branch acts only when FROM_URI is the shown file's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.SoldeDex.andapps18.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					
					long progressBytes = intent.getLongExtra(
							"com.SoldeDex.andapps18.extra.PROGRESS_BYTES", 0);
					
					long totalBytes = intent.getLongExtra(
							"com.SoldeDex.andapps18.extra.TOTAL_BYTES", 0);
					
					// With a known total, the status shows progress and total, and the bar takes
					// both values after toKilobytes. The bar hides once progress is no longer
					// below total. An unknown total of 0 shows only the bytes so far and leaves
					// the bar alone.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context,
										progressBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int progress = TimeFormatter
								.toKilobytes(progressBytes);
						int total = TimeFormatter.toKilobytes(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							downloadProgress
									.setVisibility(progress < total ? View.VISIBLE
											: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Download state can change the download and cancel items.
					updateMenuItems();
				}
				
			}
			
			else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					showCacheStatus(CacheStatus.CANCELLED);
					
					// A cancelled download's bar must not stay on screen.
					hideDownloadProgress();
					updateMenuItems();
				}
				
			} else if ("com.SoldeDex.andapps18.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					
					String errorMessage = intent
							.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					// The service's own message is preferred; without one the generic ERROR label
					// is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles cache broadcasts. LOADED matches on either cache file name; the other actions match
	 * the shown file's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1585200415_c60c27114d_cache.dat"))) {
						updateMenuItems();					
				}
			}
			
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					updateMenuItems();					
				}
			}
			
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					
					// Done downloading, so the bar hides and the menu switches from download and
					// cancel to delete.
					hideDownloadProgress();
					updateMenuItems();
					
					showCacheStatus(CacheStatus.DOWNLOADED);
					
					// When the service plays this very track, its live position is stored along
					// with the DOWNLOADED status; a position of -1 means none is known, so only
					// the status is stored.
					if (audioCacheService != null && playlist != null) {
						if (isPlayingCurrentTrack()) {
							
							// store the last known position of this track
							int position = audioService.getPosition();
							
							if (position != -1) {
								audioCacheService.setProgress(from_uri, position,
										CacheStatus.DOWNLOADED);
							} else {
								// store the current status
								audioCacheService.setStatus(from_uri, CacheStatus.DOWNLOADED);
							}
							
						} else {
							// store the current status
							audioCacheService.setStatus(from_uri, CacheStatus.DOWNLOADED);
						}
					}
				}
				
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					// The "deleted" text stays for 4.5 seconds, then the delayed runnable puts
					// back the real status.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Playing or paused on the service wins over the cache's own
								// status for the shown file.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								
								updateMenuItems();
							}
						}, 4500);
					}
					
					// Uses the activity rather than the receiver's context to build the toast.
					Toast.makeText(
							Podcast_1585200415_c60c27114d_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					
					showCacheStatus(CacheStatus.CANCELLED);
					
					updateMenuItems();
				}
				
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				String from_uri = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				
				if (from_uri != null && from_uri.length() > 0
						&& from_uri.equals(getCurrentUrl())) {
					String errorMessage = intent
							.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					
					updateMenuItems();
				}
				
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent
						.getStringExtra("com.SoldeDex.andapps18.extra.FILE");
				
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUrl())) {
					
					String statusString = intent
							.getStringExtra("com.SoldeDex.andapps18.extra.STATUS");
					if (statusString != null) {
						
						// The STATUS extra must name a CacheStatus constant exactly, or valueOf
						// throws.
						CacheStatus cacheStatus = CacheStatus
								.valueOf(statusString);
						showCacheStatus(cacheStatus);
						
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Visible when the service holds this playlist at a track other than the shown one. The menu
	 * is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean desiredVisible = (audioService != null
					&& trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (visible != desiredVisible) {
				gotoTrackItem.setVisible(desiredVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * The bar is looked up once and kept in downloadProgress.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * timeCurrent is looked up on first use; the blinker and stopStatusBlink use the same field.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(file));
		}
	}
	
	/**
	 * A saved position of 0 or less leaves the seek bar untouched.
	 */
	private void restoreCachedProgress(String file) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(file);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Download shows for a remote, not yet downloaded file whose status allows a download. Cancel
	 * shows only while DOWNLOADING, and delete for a downloaded remote file. Without a cache or
	 * playlist all three hide. The menu is invalidated only when something changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		
		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			
			boolean isDownloadable = (playlistItem != null && playlistItem.isRemote() && !audioCacheService
					.isDownloaded(currentUrl));
			
			if (downloadItem != null) {
				boolean visible = isDownloadable && isDownloadable(currentUrl);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = isDownloadable && isDownloading(currentUrl);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = playlistItem != null && playlistItem.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * This mirrors the STATE_CHANGED handling for the state the service reports right now, for use
	 * when no broadcast has arrived yet. When the service is not on the shown track, only the play
	 * button is shown.
	 */
	private void syncPlaybackState() {
		if (audioService == null) {
			return;
		}
		
		boolean currentTrack = isPlayingCurrentTrack();
		// Pause shows only when the service both holds the shown track and is playing.
		updatePlayPauseButtons(currentTrack && audioService.isPlaying());
		
		// A null state, used when the service is on another track, reaches the final else and
		// returns.
		AudioService.PlayerState playerState = currentTrack ? audioService.getState() : null;
		
		CacheStatus cacheStatus;
		if (playerState == AudioService.PlayerState.Playing) {
			refreshSeekBar();
			startStatusBlink();
			cacheStatus = resolveCacheState(getCurrentUrl(),
					CacheStatus.PLAYING);
		} else if (playerState == AudioService.PlayerState.Paused) {
			// paused state
			stopStatusBlink();
			cacheStatus = CacheStatus.PAUSED;
		} else if (playerState == AudioService.PlayerState.Stopped) {
			// stopped state
			resetSeekBar();
			startStatusBlink();
			cacheStatus = resolveCacheState(getCurrentUrl(),
					CacheStatus.STOPPED);
		} else if (playerState == AudioService.PlayerState.Preparing) {
			
			startStatusBlink();
			
			// Show buffering for on-demand files that are not cached
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackIndex);
				
				if (playlistItem != null && playlistItem.isRemote()) {
					if (audioCacheService == null
							|| !audioCacheService
									.isDownloaded(playlistItem.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			// Returns early so the buffering text is not replaced by showCacheStatus.
			return;
		} else {
			return;
		}
		
		showCacheStatus(cacheStatus);
	}
	
	/**
	 * The time text resets even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the view up again after onStop has cleared the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Always looks the seek bar up again, then returns early without a bound service. When the
	 * service has prepared this exact track, max and position come from the service in
	 * milliseconds and the updater starts if it plays. Otherwise the cached position is shown, or
	 * 0.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean sameAsCurrent = true;
		// Check if we're playing the same playlist
		if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
			sameAsCurrent = false;
		} else {
			// Check if we're playing the same track from that playlist
			if (audioService.currentTrackIndex != trackIndex) {
				sameAsCurrent = false;
			}
		}
		
		// For example, a prepared 30-minute track gives a max of 1800000, and a position of 45000
		// sets progress to 45000.
		if ((audioService.isPrepared()) && sameAsCurrent) {
			// Same file playing from same playlist
			seekBar.setMax(audioService.getDuration());
			
			int position = audioService.getPosition();
			String currentTime = "0:00";
			if (position > 0) {
				seekBar.setProgress(position);
				currentTime = TimeFormatter.formatMillis(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(currentTime);
			
			int duration = audioService.getDuration();
			String totalTime = "0:00";
			if (duration > 0) {
				totalTime = TimeFormatter.formatMillis(duration);
			}
			setTotalTime(totalTime);
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			
			// File currently not playing
			if (audioCacheService != null && item != null) {
				int position = audioCacheService
						.getProgress(item.uri);
				
				String currentTime = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.formatMillis(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);
				
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Installed again on every refresh. A user drag seeks the service only when it holds this
		// track, but it always updates the time text and saved position, so a spot chosen while
		// stopped becomes the SEEK_TO that playTrack sends next.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean sameAsCurrent = true;
					// Check if we're playing the same playlist
					if (playlist == null
							|| !playlist
									.isSameAs(audioService.getPlaylist())) {
						sameAsCurrent = false;
					} else {
						// Check if we're playing the same track from that playlist
						if (audioService.currentTrackIndex != trackIndex) {
							sameAsCurrent = false;
						}
					}
					
					if (sameAsCurrent) {
						audioService.seekTo(progress);
					}
					
					String timeStr = TimeFormatter.formatMillis(progress);
					setCurrentTime(timeStr);
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUrl(), progress);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// Play shows unless the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && sameAsCurrent);
	}
	
	/**
	 * Forces the time visible, since a blink may stop while it is hidden.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does nothing until timeCurrent has been found, which happens through setCurrentTime or
	 * applyTextColor's lookup.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && timeCurrent != null) {
			
			statusBlinker.start();
			
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Non-null means registered with localBroadcastManager; onStart creates them and onStop
	 * unregisters and clears them.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585200415_c60c27114d_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed type label reported for analytics.
		return "Podcast Episode";
	}
	
	/**
	 * Inflates the control layout, wires the buttons and their long-press context menus, resolves
	 * episodeId, shows a saved or requested track when a playlist is already set, loads ads, and
	 * applies the theme text color.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1585200415_c60c27114d_activity_title);
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
		
		if (episodeId == -1) {
			episodeId = ActivityIdResolver.getActivityId(this,
					"com.SoldeDex.andapps18.Podcast_1585200415_c60c27114d");
		}
		
		// The saved index is kept even when no playlist is set yet; onStart shows it once a
		// playlist is found.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1585200415_c60c27114d_PlaylistManager.getLastPlaylist();
				showTrack(newTrackIndex);
			}
		}
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		applyTextColor(-1);
	}
	
	/**
	 * Builds the long-press menu only when the cache service and playlist are known. A remote file
	 * not yet downloaded gets download, cancel and stream entries; other files get play. Pause and
	 * stop appear while the service holds this track. isPlayingCurrentTrack is false when
	 * audioService is null, so the audioService calls after it run only with a bound service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null && playlistItem.isRemote()
					&& !audioCacheService.isDownloaded(getCurrentUrl())) {
				if (downloadEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12,
							R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered only while the file is idle in the cache
				CacheStatus status = audioCacheService.getStatus(getCurrentUrl());
				boolean canStream = status != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				if (canStream) {
					addMenuItemIfMissing(menu, 14,
							R.string.audio_context_menu_stream);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16,
							R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15,
							R.string.audio_context_menu_play);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16,
							R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18,
						R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isDownloaded(getCurrentUrl())) {
				addMenuItemIfMissing(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Ids 11 to 19 are the ones added in onCreateContextMenu. Cases that break fall through to the
	 * analytics call and return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // download and play
				// Stays false when there is no item, which returns at once.
				boolean local = false;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						local = true;
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = Podcast_1585200415_c60c27114d.createPlayPendingIntent(this, playlist,
								trackIndex, playlistItem.title, requestCode);
						
						if (audioCacheService != null) {
							audioCacheService.download(
									getCurrentUrl(), false, true,
									playIntent);
						} else {
							// Without a bound cache the same request goes to the service as a
							// DOWNLOAD intent, with autoplay and the play PendingIntent passed as
							// extras.
							Intent downloadService = new Intent(
									"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadService.putExtra(
									"com.SoldeDex.andapps18.extra.FROM_URI",
									getCurrentUrl());
							
							downloadService.putExtra(
									"com.SoldeDex.andapps18.extra.AUTOPLAY",
									true);
							
							downloadService.putExtra(
									"com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT",
									playIntent);
							
							startService(downloadService);
						}
					}
				}
				
				if (!local) {
					return true;
				}
				break;
			
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(),
							false);
				} else {
					Intent downloadService = new Intent(
							"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
							getCurrentUrl());
					
					downloadService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY",
							false);
					
					startService(downloadService);
				}
				return true;
			
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent deleteService = new Intent(
							"com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
							getCurrentUrl());
					startService(deleteService);
				}
				return true;
			
			// Always streams, whatever the preferred play mode.
			case 14: // stream
				playTrack(PlayerType.STREAM);
				break;
			
			case 15: // play in the selected mode
				playTrack(playerType);
				break;
			
			case 16: // pause
				if (isPlayingCurrentTrack()) {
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
			
			// With the service on this playlist it seeks to 0 and clears the saved position of the
			// playlist's current item, which may differ from the shown one; the seek bar resets
			// only when the service holds the shown track.
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null
							&& playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(
									playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the player on this playlist, only the shown track's saved position
					// is reset.
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUrl(), 0);
					}
					if (getSeekBar() != null) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		
		return true;
	}
	
	/**
	 * Captures the four items that other methods toggle, and keeps share only when shareEnabled is
	 * true.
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
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Passes the fixed key "material" to the shared helper.
		return navigationHelper.isReachable(this, "material");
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
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Stops the blinker before the activity is torn down.
		stopStatusBlink();
		super.onDestroy();
	}
	
	/**
	 * Reuses this activity for a new request: the manager's last playlist replaces ours when there
	 * is one, and a TRACK_INDEX of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent); // Make the intent returned by getIntent() consistent across invocations			
			
			Playlist newIntentPlaylist = Podcast_1585200415_c60c27114d_PlaylistManager.getLastPlaylist();
			if (newIntentPlaylist != null) {
				playlist = newIntentPlaylist;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Order matters: the playlist and track are set first so that the service connections can
	 * compare against them. Both services are then bound, the receivers registered, and the seek
	 * bar refreshed, which returns early until the player service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast_1585200415_c60c27114d_PlaylistManager.getLastPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}
		
		// Taken from the preferences on every start, so a change made in the preferences screen
		// applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The player is only bound here; startService is sent only when playback starts, in
		// startAudioService.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.SoldeDex.andapps18.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setItem("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1585200415_c60c27114d_cache.dat");
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.FileDownloader.broadcast.DOWNLOADED");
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
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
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
		
		refreshSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before the cache service reference is cleared below.
		AudioCacheService.saveCache(this, audioCacheService);
		
		// Unbinds even a bind still pending, and resets both flags so the next onStart binds
		// again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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
		
		// Dropped so lazy lookups find the views again after a restart.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * Handles the options menu; most actions mirror the matching context menu ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// Jumps to the playlist's current index; an index of -1 or no playlist shows a toast
			// instead.
			case R.id.goto_current_track:
				int message;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						
						showTrack(currentTrackIndex);
						
						return true;
					} else {
						message = R.string.no_current_track;
					}
				} else {
					message = R.string.error_no_playlist;
				}
				
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(),
							false);
				} else {
					Intent downloadService = new Intent(
							"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
							getCurrentUrl());
					
					downloadService.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY",
							false);
					
					startService(downloadService);
				}
				return true;
			
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent deleteService = new Intent(
							"com.SoldeDex.andapps18.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteService.putExtra("com.SoldeDex.andapps18.extra.FROM_URI",
							getCurrentUrl());
					startService(deleteService);
				}
				return true;
			
			// Unlike the context menu rewind, nothing happens unless the service holds this
			// playlist.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null
							&& playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(
									playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.SoldeDex.andapps18.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// Shares "title (artist, album, date) uri", with each missing part left out. Artist
			// "A", no album and a parseable date give "T (A, date) uri"; only a date gives "T
			// (date) uri". Without a playlist the activity title is shared instead.
			case R.id.share:
				String shareText = getTitle().toString();
				String idString = "";
				
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						String defaultTitle = playlistItem.title;
						String artistString = playlistItem.artist;
						String albumString = playlistItem.album;
						String pubDateString = playlistItem.date;
						
						boolean useArtist = (artistString != null && artistString
								.length() > 0);
						boolean useAlbum = (albumString != null && albumString
								.length() > 0);
						boolean usePubDate = (pubDateString != null && pubDateString
								.length() > 0);
						
						if (useArtist || useAlbum || usePubDate) {
							
							Date pubDate = null;
							
							defaultTitle += " (";
							
							if (useArtist) {
								defaultTitle += artistString;
								
								if (useAlbum) {
									defaultTitle += (", " + albumString);
								}
								
								if (usePubDate) {
									pubDate = DateParser
											.parse(pubDateString);
									if (pubDate != null) {
										defaultTitle += (", " + DateUtils
												.formatDateTime(this,
														pubDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							} else if (useAlbum) {
								defaultTitle += albumString;
								
								if (usePubDate) {
									pubDate = DateParser
											.parse(pubDateString);
									if (pubDate != null) {
										defaultTitle += (", " + DateUtils
												.formatDateTime(this,
														pubDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL));
									}
								}
								
							} else if (usePubDate) {
								pubDate = DateParser.parse(pubDateString);
								if (pubDate != null) {
									defaultTitle += DateUtils
											.formatDateTime(
													this,
													pubDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							defaultTitle += ")";
						}
						
						String idstringPrefix = defaultTitle + " ";
						idString = idstringPrefix + playlistItem.uri;
					}
					shareText = idString;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recomputes visibility each time the menu is shown. Go-to-track shows when the service holds
	 * this playlist and its current index is set and differs from trackIndex. Cancel here also
	 * covers queued downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean allowGoto = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(allowGoto
						&& currentTrack != -1
						&& currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (!downloadEnabled || audioCacheService == null
				|| playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String currentUrl = getCurrentUrl();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			
			boolean isDownloadable = (playlistItem != null && playlistItem.isRemote() && !audioCacheService
					.isDownloaded(currentUrl));
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable
						&& isDownloadable(currentUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem
						.setVisible(isDownloadable
								&& isQueuedOrDownloading(currentUrl));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(playlistItem != null && playlistItem.isRemote()
								&& audioCacheService.isDownloaded(getCurrentUrl()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A swatch of -1 leaves the backgrounds alone; the text color is applied in any case, and -1
	 * there falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
			
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyTextColor(textColor);
	}
	
	@Override
	protected void setContentView() {
		// Layout expected to hold the music_controls stub and the other views looked up in this
		// class.
		setContentView(R.layout.audio_episode_main);
	}
}
