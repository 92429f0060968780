/*
 * Shows a podcast episode list and drives playback, downloads and ringtone setting for it through
 * two bound services: an audio playback service and an audio cache service. The playlist is either
 * built directly from resource arrays or loaded and expanded by Podcast2126_PlaylistManager, whose
 * results come back as local broadcasts that replace the playlist field and push it to the adapter
 * and the playback service. onStart binds both services and registers four receivers, and onStop
 * saves the playlist, cancels the cache refresh, unbinds and unregisters, so these calls come in
 * start/stop pairs. CacheRefreshTask reconciles cache entries with files on disk and with the live
 * player state on a background thread, then redraws the list. Per-episode actions come from a
 * context menu whose group id encodes the action, and track info flows through managed dialog 3,
 * which starts a fetch, and dialog 2, which shows the result.
 */
package com.SoldeDex.andapps18;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.SoldeDex.andapps18.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is the click listener for the player buttons and the row click and row context-menu
 * listener for EpisodeAdapter. Its fields are shared by lifecycle callbacks, two service
 * connections and four receivers, which all run on the main thread, and by
 * CacheRefreshTask.doInBackground, which reads playlist and both service references from a
 * background thread.
 */
public class Podcast2126 extends AndromoActivity implements View.OnClickListener,
				EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {
	// Property overrides

	@Override
	protected String getActivityTypeForAnalytics() {
		// The same literal, lowercased, forms the event name returned by buildEventName.
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		// Reports this screen as not a detail screen; single episodes are opened in
		// Podcast2126_Episode from onEpisodeClick and from the go-to-current-track menu item.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static ParentChecker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	// Implementation

	@Override
	protected void setContentView() {
		// The layout must contain the recycler view, because onCreate uses the result of
		// findViewById without a null check.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2126_activity_title);
	}

	// Toolbar styling
	int themeColor = -1;
	private int toolbarSwatchColor;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchId) {
		// A swatch colour of -1 is ignored, so the earlier stored colour stays in place.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
		}
	}

	// Broadcasters
	private LocalBroadcastManager localBroadcastManager;

	// Receivers
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Every receiver field is created and registered in onStart only while it is null, and
	 * unregistered and set back to null in onStop, so each receiver is registered at most once per
	 * start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Static helper
	private static AndromoActivity.ParentChecker activityHelper =
					new AndromoActivity.ParentChecker();

	// Music player widgets
	private SeekBar seekBar;
	/**
	 * Both text views are looked up lazily on first use; titleView is cleared in playTrack and
	 * onStop so the next setStatusText looks it up again in the current layout.
	 */
	private TextView titleView;
	private TextView currentTimeView;

	// Permission management
	private int pendingPermissionGroup = -1;
	/**
	 * pendingPermissionGroup holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
	 * doubles as the permission request code, while pendingPermissionType holds the track index;
	 * -1 in either means nothing is waiting for a permission answer.
	 */
	private int pendingPermissionType = -1;

	// Content fields
	private int autoPlayTrackIndex = -1;


	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
	 * The kind and track index are stored first so that the rationale dialog,
	 * onRequestPermissionsResult or onActivityResult can resume the request. Example: type 2 with
	 * track 5 and permission granted calls setRingtone(5, TYPE_NOTIFICATION) and clears both
	 * pending values.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionGroup = type;
		pendingPermissionType = trackIndex;

		// Without the permission the method always returns early; the ringtone is then set later
		// from onRequestPermissionsResult, or not at all if the user declines.
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the permission request is only sent after
			// the user taps OK in the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										switch (i) {
											case DialogInterface.BUTTON_POSITIVE:
												// The request code is the stored kind (1 to 3),
												// which onRequestPermissionsResult maps back to a
												// RingtoneManager type.
												ActivityCompat.requestPermissions(Podcast2126.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingPermissionGroup);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												// Cancel, or any other button, drops the pending
												// request so a later result cannot act on it.
												pendingPermissionGroup = -1;
												pendingPermissionType = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingPermissionGroup = -1;
										pendingPermissionType = -1;
									}
								});
				return;
			}
			else {
				// No rationale is needed, so the request goes straight out with the kind as
				// request code.
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
				return;
			}
		}

		// Maps the kind to a RingtoneManager type; any kind outside 1 to 3 does nothing but still
		// clears the pending values below.
		switch (type) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Clears the pending pair once the ringtone request has been handed on.
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so runnables posted from fetch callbacks touch views on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * One toast is reused, so quick repeat-mode taps replace its text instead of stacking separate
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * The playlist shown in the list; it is built in onCreate or replaced whole by the playlist
	 * manager receiver, and is shared with the adapter, the playback service and CacheRefreshTask.
	 */
	private Playlist playlist;

	private AudioSource adapterPlaylist;

	/**
	 * Kept so the last status or error message survives recreation through onSaveInstanceState.
	 */
	private String statusText;

	/**
	 * Static, so the value is shared by every instance of this activity; it gates the download
	 * entries of the context menu.
	 */
	private static boolean showDownloadOptions = true;

	// Menus and settings
	private boolean shareEnabled = true;
	/**
	 * shareVisible decides whether the toolbar share item stays in the options menu, while
	 * shareEnabled gates the share entry in each row's context menu.
	 */
	private boolean shareVisible = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending,
	 * and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Receives the playback service and reconciles playlists: if the service has none it takes
	 * this one, and if it holds the same playlist this activity adopts the service's instance so
	 * current index and state are shared. It then refreshes cache status and starts any requested
	 * autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Re-sync playlist with service
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this one, and the service is
				// switched to player type 2 with the cache in use.
				if (serviceList == null || serviceList.size() == 0) {
					// Empty (or non-existent) playlist in service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else if (playlist.isSameAs(serviceList)) {
					// Replace local playlist and restore player type and active flag
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setUseCache(true);
					// Update adapter to force redraw
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Refresh cache status of the playlist items
				if (cacheRefreshTask != null) {
					cacheRefreshTask.cancel(true);
				}
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}
				// Autoplay track from notification
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item can reflect the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Wraps the play intent so another component can start playback later, as the
	 * download-and-play action does. With flags 0, PendingIntent.getService returns an existing
	 * matching PendingIntent with its old extras, so a request code that differs from earlier ones
	 * keeps each track's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
					int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when a playlist is given, the playlist manager's action prefix and an optional title. It
	 * also carries a PendingIntent that sends the playlist manager a load request for the same
	 * JSON file this activity saves.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
					String title) {
		Intent playIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context,
						AudioService.class);
		playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast2126_PlaylistManager.getActionPrefix());
		// An empty or null title is left out of the extras entirely.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.SoldeDex.andapps18.extra.TITLE", title);
		}

		Intent loadIntent = Podcast2126_PlaylistManager.createLoadIntent(context,
						"Podcast2126_playlist.json");
		PendingIntent postLoadPlayIntent =
						PendingIntent.getService(context, IdGenerator
										.nextId(), loadIntent, 0);
		playIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT", postLoadPlayIntent);

		return playIntent;
	}

	/**
	 * Receives the cache service, loads the shared cache file and then merges this podcast's cache
	 * file into it, attaches the cache to the adapter so rows can show download status, and starts
	 * a refresh.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Load audio cache when starting service
			audioCacheService.setItem("audio_cache.dat");
			// Load podcast cache
			audioCacheService.mergeAndDelete("Podcast2126_cache.dat");
			// Restore active status after orientation change
			if (audioService != null && playlist != null && playlist.isSameAs
							(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			// Attach adapter to cache for status
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioSource(audioCacheService);
			}
			// Replaces any running refresh so the new one sees the freshly loaded cache entries.
			if (cacheRefreshTask != null) {
				cacheRefreshTask.cancel(true);
			}
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The adapter is detached so rows no longer query a service that has gone away.
			cacheBound = false;
			adapterPlaylist = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioSource(null);
			}
		}
	};

	/**
	 * cacheBound turns true in onServiceConnected; cacheStarted is set when onStart issues
	 * startService and bindService, and onStop unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private CacheRefreshTask cacheRefreshTask;

	private boolean blinkVisible = false;
	/**
	 * Each run sets the current-time label to the state held in blinkVisible and then flips the
	 * flag, so repeated runs make the label blink; nothing happens until that view has been found.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position and schedules itself again one
	 * second later while the service is playing, so updates stop once playback pauses or stops. A
	 * position of -1 is written to the seek bar and shows the label as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			int pos;
			if (seekBar != null) {
				pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(pos));
					}
				}
				else {
					seekBar.setProgress(pos);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService != null && audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Wraps the formatted title in the listening_to string, used for share texts.
	 */
	private String buildNowPlayingText(AudioItem nowPlaying) {
		return getString(R.string.listening_to, buildTitle(nowPlaying));
	}

	/**
	 * Builds a share line from title, artist, album and date followed by the item's uri. Example:
	 * title "Ep 1", artist "Ann", album "Show", no date and uri U gives "Ep 1 (Ann, Show) U"; with
	 * only an album it gives "Ep 1 (Show) U". Without a title only the uri is returned, and a null
	 * item or an item with neither gives "".
	 */
	private String buildTitle(AudioItem nowPlaying) {
		String nowPlayingText = "";
		if (nowPlaying != null) {
			String title = nowPlaying.title;
			if (title != null && title.length() > 0) {
				String artist = nowPlaying.artist;
				String album = nowPlaying.album;
				String year = nowPlaying.date;
				boolean hasArtistOrAlbum = (artist != null && artist.length() > 0) ||
								(album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtistOrAlbum || hasYear) {
					title += " (";

					if (artist != null && artist.length() > 0) {
						title += artist;
						if (album != null && album.length() > 0) {
							title += ", " + album;
						}
						if (year != null && year.length() > 0) {
							// The date string is parsed with DateParser and shown as a date with
							// abbreviated month.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (album != null && album.length() > 0) {
						title += album;
						if (year != null && year.length() > 0) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (year != null && year.length() > 0) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}
				nowPlayingText = title + " " + nowPlaying.uri;
			}
			else {
				String uri = nowPlaying.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = uri;
				}
			}
		}
		return nowPlayingText;
	}


	/**
	 * Walks every playlist item on a background thread and brings cache entries in line with the
	 * files on disk; when the playback service is bound it also resumes queued downloads and sets
	 * PLAYING, STREAMING, PAUSED or STOPPED statuses from the live player. The result tells
	 * onPostExecute whether the list needs redrawing. Each caller cancels the previous task before
	 * starting a new one.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		public CacheRefreshTask() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// A local copy of the field, so onStop setting the field to null on the main thread
			// does not change the reference used during this run.
			final AudioCacheService audioCacheService = Podcast2126.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// When storage is not readable, no file check runs and fileExists stays false, so
				// downloaded entries lose their downloaded flag in that pass.
				boolean mediaAvailable = StorageUtils.isStorageReadable();
				boolean allowDownloads = StorageUtils.isExternalStorageAvailable();
				int count;
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService
									.getPlaylist());
					// When the service plays another playlist, an empty item is used so no item of
					// this list counts as current.
					AudioItem currentItem = (samePlaylist) ? audioService
									.getCurrentItem() : AudioItem.empty();
					count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked per item, so onStop or a newer task stops the
						// loop between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = (item.isSameAs(currentItem));
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// An entry flagged downloaded whose file is gone has its flag
								// cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (mediaAvailable && audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0) {
										String cachePath = audioCacheService
														.getFilePath(cacheItem.fileName);
										fileExists = new File(cachePath).exists();
									}
									if (!fileExists) {
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else {
									// An entry whose status says DOWNLOADED but lacks the flag is
									// settled one way or the other, and that always counts as a
									// change.
									if (cacheItem.status == CacheStatus.DOWNLOADED) {
										boolean fileExists = false;
										if (mediaAvailable && audioCacheService != null &&
														cacheItem.fileName != null &&
														cacheItem.fileName.length() > 0) {
											String cachePath = audioCacheService
															.getFilePath(cacheItem.fileName);
											fileExists = new File(cachePath).exists();
										}
										if (fileExists) {
											// Mark old downloads as kept
											audioCacheService.setFlag(uri, true);
										}
										else {
											// Mark unkept as N/A
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheStatus downloadStatus = cacheItem.status;
								// Queued remote items that are not live streams resume downloading
								// only when external storage is available; live streams are never
								// downloaded.
								if (allowDownloads && downloadStatus == CacheStatus.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((downloadStatus == CacheStatus.PLAYING ||
												downloadStatus == CacheStatus.STREAMING) &&
												(!samePlaylist || !isCurrentItem)) {
									// Mark item as stopped
									audioCacheService.setStatus(uri,
													CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service whether or not its
							// uri had a cache entry; a playing or paused track marks a change on
							// every run, so the list redraws each time.
							if (samePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									CacheStatus status;
									if (audioService.isStreaming()) {
										status = CacheStatus.STREAMING;
									}
									else {
										status = CacheStatus.PLAYING;
									}
									audioCacheService.setStatus(uri, status);
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the playback service only the file reconciliation runs; no statuses
					// are taken from a player and no queued downloads are resumed.
					count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (mediaAvailable && audioCacheService != null &&
													cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0) {
										String cachePath = audioCacheService
														.getFilePath(cacheItem.fileName);
										fileExists = new File(cachePath).exists();
									}
									if (!fileExists) {
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.status == CacheStatus.DOWNLOADED) {
										boolean fileExists = false;
										if (mediaAvailable && audioCacheService != null &&
														cacheItem.fileName != null &&
														cacheItem.fileName.length() > 0) {
											String cachePath = audioCacheService
															.getFilePath(cacheItem.fileName);
											fileExists = new File(cachePath).exists();
										}
										if (fileExists) {
											audioCacheService.setFlag(uri, true);
										}
										else {
											audioCacheService.setStatus(uri, CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cancelled runs, runs without changes and a missing list all skip the redraw.
			if (isCancelled() || !result.booleanValue() || recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Track info dialog state: onSaveInstanceState stores these and onCreate reads them back, so
	 * dialog 2 can be rebuilt with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; it is non-null only while a fetch started by dialog 3
	 * is pending and is saved as a parcelable.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with an item's uri by isNewInfoHtml and saved and restored across recreation.
	 */
	volatile String lastInfoHtml;
	/**
	 * True when the track resources describe a playlist that the playlist manager must load or
	 * expand; it controls loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * Returns true only for a non-null value that differs from lastInfoHtml; it only compares and
	 * never stores the value.
	 */
	private boolean isNewInfoHtml(String html) {
		if (html != null && !html.equals(lastInfoHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Receives fetched stream info, clears the fetch state so dialog 3 will not restart it, and
	 * posts the dialog work to the handler so it runs on the main thread even when called from a
	 * background callback.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown so the two
					// never overlap.
					removeDialog(3);
					String title = null;
					String shoutcast = "";
					String lineSeparator = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by reference, so passing that instance
					// always gives the plain item title with no listener block.
					if (info != null && info != ShoutcastInfo.empty()) {
						// A known song title is appended after a blank line, giving "item title",
						// two line separators, then the song.
						if (info.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator +
											info.getSongTitle();
						}
						else {
							title = item.title;
						}
						// The listener block has one line each for online or offline status
						// (non-zero status counts as online), current and unique listeners, peak,
						// maximum and bitrate.
						shoutcast = "" + getString(info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSeparator
										+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
										+ lineSeparator + getString(R
										.string.metadata_peak_listeners, info.peakListeners)
										+ lineSeparator + getString(R
										.string.metadata_max_listeners, info.maxListeners)
										+ lineSeparator + getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those rows for
					// stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewInfoHtml(item.uri);
				}
			});
		}
	}

	/** Ends the track info fetch before the fetched fields are shown. */
	void resetTrackInfo() {
		currentTask = null;
		pendingTrackItem = null;
	}

	/** The track info fields changed: new info opens scrolled to the top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * OK and Cancel share one listener that tells them apart by the button code, while back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
					DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The text is stored even if the view is missing, so onSaveInstanceState still keeps it.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * From API 23 writing system settings needs the user to grant it on a system settings page;
	 * the pending pair is kept and onActivityResult, called with request code 50, checks again and
	 * resumes the ringtone request.
	 */
	private void requestWriteSettingsForRingtone(int type, int trackIndex) {
		pendingPermissionGroup = type;
		pendingPermissionType = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										// The package uri makes the settings page open for this
										// app rather than showing a list.
										intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
										startActivityForResult(intent, 50);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionType = -1;
							}
						});
	}

	// UI and channel
	protected LinearLayoutManager layoutManager;
	/**
	 * Both are created in onCreate and several methods, such as playTrack and onStop, use
	 * recyclerView without a null check, so they must not run before onCreate.
	 */
	protected RecyclerView recyclerView;

	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating remembers a refresh-indicator request made before the menu item existed, so
	 * onCreateOptionsMenu can show it later; refreshAvailable decides whether the refresh item is
	 * kept at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshAvailable;

	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE, the key getRepeatMode reads, so the next tap on the repeat indicator continues
	 * the cycle from it. commit writes synchronously. Menu callers pass null text and get no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs =
						getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context
										.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			if (statusText != null && statusText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Starts playback of one track: sets the playlist index, hands the playlist to the service and
	 * sends a PLAY intent with the track index. It needs the adapter from refreshAdapter and a
	 * bound service; otherwise only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A stored progress of 0 or more becomes the start position; for example 90000
				// starts playback 90 seconds in, while a negative value starts from the beginning.
				int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos >= 0) {
					intent.putExtra("com.SoldeDex.andapps18.extra.SEEK_TO", seekPos);
				}
			}
			startService(intent);
			// Forces setStatusText to look the title view up again.
			titleView = null;
			// Binding with the same intent gets a connection whose callback re-syncs the playlist
			// with the service.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands one track to SetRingtoneService together with the playlist folder and the
	 * RingtoneManager type. Each precondition that fails, namely mounted storage, a playlist, a
	 * valid index, a non-live track and, for ringtones only, telephony, shows a toast and returns
	 * without starting the service.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string
										.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
										Toast.LENGTH_LONG)
										.show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string
										.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
										.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast
							.LENGTH_LONG).show();
		}
	}

	/**
	 * Below API 23 the permission is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Turns a RingtoneManager type into its label; TYPE_ALL falls into the default branch and
	 * throws like any other value that is not TYPE_RINGTONE. Example: TYPE_ALARM gives the
	 * alarm_sound string.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALL:
			default:
				if (type != RingtoneManager.TYPE_RINGTONE) {
					throw new IllegalArgumentException("Invalid type: " + type);
				}
				id = R.string.ringtone;
		}
		return getString(id);
	}

	/**
	 * Produces "podcast_event" from the analytics label.
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only devices reporting
	 * PHONE_TYPE_NONE are refused a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
						.TELEPHONY_SERVICE);
		return telephonyManager == null ||
						telephonyManager.getPhoneType() !=
										TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or any other state fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Navigation
	private void expandPlaylist() {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Podcast2126_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Podcast2126/podcast_playlist_3";
		playlistExpander.type = Playlist.PlaylistType.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2126_Episode";
		Podcast2126_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast2126_track_files);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast2126_track_titles);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast2126_track_descriptions);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast2126_track_types);
		intent.putExtra(
						"com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
						"Podcast2126_playlist.json");
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist and cache, then
	 * restores the saved scroll position and starts any requested autoplay. The early return skips
	 * clearing autoPlayPending when no autoplay was asked for.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			EpisodeAdapter.EpisodeClickListener clickListener = Podcast2126.this;
			EpisodeAdapter.EpisodeContextListener contextListener = Podcast2126.this;
			EpisodeAdapter adapter = new EpisodeAdapter(this, clickListener,
							contextListener, playlist, audioCacheService, R.layout.podcast_list_row_podcast2126);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setAudioSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			Playlist servicePlaylist;
			if (autoPlayTrackIndex >= 0) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// Autoplay starts only while the service is stopped, or is paused on a different
				// playlist. In every other state the request is dropped, but it is still cleared.
				if (audioService.isStopped() ||
								(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;

			} else if (autoPlayPending) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() ||
								(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Reads the per-activity preferences that saveListState writes; with no stored value the list
	 * scrolls to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index in the
	 * per-activity preferences, so restoreScrollPosition can return to that row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				// List is empty
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs
						(audioService.getPlaylist());
	}

	/**
	 * Falls back to OFF when nothing is stored; a stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Callers such as expandPlaylist, onCreate and the playlist receiver apply the result to
		// new playlists.
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}


	/**
	 * With the menu item present the action view is expanded at once; otherwise the request is
	 * remembered until onCreateOptionsMenu runs.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu rebuild does not show the indicator again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		}
		refreshAnimating = false;
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist rather than through the intent,
	 * and is set before startService sends the SAVE request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.action.SAVE", null,
						this, Podcast2126_PlaylistManager.class);
		intent.putExtra(
						"com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
						"Podcast2126_playlist.json");
		Podcast2126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the service's playlist in line with the given playlist
	private void syncServicePlaylist(Playlist activePlaylist) {
		if (audioService != null && activePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// An identical playlist needs no index fix; only the player state is copied.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(activePlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is still the one playing;
					// otherwise the playing item is looked up in the new list, first by item and
					// then by uri. Example: the service is at index 4 but the playing episode now
					// sits at 6, so the new list's index becomes 6.
					if (trackIndex == -1 ||
									!AudioItem.areSame(servicePlaylist.getItem
													(trackIndex), audioService
													.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = activePlaylist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								trackIndex = activePlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// A track that cannot be found leaves -1, and the current index is then left
					// unchanged.
					if (activePlaylist.isValidIndex(trackIndex)) {
						activePlaylist.setCurrentIndex(trackIndex);
					}
				}
				activePlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(activePlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * A negative index from the adapter is ignored. The episode screen is opened with CLEAR_TOP
	 * and the track index, the playlist is shared through the manager's static setter, and the
	 * start is handed to AdLoader.showInterstitial together with an ActivityLauncher.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast2126_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast2126_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each menu entry uses its group id as the action code and its item id as the track index.
	 * onContextItemSelected reads both back. Codes used here: 4 share, 6 track info, 11 download
	 * and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// A track is current only when the service holds this playlist and the index is
				// the playlist's current one; whenever it stays true, audioService is non-null.
				boolean isCurrentTrack = true;
				// Remote episodes not yet downloaded get download and stream actions; local or
				// downloaded episodes get the plain play branch below.
				if (item != null && item.isRemote() && !item.isLocalFile()
								&& !audioCacheService.isDownloaded(item.uri)) {
					if (showDownloadOptions) {
						CacheStatus status;
						// Download is offered unless the episode is queued, downloading,
						// downloaded or playing; download-and-play is also withheld while
						// streaming, so a streaming episode shows only plain download.
						boolean canDownload = audioCacheService != null
										&& (status = audioCacheService.getStatus(item.uri)) != CacheStatus.QUEUED
										&& status != CacheStatus.DOWNLOADING
										&& status != CacheStatus.DOWNLOADED
										&& status != CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null
									&& audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamStatus;
					// Stream is offered unless the episode is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
									&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheStatus.STREAMING
									&& streamStatus != CacheStatus.DOWNLOADING
									&& streamStatus != CacheStatus.DOWNLOADED
									&& streamStatus != CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
									|| !playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
									|| !playlist.isCurrentIndex(trackIndex)) {
						isCurrentTrack = false;
					}
					// This branch uses the playlist's stored player state, which the service
					// shares once the playlist has been adopted or synced.
					AudioService.PlayerState playerState = playlist.playerState;
					// Play is offered for every track except a current track that is already
					// playing.
					if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == AudioService.PlayerState.Playing
										|| playerState == AudioService.PlayerState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						// Stop appears for the current track in any state other than Stopped,
						// including Preparing and Paused.
						if (playerState != AudioService.PlayerState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					// Delete only appears for episodes the cache reports as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Track info is always offered for a valid index, with or without a cache service.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings page opened by
		// requestWriteSettingsForRingtone; the ringtone request resumes only when the right is now
		// held and both pending values are set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionType != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionType);
				}
			}
			else {
				pendingPermissionGroup = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts at the playlist's current index, or at 0 when there is no playlist.
				intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// MANUAL marks a user-driven step, as opposed to an automatic advance at track
				// end.
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The cycle starts from the stored mode, so taps go OFF, ONE_TRACK, ALL_TRACKS, OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads the track index from the item id and the action code from the group id, as set up in
	 * onCreateEpisodeContextMenu; an item id of -1 belongs to another menu and goes to super.
	 * Handled actions return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only stores the item and shows dialog 3; onPrepareDialog starts the actual
		// fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound, going through the
			// write-settings page first when that right is missing.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsForRingtone(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsForRingtone(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsForRingtone(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// An empty share text falls back to the listening_to string with the
							// activity name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
												ActivityIdResolver.getActivityName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						// The PendingIntent lets the cache service start playback of this track
						// once the download completes.
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex,
										audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							}
							else {
								// Without a bound cache service the download is requested through
								// an intent, carrying the autoplay flag and the play PendingIntent
								// as extras.
								Intent downloadIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							// Without a bound cache service the download is requested by intent
							// with autoplay turned off.
							Intent downloadIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.SoldeDex.andapps18.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Stream or play
				playTrack(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind
				if (playlist != null) {
					boolean rewound = false;
					// For the current track the player seeks to 0 and the stored progress is
					// reset; for other tracks only the stored progress is reset, so their next
					// play starts at the beginning.
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Without a bound cache service the deletion is requested through a DELETE
						// intent instead.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.SoldeDex.andapps18.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores track-info and toolbar state, reads the autoplay track from the
	 * intent and then gets a playlist: it waits for a load already in progress, asks the manager
	 * to load an expandable playlist, or builds a fixed playlist from resources and attaches it at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2126_activity_title);

		// Set up channel
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no id has been resolved yet; the id is later used to look up the activity name
		// for share texts.
		if (themeColor == -1) {
			themeColor = ActivityIdResolver.getActivityId(this);
		}

		// These locals record whether a track info dialog was open or being fetched before
		// recreation; they decide the load age passed below.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
							"GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// Restores a refresh-indicator request made before the menu existed, and whether the
			// refresh item is offered.
			refreshAnimating = savedInstanceState.getBoolean
							("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get flags from intent
		Intent intent = getIntent();
		if (intent != null) {
			// A notification can name a track to play; -1 means none, and the index is used once
			// the adapter and service are ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If a playlist load is in process, we'll invoke the AsyncTask to check status later.
		if (Podcast2126_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Podcast2126_track_types,
								R.array.Podcast2126_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Podcast2126_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Podcast2126_track_types,
							R.array.Podcast2126_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// Load for times less than a day old.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// A playlist that cannot be expanded is built directly from the resource arrays,
				// with no manager round trip or broadcast.
				Playlist.PlaylistExpander playlistExpander =
								new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Podcast2126/podcast_playlist_3";
				playlistExpander =
								playlistExpander.addTracks(this,
												R.array.Podcast2126_track_files,
												R.array.Podcast2126_track_titles,
												R.array.Podcast2126_track_descriptions,
												R.array.Podcast2126_track_types);
				playlistExpander.type = Playlist.PlaylistType.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2126_Episode";
				playlist = playlistExpander.build();

				// Attach playlist
				refreshAdapter();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id
						.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	private int rotation = -1;


	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog;
	 * OK or cancel clear showingTrackInfo so the dialog is not brought back after recreation.
	 * Dialog 3 is the indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling only does work when a fetch is running; removeDialog makes
						// the next showDialog(3) build a fresh dialog.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed entirely when share is
		// hidden.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refresh is available, and a request made before the
		// menu existed is replayed here.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Must call base class to handle toolbar
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded into the same layout used in onCreate.
		AdLoader.load(this, (LinearLayout) findViewById(R.id
						.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a pending info fetch; clearing audioService makes progressUpdater return early
		// if it still runs.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar items: repeat modes without a toast, jumping to the current episode, sharing
	 * what is playing, preferences, refresh and stop. Unhandled items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					// The inner break leaves the switch after the episode screen opens; a missing
					// service, another playlist or an index of -1 falls through to the toast.
					if (samePlaylist && currentTrackIndex != -1) {
						Intent gotoCurrentEpisode = new Intent(this, Podcast2126_Episode
										.class);
						gotoCurrentEpisode.addFlags(Intent
										.FLAG_ACTIVITY_CLEAR_TOP);
						gotoCurrentEpisode.putExtra(
										"TRACK_INDEX",
										currentTrackIndex);
						Podcast2126_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(gotoCurrentEpisode);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.share:
				String nowPlaying = "";
				// With a current track the share text is the service's now-playing text plus the
				// item's uri; otherwise it is built from the local current item, and an empty
				// result falls back to the activity name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
									!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					String appName = ActivityIdResolver.getActivityName(this,
									themeColor);
					nowPlaying = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				result = true;
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can return to
				// the same row.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is written on every pause so a later refreshAdapter can restore it.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the stored track info fields, or for dialog 3 starts the fetch for
	 * pendingTrackItem. The running task reports through a listener that ends in
	 * showTrackInfoDialog or a similar callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String title;
		String artist;
		String album;
		String year;
		String shoutcast;
		String description;


		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View heading;
				View line;
				TextView textView;
				title = trackInfoTitle;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string.
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section below shows its heading, divider and text when the value is
				// non-empty and hides all three with GONE otherwise, so empty sections take no
				// space.
				artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(album);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(year);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(shoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);

						// Reference also needed in closure
						final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id
														.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied after layout via post, because
							// scrolling before the text is measured would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {

			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live stream whose uri differs from lastInfoHtml gets a metadata fetch; the
					// same uri shows the dialog at once with empty stream info.
					if (isNewInfoHtml(item.uri)) {
						pendingTrackItem = item;
						Podcast2126MetadataListener metadataListener = new Podcast2126MetadataListener(Podcast2126.this, item);
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						currentTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;
					Podcast2126TrackInfoCallback trackInfoListener = new Podcast2126TrackInfoCallback(Podcast2126.this, item);
					// Asset tracks are read through an AssetFileDescriptor and other tracks are
					// fetched remotely by uri.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						currentTask = assetInfoTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed to the path; for example folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable that shows the dialog from the item alone is posted.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast2126ShowTrackInfoTask(Podcast2126.this, item));
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						currentTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item, such as after state was restored without one, the progress
				// dialog is dismissed and a toast says the track info could not be had.
				if (handler != null) {
					handler.post(new Podcast2126TrackInfoErrorTask(Podcast2126.this));
				}
			}
		}
	}

	/**
	 * Shows go-to-current-track only when the service holds this playlist and it has a current
	 * index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isPlaying = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentTrackIndex != -1) {
					isPlaying = true;
				}
			}
			gotoItem.setVisible(isPlaying);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
					int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds sent by setRingtoneWithPermission; on a
		// grant the stored track index is set directly, and every result, granted or not, clears
		// the pending pair.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Returning to an expandable playlist: an EXPANDED status expands again, a SAVED one reloads
	 * files up to a day old, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast2126_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Sends a LOAD request for the saved JSON file with the given maximum age; the answer arrives
	 * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.action.LOAD", null,
						this, Podcast2126_PlaylistManager.class);
		intent.putExtra(
						"com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME",
						"Podcast2126_playlist.json");
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is only written when present, so onCreate reads null otherwise. The scroll
	 * offset is read from the live dialog view when it is showing; otherwise no offset is written
	 * and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read from preferences on each start.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the playback service with a START intent for player type 2, unless a binding
		// exists or is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.SoldeDex.andapps18.audio.action.START", null,
							this, AudioService.class);
			bindIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// when already bound, the two cache files are loaded again instead.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent startIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START",
							null, getApplicationContext(),
							AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context
							.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null) {
			// Load audio cache when starting service
			audioCacheService.setItem("audio_cache.dat");
			// Load podcast cache
			audioCacheService.mergeAndDelete("Podcast2126_cache.dat");
		}

		// The cache receiver listens for download, status, delete, load, cancel and error
		// broadcasts through LocalBroadcastManager, which delivers only within this process.
		if (audioCacheReceiver == null) {
			IntentFilter statusFilter = new IntentFilter(
							"com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter(
							"com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
							"com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter
							("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
							"com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
							"com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
							"com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
							"com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
								playlistFilter);
			}
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding it, then
		// cancels the refresh task and unbinds the playback service.
		if (playlistExpandable && !Podcast2126_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioSource(null);
		}
		// The cache is saved while the reference is still set; it is cleared just below when
		// unbinding.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the list, a deleted file of this playlist
	 * shows a toast, a load of either cache file restarts the refresh and redraws, and errors with
	 * a message show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals
											(action)) {
				String uri =
								intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri =
								intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				// The toast is shown only when the deleted uri belongs to a track in this
				// playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(fromUri);
					if (trackIndex != -1) {
						Toast.makeText(Podcast2126.this, R.string
										.downloaded_file_deleted, Toast
										.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this activity uses trigger a refresh; loads of
					// other cache files are ignored.
					if (filename.equals("audio_cache.dat") ||
									filename.equals("Podcast2126_cache.dat")) {
						if (cacheRefreshTask != null) {
							cacheRefreshTask.cancel(true);
						}
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null) {
							cacheRefreshTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast2126.this, message, Toast
									.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes redraw the
	 * list, position changes move the seek bar and time label, and errors with a message become
	 * the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.SoldeDex.andapps18.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.SoldeDex.andapps18.extra.STATE");
				intent.getIntExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
				// Sync progress bar to current playback
				if (seekBar != null) {
					int position =
									intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Title is handled purely in the view
			}
			else if (!"com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
	 * takes the stored repeat mode and the shuffle mode, is synced with the service and redrawn. A
	 * failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_LOADED"
							.equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or holds the old copy, so the new copy is handed over only in those
				// cases.
				boolean playing = audioService != null && (audioService
								.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				// A freshly loaded playlist gets the stored repeat mode and the shuffle mode from
				// getShuffleMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast2126_PlaylistManager
								.getCurrentPlaylist();
				if (newPlaylist == null) {
					// Nothing loaded
					return;
				}
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshAdapter();
				// A loaded playlist is saved right away, while the expanded branch below skips
				// this because expandPlaylist already asks the manager to save after expanding.
				savePlaylist();
				if (playing) {
					// Sync service with new playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
			}
			else if ("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							.equals(action)) {
				expandPlaylist();
			}
			else if ("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
				boolean playing = audioService != null && (audioService
								.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast2126_PlaylistManager
								.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playing) {
						// Sync service with new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The refresh indicator is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.PLAYLIST_SAVED"
							.equals(action)) {
				// Nothing to do
			}
			else if ("com.SoldeDex.andapps18.Podcast2126.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String status = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string must name a PlaylistStatus constant, otherwise valueOf
					// throws; only ERROR_EXPANDING hides the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
