/*
 * Shows one podcast's episode list and lets the user play, stream, download, delete, rewind, share
 * or inspect each episode, keeping the rows in step with a bound audio-playback service and a
 * bound audio-cache service. onStart binds both services and registers four local broadcast
 * receivers. onStop saves the playlist and cache, cancels the cache scan, unbinds and unregisters.
 * The playlist is built straight from resource arrays or, when expandable, comes from the playlist
 * manager service, whose LOADED and EXPANDED broadcasts swap it in. CacheUpdateTask reconciles
 * each episode's cache record with storage and with the playback service's state. A pending
 * permission request keeps its action type and track index in two fields across callbacks.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter calls back with an episode's list position, and that same position travels as the
 * menu item id through the context menu, as the TRACK_INDEX extra to the service and detail
 * screen, and as the index into playlist.
 */
public class Podcast2127 extends AndromoActivity implements View.OnClickListener,
		EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextListener {
	/**
	 * Handles the cache service's local broadcasts. It is registered in onStart and unregistered
	 * in onStop, so it only runs while the activity is started, and LocalBroadcastManager delivers
	 * on the main thread, so touching views here is allowed.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A status change may affect any row, because each row reads its status from the
			// adapter's AudioSource, so the whole list is redrawn rather than one item.
			if ("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps18.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// indexOfUri gives -1 for a URI that is not in this screen's playlist, so
						// deletions made for another podcast screen produce no toast here.
						int pos = playlist.indexOfUri(fromUri);
						if (pos != -1) {
							Toast.makeText(Podcast2127.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps18.extra.FILENAME");
				// Only the shared cache file and this screen's own cache file count. For example,
				// a LOADED broadcast naming "Podcast2126_cache.dat" is ignored, while
				// "audio_cache.dat" starts a rescan and a redraw.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast2127_cache.dat"))) {
					// startCacheUpdate cancels any scan already running, so a burst of LOADED
					// broadcasts leaves only the newest scan able to refresh the list.
					startCacheUpdate();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
				// A null or empty message shows nothing, so the cache service can send ERROR
				// without text.
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast2127.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles the playback service's broadcasts, registered and unregistered together with the
	 * cache receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String seekText;
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this screen's playlist, so
			// playback started from another podcast screen never moves this seek bar or changes
			// this status line.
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
			} else if ("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is cleared in onStop, so a position arriving after that is ignored. The
				// extra is a position in milliseconds: 65000 sets the bar to 65000 and the label
				// to TimeFormatter's text for that value; a missing extra counts as 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.SoldeDex.andapps18.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					seekText = TimeFormatter.formatMillis(pos);
					setCurrentTimeText(seekText);
				}
			} else if ("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.SoldeDex.andapps18.broadcast.ERROR".equals(action)) {
				String title = intent.getStringExtra("com.SoldeDex.andapps18.extra.ERROR_MESSAGE");
				if (title != null) {
					// setStatusText also stores the text so onSaveInstanceState can restore it
					// after recreation.
					setStatusText(title);
				}
			}
		}
	}

	/**
	 * Scans the playlist off the main thread and returns TRUE when it changed any cache record in
	 * a way that affects the rows, so onPostExecute knows to redraw. With the playback service
	 * bound it also starts queued downloads and sets playing, streaming, paused or stopped
	 * statuses; without it, only the file-existence checks run.
	 */
	final class CacheUpdateTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false unless some record is changed below, so a scan that changes nothing
			// leaves the list alone.
			Boolean result = false;
			AudioItem playingItem;
			AudioItem audioItem;
			// Read once, so onStop clearing these fields cannot change them mid-scan.
			Playlist playlist = Podcast2127.this.playlist;
			AudioService audioService = Podcast2127.this.audioService;
			AudioCacheService audioCacheService = Podcast2127.this.audioCacheService;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// false result skips the redraw.
			if (playlist != null && audioCacheService != null) {
				// Storage state is read once for the whole scan instead of once per track.
				boolean storageReadable = StorageUtils.isStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageAvailable();
				boolean isCurrentPlaylist;
				if (audioService != null) {
					// When the service plays some other playlist, playingItem becomes an empty
					// item, and the isCurrentPlaylist checks below keep every row of this playlist
					// from being marked as playing.
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						playingItem = audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation is checked before each track, so a cancel from
						// startCacheUpdate or onStop ends the scan between tracks instead of after
						// the whole list.
						if (isCancelled()) {
							break;
						}
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean audioItemMatchesPlayingItem = audioItem.isSameAs(playingItem);
							// If the file has been deleted from storage,
							//   update corresponding CacheItem in AudioCacheService
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// A record flagged as downloaded loses the flag when storage is
								// unreadable or its file is gone, for example after the user
								// removed the file with a file manager.
								if (cacheItem.downloaded) {
									if (!(storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setFlag(fromUri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								CacheItem.CacheStatus itemStatus = cacheItem.status;

								// A QUEUED record only turns into a real download when storage is
								// writable and the track is remote and not a live stream;
								// otherwise it stays queued for a later scan.
								if (storageWritable && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
									if (audioItem.isRemote()) {
										if (!audioItem.trackType.isLiveStream()) {
											audioCacheService
													.download(audioItem.uri, false);
										}
									}
								} else if (itemStatus == CacheItem.CacheStatus.PLAYING
										|| itemStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isCurrentPlaylist || !audioItemMatchesPlayingItem) {
										audioCacheService.setStatus(
												fromUri,
												CacheItem.CacheStatus.STOPPED);
										result = true;
									}
								}
							}
							// The service's current item takes its status from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, and in any
							// other state the record is left as it is. This step runs whether or
							// not the URI already had a cache record.
							if (isCurrentPlaylist && audioItemMatchesPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService
											.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run, and play statuses
					// are left as the last scan set them.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							// If the file has been deleted from storage,
							//   update corresponding CacheItem in AudioCacheService
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (!(storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setFlag(fromUri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageReadable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * The result is always the Boolean from doInBackground. No redraw happens when the task
		 * was cancelled, nothing changed, or the list view is gone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean refreshAdapter = ((Boolean) result).booleanValue();
			if (!isCancelled() && refreshAdapter && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The three REQUEST_SET codes serve both as requestPermissions request codes and as
	 * pendingType values, so onRequestPermissionsResult and requestStoragePermission can switch on
	 * either.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;

	private static final int REQUEST_SET_NOTIFICATION = 2;

	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Dialog ids for showDialog, a separate number space from the permission codes, so
	 * DIALOG_TRACK_INFO sharing the value 2 with REQUEST_SET_NOTIFICATION causes no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_INDETERMINATE_PROGRESS = 3;

	/**
	 * With flags 0, PendingIntent returns an existing intent of equal action, component and
	 * request code unchanged, old extras included, so callers pass a fresh code from IdGenerator
	 * to keep each track's extras.
	 */
	static PendingIntent pendingPlayIntent(Context context,
												 Playlist playlist, int trackPosition, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackPosition, trackTitle);
		return PendingIntent.getService(context,
				requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix, and the title only when it is
	 * non-empty. It also nests a PendingIntent that starts the playlist manager's load of
	 * PLAYLIST_FILENAME.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
			int trackPosition, String trackTitle) {
		Intent serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.PLAY", null, context,
				AudioService.class);
		serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX",
				trackPosition);
		serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_ID",
					playlist.id);
		}
		serviceIntent
				.putExtra(
						"com.SoldeDex.andapps18.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast2127_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			serviceIntent.putExtra("com.SoldeDex.andapps18.extra.TITLE",
					trackTitle);
		}

		Intent loadIntent = Podcast2127_PlaylistManager.createLoadIntent(context,
				PLAYLIST_FILENAME);
		// The nested load intent gets its own fresh request code, so it cannot be merged with an
		// earlier load PendingIntent that carries different extras.
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				IdGenerator.nextId(), loadIntent, 0);
		serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYLIST_LOAD_INTENT",
				loadPendingIntent);

		return serviceIntent;
	}

	/**
	 * Handles the playlist manager's results; registered and unregistered in onStart and onStop
	 * with the other receivers.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean wasPlaying;
			PlaylistStatus status;

			String action = intent.getAction();

			if ("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before the playlist field is replaced, because it
				// compares the service's playlist with the old one. It is also true when the
				// service holds no playlist at all.
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist()
						.isSameAs(playlist));
				// The new playlist takes the repeat mode saved in preferences and the shuffle mode
				// from getShuffleMode, rather than whatever modes the manager stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast2127_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Only the LOADED path saves the playlist again; the EXPANDED path relies on
					// SAVE_AFTER_EXPANDING, which requestPlaylistExpand put on its request.
					savePlaylistState();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded from the saved file, so the playlist is rebuilt from the
				// resource arrays through an expand request.
				requestPlaylistExpand();
			} else if ("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist()
						.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Podcast2127_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.SoldeDex.andapps18.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra holds a PlaylistStatus name(); valueOf throws
					// IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
					// spinner, because only an expand request starts it.
					status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SoldeDex.andapps18.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * getEventName lowercases this and appends "_event", giving "podcast_event".
	 */
	private static final String EVENT_NAME_BASE = "Podcast";

	/**
	 * One file name is shared by load, save, expand and the nested load intent, so each request
	 * works on the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast2127_playlist.json";

	/**
	 * Static, so every instance of this screen shares the same checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Gates the Download and Download and Play items of the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms, sent as MAX_AGE_MILLISECS on load requests. onCreate
	 * sends 0 instead while track info is shown or being fetched.
	 */
	private static final int PLAYLIST_WAIT_TIME_MS = 86400000; // 24 hours

	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Records that the spinner was asked for before onCreateOptionsMenu created the refresh item;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; set from playlistExpandable and saved
	 * across recreation.
	 */
	private boolean needRefresh;

	private Playlist playlist;

	private TextView currentTimeText;

	private TextView trackTitleText;

	private CacheUpdateTask cacheUpdateTask;

	/**
	 * True from the moment showTrackInfo opens the dialog until its OK button or cancel, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Set from Playlist.isExpandable in onCreate; decides whether onStop saves the playlist and
	 * whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, refreshAdapter or the service connection plays track 0 once and then clears it.
	 */
	private boolean autoPlayPending;

	private boolean retainingConfig;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * update views there.
	 */
	private final Handler handler = new Handler();

	// ID for this activity
	int activityId = -1;

	private int displayRotation = -1;

	/**
	 * Track index taken from the "AutoPlayTrack" extra; -1 means none. It is consumed once, by
	 * refreshAdapter or onServiceConnected, whichever sees the service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * pendingType and pendingIndex carry a ringtone request across the permission dialog and the
	 * write-settings screen; -1 in both means nothing is pending, and every outcome resets them.
	 */
	private int pendingType = -1;

	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioSource audioSource;

	/**
	 * One toast is reused, so cycling quickly through repeat modes replaces the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * True from bindService until onStop. It keeps onStart from binding twice while a connection
	 * is pending and lets onStop unbind a connection that has not finished yet.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private int toolbarTextColor = -536870913;

	private int toolbarIconColor = -536870913;

	private int toolbarColor;

	/**
	 * The track-info fields survive recreation through the saved state and are read by
	 * onPrepareDialog when the dialog is shown.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem gettingTrackInfoItem;

	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A URI for which no metadata fetch is made; isNewHtml compares against it, and it is kept in
	 * the saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private String statusText;

	/**
	 * When permission is already granted the action runs at once. Otherwise the system is asked,
	 * after an explanation dialog if the platform wants one, and onRequestPermissionsResult
	 * finishes the job. For example, type REQUEST_SET_ALARM with track 4 and permission granted
	 * calls setAsRingtone(4, TYPE_ALARM) here.
	 */
	private void requestStoragePermission(int type, int trackClicked) {
		this.pendingType = type;
		this.pendingIndex = trackClicked;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType becomes the request code, so the result
										// callback knows which kind of sound to set.
										ActivityCompat
												.requestPermissions(
														Podcast2127.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission is already available
			switch (type) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared so a later permission result cannot replay this request.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Builds a sharing line inside the listening_to string. For title "Ep 1", artist "Artist" and
	 * album "Album" the inner text is "Ep 1 (Artist, Album) " followed by the URI. A formatted
	 * date is added after the artist or album when present. Without a title only the URI is used,
	 * and with neither the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String nowPlaying = "";

		if (selectedItem != null) {
			if (selectedItem.title != null && selectedItem.title.length() > 0) {
				nowPlaying = selectedItem.title;
				String selectedItemArtist = selectedItem.artist;
				boolean haveArtist = selectedItemArtist != null
						&& selectedItemArtist.length() > 0;
				String selectedItemAlbum = selectedItem.album;
				boolean haveAlbum = selectedItemAlbum != null
						&& selectedItemAlbum.length() > 0;
				String selectedItemDate = selectedItem.date;
				boolean haveDate = selectedItemDate != null
						&& selectedItemDate.length() > 0;
				if (haveArtist || haveAlbum || haveDate) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += selectedItemArtist;
						if (haveAlbum) {
							nowPlaying += ", " + selectedItemAlbum;
						}
						if (haveDate) {
							Date selectedItemDateObj = DateParser
									.parse(selectedItemDate);
							// Date format: DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
							nowPlaying += ", "
									+ DateUtils
									.formatDateTime(
											this,
											selectedItemDateObj
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						nowPlaying += selectedItemAlbum;
						if (haveDate) {
							Date selectedItemDateObj = DateParser
									.parse(selectedItemDate);
							nowPlaying += ", "
									+ DateUtils
									.formatDateTime(
											this,
											selectedItemDateObj
													.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDate) {
						Date selectedItemDateObj = DateParser
								.parse(selectedItemDate);
						nowPlaying += DateUtils.formatDateTime(this,
								selectedItemDateObj.getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				// The URI is appended even when a title exists, so the shared text always carries
				// a link to the track.
				nowPlaying += selectedItem.uri;
			} else {
				// Use filename (URI)
				String selectedItemUri = selectedItem.uri;
				if (selectedItemUri != null && selectedItemUri.length() > 0) {
					nowPlaying = selectedItem.uri;
				}
			}
		}

		return getString(R.string.listening_to,
				nowPlaying);
	}

	/**
	 * Clears the fetch fields at once, then posts the dialog work to the main-thread handler. With
	 * real info the title gains the song title as a second paragraph, and the server text lists
	 * status, listeners, peaks, maximum and bitrate; otherwise only the item's title is used.
	 */
	void showTrackInfo(final AudioItem metadataItem,
					   final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so a managed dialog is
					// not restored after recreation.
					removeDialog(DIALOG_INDETERMINATE_PROGRESS);
					if (info != null && info != ShoutcastInfo.empty()) {
						final String lineSeparator = System
								.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = metadataItem.title
									+ lineSeparator + lineSeparator
									+ info.getSongTitle();
						} else {
							trackInfoTitle = metadataItem.title;
						}
						// A status of 0 reads as offline; any other value reads as online.
						int isPublicResId = info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String publicStr = getString(isPublicResId);
						trackInfoShoutcast = publicStr + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = metadataItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// sections, and only title, server text and description appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = metadataItem.description;
					// New info opens scrolled to the top instead of at the scroll position of the
					// previous dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(metadataItem.uri);
				}
			});
		}
	}

	/** Ends the track info fetch before the fetched fields are shown. */
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** The track info fields changed: new info opens scrolled to the top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
	 * where getRepeatMode reads it back. commit writes synchronously, so the stored value holds
	 * before this method returns. A null or empty message changes the mode without a toast, as the
	 * options-menu items do.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
							   String repeatingMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (repeatingMessage != null && repeatingMessage.length() > 0) {
			if (repeatingMessage != null && repeatingMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(repeatingMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button id, while the
	 * separate cancel listener covers Back and touches outside the dialog.
	 */
	private void showPermissionDialog(String reason,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(reason)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when the given cache service is null or the name is empty, so such records are
	 * treated as missing files.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName) {
		// The full path comes from the cache service's getFilePath for the stored name, so the
		// check follows wherever the service keeps its files.
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URI other than lastBadHtml; when lastBadHtml is null every non-null
	 * URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Used when writing system settings is not yet allowed: OK opens the platform's write-settings
	 * screen for this package with request code 50, and onActivityResult continues to the storage
	 * permission if it was granted.
	 */
	private void requestWriteSettingsPermission(int type, int trackClicked) {
		this.pendingType = type;
		this.pendingIndex = trackClicked;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.SoldeDex.andapps18"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	// Keeps the service's current track when the loaded playlist replaces the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early, leaving the service untouched, when the service plays a different
		// playlist. Otherwise it picks the current track for the new playlist. For example, if the
		// service is at index 3 but its item 3 is not its current item, the current item is looked
		// up in the new playlist, first as the same item and then by URI; if found at 5, index 5
		// is selected. The service's player state is copied over before the playlist is handed to
		// it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds the very playlist this screen shows, no index
				// search is needed.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int selectIndex = servicePlaylist.getCurrentIndex();
					if (selectIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(selectIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectIndex = newPlaylist.indexOf(currentItem);
							if (selectIndex == -1) {
								selectIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							selectIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectIndex)) {
						newPlaylist.setCurrentIndex(selectIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily and cached; playTrackAt and onStop clear the cache so the next
	 * call looks it up again.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(statusText);
		}
	}

	/**
	 * Selects the track in the playlist, takes the item at that position from the adapter, hands
	 * the whole playlist to the service and sends PLAY with the track index. A saved position of 0
	 * or more is sent as SEEK_TO, so a track stopped at 90000 ms resumes there, while the -1 of a
	 * record without a position sends nothing.
	 */
	private void playTrackAt(int trackClicked) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackClicked);
		}
		AudioItem selectedItem;
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackClicked);
		} else {
			selectedItem = null;
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX", trackClicked);
			if (audioCacheService != null) {
				int cachePosition = audioCacheService
						.getProgress(selectedItem.uri);
				if (cachePosition >= 0) {
					intent.putExtra(
							"com.SoldeDex.andapps18.extra.SEEK_TO",
							cachePosition);
				}
			}
			startService(intent);
			trackTitleText = null;
			// Binding with the play intent when no connection exists; serviceBinding lets onStop
			// undo it even if onServiceConnected has not run yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, track not a
	 * live stream, and for the ringtone type a device with a phone radio. Each failure shows its
	 * own toast; only when all pass is SetRingtoneService started with the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsRingtone(int trackClicked, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(trackClicked)) {
					selectedItem = playlist.getItem(trackClicked);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.SoldeDex.andapps18.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra(
								"com.SoldeDex.andapps18.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; every call in this class
	 * passes one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int ringtoneNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return getString(ringtoneNameId);
	}

	private static String getEventName() {
		String eventName = EVENT_NAME_BASE.toLowerCase();
		eventName += "_event";
		return eventName;
	}

	/**
	 * Publishes a playlist built from the expander without calling addTracks, then hands the
	 * manager the ids of the four resource arrays so it can fill the playlist, save it to
	 * PLAYLIST_FILENAME afterwards, and broadcast PLAYLIST_EXPANDED. The spinner runs until that
	 * broadcast or ERROR_EXPANDING arrives.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast2127_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Podcast2127/podcast_playlist_4";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2127_Episode";
		Podcast2127_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast2127_track_files);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast2127_track_titles);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast2127_track_descriptions);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast2127_track_types);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist and source later, then
	 * restores the scroll position. Auto-play needs a bound service and only starts when the
	 * service is stopped, or paused on another playlist; either way the pending request is
	 * consumed, so it never fires twice.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeAdapter(this,
						this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast2127));
			} else {
				EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setAudioSource(audioCacheService);
					}
				}
			}
			restoreListPosition();
			if (playlist != null) {
				if (audioService != null) {
					if (autoPlayTrack >= 0) {
						boolean playing = playlist
								.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playing)) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						boolean playing = playlist
								.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped()
								|| (audioService.isPaused() && !playing)) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	/**
	 * Falls back to OFF when nothing is stored. valueOf throws for any text that is not a
	 * RepeatMode name, and setRepeatMode only ever stores name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps18.SoundBoardActivity", MODE_PRIVATE);
		String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns SEQUENTIAL on every call.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * "listIndex" lives in this activity's own preferences file from getPreferences, defaulting to
	 * the first row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * When no row is completely visible, for example a single row taller than the screen, -1
	 * becomes 0. The player state and current track are stored in the same commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds this screen's playlist; it does not check whether
	 * audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService
				.getPlaylist());
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite exists from API 23 on.
			return Settings.System.canWrite(this);
		}
		// method does not exist on older versions
		// however, permission is granted at install time
		return true;
	}

	/**
	 * Each call cancels the previous task and starts a new one, which is kept for cancellation in
	 * onStop.
	 */
	private void startCacheUpdate() {
		if (cacheUpdateTask != null) {
			// cancel(true) may interrupt the background thread, and a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so the old scan never redraws the list.
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks setting the
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the options menu exists; otherwise it only sets
	 * progressWhenReady for onCreateOptionsMenu to act on.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, and the same file name as load and expand is used.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.action.SAVE", null,
				this, Podcast2127_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast2127_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean serviceBound = false;

	private AudioService audioService;

	/**
	 * Connection to the playback service. An empty service takes this playlist; a service already
	 * holding the same playlist is adopted, including its list object, so positions and state
	 * match; a service busy with another playlist is left alone. A cache scan and any pending
	 * auto-play follow; this auto-play does not check the player state the way refreshAdapter
	 * does.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			audioService = (AudioService) (((ServiceBinder) service).serviceReference
					.get());
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					boolean samePlaylist = playlist
							.isSameAs(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;

						audioService.playerType = 2;
						audioService.setUseCache(true);

						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				startCacheUpdate();

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	private AudioCacheService audioCacheService;

	private boolean audioCacheBound;

	private boolean audioCacheBindRequested;

	/**
	 * Connection to the cache service. It calls setItem with the shared cache file name and
	 * mergeAndDelete with this screen's file name, hands the service to the adapter as its
	 * AudioSource, and starts a scan. onStart repeats the two file calls when the connection
	 * already exists.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference
					.get());
			audioCacheBound = true;

			// The same two names are the ones AudioCacheServiceReceiver accepts in its LOADED
			// branch.
			audioCacheService.setItem("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast2127_cache.dat");

			if ((audioService != null) && (playlist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (samePlaylist) {
					audioService.setUseCache(true);
				}
			}

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setAudioSource(audioCacheService);
			}

			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter loses its source, so rows stop showing cache status until the next
			// connection.
			audioCacheBound = false;

			audioSource = null;

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioSource(null);
			}
		}

	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; blinkVisible holds the
	 * state the next tick applies.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Shows the service's position on the seek bar and label. -1 goes to the bar as it is, with
	 * "0:00" as text. It reposts itself every second only while the service is playing, so it
	 * stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}

	};

	private SeekBar seekBar;

	private AudioServiceReceiver audioReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	public void onEpisodeClick(int position) {
		// A negative position, for example from a row no longer bound to data, is ignored.
		if (position < 0) {
			return;
		}
		// The detail screen gets the track index and reads the playlist published to the manager
		// just before; CLEAR_TOP reuses an open detail screen instead of stacking another, and the
		// launch goes through AdLoader's interstitial.
		Intent audioIntent = new Intent(this, Podcast2127_Episode.class);
		audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		audioIntent.putExtra("TRACK_INDEX", position);
		Podcast2127_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, audioIntent));
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		// Group ids name the action and item ids carry the list position, which
		// onContextItemSelected reads back: 4 share, 6 info, 11 download and play, 12 download, 13
		// cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The
		// ringtone groups 1 to 3 are not added here.
		AudioItem itemClicked;

		if (playlist != null && playlist.isValidIndex(position)) {
			itemClicked = playlist.getItem(position);
			if (itemClicked != null) {
				menu.setHeaderTitle(itemClicked.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrentTrack;
				// Remote tracks not yet downloaded get the download, cancel and stream items;
				// downloaded or local tracks fall to the else branch with play and delete.
				if (itemClicked != null && itemClicked.isRemote() && !itemClicked.isLocalFile()
						&& !audioCacheService.isDownloaded(itemClicked.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheStatus downloadStatus;
						// A download is offered unless the track is QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING; Download and Play is further hidden while the
						// track is STREAMING.
						boolean canDownload = audioCacheService != null
								&& (downloadStatus = audioCacheService.getStatus(itemClicked.uri)) != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(itemClicked.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancelDownload = audioCacheService != null
							&& audioCacheService.getStatus(itemClicked.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (canCancelDownload) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					// Stream is offered unless the track is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING, so a QUEUED or STOPPED remote track can still be streamed.
					boolean canStream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(itemClicked.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is the current track only when the service holds this playlist and the
					// row is the playlist's current index.
					isCurrentTrack = audioService != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(itemClicked.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentTrack = audioService != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// This branch reads the player state stored on the playlist, set by
					// syncServicePlaylist and others, instead of asking the service.
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrentTrack
							|| state != AudioService.PlayerState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlayerState.Playing
								|| state == AudioService.PlayerState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(itemClicked.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (itemClicked != null
							&& audioCacheService
							.isDownloaded(itemClicked.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share, when enabled, and Track Info are added for every valid row, whatever its
			// cache state.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast2127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Up navigation walks this resource array; HomeActivity's class name is in it, so Up from this
	 * list returns there.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses. If the user allowed writing
		// settings, the saved request continues to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands this playlist to the service and plays its current index, or 0
	 * without a playlist. Prev and Next go through the service only when it holds this playlist;
	 * otherwise they just move this playlist's selection and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						playIntent.putExtra("com.SoldeDex.andapps18.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent
								.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						String eventName = Podcast2127.getEventName();
						String eventCategory = getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev: {
					if (isCurrentPlaylistPlaying()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(prevIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String shuffleMessage = getString(R.string.audio_shuffle_is_on);
					} else {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String shuffleMessage = getString(R.string.audio_shuffle_is_off);
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to
					// OFF, with a toast naming the new mode.
					Playlist.RepeatMode nextMode;
					nextMode = getRepeatMode();
					switch (nextMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id is the list position set by onCreateEpisodeContextMenu; INVALID_POSITION
		// (-1) is left to the superclass.
		final int subFunction = item.getItemId();
		if (subFunction != AdapterView.INVALID_POSITION) {
			boolean trackEvent = false;
			switch (item.getGroupId()) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound: first the
				// write-settings permission if missing, then the storage permission, then
				// setAsRingtone.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_RINGTONE, subFunction);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, subFunction);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_NOTIFICATION, subFunction);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, subFunction);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_ALARM, subFunction);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, subFunction);
						}
					}
					break;
				}

				case 4: {
					if (shareEnabled) {
						intent = null;
						String body;
						if (playlist != null) {
							AudioItem selectedItem = playlist
									.getItem(subFunction);
							if (selectedItem != null) {
								body = buildNowPlayingText(selectedItem);

								// A fallback naming this screen in case the built text is empty.
								if (body.length() == 0) {
									body = getString(
											R.string.listening_to,
											ActivityIdResolver.getActivityName(
													this, activityId));
								}

								intent = new Intent(
										android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										body);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 6: { // 'Track Info' menu item
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(subFunction);
						if (selectedItem != null) {
							// Only records the item and opens the progress dialog; onPrepareDialog
							// for that dialog picks and starts the fetch.
							gettingTrackInfoItem = selectedItem;
							showDialog(DIALOG_INDETERMINATE_PROGRESS);
						}
					}
					break;
				}
				case 11: { // 'Download and Play' menu item
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(subFunction);
						if (selectedItem != null) {
							if (selectedItem.isRemote()) {
								if (!selectedItem.trackType.isLiveStream()) {
									// A fresh request code keeps this track's play intent from
									// merging with an earlier one for another track.
									int requestCode = IdGenerator
											.nextId();
									PendingIntent pendingIntent = pendingPlayIntent(
											this, playlist, subFunction,
											selectedItem.title, requestCode);
									if (pendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.download(
													selectedItem.uri, false,
													true, pendingIntent);
										} else {
											// Without a bound cache service the same request is
											// sent as a DOWNLOAD intent, carrying the play
											// PendingIntent as AUTOPLAY_INTENT.
											Intent downloadIntent = new Intent(
													"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
											downloadIntent.putExtra(
													"com.SoldeDex.andapps18.extra.FROM_URI",
													selectedItem.uri);
											downloadIntent.putExtra(
													"com.SoldeDex.andapps18.extra.AUTOPLAY",
													true);
											downloadIntent.putExtra(
													"com.SoldeDex.andapps18.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(downloadIntent);
										}
										trackEvent = true;
									} else {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				case 12: { // 'Download' menu item
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(subFunction);
						if (selectedItem != null) {
							if (selectedItem.isRemote()) {
								if (!selectedItem.trackType.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(
												selectedItem.uri, false);
									} else {

										// Same path as above with AUTOPLAY false and no play
										// intent, so the download does not start playback.
										Intent downloadIntent = new Intent(
												"com.SoldeDex.andapps18.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra(
												"com.SoldeDex.andapps18.extra.FROM_URI",
												selectedItem.uri);
										downloadIntent.putExtra(
												"com.SoldeDex.andapps18.extra.AUTOPLAY",
												false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: { // 'Cancel Download' menu item
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist
								.getItem(subFunction);
						if (selectedItem != null) {
							audioCacheService
									.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				// Stream and Play take the same path; playTrackAt leaves the choice of cached file
				// or network to the service.
				case 14: // 'Stream' menu item
				case 15: { // 'Play' menu item
					playTrackAt(subFunction);
					trackEvent = true;
					break;
				}
				case 16: { // 'Pause' menu item
					// Pause and Stop act only when the row is the service's current track of this
					// playlist, so a stale menu on another row does nothing.
					if (audioService != null
							&& playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(subFunction))) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: { // 'Stop' menu item
					if (audioService != null
							&& playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(subFunction))) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: { // 'Rewind' menu item
					if (playlist != null) {
						// For the current track the service seeks to 0 and the saved position is
						// reset; for any other row only the saved position is reset, which needs
						// the cache service. The list is redrawn when either reset happened.
						boolean serviceReset;
						serviceReset = false;
						if (audioService != null && playlist.isSameAs(audioService
								.getPlaylist())
								&& playlist
								.isCurrentIndex(subFunction)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService
										.setProgress(playlist.getUri(subFunction),
												0);
							}
							serviceReset = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService
										.setProgress(playlist.getUri(subFunction),
												0);
								serviceReset = true;
							}
						}
						if (serviceReset) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: { // 'Delete' menu item
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(subFunction);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService
										.deleteCachedFile(selectedItem.uri);
							} else {
								// Without a bound cache service the delete is sent as an intent
								// that starts the service.
								Intent deleteIntent = new Intent(
										"com.SoldeDex.andapps18.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.SoldeDex.andapps18.extra.FROM_URI",
										selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			if (trackEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores the track-info and menu state, then chooses the playlist source.
	 * While the manager is already loading or expanding, nothing new is started and only the
	 * spinner is shown for an expand. An expandable playlist is loaded through the manager;
	 * otherwise it is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast2127_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once and reused for the share fallback text.
		if (activityId == -1) {
			activityId = ActivityIdResolver.getActivityId(this);
		}
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch was under way at recreation, which also makes the playlist load below use a
			// maximum age of 0.
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the screen was not opened to auto-play a track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Podcast2127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast2127_track_types,
					R.array.Podcast2127_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long playlistWaitTime;
				if (showingTrackInfo || trackInfoPending) {
					playlistWaitTime = 0;
				} else {
					playlistWaitTime = PLAYLIST_WAIT_TIME_MS;
				}
				// Loads with the 24-hour maximum age, or 0 while track info is showing or pending.
				startPlaylistLoad(playlistWaitTime);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Podcast2127/podcast_playlist_4";
				expander = expander
						.addTracks(
								this,
								R.array.Podcast2127_track_files,
								R.array.Podcast2127_track_titles,
								R.array.Podcast2127_track_descriptions,
								R.array.Podcast2127_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.SoldeDex.andapps18.Podcast2127_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On recreation these flags were restored from the saved state, so they are only
			// computed for a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast2127_track_types,
						R.array.Podcast2127_track_files);
				needRefresh = playlistExpandable;
			}
			if (Podcast2127_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader
				.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm;
		Display disp;
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display's rotation is recorded when the screen is created.
		disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
	}

	/**
	 * Managed dialogs. Cancelling the progress dialog cancels the running fetch. The track-info
	 * dialog keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState,
	 * and both OK and cancel clear showingTrackInfo so it is no longer saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_INDETERMINATE_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_INDETERMINATE_PROGRESS);
						}
					}

				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(
									DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater;

		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefresh is set; a spinner requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader
				.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its result does not arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuHandled = false;

		switch (item.getItemId()) {
			// Opens the detail screen on the current track only when the service holds this
			// playlist and a track is selected; otherwise a toast says there is none.
			case R.id.goto_current_track: {
				boolean opened = false;
				if (playlist != null && audioService != null) {
					boolean currentPlaylistPlaying = playlist
							.isSameAs(audioService
									.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentPlaylistPlaying
							&& currentTrackIndex != -1) {
						Intent audioIntent = new Intent(this, Podcast2127_Episode.class);
						audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						audioIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast2127_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(audioIntent);
						opened = true;
					}
				}
				if (!opened) {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				menuHandled = true;
				break;
			}
			case R.id.preferences: {
				Intent prefsIntent;
				prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				menuHandled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, so the rows the user was looking at come back
				// when the expanded playlist is shown.
				saveListPosition();
				requestPlaylistExpand();
				String eventName = Podcast2127.getEventName();
				String eventCategory = getActivityTitleForAnalytics();
				menuHandled = true;
				break;
			}
			case R.id.share: {
				String service;
				int activityNameResId = R.string.listening_to;
				String body = "";
				// With a current track in the service, the text is the service's now-playing text
				// in listening_to, followed by a space and the track URI; for now-playing text
				// "Song" and URI u that gives listening_to("Song") + " " + u. Without one, the
				// local current item is used through buildNowPlayingText.
				if (audioService != null && audioService.hasCurrentTrack()) {
					service = audioService.getNowPlayingText();
					if (service != null
							&& service.length() > 0
							&& !service.equals(getString(R.string.no_track))) {
						body = getString(activityNameResId, service);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (body.length() > 0) {
							body = "" + body + " ";
						}
						body = "" + body + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						body = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (body.length() == 0) {
					body = getString(R.string.listening_to,
							ActivityIdResolver.getActivityName(this,
									activityId));
				}
				Intent intent = new Intent(
						android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(intent);
				menuHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				menuHandled = true;
				break;
			case R.id.repeat_mode_off:
				// The menu variants change the repeat mode silently, and only when a playlist
				// exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuHandled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
		}

		return menuHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and player state are saved each time the screen leaves the foreground.
		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For the track-info dialog, fills the views from the saved fields and hides each optional
	 * section, with its heading and line, when its text is empty. For the progress dialog, picks
	 * the fetch: MetadataTask for a live stream not yet tried, AssetInfoTask for a bundled asset,
	 * and RemoteInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView, albumView, artistView, yearView, shoutcastView;
		View albumHeading, artistHeading, yearHeading, shoutcastHeading, descriptionHeading;
		View albumSeparator, artistSeparator, yearSeparator, shoutcastSeparator, descriptionSeparator;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						titleView = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (titleView != null) {
							String title;
							if (trackInfoTitle == null
									|| trackInfoTitle.length() <= 0) {
								title = getString(R.string.track_has_no_title);
							} else {
								title = trackInfoTitle;
							}
							titleView.setText(title);
						}
						artistHeading = trackInfoView
								.findViewById(R.id.artist_heading);
						artistSeparator = trackInfoView
								.findViewById(R.id.artist_line);
						artistView = (TextView) trackInfoView
								.findViewById(R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistSeparator != null) {
								artistSeparator.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistSeparator != null) {
								artistSeparator.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						albumHeading = trackInfoView
								.findViewById(R.id.album_heading);
						albumSeparator = trackInfoView
								.findViewById(R.id.album_line);
						albumView = (TextView) trackInfoView
								.findViewById(R.id.album_text);
						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumSeparator != null) {
								albumSeparator.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumSeparator != null) {
								albumSeparator.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						yearHeading = trackInfoView
								.findViewById(R.id.year_heading);
						yearSeparator = trackInfoView
								.findViewById(R.id.year_line);
						yearView = (TextView) trackInfoView
								.findViewById(R.id.year_text);
						if (trackInfoYear != null
								&& trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearSeparator != null) {
								yearSeparator.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearSeparator != null) {
								yearSeparator.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						shoutcastHeading = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						shoutcastSeparator = trackInfoView
								.findViewById(R.id.shoutcast_line);
						shoutcastView = (TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastSeparator != null) {
								shoutcastSeparator.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastSeparator != null) {
								shoutcastSeparator.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						descriptionHeading = trackInfoView
								.findViewById(R.id.description_heading);
						descriptionSeparator = trackInfoView
								.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView
								.findViewById(R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionSeparator != null) {
								descriptionSeparator
										.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after layout, when the
								// description's height is known; otherwise scrollTo would be
								// limited to an empty view.
								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView
													.scrollTo(
															0,
															trackInfoScrollY);
										}

									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionSeparator != null) {
								descriptionSeparator.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_INDETERMINATE_PROGRESS:
				AudioItem selectedItem = gettingTrackInfoItem;
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						// A live stream whose URI equals lastBadHtml is not fetched again; the
						// dialog opens with only the playlist fields.
						if (isNewHtml(selectedItem.uri)) {
							gettingTrackInfoItem = selectedItem;
							MetadataTask audioInfoTask = new MetadataTask(
									new Podcast2127MetadataListener(Podcast2127.this, selectedItem));
							trackInfoTask = audioInfoTask;
							audioInfoTask.execute(selectedItem.uri);
						} else {
							// We've already tried to get metadata for this html, no need to do it again
							showTrackInfo(selectedItem, ShoutcastInfo.empty());
						}
					} else {
						gettingTrackInfoItem = selectedItem;
						Podcast2127TrackInfoCallback taskHandler = new Podcast2127TrackInfoCallback(Podcast2127.this, selectedItem);
						if (selectedItem.isAsset()) {
							AssetInfoTask localTask = new AssetInfoTask(
									taskHandler);
							trackInfoTask = localTask;
							try {
								String assetName = selectedItem.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								String assetPath;
								// For folder "audio" and uri "ep1.mp3" the path is
								// "audio/ep1.mp3"; a null or empty folder gives "ep1.mp3".
								if (assetFolder == null
										|| "".equals(assetFolder)) {
									assetPath = assetName;
								} else {
									assetPath = assetFolder + "/" + assetName;
								}
								AssetManager assets = getAssets();
								AssetFileDescriptor assetFd = assets
										.openFd(assetPath);
								localTask.execute(assetFd);
							} catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// the dialog is shown from a posted task instead.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Podcast2127ShowTrackInfoTask(Podcast2127.this, selectedItem));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(
									taskHandler);
							trackInfoTask = remoteTask;
							remoteTask.execute(selectedItem.uri);
						}
					}
				} else {
					// Reached when no item is recorded, for example a dialog restored without one;
					// an error task is posted.
					if (handler != null) {
						handler.post(new Podcast2127TrackInfoErrorTask(Podcast2127.this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only when the service holds this playlist and a track
		// is selected.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible;
			if (playlist != null && audioService != null) {
				boolean currentPlaylistPlaying = playlist
						.isSameAs(audioService
								.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentPlaylistPlaying
						&& currentTrackIndex != -1) {
					visible = true;
				} else {
					visible = false;
				}
			} else {
				visible = false;
			}
			gotoItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// A grant replays the pending request with pendingIndex; a refusal does nothing. The
		// pending values are cleared for every request code, unknown ones included.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's last status decides: after EXPANDED the
		// playlist is expanded again, after SAVED it is loaded with the 24-hour maximum age, and
		// any other status starts nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast2127_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_WAIT_TIME_MS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here are the ones onCreate reads back. The dialog's scroll position is saved only
	 * while it is showing and its view exists; otherwise no TrackInfoScrollY is written and
	 * onCreate's default 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (gettingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read again on every start, so a change made in the preferences
		// screen takes effect when returning here.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is bound with its START action and player type 2, unless a binding
		// is already live or pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.SoldeDex.andapps18.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.SoldeDex.andapps18.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;

			Intent cacheIntent = new Intent("com.SoldeDex.andapps18.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding, so as a started service it keeps
			// running after onStop unbinds. When the connection already exists, only the cache
			// files are selected again.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setItem("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast2127_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// all four, so every start registers each one once.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SoldeDex.andapps18.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.SoldeDex.andapps18.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(
						audioCacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SoldeDex.andapps18.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.SoldeDex.andapps18.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SoldeDex.andapps18.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(
						audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SoldeDex.andapps18.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.SoldeDex.andapps18.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and when the manager is not already saving or
		// expanding, so two writes of the same file do not overlap.
		if (playlistExpandable) {
			if (!Podcast2127_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		// The scan is cancelled before the services are unbound, since it reads both service
		// fields.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter drops the cache service before the unbind below, so rows never read a
		// service that is no longer connected.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setAudioSource(null);
		}

		// The cache is saved before unbinding, while audioCacheService still holds the bound
		// service.
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so the next start looks them up again.
		trackTitleText = null;
		this.seekBar = null;

		// Collapses the refresh spinner and clears progressWhenReady.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int alternateColor) {
		// -1 leaves the earlier toolbar color in place.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 or PLAYLIST_WAIT_TIME_MS,
	 * and onRestart passes PLAYLIST_WAIT_TIME_MS.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.SoldeDex.andapps18.Podcast2127.PlaylistManager.action.LOAD",
				null, this, Podcast2127_PlaylistManager.class);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.SoldeDex.andapps18.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		// This layout must contain the recycler, track_title, time_current, scrollable info and
		// contentAdLayout views that this class looks up by id.
		setContentView(R.layout.audio_main);
	}
}
